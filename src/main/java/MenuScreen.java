/*
 * Main menu of four items drawn as a column. UP and DOWN move the selection and wrap around. FIRE,
 * -6 or the left button runs the selected item, and touching an item both selects and runs it.
 * choose resets the session, switches to the login screen, enqueues a help message or clears
 * running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen {
	public static boolean popupVisible;
	public static boolean editing;
	public static String[] items = { "进入游戏", "切换帐号", "帮助", "退出" };
	public static final int LEFT = 80;
	public static final int TOP = 60;
	public static final int ROW = 30;
	public int mode;
	public int selection;

	public final byte processMessages(Vector queue) {
		return 0;
	}

	// ---- 菜单项：进入游戏、切换帐号、帮助、退出 ----
	private void choose(int i) {
		this.selection = i;
		if (i == 0) {
			GameCanvas.resetSession();
		} else if (i == 1) {
			GameCanvas.currentScreen = new LoginScreen();
		} else if (i == 2) {
			GameCanvas.enqueueMessage("\034help");
		} else {
			GameCanvas.running = false;
		}
	}

	public final int[] handlePointer(int[] point) {
		if (point == null) {
			return null;
		}
		for (int i = 0; i < items.length; i++) {
			// Row i is tested at x LEFT and y TOP+20+i*ROW, which gives 140 for i = 2.
			if (GameCanvas.hitTest(point, LEFT, TOP + 20 + i * ROW, 80, ROW - 1)) {
				choose(i);
				return null;
			}
		}
		if (GameCanvas.hitLeftButton(point)) {
			choose(this.selection);
			return null;
		}
		// Returning the point unchanged marks the touch as not consumed.
		return point;
	}

	public final int handleKey(int keyCode) {
		int action = GameCanvas.mapKeyCode(keyCode);
		if (keyCode == -6 || action == Canvas.FIRE) {
			choose(this.selection);
		} else if (action == Canvas.UP) {
			// Adding items.length before subtracting keeps the modulo non-negative: from 0,
			// (0+4-1)%4 = 3 selects the last item.
			this.selection = (this.selection + items.length - 1) % items.length;
		} else if (action == Canvas.DOWN) {
			this.selection = (this.selection + 1) % items.length;
		}
		return GameCanvas.IDLE;
	}

	public final void draw(Graphics g) {
		GameCanvas.current.drawBackground(g);
		GameCanvas.current.drawFrameMenu(g, LEFT, TOP);
		for (int i = 0; i < items.length; i++) {
			GameCanvas.drawText(g, LEFT + 40, TOP + 24 + i * ROW, items[i], i == this.selection ? 0xFFCC00 : 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
		}
		GameCanvas.current.drawCommandBar(g, "确定", null, false);
	}
}
