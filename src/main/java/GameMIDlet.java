/*
 * MIDlet lifecycle hooks drive static GameCanvas flags: start clears paused, pause sets it and
 * destroy clears running. Only the first start reads the jad properties and builds the canvas.
 * Every start, resume included, shows the stored current displayable again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	public GameCanvas canvas;

	// ---- 首次启动读 jad 设置并创建画布；恢复时重新显示当前界面 ----
	protected void startApp() {
		GameCanvas.paused = false;
		if (this.canvas == null) {
			GameCanvas.proxyHost = getAppProperty("Proxy-Host");
			GameCanvas.extraParams = getAppProperty("Extra-Params");
			this.canvas = new GameCanvas(this, Display.getDisplay(this));
		}
		GameCanvas.setScreen(GameCanvas.currentDisplayable);
	}

	protected void pauseApp() {
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}
}
