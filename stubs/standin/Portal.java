/*
 * Stand-in for the operator's billing portal that activation and recharge walk through. It is not
 * a real billing service: it answers the gamevalid request, serves a short chain of pages whose
 * links the client follows, and ends with a coin answer. It answers unpaid (no coin, a message)
 * unless a test's own call to setPaid(true) has set it paid; nothing else sets it. A paid walk
 * issues a coin that the game server stand-in redeems once through spendCoin.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public final class Portal {
    /** href index (1-based) the client follows on each page. */
    private static final byte[] STEPS = {2, 1};

    final HttpServer http;
    final int port;
    private boolean paid;
    private long nextCoin = 7001;
    private final Set<Long> coins = new HashSet<Long>();

    /** Binds the first free port from 8080 to 8099: the client's withPort wants ":80" in the URL. */
    Portal() throws IOException {
        HttpServer bound = null;
        int p = 8080;
        for (; bound == null; p++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
            } catch (IOException e) {
                if (p >= 8099) {
                    throw e;
                }
            }
        }
        http = bound;
        port = p - 1;
        http.createContext("/cm/", this::handle);
        http.start();
    }

    /** Only a test calls this. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    String validUrl() {
        return "http://127.0.0.1:" + port + "/cm/gamevalid";
    }

    /** Redeems a coin this portal issued; false for an unknown or spent one. */
    synchronized boolean spendCoin(long coin) {
        return coins.remove(coin);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("/gamevalid")) {
            String q = ex.getRequestURI().getRawQuery();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(0);
            d.writeByte(0);
            d.writeUTF("支付确认 " + (q == null ? "" : q));
            d.writeUTF("http://127.0.0.1:" + port + "/cm/page1");
            d.writeByte(STEPS.length);
            d.write(STEPS);
            d.writeUTF("13800000000");
            d.writeUTF("支付失败");
            body = b.toByteArray();
        } else if (path.endsWith("/page1")) {
            body = "<a href=\"help\">帮助</a> <a href=\"page2?step=1&amp;x=1\">确认支付</a> sendreferer".getBytes("UTF-8");
        } else if (path.endsWith("/page2")) {
            body = "<a href = \"coin\">完成</a>".getBytes("UTF-8");
        } else if (path.endsWith("/coin")) {
            synchronized (this) {
                if (paid) {
                    long coin = nextCoin++;
                    coins.add(coin);
                    body = String.valueOf(coin).getBytes("UTF-8");
                } else {
                    body = "0,0,未付费,支付失败".getBytes("UTF-8");
                }
            }
        } else {
            body = "帮助".getBytes("UTF-8");
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }
}
