/*
 * Parses a server page message of the form <pmg(option)…>title, character 29, body into public
 * fields, sends the value of a picked choice, and draws the page. open must run before choose or
 * draw: it resets every field, fills values and labels in step so index i names the same choice in
 * both, and wraps the body into RichText lines. draw records choiceTop, which GameView uses to
 * hit-test taps on the same rows it painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
	public static final int LEFT = 8;
	public static final int TOP = 8;
	public String text;
	public String title;
	public Vector lines = new Vector();
	public Vector values = new Vector();
	public Vector labels = new Vector();
	public String prefix;
	public int selection;
	public char level;
	public int choiceTop;

	// ---- 解析 <pmg(OPT)…>TITLE\035TEXT ----
	public final void open(String msg) {
		this.text = msg;
		this.title = "";
		this.prefix = "";
		this.level = 0;
		this.selection = 0;
		this.values.removeAllElements();
		this.labels.removeAllElements();
		// Parsing starts at index 4, just past the four-character <pmg, so msg needs at least five
		// characters; after the options, pos + 1 skips the closing '>'.
		int pos = 4;
		while (msg.charAt(pos) == '(') {
			int end = msg.indexOf(')', pos);
			if (msg.startsWith("(c:", pos)) {
				Tokenizer.setSource(msg.substring(pos + 3, end), 0, "|");
				String choice;
				while ((choice = Tokenizer.nextToken()) != null) {
					int close = choice.indexOf(']');
					// A token such as [7]Fix gives value 7 and label Fix: the first character is
					// skipped and the value runs up to the first ']'.
					this.values.addElement(choice.substring(1, close));
					this.labels.addElement(choice.substring(close + 1));
				}
			} else if (msg.startsWith("(x:", pos)) {
				this.prefix = msg.substring(pos + 3, end);
			} else if (msg.startsWith("(g:", pos)) {
				this.level = msg.charAt(pos + 3);
			}
			pos = end + 1;
		}
		String body = msg.substring(pos + 1);
		int sep = body.indexOf(29);
		if (sep >= 0) {
			this.title = body.substring(0, sep);
			body = body.substring(sep + 1);
		}
		this.lines.removeAllElements();
		// The colour is reset for each page and passed into every wrapText call, so a colour set
		// on one wrapped line carries into the next.
		RichText.colorCode = '9';
		for (int p = 0; p < body.length();) {
			RichText line = new RichText();
			p = line.wrapText(body, p, GameCanvas.canvasWidth - LEFT * 4, RichText.colorCode, '9');
			this.lines.addElement(line);
		}
	}

	// ---- 选中第 i 项：发送 前缀+值 ----
	public final boolean choose(int i) {
		if (i < 0 || i >= this.values.size()) {
			return false;
		}
		this.selection = i;
		// With prefix "buy " and value "7" this enqueues "buy 7"; an empty prefix sends the value
		// alone.
		GameCanvas.enqueueMessage(this.prefix + this.values.elementAt(i));
		return true;
	}

	// ---- 页面：边框、标题、RichText 行、选项、命令条 ----
	public final void draw(Graphics g) {
		int right = GameCanvas.canvasWidth - LEFT;
		int bottom = GameCanvas.canvasHeight - 22;
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setColor(0x102040);
		g.fillRect(LEFT, TOP, right - LEFT, bottom - TOP);
		GameCanvas.current.drawFrameBorder(g, LEFT, TOP, right, bottom);
		int y = TOP + 6;
		GameCanvas.drawText(g, GameCanvas.canvasWidth / 2, y, this.title, 0xFFCC00, Graphics.TOP | Graphics.HCENTER);
		y += GameCanvas.fontHeight + 2;
		for (int i = 0; i < this.lines.size(); i++) {
			RichText line = (RichText) this.lines.elementAt(i);
			line.drawText(g, 0, LEFT * 2, y, false);
			y += line.height;
		}
		// Saved so GameView.handlePointer can map taps to the choice rows drawn below, each
		// fontHeight + 2 pixels high.
		this.choiceTop = y + 4;
		for (int i = 0; i < this.labels.size(); i++) {
			y = this.choiceTop + i * (GameCanvas.fontHeight + 2);
			if (i == this.selection) {
				g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
				g.setColor(0x406090);
				g.fillRect(LEFT * 2, y, right - LEFT * 3, GameCanvas.fontHeight + 2);
			}
			GameCanvas.drawText(g, LEFT * 2 + 2, y + 1, (i + 1) + "." + this.labels.elementAt(i), 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.current.drawCommandBar(g, "确定", "返回", true);
	}
}
