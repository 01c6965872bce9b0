/*
 * Runs end-to-end login flows against the local server through Harness: logging in through the
 * form, creating a new account with '*', a wrong password, the returning player's menu, and a
 * server that cannot be reached. Checks look at the game's statics, the "kop" record store and the
 * server log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoginTest {
	@Test
	public void loginThroughTheFormSavesTheAccountAndShowsTheRootPage() throws Exception {
		Harness.restart(true);
		Harness.key('1');
		Harness.key(-5);
		assertEquals("登录", Harness.form().getTitle());
		assertEquals("帐号", Harness.field(0).getLabel());
		Harness.field(0).setString("luffy");
		Harness.field(1).setString("gomu");
		Harness.command("确定");
		Harness.waitFor(() -> GameCanvas.gameView.state == 1);
		assertNull(GameCanvas.currentScreen);
		assertEquals("海贼王", GameCanvas.gameView.dialog.title);
		// The account is stored in record 1 as UTF-8 lines such as usr:luffy and pwd:gomu, each
		// ended by a newline.
		RecordStore store = RecordStore.openRecordStore("kop", false);
		String saved = new String(store.getRecord(1), "UTF-8");
		store.closeRecordStore();
		assertTrue(saved.contains("usr:luffy\n") && saved.contains("pwd:gomu\n"));
		String log = Harness.serverLog.toString();
		assertTrue(log.contains("login: luffy"));
		assertTrue(log.contains("client: " + GameCanvas.getVersion(null) + ".1^" + GameCanvas.gameView.client.info + "|ch=kop"));
	}

	@Test
	public void starWithoutAccountAsksForANewOne() throws Exception {
		Harness.restart(true);
		Harness.key('1');
		Harness.key('*');
		Harness.waitFor(() -> Harness.form() != null);
		assertEquals("新帐号", Harness.form().getTitle());
		String name = Harness.field(0).getString();
		assertTrue(name.length() > 0 && Harness.field(1).getString().length() > 0);
		Harness.command("确定");
		Harness.waitFor(() -> GameCanvas.gameView.state == 1);
		assertEquals(name, GameCanvas.getRecordValue("usr"));
	}

	@Test
	public void wrongPasswordPageLeadsBackToLogin() throws Exception {
		Harness.login();
		String name = GameCanvas.getRecordValue("usr");
		// false keeps the saved account, and the test expects the menu screen to come up.
		Harness.restart(false);
		assertTrue(GameCanvas.currentScreen instanceof MenuScreen);
		Harness.key(-2);
		Harness.key(-5);
		Harness.waitFor(() -> GameCanvas.currentScreen instanceof LoginScreen);
		Harness.key(-6);
		assertEquals(name, Harness.field(0).getString());
		Harness.field(1).setString("wrong");
		Harness.command("确定");
		Harness.waitFor(() -> "登录失败".equals(GameCanvas.gameView.dialog.title));
		// state stays 0 because the root page was never reached.
		assertEquals(0, GameCanvas.gameView.state);
		Harness.key('1');
		Harness.waitFor(() -> GameCanvas.currentScreen instanceof LoginScreen && GameCanvas.gameView.dialog.text == null);
	}

	@Test
	public void returningPlayerMenu() throws Exception {
		Harness.login();
		Harness.restart(false);
		MenuScreen menu = GameCanvas.menuScreen;
		assertTrue(GameCanvas.currentScreen == menu);
		// The tap lands 5 pixels into the third menu row; the help page it opens comes up without
		// any server traffic.
		Harness.tap(MenuScreen.LEFT + 40, MenuScreen.TOP + 20 + 2 * MenuScreen.ROW + 5);
		assertEquals("帮助", GameCanvas.gameView.dialog.title);
		assertTrue(GameCanvas.proxyThread == null && GameCanvas.pendingMessages.isEmpty());
		Harness.key(-6);
		assertNull(GameCanvas.gameView.dialog.text);
		Harness.key(-1);
		Harness.key(-1);
		Harness.key(-6);
		Harness.waitFor(() -> GameCanvas.gameView.state == 1 && GameCanvas.currentScreen == null);
		Harness.restart(false);
		// With the account saved, one step up and a confirm ends the MIDlet.
		Harness.key(-1);
		Harness.key(-5);
		Harness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
	}

	@Test
	public void serverDownRetriesThenSaysSoAndKeysWorkAgain() throws Exception {
		Harness.restart(true);
		// The port is freed before use, so nothing listens there and every POST fails.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			GameCanvas.proxyHost = "http://127.0.0.1:" + s.getLocalPort() + "/kop#net";
		}
		Harness.key('1');
		// A tap below the canvas goes through GameView to the on-screen keypad.
		Harness.tap(170, GameCanvas.canvasHeight + 35);
		// loginProgress passes 600 only once ProxyThread has entered its retry wait.
		Harness.waitFor(() -> GameCanvas.loginProgress > 600);
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text != null);
		assertEquals("网络错误", GameCanvas.gameView.dialog.title);
		// After the third failure the batch is dropped and the error page takes its place.
		assertTrue(GameCanvas.pendingMessages.isEmpty());
		Harness.key(-6);
		assertTrue(GameCanvas.currentScreen instanceof LoginScreen);
		Harness.key(-6);
		Harness.waitFor(() -> Harness.form() != null);
	}
}
