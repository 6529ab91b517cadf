/*
 * Stand-in for the game's HTTP server, which is not part of this project: it answers every message
 * of the game's protocol (../shared/PROTOCOL.md) from memory, for local runs and the tests. Users,
 * sessions, rooms, desks, raised hands, the boards relayed between the two players of a desk,
 * match results and scores all live here until it stops. Start: java -cp target/classes GameServer [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

public final class GameServer implements HttpHandler {

    static final int[] ROOM_BETS = {0, 1, 2};
    static final int DESKS_PER_ROOM = 6;
    static final String[] SERVER_NAMES = {"一区", "二区"};

    static final class User {
        String name, password, gender, head;
        int score, wins;
        int room = -1, position = -1, seat;
        // What the peer sent (each piece with its length prefix), and an end or drop to report.
        Vector inbox = new Vector();
        String event;
    }

    private final HttpServer http;
    private final String baseUrl;
    private final Hashtable users = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private final User[][] seats = new User[ROOM_BETS.length * DESKS_PER_ROOM][2];
    private final boolean[][] hands = new boolean[seats.length][2];
    private final boolean[] playing = new boolean[seats.length];
    private int sessionCount;
    /** Statistics pings (message 14) received. */
    int pings;

    private GameServer(int port) throws java.io.IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static GameServer start(int port) throws java.io.IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Game server stand-in on " + server.baseUrl);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        for (int n; (n = in.read(chunk)) > 0; ) {
            body.write(chunk, 0, n);
        }
        String query = new String(body.toByteArray(), "ISO-8859-1");
        String reply;
        try {
            synchronized (this) {
                reply = answer(query.substring(query.indexOf('=') + 1));
            }
        } catch (RuntimeException e) {
            reply = "091";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** message is the two-digit code followed by its length-prefixed fields. */
    String answer(String message) {
        String code = message.substring(0, 2);
        Vector fields = new Vector();
        for (int at = 2; at < message.length(); ) {
            int length = Integer.parseInt(message.substring(at, at + 2));
            fields.addElement(message.substring(at + 2, at + 2 + length));
            at += 2 + length;
        }
        if (code.equals("14")) {
            pings++;
            return "1";
        }
        if (code.equals("11")) {
            return register(field(fields, 0), field(fields, 1), field(fields, 2), field(fields, 3));
        }
        if (code.equals("12")) {
            return login(field(fields, 0), field(fields, 1));
        }
        User user = (User) sessions.get(field(fields, code.equals("23") || code.compareTo("25") >= 0 ? 0 : 1));
        if (user == null) {
            return "0L1";
        }
        if (code.equals("13")) {
            return serverList();
        }
        if (code.equals("21") || code.equals("22")) {
            return roomList();
        }
        if (code.equals("23")) {
            return enterRoom(user, Integer.parseInt(field(fields, 1)));
        }
        int position = Integer.parseInt(field(fields, 1));
        int seat = Integer.parseInt(field(fields, 2)) - 1;
        if (code.equals("25")) {
            return sit(user, position, seat);
        }
        if (code.equals("26") || code.equals("42")) {
            leaveSeat(user);
            if (code.equals("42")) {
                user.room = -1;
            }
            return "1";
        }
        if (code.equals("27")) {
            return poll(position, seat, field(fields, 3).equals("1"));
        }
        if (code.equals("31") || code.equals("32")) {
            String prefix = code.equals("32") ? "1" : "";
            User peer = seats[position][1 - seat];
            if (code.equals("32") && peer != null && playing[position]) {
                String data = field(fields, 4);
                peer.inbox.addElement(length(data) + data);
            }
            String news = news(user);
            return news != null ? prefix + news : code.equals("32") ? "100" : "10";
        }
        if (code.equals("40")) {
            return end(position, seat, field(fields, 3));
        }
        if (code.equals("41")) {
            user.score += Integer.parseInt(field(fields, 3));
            return "1" + length(String.valueOf(user.score)) + user.score;
        }
        return "092";
    }

    private String register(String name, String password, String gender, String head) {
        if (users.containsKey(name)) {
            return "001";
        }
        User user = new User();
        user.name = name;
        user.password = password;
        user.gender = gender;
        user.head = head;
        users.put(name, user);
        return "1";
    }

    private String login(String name, String password) {
        User user = (User) users.get(name);
        if (user == null || !user.password.equals(password)) {
            // Code 02 is also the client's marker for a code at chars 3-4, so it is sent twice.
            return "00202";
        }
        // A new login ends the user's earlier session.
        for (java.util.Enumeration e = sessions.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (sessions.get(key) == user) {
                sessions.remove(key);
            }
        }
        String key = "S" + (++sessionCount) + "x" + (System.currentTimeMillis() % 100000);
        sessions.put(key, user);
        String serverUrl = baseUrl + "/HallServer/Game.list";
        return "1" + length(key) + key + length(serverUrl) + serverUrl;
    }

    private String serverList() {
        StringBuffer reply = new StringBuffer("1").append(fields(new String[]{"" + SERVER_NAMES.length}));
        for (int i = 0; i < SERVER_NAMES.length; i++) {
            String host = baseUrl + "/hall" + (i + 1) + "/";
            String online = String.valueOf(sessions.size());
            reply.append(fields(new String[]{"" + (i + 1), SERVER_NAMES[i], host, online}));
        }
        return reply.toString();
    }

    private String roomList() {
        StringBuffer reply = new StringBuffer("1").append(fields(new String[]{"" + ROOM_BETS.length}));
        for (int room = 0; room < ROOM_BETS.length; room++) {
            int players = 0;
            for (java.util.Enumeration e = users.elements(); e.hasMoreElements(); ) {
                if (((User) e.nextElement()).room == room) {
                    players++;
                }
            }
            reply.append(fields(new String[]{"" + (room + 1), "" + ROOM_BETS[room], "" + players}));
        }
        return reply.toString();
    }

    private String enterRoom(User user, int roomId) {
        leaveSeat(user);
        user.room = roomId - 1;
        StringBuffer reply = new StringBuffer("1").append(fields(new String[]{"" + DESKS_PER_ROOM}));
        for (int desk = 0; desk < DESKS_PER_ROOM; desk++) {
            int position = user.room * DESKS_PER_ROOM + desk;
            reply.append(length("" + position)).append(position);
            for (int seat = 0; seat < 2; seat++) {
                User sitter = seats[position][seat];
                reply.append(sitter == null ? fields(new String[]{"-1", "0", "-1", "0"})
                        : fields(new String[]{sitter.name, sitter.gender, sitter.head, hands[position][seat] ? "1" : "0"}));
            }
        }
        return reply.toString();
    }

    private String sit(User user, int position, int seat) {
        if (seats[position][seat] != null && seats[position][seat] != user) {
            return "081";
        }
        if (user.position != position || user.seat != seat) {
            leaveSeat(user);
        }
        seats[position][seat] = user;
        hands[position][seat] = false;
        user.position = position;
        user.seat = seat;
        return "1";
    }

    private String poll(int position, int seat, boolean handUp) {
        if (seats[position][seat] != null) {
            hands[position][seat] = handUp;
        }
        if (!playing[position] && hands[position][0] && hands[position][1]) {
            // Both hands are up: a new match starts with nothing left over from the last one.
            playing[position] = true;
            for (int i = 0; i < 2; i++) {
                seats[position][i].inbox.removeAllElements();
                seats[position][i].event = null;
            }
        }
        StringBuffer reply = new StringBuffer("1");
        for (int i = 0; i < 2; i++) {
            User sitter = seats[position][i];
            reply.append(sitter == null ? fields(new String[]{"-1", "-1", "-1", "-1", "-1", "-1"})
                    : fields(new String[]{sitter.name, sitter.gender, sitter.head, "" + sitter.wins, "" + sitter.score,
                    hands[position][i] ? "1" : "0"}));
        }
        return reply.toString();
    }

    /** The reply to 31 (32 adds a leading 1): a drop, the match's end, the peer's boards, or null. */
    private String news(User user) {
        if (user.event != null) {
            String event = user.event;
            user.event = null;
            user.inbox.removeAllElements();
            return event;
        }
        if (user.inbox.size() == 0) {
            return null;
        }
        StringBuffer pieces = new StringBuffer("99");
        while (user.inbox.size() > 0) {
            pieces.append(user.inbox.elementAt(0));
            user.inbox.removeElementAt(0);
        }
        return pieces.toString();
    }

    private String end(int position, int seat, String result) {
        User user = seats[position][seat];
        User peer = seats[position][1 - seat];
        if (playing[position]) {
            playing[position] = false;
            hands[position][0] = false;
            hands[position][1] = false;
            if (user != null && result.equals("1")) {
                user.wins++;
            }
            if (peer != null) {
                if (result.equals("0")) {
                    peer.wins++;
                }
                peer.event = "8801" + result + "01" + (seat + 1);
            }
        }
        return "101" + result;
    }

    /** Frees the user's seat; a player who leaves during a match has dropped out of it. */
    private void leaveSeat(User user) {
        if (user.position < 0) {
            return;
        }
        int position = user.position;
        seats[position][user.seat] = null;
        hands[position][user.seat] = false;
        User peer = seats[position][1 - user.seat];
        if (playing[position] && peer != null) {
            peer.event = "77";
        }
        playing[position] = false;
        user.position = -1;
    }

    private static String field(Vector fields, int index) {
        return index < fields.size() ? (String) fields.elementAt(index) : "";
    }

    private static String fields(String[] values) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            text.append(length(values[i])).append(values[i]);
        }
        return text.toString();
    }

    private static String length(String value) {
        return value.length() < 10 ? "0" + value.length() : String.valueOf(value.length());
    }
}
