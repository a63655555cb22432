/*
 * Stand-in server base, not part of the app: what the forum and campus stand-ins (ForumServer,
 * CampusServer) share. A JDK HttpServer on the loopback address keeps its state in memory, loaded
 * from a JSON seed file (reset() loads it again), and hands each request, with its query, form or
 * multipart parameters and its Basic credentials, to handle() one at a time. A JSONObject or
 * JSONArray answer goes out as HTTP 200 JSON, a Binary as its bytes, UNAUTHORIZED as a 401 Basic
 * challenge, null as a plain 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StubServer {

    /** Bytes served as they are, e.g. an attachment. */
    public static class Binary {
        final byte[] data;
        final String type;

        public Binary(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        public final Map<String, String> fileNames = new HashMap<String, String>();
        /** Basic credentials, or null when the request carries none. */
        public String user;
        public String password;
        private Matcher matcher;

        /** True when the path matches the pattern; group(i) then reads its groups. */
        public boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            matcher = Pattern.compile(pattern).matcher(path);
            return matcher.matches();
        }

        public String group(int i) {
            return matcher.group(i);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** Answer that asks for Basic credentials: HTTP 401 with a WWW-Authenticate challenge. */
    protected static final Object UNAUTHORIZED = new Object();

    private final File seed;
    private HttpServer server;
    protected JSONObject data;

    protected StubServer(File seed) {
        this.seed = seed;
    }

    /** Answers one request from the state in data; called with the server's lock held. */
    protected abstract Object handle(Request request) throws Exception;

    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(seed + ": " + e.getMessage(), e);
        }
    }

    public StubServer start(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    /** The in-memory state, for tests that change what the server holds. */
    public JSONObject state() {
        return data;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    protected static JSONObject error(String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return error;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                answer = handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(e.toString());
        }
        byte[] body;
        String type;
        int status = 200;
        if (answer instanceof Binary) {
            body = ((Binary) answer).data;
            type = ((Binary) answer).type;
        } else if (answer == UNAUTHORIZED) {
            body = "credentials needed".getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
            status = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
        } else if (answer == null) {
            body = ("no such path: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
            status = 404;
        } else {
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        readForm(exchange.getRequestURI().getRawQuery(), request.params);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            request.user = colon < 0 ? pair : pair.substring(0, colon);
            request.password = colon < 0 ? "" : pair.substring(colon + 1);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            readForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void readMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    request.files.put(name.group(1), content);
                    request.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    request.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
