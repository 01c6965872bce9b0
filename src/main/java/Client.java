/**
 * Builds the login device string: platform, "|", then canvas width "x" height.
 */
public final class Client {
	public String info;

	// ---- 登录时发送的手机信息：平台与画布大小 ----
	public Client() {
		this.info = System.getProperty("microedition.platform") + "|" + GameCanvas.canvasWidth + "x" + GameCanvas.canvasHeight;
	}
}
