/*
 * Runs a chat screen between this device and the shop's admin. Messages are stored in
 * PortalDatabase and shown through a chatkit MessagesListAdapter. onCreate derives the sender and
 * contact ids from the shop code and android id. onCreateView restores stored messages into the
 * list. Each onStart fetches messages newer than the highest stored server code over HTTP and
 * opens a WebSocket that subscribes with selfId and pushes incoming messages into the list. Sent
 * text goes out over the socket and is stored locally as "out". The non-null handler marks the
 * started state: onStop nulls it, which stops message delivery and the 5-second reconnect loop
 * driven by onClose.
 */
package jp.co.renvivia.c6develop.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.renvivia.c6develop.MainActivity;
import jp.co.renvivia.c6develop.models.ChatMessage;
import jp.co.renvivia.c6develop.models.ChatUser;
import jp.co.renvivia.c6develop.models.Message;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.utils.AppUtils;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalDatabase;

import net.ultra_chichi.app.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ChatFragment extends Fragment {

    public static final String TAG = "b";

    private MessagesList messagesList;
    private MessageInput messageInput;
    private MessagesListAdapter<ChatMessage> messagesAdapter;

    private com.stfalcon.chatkit.base.ImageLoader imageLoader;
    private com.stfalcon.chatkit.base.ImageLoader userImageLoader;

    private String selfId; // message.from
    private String contactId; // message.to

    /**
     * Collects the non-empty firebase ids of stored messages while they are restored in
     * onCreateView.
     */
    private ArrayList<String> firebaseIds;

    private ChatUser selfUser;
    private ChatUser adminUser;

    private HttpRequestManager httpClient;

    private WebSocketClient socket;
    /**
     * Created in onStart and nulled in onStop. Socket callbacks treat null as stopped, dropping
     * incoming messages and skipping reconnects.
     */
    private Handler handler;

    private TextView errorView;

    /**
     * Stores a message, then shows it at the newest end of the list. serverCd becomes 0 when it is
     * null or not numeric: "42" gives 42, "abc" gives 0. Type "in" shows it as the admin's; any
     * other type shows it as the user's. Each message gets a random 8-character adapter id, so the
     * same text added twice appears twice.
     */
    private void addMessage(String message, String type, String serverCd, long timeStamp) {

        int sCd = 0;

        if (serverCd != null) {
            try {
                sCd = Integer.parseInt(serverCd);
            }
            catch (Exception ignored) {

            }
        }

        ChatUser user;

        if (type.equals("in")) {
            user = adminUser;
        }
        else {
            user = selfUser;
        }

        PortalDatabase.getInstance().insertChatMessage(MainActivity.shop.getCd(), type, message, timeStamp, null, sCd);

        ChatMessage chatMessage = new ChatMessage(AppUtils.generateRandomString(8), user, message, new Date(timeStamp));

        messagesAdapter.addToStart(chatMessage, true);
    }

    private void loadHistory() {

        // The highest server code already stored is sent as last_cd, so the request names the
        // newest message this device holds.
        int maxServerCd = PortalDatabase.getInstance().getMaxServerCd();

        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {

                    Log.d(TAG, response);

                    try {
                        JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                        String status = jsonObject.get("status").getAsString();

                        // Any status other than "ok" is ignored without notice.
                        if (status.equals("ok")) {

                            JsonArray jsonArray = jsonObject.getAsJsonArray("data");

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            for (int i = 0; i < jsonArray.size(); i++) {

                                // A per-item try means one item with a missing field or an
                                // unparsable insert_date is skipped while the rest are still
                                // added.
                                try {

                                    String cd = jsonArray.get(i).getAsJsonObject().get("cd").getAsString();
                                    Date insertDate = sdf.parse(jsonArray.get(i).getAsJsonObject().get("insert_date").getAsString());
                                    String text = jsonArray.get(i).getAsJsonObject().get("text").getAsString();

                                    // History items are always stored and shown as "in", that is,
                                    // from the admin.
                                    addMessage(text, "in", cd, insertDate.getTime());

                                }
                                catch (Exception e) {
                                    System.out.println(e.getMessage());
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError: " + errorMessage);
            }
        };

        // Kept so that onStop can call cancelRequests(TAG) on it.
        httpClient = HttpRequestManager.getInstance();

        httpClient.postRequest("https://app.shop.example/admin/v1/contact?last_cd=" + maxServerCd + "&from=" + selfId, null, callback) ;
    }

    private void connectSocket() {

        // Prevents a second socket while one is connecting or open. This method is called both
        // from onStart and from the delayed reconnect.
        if (socket != null && (socket.isConnecting() || socket.isOpen())) return;

        try {
            URI uri = new URI("ws://app.shop.example:10101");

            // Java-WebSocket runs these callbacks on its own thread, which is why UI and adapter
            // work is posted to the main thread through runOnUiThread or the handler.
            socket = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {

                    // socket is opened
                    Log.d(TAG, "onOpen");
                    Log.d("getReadyState", getReadyState().toString());

                    // Clears any reconnect runnable still pending from an earlier onClose, now
                    // that a connection exists.
                    if (handler != null) handler.removeCallbacksAndMessages(null);

                    try {
                        JsonObject jsonObject = new JsonObject();
                        // Subscribes this sender id and customer code so the server can route
                        // messages to this socket.
                        jsonObject.addProperty("command", "subscribe");
                        jsonObject.addProperty("from", selfId);
                        jsonObject.addProperty("customerCd", MainActivity.customerCd);

                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        socket.send(gson.toJson(jsonObject));
                        Log.d(TAG, "onOpen: " + gson.toJson(jsonObject));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    ChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setVisibility(View.GONE);
                            messageInput.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {

                    Log.d(TAG, "onMessage");
                    Log.d(TAG, "Message:" + message);

                    // Messages arriving after onStop has nulled the handler are dropped.
                    if (handler == null) return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();

                                String from = jsonObject.get("from").getAsString();
                                String text = jsonObject.get("text").getAsString();
                                String cd = jsonObject.get("cd").getAsString();

                                Log.d(TAG, "from: " + from);

                                // Echoes of the user's own messages are skipped because onSubmit
                                // already added them. Incoming messages are stamped with the local
                                // receipt time.
                                if (!from.equals(selfId)) {
                                    addMessage(text, "in", cd, System.currentTimeMillis());
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "onClose");

                    if (handler != null) {

                        // Retries after 5000 ms. Each further close schedules another attempt,
                        // until onStop nulls the handler or onOpen clears the queue.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                connectSocket();
                            }
                        }, 5000);

                        ChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setVisibility(View.VISIBLE);
                                messageInput.setVisibility(View.GONE);
                                try {
                                    InputMethodManager imm = (InputMethodManager) ChatFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard because the input has just been hidden. A
                                    // null current focus throws here and is caught.
                                    imm.hideSoftInputFromWindow(ChatFragment.this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e.getMessage());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception ex) {

                    Log.d(TAG, "onError... getReadyState: " + getReadyState().toString());
                }
            };

            socket.connect();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        if (MainActivity.shop != null) {

            // For shop code 12 and android id abc, selfId is the fixed prefix followed by
            // "12_abc", and contactId adds "admin@" in front. When there is no shop, both ids and
            // both image loaders stay null.
            selfId = "app.shop.example_" + MainActivity.shop.getCd() + "_" + MainActivity.androidId;
            contactId = "admin@" + selfId;

            Log.d(TAG, "selfUserID: " + selfId);
            Log.d(TAG, "contactUserID: " + contactId);

            imageLoader = new com.stfalcon.chatkit.base.ImageLoader() {
                @Override
                public void loadImage(ImageView imageView, String url) {
                    Log.d(TAG, "url: " + url);
                    Glide.with(getContext()).load(url).into(imageView);
                }
            };

            userImageLoader = new com.stfalcon.chatkit.base.ImageLoader() {
                @Override
                public void loadImage(ImageView imageView, String url) {
                    Log.d(TAG, "userImageLoader: " + url);
                    Glide.with(getContext()).load(url).into(imageView);
                }
            };
        }

        // The self user's id is fcmToken, the same sender id given to the adapter, so chatkit
        // draws these messages as outgoing.
        selfUser = new ChatUser(MainActivity.fcmToken, "自", null, true);
        adminUser = new ChatUser("admin", "店", null, true);

        firebaseIds = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        // The options menu is enabled only when admin links exist; onCreateOptionsMenu iterates
        // them without a null check.
        if (MainActivity.currentPageLayout.getAdmin_links() != null && MainActivity.currentPageLayout.getAdmin_links().size() > 0) setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        errorView = view.findViewById(R.id.contact_error);

        messagesList = view.findViewById(R.id.contact_messages_list);
        messageInput = view.findViewById(R.id.contact_message_input);

        messagesAdapter = new MessagesListAdapter<>(MainActivity.fcmToken, userImageLoader);

        // Day headers read as today or yesterday from resources, and otherwise use a month, day
        // and weekday pattern.
        messagesAdapter.setDateHeadersFormatter(new DateFormatter.Formatter() {
            @Override
            public String format(Date date) {
                if (DateFormatter.isToday(date)) {
                    return ChatFragment.this.getString(R.string.chat_message_header_today);
                } else if (DateFormatter.isYesterday(date)) {
                    return ChatFragment.this.getString(R.string.chat_message_header_yesterday);
                } else {
                    return DateFormatter.format(date, "M月d日(E)");
                }
            }
        });

        messagesList.setAdapter(messagesAdapter);

        // Returning true lets chatkit clear the input. If send throws, for example because the
        // socket is null after onStop or not open, it returns false: the text stays in the input
        // and nothing is stored or shown.
        messageInput.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {

                try {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("command", "message");
                    jsonObject.addProperty("from", selfId);
                    jsonObject.addProperty("name", "自");
                    jsonObject.addProperty("to", contactId);
                    jsonObject.addProperty("text", input.toString());

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    socket.send(gson.toJson(jsonObject));

                    addMessage(input.toString(), "out", null, System.currentTimeMillis());
                    Log.d(TAG, "Message send: " + gson.toJson(jsonObject));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        });

        // Stored messages are restored only when a shop is set. Otherwise the list starts empty.
        ArrayList<Message> messageLogs = (MainActivity.shop == null) ? null : PortalDatabase.getInstance().getChatMessages(MainActivity.shop.getCd());

        if (messageLogs != null && messageLogs.size() > 0) {

            ArrayList<ChatMessage> messages = new ArrayList<>();

            for (Message messageLog: messageLogs) {

                if (messageLog.getFirebase_id() != null && !messageLog.getFirebase_id().equals("")) {
                    firebaseIds.add(messageLog.getFirebase_id());
                }

                ChatUser user = messageLog.getType().equals("in") ? adminUser : selfUser;
                ChatMessage chatMessage = new ChatMessage(AppUtils.generateRandomString(8), user, messageLog.getMessage(), new Date(messageLog.getCreated_at()));

                messages.add(chatMessage);
            }

            // The true flag makes the adapter reverse the list before appending it.
            messagesAdapter.addToEnd(messages, true);

        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Menu item ids and order equal each link's index in admin_links, so a selected item id
        // maps straight back to its link.
        int i = 0;

        for (PageLayout.AdminLink adminLink: MainActivity.currentPageLayout.getAdmin_links()) {
            menu.add(0, i, i, adminLink.getName());
            i++;
        }

        // The staff menu items are appended after the link items.
        inflater.inflate(R.menu.staff_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {

        loadHistory();

        handler = new Handler();
        connectSocket();

        super.onStart();
    }

    @Override
    public void onStop() {

        // Closes and drops the socket so the next onStart's connectSocket builds a new client.
        if (socket != null && (!socket.isClosing() || !socket.isClosed())) {
            socket.close();
            socket = null;
        }

        if (handler != null) {
            // Cancels pending reconnects and delayed messages. Nulling the handler also stops the
            // close callback that follows from scheduling another reconnect.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (httpClient != null) {
            httpClient.cancelRequests(TAG);
            httpClient = null;
        }

        super.onStop();
    }
}
