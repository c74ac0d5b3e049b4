// Stand-in for the school's SMS gateway (the SmSendApp*.aspx pages that Config names), which can't
// be had here: a small working replacement on the JDK's HTTPS server, written from the app's callers,
// behind a proxy that tunnels CONNECT to it. Its certificate (gateway.p12) names the gateway's host.
// It can't send an SMS: it logs the code it would text and keeps it for its caller.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmsGateway {
    private final String host;
    private final Set<String> members = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();              // phone -> last code texted
    private final Map<String, String> tokens = new HashMap<>();             // device token -> phone
    private final Map<String, List<String[]>> waiting = new HashMap<>();    // phone -> messages
    private final SecureRandom random = new SecureRandom();
    private int sent;
    private HttpsServer server;
    private ServerSocket proxy;

    /** @param host the gateway's host name: requests addressed to any other host get 404 */
    public SmsGateway(String host) {
        this.host = host;
    }

    /** Starts the pages and the proxy on free ports of the loopback address; returns the proxy's port. */
    public int start(String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        });
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    /** The HTTPS server behind the proxy, for a caller's own pages. */
    public HttpServer server() {
        return server;
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the other end or the stand-in closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the proxy's CONNECT and pipes the connection to the pages. */
    private void tunnel(Socket client) throws IOException {
        try (client; Socket pages = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            System.out.println("gateway proxy: " + head.substring(0, head.indexOf("\r")));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> in.transferTo(pages.getOutputStream()));
            pages.getInputStream().transferTo(client.getOutputStream());
        }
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
