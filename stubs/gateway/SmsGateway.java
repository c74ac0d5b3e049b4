// Stand-in for the school's SMS gateway (the SmSendApp*.aspx pages that Config names), which can't
// be had here: a small working replacement on the JDK's HTTP server, written from the app's callers.
// It can't send an SMS: it logs the code it would text and keeps it for its caller.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsGateway {
    private final String host;
    private final Set<String> members = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();              // phone -> last code texted
    private final Map<String, String> tokens = new HashMap<>();             // device token -> phone
    private final Map<String, List<String[]>> waiting = new HashMap<>();    // phone -> messages
    private final SecureRandom random = new SecureRandom();
    private int sent;
    private HttpServer server;

    /** @param host the gateway's host name: requests addressed to any other host get 404 */
    public SmsGateway(String host) {
        this.host = host;
    }

    /** Starts on a free port of the loopback address and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addMember(String phone) {
        members.add(phone);
    }

    /** Queues a message for the phone, stamped with the current date and time. */
    public synchronized void send(String phone, String title, String content) {
        Date now = new Date();
        waiting.computeIfAbsent(phone, p -> new ArrayList<>()).add(new String[]{
                new SimpleDateFormat("yyyy/MM/dd").format(now), new SimpleDateFormat("HH:mm:ss").format(now),
                String.valueOf(++sent), "school", title, content});
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String requestHost = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String reply = host.equalsIgnoreCase(requestHost) ? answer(exchange.getRequestURI().getPath(), form) : null;
        System.out.println("gateway: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form
                + " -> " + (reply == null ? "404" : reply));
        byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String page, Map<String, String> form) {
        String phone = form.get("phone");
        String token = form.get("deicetoken");
        switch (page) {
            case "/SmSendAppValidateCodeGet.aspx":
                if (!members.contains(phone)) return "false";
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                System.out.println("gateway: SMS to " + phone + ": " + code);
                return "true";
            case "/SmSendAppValidateCodePut.aspx":
                String texted = codes.get(phone);
                if (texted == null || token == null || !texted.equals(form.get("validatecode"))) return "false";
                tokens.put(token, phone);
                return "true";
            case "/SmSendAppGet.aspx":
                if (phone == null || !phone.equals(tokens.get(token))) return "false";
                List<String[]> messages = waiting.remove(phone);
                if (messages == null) return "0|";
                StringBuilder reply = new StringBuilder().append(messages.size()).append('|');
                for (String[] message : messages) {
                    reply.append(String.join("|", message)).append('|');
                }
                return reply.substring(0, reply.length() - 1);
            case "/SmSendAppStatus.aspx":
                return String.valueOf(tokens.containsKey(token));
            case "/SmSendAppClear.aspx":
                return String.valueOf(token != null && tokens.remove(token) != null);
            default:
                return null;
        }
    }
}
