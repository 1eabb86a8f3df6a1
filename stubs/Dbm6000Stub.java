// Stand-in for the DBM6000 server's web services (the real one drives the door controllers and owns
// the users' records on them): the stand-in that the README starts beside the program; it keeps its
// state in memory.
//
// Run: java stubs/Dbm6000Stub.java [port] [users]   (default port 8090, 100 user slots), listens on 127.0.0.1.
// Requests must carry a Basic Authorization header; the credentials are not checked.
//   GET    /ws/system                       name, version, users, dinLink false, dinAccessWeb 0 (no web-entity licence)
//   GET    /ws/status?d=1&d=2               {"doors":[{"id","state","type","alarms"}]}
//   PUT    /ws/doors/{id}/cmd               body {"cmd":"unlock|relock|lock|open","operator":"..."}
//   GET    /ws/doors/{id}/lastUnknown[?reset] {"card","type"} of the last presented badge, {} if none
//   POST   /ws/doors/{id}/present?card=..[&type=..]   (stand-in only) presents a badge at the door
//   PUT    /ws/users/{n}                    body {"name":"..."}; GET /ws/users/{n}
//   DELETE /ws/users/{n}                    503: this stand-in holds no users' records, so the program
//                                           blanks the user itself and queues it in ToSend
// Door states of this stand-in: 2 locked (normal), 3 unlocked, 4 opened (back to locked after 5 s).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through one handler that checks for a Basic header, routes by method and
 * path, and answers with hand-built JSON. Doors and user names are kept in concurrent maps, and a
 * door is created on first use, so any door id answers as locked.
 */
public class Dbm6000Stub {
    static final int LOCKED = 2, UNLOCKED = 3, OPENED = 4;
    static final Pattern DOOR = Pattern.compile("/ws/doors/(\\d+)/(cmd|lastUnknown|present)");
    static final Pattern USER = Pattern.compile("/ws/users/(\\d+)");

    static class Door {
        int state = LOCKED;
        long openUntil;
        String card;
        int cardType;

        synchronized int state() {
            if (state == OPENED && System.currentTimeMillis() > openUntil) state = LOCKED;
            return state;
        }
    }

    static int users = 100;
    static final Map<Integer, Door> doors = new ConcurrentHashMap<>();
    static final Map<Integer, String> userNames = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        if (args.length > 1) users = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Dbm6000Stub::handle);
        server.start();
        System.out.println("DBM6000 stand-in on http://127.0.0.1:" + port + " with " + users + " user slots");
    }

    static void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (RuntimeException e) {
            code = send(ex, 400, "{\"error\":" + str(String.valueOf(e.getMessage())) + "}");
        }
        System.out.println(String.format("%tT ", LocalTime.now()) + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.close();
    }

    static int route(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return send(ex, 401, "{\"error\":\"authentication required\"}");

        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
        Matcher m;

        if (method.equals("GET") && path.equals("/ws/system")) {
            return send(ex, 200, "{\"name\":\"DBM6000\",\"version\":\"1.0-stub\",\"users\":" + users
                    + ",\"dinLink\":false,\"dinAccessWeb\":0}");
        }
        if (method.equals("GET") && path.equals("/ws/status")) {
            StringBuilder sb = new StringBuilder("{\"doors\":[");
            for (String d : query.getOrDefault("d", List.of())) {
                int id = Integer.parseInt(d.trim());
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append("{\"id\":").append(id).append(",\"state\":").append(door(id).state())
                        .append(",\"type\":0,\"alarms\":0}");
            }
            return send(ex, 200, sb.append("]}").toString());
        }
        if ((m = DOOR.matcher(path)).matches()) {
            Door door = door(Integer.parseInt(m.group(1)));
            String action = m.group(2);
            if (method.equals("PUT") && action.equals("cmd")) {
                String cmd = field(body(ex), "cmd");
                synchronized (door) {
                    if ("unlock".equals(cmd)) door.state = UNLOCKED;
                    else if ("relock".equals(cmd) || "lock".equals(cmd)) door.state = LOCKED;
                    else if ("open".equals(cmd)) {
                        door.state = OPENED;
                        door.openUntil = System.currentTimeMillis() + 5000;
                    } else return send(ex, 400, "{\"error\":\"unknown command " + esc(String.valueOf(cmd)) + "\"}");
                }
                return send(ex, 200, null);
            }
            if (method.equals("GET") && action.equals("lastUnknown")) {
                synchronized (door) {
                    String json = door.card == null ? "{}" : "{\"card\":" + str(door.card) + ",\"type\":" + door.cardType + "}";
                    if (query.containsKey("reset")) door.card = null;
                    return send(ex, 200, json);
                }
            }
            if (method.equals("POST") && action.equals("present") && query.containsKey("card")) {
                synchronized (door) {
                    door.card = query.get("card").get(0);
                    List<String> type = query.get("type");
                    door.cardType = type == null ? 0 : Integer.parseInt(type.get(0));
                }
                return send(ex, 200, null);
            }
        }
        if ((m = USER.matcher(path)).matches()) {
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > users) return send(ex, 404, "{\"error\":\"no user slot " + n + "\"}");
            switch (method) {
                case "PUT":
                    String name = field(body(ex), "name");
                    userNames.put(n, name == null ? "" : name);
                    return send(ex, 200, null);
                case "DELETE":
                    return send(ex, 503, "{\"error\":\"this stand-in holds no users' records\"}");
                case "GET":
                    String known = userNames.get(n);
                    if (known == null) return send(ex, 404, "{\"error\":\"user " + n + " not set\"}");
                    return send(ex, 200, "{\"id\":" + n + ",\"name\":" + str(known) + "}");
                default:
            }
        }
        return send(ex, 404, "{\"error\":\"not found\"}");
    }

    static Door door(int id) {
        return doors.computeIfAbsent(id, k -> new Door());
    }

    /** json null: empty answer without body */
    static int send(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            return code;
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        return code;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> map = new HashMap<>();
        if (raw == null) return map;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    /** the string value of a top-level field of a flat JSON object, or null */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String str(String s) {
        return "\"" + esc(s) + "\"";
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
