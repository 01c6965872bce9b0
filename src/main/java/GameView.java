/*
 * Sits above every other screen: it drains the server message queue, routes each message by its
 * tag, and then gets first claim on keys, taps and drawing. Three fields decide what it shows and
 * takes. mode 1 is the chat view, and a non-null dialog.text means a page is open. busy blocks
 * page input after a choice is sent until the next message arrives. state becomes 1 once a level
 * 'a' page has come in, which also enables the '#' chat toggle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Screen {
	public int mode;
	public ChatState chat = new ChatState();
	public boolean busy;
	public boolean connected;
	public int state;
	public Vector messages = new Vector();
	public int messageFrames;
	public Dialog dialog = new Dialog();
	public Client client = new Client();

	// ---- 当前界面留下的消息全部由这里处理 ----
	public final byte processMessages(Vector queue) {
		while (queue.size() > 0) {
			String msg = (String) queue.elementAt(0);
			queue.removeElementAt(0);
			// Any incoming message ends the wait started by choose, whatever its tag.
			this.busy = false;
			if (msg.startsWith("<pmg")) {
				this.dialog.open(msg);
				if (this.dialog.level != 0) {
					GameCanvas.pushState(msg, this.dialog.level);
				}
				// A level 'a' page also drops the current screen, so handleKey and handlePointer
				// stop passing input on.
				if (this.dialog.level == 'a') {
					this.state = 1;
					GameCanvas.currentScreen = null;
				}
			} else if (msg.startsWith("<smg>")) {
				this.messages.addElement(msg.substring(5));
			} else if (msg.startsWith("<input")) {
				new EmojiInputScreen().loadTemplate(msg);
			} else if (msg.startsWith("<chs>")) {
				this.chat.setNames(msg.substring(5));
			} else if (msg.startsWith("<cmg(n:")) {
				int end = msg.indexOf(')');
				// For <cmg(n:2)>hi, end is 8, the channel is 2, and the text starts at end + 2,
				// past the ")>".
				this.chat.addMessage(Integer.parseInt(msg.substring(7, end)), msg.substring(end + 2), GameCanvas.canvasWidth - 8);
			} else if (msg.startsWith("<map(k:")) {
				int end = msg.indexOf(')');
				String key = msg.substring(7, end);
				// Text after the '>' is fresh map data to store and cache; a bare <map(k:key)>
				// asks for the cached copy instead.
				if (msg.length() > end + 2) {
					GameCanvas.currentMapKey = key;
					GameCanvas.currentMapData = msg.substring(end + 2).getBytes();
					GameCanvas.saveMapCache();
				} else {
					GameCanvas.getCachedBytes(key);
				}
			} else if (msg.startsWith("<rule")) {
				this.dialog.text = null;
				// The character right after <rule picks the outcome: '1' opens the login screen,
				// and anything else stops the game loop.
				if (msg.charAt(5) == '1') {
					GameCanvas.currentScreen = new LoginScreen();
				} else {
					GameCanvas.running = false;
				}
			}
		}
		return 0;
	}

	// ---- 关闭或返回：离开栈顶页面，显示栈中的上一页 ----
	private void back() {
		// Only a page with a level is popped, and never the last entry, so the bottom page stays.
		// The new top is then reopened, or the page closes when the stack is empty.
		if (this.dialog.level != 0 && GameCanvas.stateStack.size() > 1) {
			GameCanvas.stateStack.pop();
		}
		if (GameCanvas.stateStack.empty()) {
			this.dialog.text = null;
		} else {
			this.dialog.open((String) GameCanvas.stateStack.peek());
		}
	}

	private void choose(int i) {
		// On a page with no choices, every pick, including a digit key, acts as back.
		if (this.dialog.values.size() == 0) {
			back();
		} else if (this.dialog.choose(i)) {
			this.busy = true;
		}
	}

	private void post() {
		int ch = ChatState.channel;
		new EmojiInputScreen().loadTemplate("<input(x:chatfb" + ch + " )(@)(t:" + this.chat.names[ch] + ")>发言");
	}

	// ---- 先于当前界面处理按键；没有当前界面时用掉所有按键 ----
	public final int handleKey(int keyCode) {
		int action = GameCanvas.mapKeyCode(keyCode);
		if (keyCode == '#' && this.state == 1) {
			this.mode = 1 - this.mode;
			return GameCanvas.IDLE;
		}
		if (this.mode == 1) {
			if (keyCode == -7) {
				this.mode = 0;
			} else if (keyCode == '*' && this.chat.names.length > 0) {
				ChatState.channel = (ChatState.channel + 1) % this.chat.names.length;
			} else if ((keyCode == -6 || action == Canvas.FIRE) && this.chat.names.length > 0) {
				post();
			}
			return GameCanvas.IDLE;
		}
		if (this.dialog.text != null) {
			int n = this.dialog.values.size();
			if (this.busy) {
				// 等待服务器回复
			} else if (keyCode >= '1' && keyCode <= '9') {
				choose(keyCode - '1');
			} else if (keyCode == -7) {
				back();
			} else if (keyCode == -6 || action == Canvas.FIRE) {
				choose(this.dialog.selection);
			} else if (n > 0 && action == Canvas.UP) {
				// Adding n before the modulo keeps the result non-negative: with n 3 and selection
				// 0, UP gives 2.
				this.dialog.selection = (this.dialog.selection + n - 1) % n;
			} else if (n > 0 && action == Canvas.DOWN) {
				this.dialog.selection = (this.dialog.selection + 1) % n;
			}
			return GameCanvas.IDLE;
		}
		// With no page and no screen, the view uses up every key.
		return GameCanvas.currentScreen == null ? GameCanvas.IDLE : keyCode;
	}

	// ---- 触屏：软键、选项行；画布下方交给屏幕键盘 ----
	public final int[] handlePointer(int[] point) {
		if (point == null) {
			return null;
		}
		if (point[1] >= GameCanvas.canvasHeight) {
			// Taps below the canvas go to the on-screen keypad, aimed at the current screen only
			// when no chat view or page covers it.
			GameCanvas.handleKeypad(this.mode == 0 && this.dialog.text == null && GameCanvas.currentScreen != null ? GameCanvas.currentScreen : this);
			return null;
		}
		if (this.mode == 1 || this.dialog.text != null) {
			if (GameCanvas.hitLeftButton(point)) {
				handleKey(-6);
			} else if (GameCanvas.hitRightButton(point)) {
				handleKey(-7);
			} else if (this.mode == 0 && !this.busy) {
				int row = GameCanvas.fontHeight + 2;
				for (int i = 0; i < this.dialog.labels.size(); i++) {
					// Rows are tested with choiceTop and the same fontHeight + 2 step that
					// Dialog.draw used to paint them.
					if (GameCanvas.hitTest(point, Dialog.LEFT, this.dialog.choiceTop + i * row, GameCanvas.canvasWidth - Dialog.LEFT * 2, row - 1)) {
						choose(i);
					}
				}
			}
			return null;
		}
		return GameCanvas.currentScreen == null ? null : point;
	}

	// ---- 画在所有界面之上：聊天或页面，再画状态行 ----
	public final void draw(Graphics g) {
		if (this.mode == 1) {
			GameCanvas.clearScreen(g);
			String name = this.chat.names.length > 0 ? this.chat.names[ChatState.channel] : "";
			GameCanvas.drawText(g, GameCanvas.canvasWidth / 2, 4, "【" + name + "】", 0xFFCC00, Graphics.TOP | Graphics.HCENTER);
			if (this.chat.channels.length > 0) {
				Vector log = this.chat.channels[ChatState.channel];
				int y = GameCanvas.canvasHeight - 24;
				for (int i = log.size() - 1; i >= 0; i--) {
					RichText line = (RichText) log.elementAt(i);
					y -= line.height;
					// Lines are drawn newest first, upward from 24 pixels above the bottom, and
					// stop before they would reach the channel title.
					if (y < GameCanvas.fontHeight + 8) {
						break;
					}
					line.drawText(g, 0xFFFFFF, 4, y, false);
				}
			}
			GameCanvas.current.drawCommandBar(g, "发言", "返回", true);
		} else if (this.dialog.text != null) {
			this.dialog.draw(g);
		}
		if (this.messages.size() > 0) {
			GameCanvas.drawOutlinedText(g, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - 40, (String) this.messages.elementAt(0), Graphics.TOP | Graphics.HCENTER);
			// Each status message stays for 31 frames before the next one is shown.
			if (++this.messageFrames > 30) {
				this.messageFrames = 0;
				this.messages.removeElementAt(0);
			}
		}
	}
}
