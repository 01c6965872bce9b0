/*
 * Wraps one decoded image and its width. Each draw first resets the clip to the whole canvas, so
 * earlier clipping can't cut the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	public int width;

	// ---- .chj 资源即一张 PNG ----
	public Sprite(byte[] data, String id) {
		this.image = Image.createImage(data, 0, data.length);
		this.width = this.image.getWidth();
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.drawImage(this.image, x, y, anchor);
	}
}
