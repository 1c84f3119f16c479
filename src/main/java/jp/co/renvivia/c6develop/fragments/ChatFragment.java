package jp.co.renvivia.c6develop.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.i;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.c_2;
import com.google.a.g;
import com.google.a.m;
import com.google.a.o;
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
import jp.co.renvivia.c6develop.utils.DatabaseManager;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.IdGenerator;

import net.ultra_chichi.app.R;

import org.a.e.h;

public class ChatFragment extends i {

    public static final String TAG = "b";

    private MessagesList messagesList;
    private MessageInput messageInput;
    private MessagesListAdapter<ChatMessage> messagesAdapter;

    private com.stfalcon.chatkit.a.a_2 imageLoader;
    private com.stfalcon.chatkit.a.a_2 userImageLoader;

    private String selfId; // message.from
    private String contactId; // message.to

    private ArrayList<String> firebaseIds;

    private ChatUser selfUser;
    private ChatUser adminUser;

    private HttpRequestManager httpClient;

    private org.a.a.a socket;
    private Handler handler;

    private TextView errorView;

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

        DatabaseManager.getInstance().insert(MainActivity.shop.getCd(), type, message, timeStamp, null, sCd);

        ChatMessage chatMessage = new ChatMessage(IdGenerator.generate(8), user, message, new Date(timeStamp));

        messagesAdapter.a(chatMessage, true);
    }

    private void loadHistory() {

        int maxServerCd = DatabaseManager.getInstance().getMaxServerCd();

        HttpRequestManager.RequestResult result = new HttpRequestManager.RequestResult() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {

                    Log.d(TAG, response);

                    try {
                        m jsonObject = new o().a(response).l();
                        String status = jsonObject.a("status").c();

                        if (status.equals("ok")) {

                            g jsonArray = jsonObject.b("data");

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            for (int i = 0; i < jsonArray.a(); i++) {

                                try {

                                    String cd = jsonArray.a(i).l().a("cd").c();
                                    Date insertDate = sdf.parse(jsonArray.a(i).l().a("insert_date").c());
                                    String text = jsonArray.a(i).l().a("text").c();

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

        httpClient = HttpRequestManager.getInstance();

        httpClient.request("http://app.shop.example/admin/v1/contact?last_cd=" + maxServerCd + "&from=" + selfId, null, result) ;
    }

    private void connectSocket() {

        if (socket != null && (socket.k() || socket.h())) return;

        try {
            URI uri = new URI("ws://app.shop.example:10101");

            socket = new org.a.a.a(uri) {
                @Override
                public void a(h handshakedata) {

                    // socket is opened
                    Log.d(TAG, "onOpen");
                    Log.d("getReadyState", g().toString());

                    if (handler != null) handler.removeCallbacksAndMessages(null);

                    try {
                        m jsonObject = new m();
                        jsonObject.a("command", "subscribe");
                        jsonObject.a("from", selfId);
                        jsonObject.a("customerCd", MainActivity.customerCd);

                        com.google.a.e gson = new com.google.a.e();
                        socket.b(gson.a(jsonObject));
                        Log.d(TAG, "onOpen: " + gson.a(jsonObject));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    ChatFragment.this.m().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setVisibility(View.GONE);
                            messageInput.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void a(final String message) {

                    Log.d(TAG, "onMessage");
                    Log.d(TAG, "Message:" + message);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                m jsonObject = new o().a(message).l();

                                String from = jsonObject.a("from").c();
                                String text = jsonObject.a("text").c();
                                String cd = jsonObject.a("cd").c();

                                Log.d(TAG, "from: " + from);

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
                public void a(int code, String reason, boolean remote) {
                    Log.d(TAG, "onClose");

                    if (handler != null) {

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                connectSocket();
                            }
                        }, 5000);

                        ChatFragment.this.m().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setVisibility(View.VISIBLE);
                                messageInput.setVisibility(View.GONE);
                                try {
                                    InputMethodManager imm = (InputMethodManager) ChatFragment.this.m().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(ChatFragment.this.m().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e.getMessage());
                                }
                            }
                        });
                    }
                }

                @Override
                public void a(Exception ex) {

                    Log.d(TAG, "onError... getReadyState: " + g().toString());
                }
            };

            socket.e();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");

        super.a(savedInstanceState);

        if (MainActivity.shop != null) {

            selfId = "app.shop.example_" + MainActivity.shop.getCd() + "_" + MainActivity.androidId;
            contactId = "admin@" + selfId;

            Log.d(TAG, "selfUserID: " + selfId);
            Log.d(TAG, "contactUserID: " + contactId);

            imageLoader = new com.stfalcon.chatkit.a.a_2() {
                @Override
                public void a(ImageView imageView, String url) {
                    Log.d(TAG, "url: " + url);
                    c_2.b(k()).a(url).a(imageView);
                }
            };

            userImageLoader = new com.stfalcon.chatkit.a.a_2() {
                @Override
                public void a(ImageView imageView, String url) {
                    Log.d(TAG, "userImageLoader: " + url);
                    c_2.b(k()).a(url).a(imageView);
                }
            };

            selfUser = new ChatUser(MainActivity.fcmToken, "自", null, true);
            adminUser = new ChatUser("admin", "店", null, true);
        }

        firebaseIds = new ArrayList<>();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        if (MainActivity.currentPageLayout.getAdmin_links() != null && MainActivity.currentPageLayout.getAdmin_links().size() > 0) d(true);

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        errorView = view.findViewById(R.id.contact_error);

        messagesList = view.findViewById(R.id.contact_messages_list);
        messageInput = view.findViewById(R.id.contact_message_input);

        messagesAdapter = new MessagesListAdapter<>(MainActivity.fcmToken, userImageLoader);

        messagesAdapter.a(new DateFormatter.Formatter() {
            @Override
            public String format(Date date) {
                if (DateFormatter.a(date)) {
                    return ChatFragment.this.a(R.string.chat_message_header_today);
                } else if (DateFormatter.b(date)) {
                    return ChatFragment.this.a(R.string.chat_message_header_yesterday);
                } else {
                    return DateFormatter.a(date, "M月d日(E)");
                }
            }
        });

        messagesList.setAdapter(messagesAdapter);

        messageInput.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {

                try {
                    m jsonObject = new m();
                    jsonObject.a("command", "message");
                    jsonObject.a("from", selfId);
                    jsonObject.a("name", "自");
                    jsonObject.a("to", contactId);
                    jsonObject.a("text", input.toString());

                    com.google.a.e gson = new com.google.a.e();
                    socket.b(gson.a(jsonObject));

                    addMessage(input.toString(), "out", null, System.currentTimeMillis());
                    Log.d(TAG, "Message send: " + gson.a(jsonObject));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        ArrayList<Message> messageLogs = DatabaseManager.getInstance().getMessages(MainActivity.shop.getCd());

        if (messageLogs != null && messageLogs.size() > 0) {

            ArrayList<ChatMessage> messages = new ArrayList<>();

            for (Message messageLog: messageLogs) {

                if (messageLog.getFirebase_id() != null && !messageLog.getFirebase_id().equals("")) {
                    firebaseIds.add(messageLog.getFirebase_id());
                }

                ChatUser user = messageLog.getType().equals("in") ? adminUser : selfUser;
                ChatMessage chatMessage = new ChatMessage(IdGenerator.generate(8), user, messageLog.getMessage(), new Date(messageLog.getCreated_at()));

                messages.add(chatMessage);
            }

            messagesAdapter.a(messages, true);

        }
        return view;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {

        int i = 0;

        for (PageLayout.AdminLink adminLink: MainActivity.currentPageLayout.getAdmin_links()) {
            menu.add(0, i, i, adminLink.getName());
            i++;
        }

        inflater.inflate(R.menu.staff_menu, menu);

        super.a(menu, inflater);
    }

    @Override
    public void v() {

        loadHistory();

        handler = new Handler();
        connectSocket();

        super.v();
    }

    @Override
    public void f() {

        if (socket != null && (!socket.j() || !socket.i())) {
            socket.f();
            socket = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (httpClient != null) {
            httpClient.cancel(TAG);
            httpClient = null;
        }

        super.f();
    }
}
