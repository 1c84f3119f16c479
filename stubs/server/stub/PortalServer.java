/*
 * Stand-in for the shop portal's server, which can't be had here: HTTP on port 80, HTTPS on 443
 * and the chat WebSocket on 10101, all on 127.0.0.1 (stubs/hosts maps the app's hosts there).
 * Every answer is computed from stubs/server/data.json, loaded at start, and from what each call
 * sends; new customers, tokens, stamps and chat messages last while the server runs.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    private static final String DIR = "stubs/server/";
    private static final int PAGE = 10;

    private static PortalServer instance;

    /** Every call the server got, "METHOD scheme://host/path?query body", for the log and for tests. */
    public final List<String> log = new ArrayList<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** While set, the server drops each HTTP call unanswered, as a network failure. */
    public volatile boolean offline;
    private JsonObject data;
    private int nextCd;
    private final List<WebSocket> sockets = new ArrayList<>();

    /** Starts the server once per JVM, or loads the data file again into the running one. */
    public static synchronized PortalServer start() throws Exception {
        if (instance == null) {
            instance = new PortalServer();
            instance.reset();
            instance.listen();
        } else {
            instance.reset();
        }
        return instance;
    }

    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR + "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        tokens.clear();
        log.clear();
        offline = false;
        nextCd = 5000;
    }

    private void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();

        WebSocketServer chat = new WebSocketServer(new InetSocketAddress("127.0.0.1", 10101)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (PortalServer.this) {
                    sockets.remove(conn);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onChat(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[stub] websocket error: " + ex);
            }

            @Override
            public void onStart() {
            }
        };
        chat.setReuseAddr(true);
        chat.start();
    }

    /** The HTTPS key: made with keytool on first start, and the same file is the JVM's trust store. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-trust.jks");
        if (!new File(path).exists()) {
            new File(path).getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", path, "-storepass", "changeit", "-keypass", "changeit", "-alias", "stub",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=app.example",
                    "-ext", "SAN=dns:" + String.join(",dns:", hosts())).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The host names that stubs/hosts maps to this server. */
    private static List<String> hosts() throws IOException {
        List<String> names = new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(new File("stubs/hosts").toPath()),
                StandardCharsets.UTF_8).trim().split("\\s+")));
        names.remove(0);
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (offline) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query);
        params.putAll(parse(body));
        String call = exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        System.out.println("[stub] " + call);

        byte[] answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            log.add(call);
            if (path.startsWith("/images/")) {
                File image = new File(DIR + path);
                answer = image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0];
                status = image.isFile() ? 200 : 404;
                type = "image/png";
            } else if (path.endsWith(".php") && exchange.getRequestMethod().equals("GET")
                    || path.endsWith(".html") || path.endsWith("viewBeaconInfo")) {
                answer = ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                answer = api(path, params).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonObject api(String path, Map<String, String> params) {
        String[] parts = path.replaceFirst("^/admin/v1/", "").split("/");
        String customerCd = params.get("customer_cd");
        switch (path.startsWith("/admin/v1/") ? parts[0] : path) {
            case "customer_check": {
                JsonObject customer = find("customers", "cd", customerCd);
                if (customer == null) return ng("お客様の情報が見つかりません。");
                JsonObject check = new JsonObject();
                check.addProperty("cd", customerCd);
                check.add("touroku_kubun", customer.get("touroku_kubun"));
                return ok(check);
            }
            case "set_customer_cd": {
                JsonObject customer = find("customers", "uid", params.get("uid"));
                if (customer == null) customer = newCustomer("1", params.get("uid"));
                JsonObject answer = ok(null);
                answer.add("customer_cd", customer.get("cd"));
                answer.add("customer_login_id", customer.get("login_id"));
                return answer;
            }
            case "/appview/member_init.php": {
                JsonObject customer = find("customers", "cd", customerCd);
                if (customer == null) customer = newCustomer("2", null);
                customer.addProperty("touroku_kubun", "2");
                JsonObject answer = ok(null);
                answer.add("customer_cd", customer.get("cd"));
                answer.add("customer_login_id", customer.get("login_id"));
                answer.addProperty("touroku_kubun", "2");
                return answer;
            }
            case "set_uuid":
                tokens.put(params.get("uid"), params.get("tkn"));
                return ok(null);
            case "reset_token":
                tokens.remove(params.get("uid"));
                return ok(null);
            case "shops,layouts,start_links": {
                JsonArray entries = new JsonArray();
                entries.add(entry("shops", ok(data.get("shops"))));
                entries.add(entry("layouts", layouts()));
                entries.add(entry("start_links", ok(data.get("start_links"))));
                return ok(entries);
            }
            case "layouts":
                return layouts();
            case "contact":
                return contact(params.get("from"), Integer.parseInt(params.get("last_cd")));
            case "/api/mpa/getBeacon":
                if (find("customers", "login_id", params.get("login_id")) == null) return ng("会員が見つかりません。");
                return ok(data.get("beacons"));
            default:
                if (path.startsWith("/qr/")) return stamp(path, customerCd);
                if (data.getAsJsonObject("lists").has(parts[0]) && parts.length >= 2) return list(parts);
                return ng("unknown call: " + path);
        }
    }

    private JsonObject layouts() {
        JsonObject answer = ok(data.get("layouts"));
        answer.add("setting_data", data.get("setting_data"));
        return answer;
    }

    private JsonObject list(String[] parts) {
        int shop = Integer.parseInt(parts[1]);
        boolean paged = !parts[0].matches("^(recommend|notification)$");
        int page = paged && parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonObject("lists").getAsJsonArray(parts[0])) {
            int itemShop = item.getAsJsonObject().get("shop_cd").getAsInt();
            if (shop == 0 || itemShop == shop || itemShop == 0) items.add(item);
        }
        JsonArray answer = new JsonArray();
        for (int i = paged ? (page - 1) * PAGE : 0; i < items.size() && (!paged || i < page * PAGE); i++) {
            answer.add(items.get(i));
        }
        return ok(answer);
    }

    /** The QR stamp URLs on members.example: a stamp for a known customer. */
    private JsonObject stamp(String path, String customerCd) {
        JsonObject customer = find("customers", "cd", customerCd);
        if (customer == null) return ng("このQRコードはご利用いただけません。");
        JsonArray stamps = customer.has("stamps") ? customer.getAsJsonArray("stamps") : new JsonArray();
        stamps.add(path);
        customer.add("stamps", stamps);
        return ok(null);
    }

    /** The shop's messages to this sender (or to every customer) with cd above lastCd. */
    private JsonObject contact(String from, int lastCd) {
        JsonArray answer = new JsonArray();
        for (JsonElement message : data.getAsJsonArray("chat")) {
            JsonObject m = message.getAsJsonObject();
            boolean toSender = !m.has("to") || m.get("to").getAsString().equals(from);
            if (m.get("from").getAsString().equals("admin") && toSender && m.get("cd").getAsInt() > lastCd
                    && m.get("shop_cd").getAsString().equals(shopOf(from))) {
                answer.add(m);
            }
        }
        return ok(answer);
    }

    private static String shopOf(String sender) {
        String[] parts = sender.replaceFirst("^admin@", "").split("_");
        return parts.length > 1 ? parts[1] : "";
    }

    private void onChat(WebSocket conn, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        synchronized (this) {
            log.add("WS " + text);
            System.out.println("[stub] WS " + text);
            if (message.get("command").getAsString().equals("subscribe")) {
                conn.setAttachment(message.get("from").getAsString());
                sockets.add(conn);
            } else if (message.get("command").getAsString().equals("message")) {
                String from = message.get("from").getAsString();
                deliver(store(from, message.get("to").getAsString(), message.get("text").getAsString(), shopOf(from)), from);
            }
        }
    }

    /** The shop's side of the chat: a message from the shop to one customer's app. */
    public synchronized void sendFromShop(String to, String text) {
        JsonObject message = store("admin", to, text, shopOf(to));
        deliver(message, to);
    }

    /** Closes every chat connection, as a lost connection would. */
    public synchronized void closeSockets() {
        for (WebSocket socket : new ArrayList<>(sockets)) socket.close();
    }

    /** Sends the message to the sockets of its sender and of its receiver. */
    private void deliver(JsonObject message, String party) {
        String to = message.get("to").getAsString();
        for (WebSocket socket : sockets) {
            String who = socket.getAttachment();
            if (socket.isOpen() && (who.equals(party) || who.equals(to))) socket.send(message.toString());
        }
    }

    private JsonObject store(String from, String to, String text, String shopCd) {
        JsonObject message = new JsonObject();
        message.addProperty("cd", String.valueOf(nextCd++));
        message.addProperty("shop_cd", shopCd);
        message.addProperty("from", from);
        message.addProperty("to", to);
        message.addProperty("text", text);
        message.addProperty("insert_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        data.getAsJsonArray("chat").add(message);
        return message;
    }

    /** The server's data, live: what the shop's side reads and edits (its layouts, chat messages). */
    public synchronized JsonObject data() {
        return data;
    }

    public synchronized JsonObject customer(String cd) {
        return find("customers", "cd", cd);
    }

    private JsonObject newCustomer(String kubun, String uid) {
        JsonObject customer = new JsonObject();
        String cd = String.valueOf(nextCd++);
        customer.addProperty("cd", cd);
        customer.addProperty("login_id", "m" + cd);
        customer.addProperty("touroku_kubun", kubun);
        if (uid != null) customer.addProperty("uid", uid);
        data.getAsJsonArray("customers").add(customer);
        return customer;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement row : data.getAsJsonArray(table)) {
            JsonElement field = row.getAsJsonObject().get(key);
            if (value != null && field != null && field.getAsString().equals(value)) return row.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject entry(String key, JsonObject value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("key", key);
        entry.add("data", value);
        return entry;
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        if (payload != null) answer.add("data", payload);
        return answer;
    }

    private static JsonObject ng(String errMsg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ng");
        answer.addProperty("errMsg", errMsg);
        return answer;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
