// Stand-in for the app's update server, which can't be had here: serves one update manifest file
// on this machine, so the update check (setting update_manifest_url) can be pointed at it.
// Run: java stubs/UpdateManifestServer.java PORT MANIFEST.json   (PORT 0 picks a free one)
// It prints "listening on http://localhost:PORT/app-version.json" and serves the file's bytes at
// every path until it is stopped.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateManifestServer {
    public static void main(String[] args) throws Exception {
        Path manifest = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(manifest);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/app-version.json");
    }
}
