/*
 * Static cache from id to Sprite. A failed load returns null and is not stored, so later calls
 * retry.
 */
import java.util.Hashtable;

public final class SpriteCache {
	public static Hashtable sprites = new Hashtable();

	// ---- 按 id 取 sprite，首次从资源载入 ----
	public static Sprite get(String id) {
		Sprite s = (Sprite) sprites.get(id);
		if (s == null && (s = GameCanvas.loadSprite(id)) != null) {
			sprites.put(id, s);
		}
		return s;
	}
}
