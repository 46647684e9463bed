// Stand-in for the error-report server that the app's report settings point at (its
// "ip_address" setting, e.g. 127.0.0.1:8089). Our own small program, not the real server:
// the test route answers {"status":"SUCCESS"}; the upload route keeps every element of the
// posted "ErrorInfos" array (printed and appended, one JSON object a line, to the file named
// on the command line) and answers {"status":"SUCCESS"}. Anything else gets 404.
// Start: java stubs/report-server/ReportServer.java <port> [file, default received-errors.jsonl]
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {

    static final String TEST_ROUTE = "/servermonitorReportingServer/index.php/home/test/testConnect";
    static final String UPLOAD_ROUTE = "/servermonitorReportingServer/index.php/home/index/getDataFromAndroid";
    private static final String SUCCESS = "{\"status\":\"SUCCESS\"}";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ReportServer.java <port> [file]");
            System.exit(2);
        }
        Path file = Paths.get(args.length > 1 ? args[1] : "received-errors.jsonl");
        HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), file);
        System.out.println("report server on port " + server.getAddress().getPort() + ", errors to " + file.toAbsolutePath());
    }

    /** Starts the server; every error received is appended to file as one line. */
    public static HttpServer start(InetSocketAddress address, final Path file) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, file);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path file) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals(TEST_ROUTE) || path.equals(UPLOAD_ROUTE))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (path.equals(UPLOAD_ROUTE)) {
            List<String> errors = errorInfos(new String(body, StandardCharsets.UTF_8));
            if (errors == null) {
                reply(exchange, 400, "{\"status\":\"FAIL\"}");
                return;
            }
            synchronized (ReportServer.class) {
                for (String error : errors) {
                    System.out.println("error received: " + error);
                    Files.write(file, (error + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        }
        reply(exchange, 200, SUCCESS);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The elements of the top-level "ErrorInfos" array as JSON texts: empty for {} (no errors),
     * null when the body is not such a JSON object.
     */
    static List<String> errorInfos(String body) {
        Scanner s = new Scanner(body);
        List<String> found = new ArrayList<>();
        try {
            s.expect('{');
            if (s.peek() != '}') {
                do {
                    String key = s.string();
                    s.expect(':');
                    if (key.equals("ErrorInfos") && s.peek() == '[') {
                        s.expect('[');
                        if (s.peek() != ']') {
                            do {
                                int start = s.skipValue();
                                found.add(body.substring(start, s.pos));
                            } while (s.take(','));
                        }
                        s.expect(']');
                    } else {
                        s.skipValue();
                    }
                } while (s.take(','));
            }
            s.expect('}');
            return s.peek() == 0 ? found : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Just enough of a JSON reader to walk the posted object. */
    private static final class Scanner {
        private final String text;
        int pos;

        Scanner(String text) {
            this.text = text;
        }

        char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        boolean take(char c) {
            if (peek() != c) {
                return false;
            }
            pos++;
            return true;
        }

        void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                sb.append(c);
            }
            expect('"');
            return sb.toString();
        }

        /** Skips one value and returns where it started. */
        int skipValue() {
            char c = peek();
            int start = pos;
            if (c == '"') {
                string();
            } else if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                pos++;
                if (peek() != close) {
                    do {
                        if (c == '{') {
                            string();
                            expect(':');
                        }
                        skipValue();
                    } while (take(','));
                }
                expect(close);
            } else {
                while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                    pos++;
                }
                if (pos == start) {
                    throw new IllegalArgumentException("value expected at " + pos);
                }
            }
            return start;
        }
    }
}
