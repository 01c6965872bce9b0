/*
 * Contract each screen implements: handle queued messages, an optional touch, keys and drawing,
 * with return values that tell whether input was used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	// ---- 处理消息队列：返回非0表示本帧已处理消息 ----
	public abstract byte processMessages(Vector queue);

	// ---- 触屏（可能为 null）：用掉时返回 null ----
	public abstract int[] handlePointer(int[] point);

	// ---- 按键：用掉时返回 GameCanvas.IDLE ----
	public abstract int handleKey(int keyCode);

	public abstract void draw(Graphics g);
}
