/*
 * Drives the contact chat tab of MainActivity against the stub server. The first test seeds a
 * local history row and checks that only newer server rows are fetched and grouped under day
 * headers. It then sends and receives over the socket and checks what is stored. The second test
 * closes the sockets and checks the error view and the reconnect, and checks that leaving the tab
 * stops incoming messages from being stored. The helpers read the screen and the database as plain
 * strings, so assertions compare them directly.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.utils.DateFormatter;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.renvivia.c6develop.models.Message;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import net.ultra_chichi.app.R;
import stub.Phone;

public class ChatTest extends PortalTest {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps sums such as 3 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The subscriber id the app is expected to send on the socket: the shop prefix followed by the
     * test device id DEVICE from PortalTest.
     */
    private static final String SELF = "app.shop.example_1_" + DEVICE;

    /**
     * Reads the message list top to bottom into one string such as "[昨日] [ご来店お待ちしております。]".
     * Children are sorted by their top edge because the list's child order need not match the
     * screen order. A bare TextView row is a day header, and any other row carries its text as its
     * second child.
     */
    private static String shown(MainActivity main) {
        MessagesList list = laidOut((MessagesList) main.findViewById(R.id.contact_messages_list), 3000);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort((a, b) -> a.getTop() - b.getTop());
        StringBuilder screen = new StringBuilder();
        for (View row : rows) {
            TextView text = row instanceof TextView ? (TextView) row : (TextView) ((ViewGroup) row).getChildAt(1);
            screen.append(" [").append(text.getText()).append("]");
        }
        return screen.toString().trim();
    }

    /**
     * Returns the stored chat rows for shop 1 as type:message:server_cd; a sent message reads like
     * out:駐車場はありますか:0, as checked below.
     */
    private static ArrayList<String> stored() {
        ArrayList<String> rows = new ArrayList<>();
        for (Message m : PortalDatabase.getInstance().getChatMessages(1)) rows.add(m.getType() + ":" + m.getMessage() + ":" + m.getServer_cd());
        return rows;
    }

    /**
     * Types and sends one message, then requires the input to be cleared at once and the stub
     * server to log a request whose JSON carries the same text.
     */
    private void send(MainActivity main, String text) throws Exception {
        MessageInput input = main.findViewById(R.id.contact_message_input);
        input.getInputEditText().setText(text);
        input.getButton().performClick();
        assertEquals("", input.getInputEditText().getText().toString());
        assertTrue(Phone.until(() -> called("\"text\":\"" + text + "\"")));
    }

    @Test
    public void historyLiveMessagesAndDayHeaders() throws Exception {
        MainActivity main = main(1, new Intent());
        long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
        // Seeds a local row with server cd 11 dated three days back, so the app should ask the
        // server only for rows after cd 11.
        PortalDatabase.getInstance().insertChatMessage(1, "out", "前回の質問", threeDaysAgo, null, 11);
        // Redates the server's second chat row to yesterday, so it falls under the 昨日 header.
        server.data().getAsJsonArray("chat").get(1).getAsJsonObject().addProperty("insert_date",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - DAY)));

        click(tab(main, 3));
        assertTrue(Phone.until(() -> shown(main).contains("[ご来店お待ちしております。]")));
        // The fetch carries the seeded cd 11 as last_cd.
        assertTrue(called("https://app.shop.example/admin/v1/contact?last_cd=11&from=" + SELF));
        String history = shown(main);
        assertTrue(history, history.contains("[" + DateFormatter.format(new Date(threeDaysAgo), "M月d日(E)") + "] [前回の質問]"));
        assertTrue(history.contains("[昨日] [ご来店お待ちしております。]"));
        assertTrue("cd 11 was stored already", !history.contains("お問い合わせありがとうございます。"));

        // Sending is tested only after the socket subscribe for customer 1001 has been seen.
        assertTrue(Phone.until(() -> called("\"command\":\"subscribe\",\"from\":\"" + SELF + "\",\"customerCd\":\"1001\"")));
        send(main, "駐車場はありますか");
        send(main, "何時まで開いていますか");
        server.sendFromShop(SELF, "はい、10台あります");
        server.sendFromShop(SELF, "20時までです");
        assertTrue(Phone.until(() -> shown(main).contains("[20時までです]")));
        // Messages from this session land under a single 今日 header, in the order they were sent
        // and received.
        assertTrue(shown(main).endsWith("[今日] [駐車場はありますか] [何時まで開いていますか] [はい、10台あります] [20時までです]"));
        // The server had 3 chat rows; the 2 sent and the 2 pushed from the shop make 4 more.
        assertEquals(4, server.data().getAsJsonArray("chat").size() - 3);
        // Rows 0 and 1 are the seeded and the fetched history, so row 2 is the first sent message,
        // stored with server cd 0.
        assertEquals("out:駐車場はありますか:0", stored().get(2));
        // Row 5, the last one pushed by the shop, keeps the cd of server row 6, the seventh of the
        // 3 + 4 rows.
        assertEquals("in:20時までです:" + server.data().getAsJsonArray("chat").get(6).getAsJsonObject().get("cd").getAsString(), stored().get(5));
        // Six rows: 1 seeded, 1 fetched, 2 sent and 2 received.
        assertEquals(6, stored().size());
    }

    @Test
    public void lostConnectionShowsTheErrorAndReconnects() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 3));
        assertTrue(Phone.until(() -> called("\"command\":\"subscribe\"")));
        // Dropping every socket must hide the input and show the error view.
        server.closeSockets();
        assertTrue(Phone.until(() -> main.findViewById(R.id.contact_error).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.contact_message_input).getVisibility());
        // Clearing the log makes the next subscribe check match only a new connection.
        server.log.clear();
        // Lets 5000 ms pass for the reconnect to happen.
        Phone.pass(5000);
        assertTrue(Phone.until(() -> main.findViewById(R.id.contact_error).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_message_input).getVisibility());
        assertTrue(called("\"command\":\"subscribe\""));

        click(tab(main, 0));   // leaving the page closes the socket
        int before = stored().size();
        // A shop message sent after leaving must not add a row, even after 6000 ms.
        server.sendFromShop(SELF, "届かないメッセージ");
        Phone.pass(6000);
        assertEquals(before, stored().size());
    }
}
