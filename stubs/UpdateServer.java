// Stand-in for the maker's update site, which can't be had here. It serves the files of FOLDER
// for GET and HEAD with their real Content-Length, and answers check.php?ver=NAME@MD5 with YES
// when FOLDER/NAME has that MD5, NO when it differs. Listens on localhost only.
// Start: java stubs/UpdateServer.java FOLDER PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] body;
                if (name.equals("check.php")) {
                    String ver = exchange.getRequestURI().getQuery().replaceFirst("^ver=", "");
                    int at = ver.lastIndexOf('@');
                    byte[] file = Files.readAllBytes(folder.resolve(ver.substring(0, at)));
                    String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file));
                    body = (md5.equalsIgnoreCase(ver.substring(at + 1)) ? "YES" : "NO").getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(folder.resolve(name));
                }
                send(exchange, 200, body);
            } catch (Exception e) {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Update site stand-in: http://localhost:" + args[1] + "/ serving " + folder.toAbsolutePath());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
