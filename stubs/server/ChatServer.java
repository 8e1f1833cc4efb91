// Stand-in for the chat server, which can't be had here; it stores the uploads:
// java stubs/server/ChatServer.java [port] [folder], by default 8080 and uploads.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;

public class ChatServer {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        Pattern head = Pattern.compile("; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?.*?\r\n\r\n", Pattern.DOTALL);
        // POST /chat/{chatId}/video with Basic auth.
        server.createContext("/chat/", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type"), chat = ex.getRequestURI().getPath().split("/")[2];
            if (!String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ")) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            // As Latin-1, a char is a byte, so the files keep their bytes.
            String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            Map<String, String> parts = new TreeMap<>();
            for (String part : body.split("\r\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                Matcher m = head.matcher(part);
                if (!m.find()) continue;
                byte[] content = part.substring(m.end()).getBytes(ISO_8859_1);
                if (m.group(3) != null) Files.write(folder.resolve(Path.of(m.group(3)).getFileName()), content);
                parts.put(m.group(1), m.group(3) != null ? m.group(3) : new String(content, UTF_8));
            }
            System.out.println("Chat " + chat + ", in " + folder + " gespeichert: " + parts);
            byte[] reply = ("{\"chatId\":\"" + chat + "\",\"fileName\":\"" + parts.get("file") + "\"}").getBytes(UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
    }
}
