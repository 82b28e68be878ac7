// Stand-in for the app's update server, which can't be had here: serves the update manifest that
// Updater.check reads and the APK that Updater.download fetches, on 127.0.0.1 only.
// Run: java stubs/UpdateServer.java PORT VERSION_CODE VERSION APK_FILE [force]
// GET /update.json gives the manifest built from the arguments; GET /app.apk gives APK_FILE's bytes,
// or 404 while that file is missing.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path apk = Path.of(args[3]);
        boolean force = args.length > 4 && args[4].equals("force");
        String manifest = String.format(
            "{\"versionCode\":%d,\"version\":\"%s\",\"notes\":\"What is new in %s\",\"url\":\"http://127.0.0.1:%d/app.apk\",\"force\":%b}",
            Integer.parseInt(args[1]), args[2], args[2], port, force);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.json", ex -> send(ex, 200, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", ex -> {
            if (Files.isRegularFile(apk)) send(ex, 200, Files.readAllBytes(apk));
            else send(ex, 404, new byte[0]);
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/update.json");
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
