// Stand-in for the bank's card payment gateway page that PayementWebViewActivity opens, which is
// not available. POST /pay takes the charge (order_id, invoice_number, charge_total, items,
// return_url; form-urlencoded) and redirects to return_url with the gateway's answer fields as
// query parameters. As a billing stand-in it takes no money: every charge is declined.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PaymentGatewayServer {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        PaymentGatewayServer gateway = start(port);
        System.out.println("Payment gateway stand-in listening on http://127.0.0.1:" + gateway.port() + "/pay");
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port, read it back with port(). */
    public static PaymentGatewayServer start(int port) throws IOException {
        return new PaymentGatewayServer(port);
    }

    private PaymentGatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/pay", this::pay);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void pay(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "Use POST");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String field : new String[]{"return_url", "invoice_number", "charge_total"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                answer(exchange, 400, field + " is required");
                return;
            }
        }

        Map<String, String> result = new LinkedHashMap<>();
        result.put("invoice_number", form.get("invoice_number"));
        result.put("charge_total", form.get("charge_total"));
        result.put("status", "declined");
        result.put("trx_date_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        result.put("trx_ref_number", String.format("TRX%010d", random.nextInt(Integer.MAX_VALUE)));
        result.put("code", "declined");
        result.put("message", "Payment declined: the stand-in gateway takes no payments");
        result.put("resp_token", String.format("%016x%016x", random.nextLong(), random.nextLong()));
        System.out.println("[gateway stand-in] declined " + result.get("charge_total") + " for invoice "
                + result.get("invoice_number") + " (order " + form.get("order_id") + ")");

        StringBuilder location = new StringBuilder(form.get("return_url"));
        char separator = location.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : result.entrySet()) {
            location.append(separator).append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
            separator = '&';
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
