/*
 * Background sender for the server link. Every 100 ms it joins the messages waiting in
 * GameCanvas.pendingMessages with newlines, POSTs them as one UTF-8 body, and queues each
 * non-empty reply line on GameCanvas.messageQueue. The loop ends on shutdown, on interrupt, or as
 * soon as GameCanvas.proxyThread holds another thread or null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ProxyThread extends Thread {
	public static final int MAX_RETRY = 3;
	public volatile boolean stopped;

	public final void shutdown() {
		this.stopped = true;
	}

	// ---- 每 100ms 把待发消息以 \n 连起来 POST 给服务器，回复逐行进入 messageQueue ----
	public final void run() {
		String url = GameCanvas.proxyHost.substring(0, GameCanvas.proxyHost.indexOf('#'));
		while (this == GameCanvas.proxyThread && !this.stopped) {
			try {
				Thread.sleep(100);
				Vector pending = GameCanvas.pendingMessages;
				// Only the first n messages are sent and later removed; any added meanwhile wait
				// for the next round.
				int n = pending.size();
				if (n == 0 || this != GameCanvas.proxyThread) {
					continue;
				}
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < n; i++) {
					if (i > 0) {
						buf.append('\n');
					}
					buf.append(pending.elementAt(i));
				}
				if (!GameCanvas.gameView.connected) {
					GameCanvas.loginProgress = 600;
				}
				String answer;
				try {
					answer = post(url, buf.toString());
				} catch (IOException e) {
					// The first two failures keep the batch and retry after 2 s. The third drops
					// the batch and answers with a local error page, leaving connected unset.
					if (++GameCanvas.retryCount < MAX_RETRY) {
						GameCanvas.loginProgress = 1000;
						Thread.sleep(2000);
						continue;
					}
					answer = "<pmg>网络错误\035连接服务器失败，请稍后再试。";
				}
				for (int i = 0; i < n; i++) {
					pending.removeElementAt(0);
				}
				if (GameCanvas.retryCount < MAX_RETRY) {
					GameCanvas.gameView.connected = true;
				}
				GameCanvas.retryCount = 0;
				for (int start = 0, end; start < answer.length(); start = end + 1) {
					if ((end = answer.indexOf('\n', start)) < 0) {
						end = answer.length();
					}
					String line = answer.substring(start, end);
					if (line.length() > 0) {
						GameCanvas.messageQueue.addElement(line);
					}
				}
				GameCanvas.messageTimer = -1;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- newproxy 段的 h 项作为请求头 ----
	private static String post(String url, String body) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		try {
			c.setRequestMethod(HttpConnection.POST);
			for (int i = 0; i < GameCanvas.requestHeaders.length; i++) {
				String h = GameCanvas.requestHeaders[i];
				int colon = h.indexOf(':');
				// Each header is split at its first ':' with no trimming, so "X-A: 1" sends the
				// value " 1".
				c.setRequestProperty(h.substring(0, colon), h.substring(colon + 1));
			}
			OutputStream os = c.openOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// A non-200 status becomes an IOException, so run counts it as a failed try.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream is = c.openInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int read;
			while ((read = is.read(b)) != -1) {
				baos.write(b, 0, read);
			}
			is.close();
			return new String(baos.toByteArray(), "UTF-8");
		} finally {
			c.close();
		}
	}
}
