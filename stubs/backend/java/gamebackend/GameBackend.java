// Plain stand-in for the game's backend server. It is NOT the real server: a small JDK-only HTTP
// server that answers the calls the app makes, from the JSON files in stubs/backend/data/.
package gamebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.management.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves http://appmm.example/ and http://games.example/ (both mapped to 127.0.0.1 by stubs/hosts)
 * on 127.0.0.1:80. Data comes from the directory in system property gamebackend.data (default
 * stubs/backend/data, relative to the working directory). Posted predictions live in memory only;
 * start() reloads the files, which drops them. A string "now", "now-N" or "now+N" in the data is
 * served as the current time plus N seconds in the app's convention for round times: epoch seconds
 * of the local wall clock of the JVM's default zone (the app subtracts the zone's raw offset).
 */
public class GameBackend {
    /** JMX name shared by every class loader's copy in this JVM (Robolectric loads its own copy). */
    private static final String JMX_NAME = "gamebackend:type=GameBackend";
    private static final Pattern NOW = Pattern.compile("now([+-]\\d+)?");
    private static final Pattern BOARD = Pattern.compile("/games/(global|friends)_leaderboard/([^/]+)\\.json");
    private static final Pattern FLAG = Pattern.compile("/flags/([a-z0-9_-]+)\\.png");
    /** Stored prediction key and the post_prediction field it comes from (teamN_prediction vs data[teamNprediction]). */
    private static final String[][] PRED_FIELDS = {{"round_id", "data[round_id]"}, {"prediction", "data[prediction]"},
            {"diff", "data[diff]"}, {"team1_prediction", "data[team1prediction]"}, {"team2_prediction", "data[team2prediction]"}};
    private static final Object LOCK = new Object();
    private static final Map<String, Object> docs = new HashMap<>();
    private static HttpServer server;
    private static String gameId;

    public interface ControlMBean { void halt(); }

    /** Starts the server unless it already runs in this JVM or port 80 is already bound. */
    public static synchronized void start() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(JMX_NAME);
            if (server != null || mbs.isRegistered(name)) return;
            load();
            HttpServer s;
            try { s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0); }
            catch (BindException e) { return; } // bound by another copy or process: treat as running
            s.createContext("/", GameBackend::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "gamebackend"); t.setDaemon(true); return t; }));
            s.start();
            server = s;
            ControlMBean control = GameBackend::stop; // lets a copy in another class loader stop this one
            mbs.registerMBean(new StandardMBean(control, ControlMBean.class), name);
        } catch (Exception e) {
            throw new IllegalStateException("game backend stand-in did not start", e);
        }
    }

    /** Stops the server (tests use it for "backend down"), whichever class loader's copy started it. */
    public static synchronized void stop() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(JMX_NAME);
            if (server == null) { if (mbs.isRegistered(name)) mbs.invoke(name, "halt", null, null); return; }
            server.stop(0);
            server = null;
            if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
        } catch (Exception e) {
            throw new IllegalStateException("game backend stand-in did not stop", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) { System.err.println("gamebackend: 127.0.0.1:80 is already in use"); System.exit(1); }
        System.out.println("gamebackend: stand-in serving on http://127.0.0.1:80/ (game " + gameId + ")");
        Thread.currentThread().join();
    }

    private static void load() throws IOException {
        Path dir = Path.of(System.getProperty("gamebackend.data", "stubs/backend/data"));
        synchronized (LOCK) {
            for (String f : new String[] {"games", "teams", "rounds", "global_leaderboard", "friends_leaderboard"})
                docs.put(f, new Json(Files.readString(dir.resolve(f + ".json"), UTF_8)).value());
            gameId = (String) at(docs.get("games"), "games", 0, "_id", "$id");
        }
    }

    /** Walks a parsed JSON tree: a String key for an object, an Integer index for an array. */
    @SuppressWarnings("unchecked")
    private static Object at(Object node, Object... path) {
        for (Object k : path) node = k instanceof Integer ? ((List<Object>) node).get((Integer) k) : ((Map<String, Object>) node).get(k);
        return node;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
            Matcher board = BOARD.matcher(p), flag = FLAG.matcher(p);
            boolean get = m.equals("GET"), post = m.equals("POST");
            if (get && p.equals("/games.json")) json(ex, 200, docs.get("games"));
            else if (get && p.equals("/games/teams_info/123.json")) json(ex, 200, docs.get("teams"));
            else if (get && board.matches() && board.group(2).equals(gameId)) json(ex, 200, docs.get(board.group(1) + "_leaderboard"));
            else if (get && p.equals("/viewers/timesync.json")) { // true epoch time: [fraction, whole seconds]
                long ms = System.currentTimeMillis();
                json(ex, 200, Map.of("sec", List.of(new BigDecimal(ms % 1000).movePointLeft(3), ms / 1000)));
            } else if (get && flag.matches()) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = png(flag.group(1).hashCode() * 0x9E3779B1 & 0xFFFFFF);
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else if (post && p.equals("/games/rounds.json")) {
                if (gameId.equals(form(ex).get("data[Game][_id]"))) json(ex, 200, docs.get("rounds"));
                else json(ex, 404, Map.of("error", "unknown game"));
            } else if (post && p.equals("/games/post_prediction")) postPrediction(ex, form(ex));
            else json(ex, 404, Map.of("error", "not found"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Stores the prediction on its round (replacing any earlier one) and answers with the rounds. */
    @SuppressWarnings("unchecked")
    private static void postPrediction(HttpExchange ex, Map<String, String> f) throws IOException {
        for (String[] k : PRED_FIELDS) if (f.get(k[1]) == null) { json(ex, 400, Map.of("error", "missing " + k[1])); return; }
        synchronized (LOCK) {
            Map<String, Object> round = null;
            for (Object r : (List<Object>) at(docs.get("rounds"), "rounds"))
                if (f.get("data[round_id]").equals(at(r, "_id", "$id"))) round = (Map<String, Object>) r;
            if (!gameId.equals(f.get("data[Game][_id]")) || round == null) { json(ex, 404, Map.of("error", "unknown round")); return; }
            if (Long.parseLong(resolve((String) at(round, "lock", "sec"))) <= nowSec()) { json(ex, 403, Map.of("error", "round locked")); return; }
            Map<String, Object> pred = new LinkedHashMap<>(); // same keys as the stored predictions in rounds.json
            for (String[] k : PRED_FIELDS) pred.put(k[0], f.get(k[1]));
            pred.put("points", "0");
            pred.put("points_text", "0 points");
            pred.put("desc", "Match not played yet");
            round.put("predictions", new ArrayList<>(List.of(pred)));
            json(ex, 200, docs.get("rounds"));
        }
    }

    /** Fields of a multipart/form-data body (HttpServer has already de-chunked it). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> f = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return f;
        Pattern name = Pattern.compile("(?i)content-disposition:[^\\n]*?\\bname=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n"), skip = 4;
            if (h < 0) { h = part.indexOf("\n\n"); skip = 2; }
            Matcher n = name.matcher(part);
            if (h < 0 || !n.find() || n.start() > h) continue; // preamble, closing "--" or a part without a name
            String v = part.substring(h + skip);
            v = v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v.endsWith("\n") ? v.substring(0, v.length() - 1) : v;
            f.put(new String(n.group(1).getBytes(ISO_8859_1), UTF_8), new String(v.getBytes(ISO_8859_1), UTF_8));
        }
        return f;
    }

    private static long nowSec() { return (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000; }

    private static String resolve(String s) {
        Matcher m = NOW.matcher(s);
        return m.matches() ? String.valueOf(nowSec() + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)))) : s;
    }

    private static void json(HttpExchange ex, int code, Object doc) throws IOException {
        StringBuilder sb = new StringBuilder();
        synchronized (LOCK) { write(doc, sb); }
        byte[] body = sb.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    @SuppressWarnings("unchecked")
    private static void write(Object v, StringBuilder sb) {
        String sep = "";
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                write(e.getKey(), sb.append(sep));
                write(e.getValue(), sb.append(':'));
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<Object>) v) { write(o, sb.append(sep)); sep = ","; }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : resolve((String) v).toCharArray())
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            sb.append('"');
        } else sb.append(v); // number, boolean or null
    }

    /** Minimal JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers BigDecimals. */
    private static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i), end = c == '{' ? '}' : ']';
            if (c == '"') return str();
            if (c != '{' && c != '[') { // number, true, false or null
                int start = i;
                while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) i++;
                String w = s.substring(start, i);
                return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null : new BigDecimal(w);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            while (s.charAt(i) != end) {
                if (c == '{') { String k = str(); ws(); need(':'); m.put(k, value()); } else l.add(value());
                ws();
                if (s.charAt(i) == ',') { i++; ws(); }
            }
            i++;
            return c == '{' ? m : l;
        }

        private String str() {
            need('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private void need(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + (i - 1)); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }

    /** A 16x16 solid-colour RGB PNG, written by hand: signature, IHDR, one zlib IDAT, IEND. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0); // row filter: none
            for (int x = 0; x < 16; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typed = ByteBuffer.allocate(4 + data.length).put(type.getBytes(ISO_8859_1)).put(data).array();
        CRC32 crc = new CRC32();
        crc.update(typed); // the CRC covers the chunk type and data
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typed);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
