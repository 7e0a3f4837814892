/*
 * Exercises the pooled HTTP helper end to end against an in-process JDK HttpServer on a free
 * loopback port. The handler replies with the X-Token header, the Content-Type header and the
 * request body joined by '|', so each test reads back exactly what the helper sent. The paths
 * /missing and /slow drive the non-2xx wrapping and the socket-timeout path.
 */
package com.af.v4.system.plugins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpConnectionPoolUtilTest {
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port. The real port is read back once the
        // server starts to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the one-second /slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // 回显 X-Token|Content-Type|请求体；/missing 回 404，/slow 延迟一秒
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst returns null for a header that was not sent, and string concatenation
            // prints it as "null". That is why a GET without Content-Type echoes "abc|null|".
            String text = path.equals("/missing") ? "nope" : exchange.getRequestHeaders().getFirst("X-Token")
                    + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body;
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // A 404 goes out with the same fixed length, so the helper still receives the "nope"
            // body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getSendsHeadersFromJson() {
        assertEquals("abc|null|", HttpConnectionPoolUtil.get(base + "/echo", "{\"X-Token\":\"abc\"}", null));
    }

    @Test
    void postSendsUtf8BodyAsJsonByDefault() {
        // Even with null headers, post sends application/json, and the Chinese text arrives intact
        // as UTF-8.
        assertEquals("null|application/json|{\"name\":\"张三\"}",
                HttpConnectionPoolUtil.post(base + "/echo", "{\"name\":\"张三\"}", null, null));
    }

    @Test
    void postUrlEncodedSendsFormFields() throws Exception {
        JSONObject form = new JSONObject().put("a", "张 三").put("b", "1&2");
        String result = HttpConnectionPoolUtil.postUrlEncoded(base + "/echo", form, null, null);
        // "张 三" becomes %E5%BC%A0+%E4%B8%89, with the space as '+', and "1&2" becomes 1%262. Only
        // the part after the last '|' is compared, which is the echoed body.
        assertEquals("a=%E5%BC%A0+%E4%B8%89&b=1%262", result.substring(result.lastIndexOf('|') + 1));
    }

    @Test
    void non2xxAnswerIsWrapped() {
        // A non-2xx reply does not throw. The helper returns JSON with the status as a string and
        // a msg object holding the body under entity and the reasonPhrase.
        JSONObject result = new JSONObject(HttpConnectionPoolUtil.get(base + "/missing", null, null));
        assertEquals("404", result.getString("status"));
        assertEquals("nope", result.getJSONObject("msg").getString("entity"));
        assertEquals("Not Found", result.getJSONObject("msg").getString("reasonPhrase"));
    }

    @Test
    void socketTimeoutFromConfigIsRethrown() {
        // A 200 ms socket timeout is shorter than the server's 1000 ms sleep, so the read fails.
        // The connect timeout stays at its 5000 ms default.
        HttpClientConfig config = new HttpClientConfig.Builder().setSocketTimeout(200).build();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> HttpConnectionPoolUtil.get(base + "/slow", null, config));
        assertInstanceOf(SocketTimeoutException.class, e.getCause());
    }

    @Test
    void buildHeaderKeepsGivenContentType() {
        // An explicit Content-Type given in the header JSON is kept rather than replaced by the
        // JSON default.
        assertEquals("text/plain", BaseHttpPoolUtil.buildHeader("{\"Content-Type\":\"text/plain\"}").get("Content-Type"));
    }
}
