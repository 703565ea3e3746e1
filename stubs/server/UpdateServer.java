// Stand-in for the update servers (APK and H5 manifests and payloads), which can't be had here:
// serves the files of one folder over HTTP on this machine, honours "Range: bytes=N-[M]"
// (206, or 416 past the end) and ignores the query string (the "?v=" that ApkUpdater adds).
// Run: java stubs/server/UpdateServer.java FOLDER [PORT]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class UpdateServer {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
    System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  public static HttpServer start(File root, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        serve(root, exchange);
      }
    });
    server.start();
    return server;
  }

  private static void serve(File root, HttpExchange exchange) throws IOException {
    File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
    if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    long length = file.length();
    long from = 0;
    long to = length - 1;
    String range = exchange.getRequestHeaders().getFirst("Range");
    boolean partial = range != null && range.startsWith("bytes=");
    if (partial) {
      String[] parts = range.substring(6).split("-", -1);
      from = Long.parseLong(parts[0]);
      if (!parts[1].isEmpty()) to = Math.min(to, Long.parseLong(parts[1]));
      if (from >= length || from > to) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
        exchange.sendResponseHeaders(416, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
    }
    if (file.getName().endsWith(".json")) exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
      in.seek(from);
      byte[] buf = new byte[65536];
      for (long left = to - from + 1; left > 0; ) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
        if (n < 0) break;
        out.write(buf, 0, n);
        left -= n;
      }
    }
  }
}
