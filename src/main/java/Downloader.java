/*
 * Runs one background thread that fetches queued URLs over HTTP GET, one at a time, and leaves
 * each response body in data. enqueue adds a URL and wakes the thread, and run fetches the head of
 * the queue only while data is null, so the caller must clear data before the next URL is fetched.
 * fetch can route through proxyHost, follows 302 redirects and checks the content type. It records
 * failures in the shared static lastStatus.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader implements Runnable{
	
	public static byte redirectCount = 0;
	public static String lastStatus = "OK";
	/**
	 * Sent as the Referer header on the next request only, then cleared.
	 */
	public static String referer = "";
	public static byte[] buffer = new byte[256];
	/**
	 * Result slot: run leaves the next queued URL untouched until this is set back to null.
	 */
	public byte[] data = null;
	/**
	 * True only while run sits in wait, so wakeUp calls notify only when the thread is waiting.
	 */
	private static boolean waiting = false;
	public boolean running = true;
	public Vector queue = new Vector();
	public static boolean firstRun = true;

	public static boolean useFallback = false;
	public static int retryCount = 0;
	/** host:port of the operator's WAP gateway that useProxy sends every request through. */
	public static String proxyHost = "10.0.0.172:80";

	public Downloader() {
		new Thread(this).start();
	}
	
	public final void enqueue(String url) {
		this.queue.addElement(url);
		wakeUp();
	}
	
	public final synchronized void wakeUp() {
		if (waiting)
			notify();
	}
	
	public final boolean hasPending() {
		if (queue.isEmpty() && data == null)
			return false;
		return true;
	}
	
	public final void run() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (Exception exception) {
			}
			while (queue.size() == 0) {
				try {
					synchronized (this) {
						waiting = true;
						// Wakes on wakeUp or after five seconds, then rechecks running so a
						// stopped downloader exits even with an empty queue.
						wait(5000);
						waiting = false;
					}
				} catch (Exception exception) {
				}
				if (!running)
					return;
			}
			if (queue.size() != 0 && data == null) {
				String url = (String)queue.elementAt(0);
				if (url.endsWith("LOrR"))
					url = url.substring(0, url.length() - 4);
				data = fetch(url);
				queue.removeElementAt(0);
			}
		}
	}
	
	/**
	 * Returns one of four things: the body, the initial {99} if an exception occurs, a two-byte
	 * code for statuses other than 200 and 302, or null after two mismatched content types.
	 */
	public static final byte[] fetch(String url) {
		HttpConnection huc = null;
		InputStream dis = null;
		int step = 0;
		byte[] data = { 99 };
		try {
			int p = 0;
			if (url.startsWith("http://"))
				url = url.substring("http://".length());
			// With the proxy, "host/a/b" becomes proxyHost followed by "/a/b", and p marks the
			// slash so X-Online-Host gets "host".
			String full = GameCanvas.useProxy ? ("http://" + proxyHost + url.substring(p = url.indexOf('/'))) : ("http://" + url);
			step = 1;
			huc = (HttpConnection)Connector.open(full, 1, true);
			step = 2;
			huc.setRequestMethod("GET");
			if (GameCanvas.useProxy)
				huc.setRequestProperty("X-Online-Host", url.substring(0, p));
			if (referer != null && !"".equals(referer)) {
				huc.setRequestProperty("Referer", referer);				
				referer = "";
			}
			huc.setRequestProperty("Pragma", "no-cache");
			huc.setRequestProperty("Connection", "close");
			if (ValidationData.loaded)
				huc.setRequestProperty("accept", "application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, multipart/mixed, */*");
			step = 4;
			int responseCode=huc.getResponseCode();
			step = 5;
			if (responseCode != 200 && responseCode != 302) {
                huc.close();
				// Status code low byte first: 404 gives {0x94, 0x01}.
				data = new byte[] { (byte)(responseCode & 0xFF), (byte)(responseCode >> 8) };
				return data;
			} else if (responseCode == 302) {
				String redirect = huc.getHeaderField("Location");
				lastStatus = "302:" + redirect;
				if (++redirectCount <= 2)
					return data = fetch(redirect);
				else
					return data;
			} 

			if(useFallback) 
			{
				if(firstRun)
				{
					firstRun = false;
					fetch("http://" + GameCanvas.serverHosts[0] + "/servlet/h?r=60&username=PLACEHOLDER_USER&pw=PLACEHOLDER_PASSWORD&op=3&ver=21");
				}	
			}
			else
			{
				String type;
				// 内容类型不符时重试一次, 再次不符则放弃
				if ((type = huc.getType()) != null && !"audio/midi".equals(type))
				{				
					if(retryCount >= 1)
					{
						retryCount = 0;
						return null;
					}
					else
					{
						retryCount++;
						return fetch(url);
					}
				}
			}

            dis = huc.openInputStream();
			step = 6;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(dis.available());
			int baosIndex = 0;
			int len;
			// Each read fills buffer from baosIndex to its end; the position wraps to 0 at 256,
			// and the loop ends when read returns -1.
			while ((len = dis.read(buffer,baosIndex,256 - baosIndex)) >= 0) 
			{
				baos.write(buffer,baosIndex,len);
				baosIndex+=len;
				if(baosIndex >=256)
				{
					baosIndex = 0;
				}
				Thread.yield();
			}

			step = 7;
			data = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			// The appended step tells where it failed; a trailing 4 means getResponseCode threw.
			lastStatus = e.toString() + step;
		} finally {
            GameCanvas.closeInput(dis);
            try {
				huc.close();
            } catch (Exception ex) {
            }
        }
		retryCount = 0;
		return data;
	}
	
}
