/*
 * Login screen: a key or a touch opens an input form. processMessages takes a "<login" message
 * only when it is at the head of the queue. It stores user and password records, saves them and
 * resets the session. The "*" key resets the session without the form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends Screen {
	// ---- 取走开头的 <loginUSR\036PWD：保存帐号并登录 ----
	public final byte processMessages(Vector queue) {
		if (queue.size() > 0 && ((String) queue.elementAt(0)).startsWith("<login")) {
			String msg = (String) queue.elementAt(0);
			queue.removeElementAt(0);
			// Char 30 splits user from password, and substring(6) skips "<login";
			// "<loginbob\036pw" gives usr "bob" and pwd "pw".
			int sep = msg.indexOf(30);
			GameCanvas.putRecord("usr", msg.substring(6, sep));
			GameCanvas.putRecord("pwd", msg.substring(sep + 1));
			GameCanvas.saveRecords();
			GameCanvas.resetSession();
			return 1;
		}
		return 0;
	}

	// ---- 登录表单：帐号预填已保存的 usr ----
	private void openForm() {
		String usr = GameCanvas.getRecordValue("usr");
		// With no saved usr the account field is prefilled empty, not with the text "null".
		new EmojiInputScreen().loadTemplate("<input2(x:\033<login)(t:登录)>帐号\035" + (usr == null ? "" : usr) + "\036密码");
	}

	public final int[] handlePointer(int[] point) {
		if (point != null) {
			openForm();
		}
		return null;
	}

	public final int handleKey(int keyCode) {
		if (keyCode == '*') {
			GameCanvas.resetSession();
		} else if (keyCode == -6 || GameCanvas.mapKeyCode(keyCode) == Canvas.FIRE) {
			openForm();
		}
		return GameCanvas.IDLE;
	}

	public final void draw(Graphics g) {
		int w = GameCanvas.canvasWidth;
		GameCanvas.current.drawBackground(g);
		GameCanvas.current.drawFrameBorder(g, 20, 60, w - 20, 160);
		GameCanvas.drawText(g, w / 2, 80, "海贼王", 0xFFCC00, Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawText(g, w / 2, 104, "按确定键输入帐号密码", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawText(g, w / 2, 124, "按*键直接登录", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
		GameCanvas.current.drawCommandBar(g, "登录", null, false);
	}
}
