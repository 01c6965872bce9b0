/*
 * Builds a text-entry screen from a compact template string and sends what the user typed back to
 * the game. loadTemplate parses the template into a Form of TextFields or a single TextBox, adds
 * commands and shows it. commandAction cleans and joins the input, puts prefix in front and passes
 * it to GameCanvas.enqueueMessage. The class is also a Canvas that shows a two-page 3x3 emoji
 * grid, where a key or tap appends a {name} tag to the first field or the box. The input handlers
 * read fields, multiLine and currentScreen, which loadTemplate sets, so loadTemplate must run
 * first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EmojiInputScreen extends Canvas implements CommandListener {
	public TextField[] fields;
	/**
	 * Text placed before the collected input when it is sent; set by an (x:...) option, reset only
	 * by the constructor, so it carries over between loadTemplate calls.
	 */
	public String prefix;
	public boolean allowEmoji;
	/**
	 * Page shown in the grid, 0 or 1; an icon's index is emojiPage * 9 plus its cell number 0 to
	 * 8.
	 */
	public int emojiPage;
	public String template;
	public Displayable currentScreen;
	public boolean multiLine;
	/**
	 * Set by a (num...) option; commandAction then requires the joined text to start with a digit,
	 * and a TextBox becomes NUMERIC.
	 */
	public boolean numericOnly = false;

	public EmojiInputScreen() {
		this.prefix = "";
		GameCanvas.dragPos = null;
	}

	// ---- 根据模板模式分支：单行 vs 多行，创建Form或TextBox ----
	public final void loadTemplate(String tpl) {
		// Template layout: character 6 is the field count, then parenthesized options up to the
		// first '>', then the body. The template is kept so a rejected numeric entry can rebuild
		// the screen.
		this.template = tpl;
		int prefixStart = 7;
		int prefixEnd = tpl.indexOf('>');
		// 计算输入框数量
		char numChar = tpl.charAt(6);
		// Only '1' to '8' count as a field count, so '3' gives three fields; otherwise there is
		// one field and options start at index 6 instead of 7.
		if (numChar > '0' && numChar < '9') {
			numChar -= '0';
		} else {
			numChar = 1;
			prefixStart = 6;
		}
		fields = new TextField[numChar];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new TextField("", "", 500, TextField.ANY);
		}
		String title = "";
		String note = null;
		this.numericOnly = false;
		boolean isPhone = false;
		int maxLen = 32;
		// Each pass handles one (...) option and jumps to just past its ')'. If there is no '>',
		// prefixEnd is -1 and no option is read.
		for (int pos = prefixStart; pos >= 0 && pos < prefixEnd; pos = tpl.indexOf(')', pos) + 1) {
			if (tpl.startsWith("(x:", pos)) {
				this.prefix = tpl.substring(pos + 3, tpl.indexOf(')', pos));
			} else if (tpl.startsWith("(t:", pos)) {
				title = tpl.substring(pos + 3, tpl.indexOf(')', pos));
			} else if (tpl.startsWith("(@)", pos)) {
				this.allowEmoji = true;
			} else if (tpl.startsWith("(num", pos)) {
				// readDigitAt picks the field from a trailing -N, so (num-2) targets fields[2] and
				// (num) targets fields[0].
				fields[readDigitAt(tpl, pos)].setConstraints(TextField.NUMERIC);
				this.numericOnly = true;
			} else if (tpl.startsWith("(phone", pos)) {
				fields[readDigitAt(tpl, pos)].setConstraints(TextField.PHONENUMBER);
				isPhone = true;
			} else if (tpl.startsWith("(box)", pos)) {
				this.multiLine = true;
			} else if (tpl.startsWith("(", pos)) {
				// Any other option is a size: the digits after '(' up to a '-' that lies before
				// '>', or else up to the ')'. Example: (20-1) gives fields[1].setMaxSize(20). The
				// last size read also becomes the TextBox capacity.
				int dashPos;
				if ((dashPos = tpl.indexOf('-', pos)) < 0 || dashPos > prefixEnd) {
					dashPos = tpl.indexOf(')', pos);
				}
				int maxSize = Integer.parseInt(tpl.substring(pos + 1, dashPos));
				fields[readDigitAt(tpl, pos)].setMaxSize(maxSize);
				maxLen = maxSize;
			}
		}
		if (!this.multiLine) {
			int fieldDefEnd;
			// Text after character 31 is a note shown below the fields; it is cut off before the
			// body is split.
			if ((fieldDefEnd = tpl.indexOf(31, prefixEnd)) > 0) {
				note = tpl.substring(fieldDefEnd + 1);
				tpl = tpl.substring(0, fieldDefEnd);
			}
			// The body after '>' is split on character 30. Each piece is a label, optionally
			// followed by character 29 and initial text.
			Tokenizer.setSource(tpl, prefixEnd + 1, "\u001e");
			int idx = 0;
			int sepPos = 0;
			String line;
			while ((line = Tokenizer.nextToken()) != null) {
				if ((sepPos = line.indexOf(29)) > 0) {
					fields[idx].setLabel(line.substring(0, sepPos));
					int saved = fields[idx].getConstraints();
					// TextField.setString throws IllegalArgumentException for text the constraints
					// reject, so the initial text is set under ANY and the saved constraints are
					// restored afterwards.
					fields[idx].setConstraints(TextField.ANY);
					fields[idx].setString(line.substring(sepPos + 1));
					fields[idx].setConstraints(saved);
					idx++;
				} else {
					fields[idx].setLabel(line);
					idx++;
				}
				// Pieces beyond the field count are ignored, which keeps idx inside the array.
				if (idx == fields.length) {
					break;
				}
			}
			Form form = new Form(title);
			for (idx = 0; idx < fields.length; idx++) {
				form.append(fields[idx]);
			}
			if (note != null) {
				form.append(note);
			}
			this.currentScreen = form;
			// In game view mode 1, on a channel other than 0 or 1, up to the last five entries of
			// that channel's log are appended under the fields. Consecutive entries with equal
			// lastX are merged into one string.
			if (GameCanvas.gameView.mode == 1 && ChatState.channel != 0 && ChatState.channel != 1) {
				int ch = ChatState.channel;
				Vector chLog;
				if ((chLog = GameCanvas.gameView.chat.channels[ch]).size() > 0) {
					int total = chLog.size();
					int startIdx = (total - 5 < 0 ? 0 : total - 5);
					StringBuffer buf = new StringBuffer();
					int groupStart = 0;
					for (int i = startIdx; i < total; i++) {
						if (i == groupStart) {
							buf = new StringBuffer();
							buf.append(((RichText) chLog.elementAt(i)).plainText);
							if (i >= total - 1) form.append(buf.toString());
						} else if (((RichText) chLog.elementAt(i)).lastX == ((RichText) chLog.elementAt(i - 1)).lastX) {
							buf.append(((RichText) chLog.elementAt(i)).plainText);
							if (i >= total - 1) form.append(buf.toString());
						} else {
							form.append(buf.toString());
							groupStart = i;
							// Stepping i back makes the next pass see i == groupStart and start a
							// fresh buffer with this entry. Example with three entries where 0 and
							// 1 share lastX: i=1 appends, i=2 flushes entries 0 and 1, then i=2
							// runs again, starts a new buffer and, being last, is appended.
							i--;
						}
					}
				}
			}
		} else {
			// A phone option takes priority over numeric.
			TextBox box = new TextBox(title, "", maxLen, TextField.ANY);
			if (isPhone) {
				box.setConstraints(TextField.PHONENUMBER);
			} else if (this.numericOnly) {
				box.setConstraints(TextField.NUMERIC);
			}
			String boxContent;
			int sep;
			// The body is either a title alone, or a title, character 29 and initial text. This
			// title replaces any (t:...) title.
			if ((sep = (boxContent = tpl.substring(prefixEnd + 1)).indexOf(29)) > 0) {
				box.setTitle(boxContent.substring(0, sep));
				box.setString(boxContent.substring(sep + 1));
			} else {
				box.setTitle(boxContent);
			}
			this.currentScreen = box;
		}
		// The OK command is always added, the BACK-type command only when (@) was given;
		// commandAction handles both.
		this.currentScreen.addCommand(new Command("确定", Command.OK, 1));
		if (this.allowEmoji) {
			this.currentScreen.addCommand(new Command("表情", Command.BACK, 2));
		}
		this.currentScreen.setCommandListener(this);
		GameCanvas.setScreen(this.currentScreen);
	}

	// ---- 读取 (...-N) 中的字段编号 ----
	private static int readDigitAt(String tpl, int openParen) {
		// Checks the character just before the next ')' and accepts it only if it is a digit
		// preceded by '-', so field numbers are single digits. Example: (phone-1) returns 1 and
		// (box) returns 0.
		int closeParen = tpl.indexOf(')', openParen) - 1;
		char c = tpl.charAt(closeParen);
		if (c >= '0' && c <= '9' && tpl.charAt(closeParen - 1) == '-') {
			return c - '0';
		}
		return 0;
	}

	// ---- 提交回调：收集文本 → 拼 prefix → enqueueMessage ----
	public final void commandAction(Command cmd, Displayable d) {
		// Events from any screen other than the current input screen are ignored.
		if (d == this.currentScreen) {
			if ("确定".equals(cmd.getLabel())) {
				GameCanvas.setScreen(GameCanvas.current);
				// 读取输入
				String raw;
				if (this.multiLine) {
					raw = sanitizeBraces(((TextBox) this.currentScreen).getString());
				} else {
					raw = sanitizeBraces(this.fields[0].getString());
					// Each field is cleaned separately and the results are joined with character
					// 30. Example: 'a' and 'b' give 'a', character 30, 'b'.
					for (int fi = 1; fi < this.fields.length; fi++) {
						raw = new StringBuffer().append(raw).append("\u001e")
								.append(sanitizeBraces(this.fields[fi].getString())).toString();
					}
				}
				// 空内容检查
				if ("".equals(raw) && this.prefix.startsWith("chatfb")) {
					// An empty entry sends nothing when the prefix starts with chatfb.
					return;
				}
				// numericOnly 模式校验
				if (this.numericOnly && raw.length() > 0 && (raw.charAt(0) < '0' || raw.charAt(0) > '9')) {
					this.loadTemplate(this.template);
					return;
				}
				raw = new StringBuffer().append(this.prefix).append(raw).toString();
				// This is reached only when both prefix and input are empty; a lone '?' is sent
				// instead.
				if ("".equals(raw)) {
					GameCanvas.enqueueMessage("?");
					return;
				}
				GameCanvas.enqueueMessage(raw);
				return;
			}
			if ("表情".equals(cmd.getLabel())) {
				// Shows this canvas's grid. Picking an icon or pressing a listed exit key returns
				// to currentScreen.
				GameCanvas.setScreen(this);
				this.repaint();
				return;
			}
		}
	}

	// ---- 净化用户输入中的 {tag}：非法标签替换为 {:-D} ----
	private static String sanitizeBraces(String text) {
		// Walks the text once. It deletes control characters (anything below a space, CR and LF
		// included) and any '}' with no open '{', and pushes each '{' position onto a stack.
		// Deletions and replacements happen only at the current position or at a popped one, so
		// positions still on the stack stay valid.
		StringBuffer buf = new StringBuffer(text);
		Vector nestStack = new Vector();
		for (int pos = 0; pos < buf.length(); pos++) {
			if (buf.charAt(pos) != '\n' && buf.charAt(pos) != '\r' && buf.charAt(pos) >= ' ') {
				if (buf.charAt(pos) == '{') {
					nestStack.addElement(new Integer(pos));
				} else if (buf.charAt(pos) == '}') {
					if (nestStack.size() != 0) {
						int openPos = ((Integer) nestStack.lastElement()).intValue();
						nestStack.removeElementAt(nestStack.size() - 1);
						// The tag name is the text between the innermost open '{' and this '}', so
						// nested braces pair from the inside out.
						String tagName = buf.toString().substring(openPos + 1, pos);
						boolean found = false;
						for (int si = 0; si < GameCanvas.emojiNames.length; si++) {
							if (tagName.equals(GameCanvas.emojiNames[si])) {
								found = true;
								break;
							}
						}
						if (!found) {
							buf.delete(openPos, pos + 1);
							buf.insert(openPos, "{:-D}");
							// The five-character replacement ends at openPos + 4, and the loop
							// increment resumes just after it. Example: 'a{xyz}' becomes 'a{:-D}'
							// and scanning resumes at index 6, the end.
							pos = openPos + 4;
						}
						continue;
					}
					buf.deleteCharAt(pos);
					pos--;
				}
			} else {
				buf.deleteCharAt(pos);
				pos--;
			}
		}
		// Unclosed '{' characters are removed from the highest index down, so each deletion leaves
		// the lower stacked positions unchanged.
		while (nestStack.size() > 0) {
			buf.deleteCharAt(((Integer) nestStack.lastElement()).intValue());
			nestStack.removeElementAt(nestStack.size() - 1);
		}
		return buf.toString();
	}

	// ---- 图标选择网格渲染 ----
	public final void paint(Graphics g) {
		// Draws a menu of up to 120 by 120 pixels centred on the canvas: a 21-pixel header band,
		// then three rows of cellH each. Example: with a canvas height of at least 120, cellH is
		// (120 - 21) / 3 = 33.
		int menuH = 120;
		if (menuH > this.getHeight()) menuH = this.getHeight();
		int cellH = (menuH - 21) / 3;
		int menuW = 120;
		int left = (this.getWidth() - menuW) / 2;
		int top = (this.getHeight() - menuH) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(left, top, menuW, menuH);
		g.setColor(0);
		g.drawRect(left, top, menuW, menuH - 1);
		g.fillRect(left + 2, top + 2, menuW - 3, 21);
		g.setColor(0xFFFFFF);
		g.drawString("按数字键选择", this.getWidth() / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x0);
		int rowY = top + 4 + 21;
		for (int row = 0; row < 3; row++) {
			int drawX = left + 2;
			// Each cell is 42 pixels wide: the key digit, then the icon 10 pixels to its right.
			// Page 1 shows icons 9 to 17.
			for (int i = 0; i < 3; i++) {
				g.setClip(drawX, rowY, 33, cellH);
				g.drawString(String.valueOf(row * 3 + i + 1), drawX, rowY, Graphics.TOP | Graphics.LEFT);
				drawX += 10;
				GameCanvas.current.drawIcon(g, drawX, rowY, this.emojiPage * 9 + row * 3 + i);
				drawX += 32;
			}
			rowY += cellH;
		}
		GameCanvas.current.drawStatusIcon(g, left + 2, top + menuH - 11, 0); // 左箭头
		GameCanvas.current.drawStatusIcon(g, left + menuW - 9 - 2, top + menuH - 11, 1); // 右箭头
	}

	// ---- 数字键/翻页处理 ----
	public final void keyPressed(int keyCode) {
		String inserted;
		// Index is keyCode - '1' + emojiPage * 9, so '5' on page 1 picks emojiNames[13]. The tag
		// is added only if the result fits getMaxSize; either way the input screen is shown again.
		if (keyCode >= '1' && keyCode <= '9') {
			// 数字键：选中图标并插入 {slot}（多行模式插入文本框）
			if (this.multiLine) {
				TextBox box = (TextBox) this.currentScreen;
				inserted = new StringBuffer().append(box.getString()).append("{")
						.append(GameCanvas.emojiNames[keyCode - '1' + this.emojiPage * 9]).append("}").toString();
				if (inserted.length() <= box.getMaxSize()) {
					box.setString(inserted);
				}
			} else {
				inserted = new StringBuffer().append(this.fields[0].getString()).append("{")
						.append(GameCanvas.emojiNames[keyCode - '1' + this.emojiPage * 9]).append("}").toString();
				if (inserted.length() <= this.fields[0].getMaxSize()) {
					this.fields[0].setString(inserted);
				}
			}
			GameCanvas.setScreen(this.currentScreen);
			return;
		}
		if (keyCode == -6 || keyCode == -7) {
			// 软键 → 返回
			GameCanvas.setScreen(this.currentScreen);
			return;
		}
		// emojiPage only alternates between 0 and 1, so there are two pages of nine icons.
		if (keyCode == -3 || keyCode == '4' || keyCode == -4 || keyCode == '6' || keyCode == -2 || keyCode == -5) {
			// 方向键/确认键 → 翻页
			this.emojiPage = 1 - this.emojiPage;
			this.repaint();
		}
	}

	// ---- 触屏点击：图标选择 / 翻页 / 关闭 ----
	public final void pointerPressed(int px, int py) {
		// This geometry must match paint so that taps land on the drawn cells.
		int menuH = 120;
		if (menuH > this.getHeight()) menuH = this.getHeight();
		int cellH = (menuH - 21) / 3;
		int menuW = 120;
		int left = (this.getWidth() - menuW) / 2;
		int top = (this.getHeight() - menuH) / 2;
		int cell = 0;
		// 点击图标网格
		if (px > left && px < left + 120 && py > top + 21 + 2 && py < top + 21 + 2 + cellH * 3 - 21) {
			// Columns are taken as 40-pixel bands and the row as the offset below top + 23 divided
			// by cellH. Example: with the menu at 0,0 and cellH 33, a tap at (50, 60) is column 2
			// and row (60 - 23) / 33 = 1, giving cell 4 plus emojiPage * 9.
			for (int col = 1; col <= 3; col++) {
				if (px >= left + (col - 1) * 40 && px <= left + col * 40) {
					cell = (py - (top + 2 + 21)) / cellH * 3 + (col - 1);
				}
			}
			String inserted;
			if (this.multiLine) {
				TextBox box = (TextBox) this.currentScreen;
				if ((inserted = new StringBuffer().append(box.getString()).append("{")
						.append(GameCanvas.emojiNames[cell + this.emojiPage * 9]).append("}").toString()).length() <= box.getMaxSize()) {
					box.setString(inserted);
				}
			} else if ((inserted = new StringBuffer().append(this.fields[0].getString()).append("{")
					.append(GameCanvas.emojiNames[cell + this.emojiPage * 9]).append("}").toString()).length() <= this.fields[0]
					.getMaxSize()) {
				this.fields[0].setString(inserted);
			}
			GameCanvas.setScreen(this.currentScreen);
		} else {
			// Outside the grid, a GameCanvas idle state of -6 or -7 returns straight to the input
			// screen.
			if (GameCanvas.getIdleState() == -6 || GameCanvas.getIdleState() == -7) {
				GameCanvas.setScreen(this.currentScreen);
				return;
			}
			// 点击底部翻页箭头
			if (py > top + menuH - GameCanvas.fontHeight && py < top + menuH && (px > left && px < left + 21
					|| px > left + menuW - 21 && px < left + menuW)) {
				// The arrow zones are the bottom fontHeight pixels, 21 pixels in from either side.
				this.emojiPage = 1 - this.emojiPage;
				this.repaint();
			}
		}
	}
}
