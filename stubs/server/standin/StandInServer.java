/*
 * Stand-in for the app's servers on loopback: serves the files of stubs/server (servers.json,
 * flags/*.png) over HTTP on port 18080, and on each port that servers.json names greets each
 * connection and holds it open. It tunnels nothing.
 * From the repository root: java stubs/server/standin/StandInServer.java
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final int HTTP_PORT = 18080;

    private final HttpServer http;
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        new StandInServer(Paths.get("stubs/server"));
        System.out.println("stand-in servers on 127.0.0.1; server list at http://127.0.0.1:" + HTTP_PORT + "/servers.json");
    }

    public StandInServer(Path dir) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        String list = new String(Files.readAllBytes(dir.resolve("servers.json")), StandardCharsets.UTF_8);
        Matcher port = Pattern.compile("\"port\"\\s*:\\s*(\\d+)").matcher(list);
        while (port.find()) {
            ServerSocket endpoint = new ServerSocket(Integer.parseInt(port.group(1)), 50, loopback);
            sockets.add(endpoint);
            new Thread(() -> greet(endpoint)).start();
        }
    }

    private void greet(ServerSocket endpoint) {
        try {
            while (true) {
                Socket client = endpoint.accept();
                sockets.add(client);
                client.getOutputStream().write("HELLO\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** Closes the endpoints and drops every connection they hold. */
    public void stop() throws IOException {
        http.stop(0);
        for (Closeable socket : sockets) {
            socket.close();
        }
    }
}
