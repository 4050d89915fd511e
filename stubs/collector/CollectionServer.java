/*
 * Stand-in for the collection server, which can't be had here. JDK only. It takes each POST,
 * gunzips it, Base64-decodes it and answers rtn_code 128 for a JSON message with a header (holding
 * an appKey) and a body, and rtn_code 137 for anything else. Each message received is printed on
 * one line and kept for in-process tests.
 *
 * Start it with: java stubs/collector/CollectionServer.java <port>
 * and point the library's param_biz_url setting at http://127.0.0.1:<port>/
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CollectionServer {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private CollectionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port, or on a free one for 0. */
    public static CollectionServer start(int port) throws IOException {
        return new CollectionServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The decoded text of each message, in the order they arrived. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] posted = exchange.getRequestBody().readAllBytes();
        String message = null;
        int code = 137;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(posted))) {
            String base64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            message = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod()) && isWellFormed(message)) {
                code = 128;
            }
        } catch (IOException | IllegalArgumentException e) {
            message = "undecodable: " + e.getMessage();
        }
        System.out.println(code + " " + exchange.getRequestURI() + " " + message);
        byte[] reply = ("{\"rtn_code\":" + code + ",\"rtn_msg\":\""
                + (code == 128 ? "success" : "illegal parameter") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
        // Kept once answered, so a test that sees it can stop the server.
        received.add(message);
    }

    private static boolean isWellFormed(String message) {
        try {
            Parser parser = new Parser(message);
            Object root = parser.value();
            parser.end();
            if (!(root instanceof Map)) {
                return false;
            }
            Object header = ((Map<?, ?>) root).get("header");
            Object body = ((Map<?, ?>) root).get("body");
            return header instanceof Map && body instanceof Map
                    && ((Map<?, ?>) header).get("appKey") instanceof String
                    && !((String) ((Map<?, ?>) header).get("appKey")).isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (consume('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (consume(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (consume(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (consume(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private String string() {
            if (peek() != '"') {
                throw new IllegalArgumentException("string expected at " + pos);
            }
            StringBuilder sb = new StringBuilder();
            pos++;
            while (peek() != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    char e = peek();
                    pos++;
                    switch (e) {
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            pos++;
            return sb.toString();
        }

        void end() {
            skipSpace();
            if (pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + pos);
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(pos);
        }

        private boolean consume(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CollectionServer server = start(port);
        System.out.println("Collection stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }
}
