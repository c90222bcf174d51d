/*
 * Stand-in for the operator's WAP gateway, the proxy that the client's 使用代理 box (useProxy)
 * sends every request through with the real host in X-Online-Host. It is not a real gateway: a
 * small HTTP server on 127.0.0.1 that takes the client's GET, fetches the same path and query from
 * that host (passing Referer on) and hands back the status code, Location, Content-Type and body
 * as it got them. It forwards only to hosts on this machine (127.0.0.1, localhost) and answers any
 * other with 403.
 *
 * Run: java standin.Gateway [port]   (default 8766)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Gateway {
    final HttpServer http;
    final int port;
    /** Every URL forwarded, for tests to look at. */
    public final List<String> forwarded = Collections.synchronizedList(new ArrayList<String>());

    public Gateway(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Gateway g = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("WAP gateway stand-in on 127.0.0.1:" + g.port);
    }

    public int port() {
        return port;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("X-Online-Host");
        String name = host == null ? "" : host.replaceFirst(":[0-9]*$", "");
        if (!name.equals("127.0.0.1") && !name.equals("localhost")) {
            ex.sendResponseHeaders(403, -1);
            ex.close();
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        String url = "http://" + host + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        forwarded.add(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String referer = ex.getRequestHeaders().getFirst("Referer");
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        int code;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) >= 0;) {
                body.write(buf, 0, n);
            }
        } catch (IOException e) {
            code = 502;
        }
        for (String header : new String[] {"Location", "Content-Type"}) {
            if (code != 502 && c.getHeaderField(header) != null) {
                ex.getResponseHeaders().set(header, c.getHeaderField(header));
            }
        }
        ex.sendResponseHeaders(code, body.size() == 0 ? -1 : body.size());
        OutputStream o = ex.getResponseBody();
        body.writeTo(o);
        o.close();
    }
}
