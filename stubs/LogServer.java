// Stand-in for the log server (see README), JDK only: java stubs/LogServer.java PORT
// Takes POSTed {"events":[...]} bodies, prints each event on a line of its own and answers
// {"statusCode":"200"}; a body of any other shape gets {"statusCode":"400"}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", LogServer::handle);
    server.start();
    System.out.println("log server listening on http://127.0.0.1:" + args[0] + "/");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    List<String> events = null;
    if ("POST".equals(exchange.getRequestMethod())) {
      events = events(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
    if (events != null) {
      synchronized (LogServer.class) {
        events.forEach(System.out::println);
        System.out.flush();
      }
    }
    byte[] reply = ("{\"statusCode\":\"" + (events != null ? "200" : "400") + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  /** The objects of {"events":[...]}, each as its text, or null for a body of another shape. */
  static List<String> events(String body) {
    String rest = body.strip();
    for (String part : new String[] {"{", "\"events\"", ":", "["}) {
      if (!rest.startsWith(part)) return null;
      rest = rest.substring(part.length()).strip();
    }
    if (!rest.endsWith("}")) return null;
    rest = rest.substring(0, rest.length() - 1).strip();
    if (!rest.endsWith("]")) return null;
    List<String> events = new ArrayList<>();
    int depth = 0;
    int start = 0;
    boolean inString = false;
    for (int i = 0; i < rest.length(); i++) {
      char c = rest.charAt(i);
      if (inString) {
        if (c == '\\') i++;
        else if (c == '"') inString = false;
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || (c == ']' && depth > 0)) {
        depth--;
      } else if (depth == 0 && (c == ',' || c == ']')) {
        String event = rest.substring(start, i).strip();
        if (!event.startsWith("{") || !event.endsWith("}")) {
          if (event.isEmpty() && c == ']' && events.isEmpty()) return events;
          return null;
        }
        events.add(event);
        start = i + 1;
      }
    }
    return depth == 0 && !inString && start == rest.length() ? events : null;
  }
}
