// Stand-in for the app's sign-in backend (https://app.example), which cannot be had here: an HTTP
// server on 127.0.0.1 that exchanges a WeChat code for a session at POST /api/auth/wechat/native.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInBackend {
    private final HttpServer server;

    public SignInBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/auth/wechat/native", this::exchangeCode);
        server.start();
    }

    /** The origin to point the app at. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void exchangeCode(HttpExchange exchange) throws IOException {
        try {
            String code = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("code");
            JSONObject answer = new JSONObject().put("ok", !code.isEmpty());
            if (code.isEmpty()) {
                send(exchange, 400, answer);
            } else {
                answer.put("user", new JSONObject().put("id", "wx_" + code).put("email", "wx_" + code + "@app.example"));
                exchange.getResponseHeaders().add("Set-Cookie", "lexnexus_session=s_" + code + "; Path=/; HttpOnly");
                send(exchange, 200, answer);
            }
        } catch (JSONException e) {
            send(exchange, 400, new JSONObject());
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
