// Stand-in for the ad platform's action-upload endpoint, not the real service: it checks each
// report's HMAC-SHA256 signature with KEY and prints the report. Run: java stubs/ActionUploadServer.java PORT KEY
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ActionUploadServer {
    private static final Pattern RESPONSE = Pattern.compile("response=\"([0-9A-F]+)\"");

    public static void main(String[] args) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(args[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher matcher = RESPONSE.matcher(authorization == null ? "" : authorization);
            String expected = HexFormat.of().withUpperCase().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
            if (exchange.getRequestMethod().equals("POST") && matcher.find() && matcher.group(1).equals(expected)) {
                System.out.println("accepted report: " + body);
                answer(exchange, 200, "{\"code\":200,\"message\":\"accepted\"}");
            } else {
                System.out.println("refused, missing or wrong signature: " + body);
                answer(exchange, 401, "{\"code\":401,\"message\":\"missing or wrong signature\"}");
            }
        });
        server.start();
        System.out.println("action-upload stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
