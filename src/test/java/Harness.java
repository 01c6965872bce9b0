/*
 * Test helpers that reset and relaunch the game inside this JVM, feed it keys, taps and form
 * commands, and block until its static state shows the effect. Each input helper first waits until
 * no reply is outstanding and the game canvas is on screen. It then waits again until the game has
 * consumed the input, so calls made one after another act in order. The server's output is
 * gathered in serverLog for tests to search.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts GameMIDlet once in MicroEmulator's Headless mode inside the test JVM, and the game server's
// stand-in as a process; drives the game as a player would and waits on GameCanvas's statics.
final class Harness {
	static final StringBuffer serverLog = new StringBuffer();
	static String serverHost;

	// ---- 新的一次启动：结束正在运行的游戏，像新的虚拟机那样再启动 GameMIDlet（记录保留） ----
	static synchronized void restart(boolean clearRecords) throws Exception {
		// The server process is started once and kept for every later restart.
		if (serverHost == null) {
			startServer();
		}
		if (GameCanvas.current == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "kop.jad", "GameMIDlet" });
		} else {
			// Nulling proxyThread ends its loop and clearing running stops the game; the wait
			// lasts until the MIDlet is gone.
			GameCanvas.proxyThread = null;
			GameCanvas.running = false;
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
			if (clearRecords) {
				RecordStore.deleteRecordStore("kop");
			}
			// These statics live on in this JVM between launches, so each is reset by hand before
			// the MIDlet starts again.
			GameCanvas.running = true;
			GameCanvas.gameView = null;
			GameCanvas.menuScreen = null;
			GameCanvas.currentScreen = null;
			GameCanvas.messageTimer = -1;
			GameCanvas.messageQueue.removeAllElements();
			GameCanvas.cacheList.removeAllElements();
			GameCanvas.retryCount = 0;
			GameCanvas.frameCount = 0;
			ChatState.channel = 0;
			// getInstance and startMidlet are made accessible by reflection so GameMIDlet can
			// start again inside the emulator already running.
			Method instance = Common.class.getDeclaredMethod("getInstance");
			Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			instance.setAccessible(true);
			start.setAccessible(true);
			start.invoke(instance.invoke(null), GameMIDlet.class, null);
		}
		// Startup counts as done once the view exists, two frames have passed and startup messages
		// are consumed; proxyHost is then pointed at the local server.
		waitFor(() -> GameCanvas.gameView != null && GameCanvas.frameCount > 1 && GameCanvas.messageQueue.isEmpty());
		GameCanvas.proxyHost = serverHost;
	}

	// ---- 空记录启动后 进入 → 登录界面 → '*' 新帐号 → 确定：根页面 ----
	static void login() throws Exception {
		restart(true);
		key('1');
		key('*');
		waitFor(() -> form() != null);
		command("确定");
		waitFor(() -> GameCanvas.gameView.state == 1 && "海贼王".equals(GameCanvas.gameView.dialog.title));
	}

	static void startServer() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed first so the server
		// process can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The java launcher runs the server straight from its source file, with stderr merged into
		// the output read below.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port)
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					serverLog.append(line).append('\n');
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor(() -> serverLog.indexOf("listening") >= 0);
		serverHost = "http://127.0.0.1:" + port + "/kop#net";
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void key(int keyCode) {
		waitFor(() -> GameCanvas.messageTimer < 0 && GameCanvas.pendingKey == GameCanvas.IDLE && GameCanvas.display.getCurrent() == GameCanvas.current);
		GameCanvas.current.keyPressed(keyCode);
		GameCanvas.current.keyReleased(keyCode);
		waitFor(() -> GameCanvas.pendingKey == GameCanvas.IDLE);
	}

	static void tap(int x, int y) {
		waitFor(() -> GameCanvas.messageTimer < 0 && GameCanvas.pointerPos == null && GameCanvas.display.getCurrent() == GameCanvas.current);
		GameCanvas.current.pointerPressed(x, y);
		GameCanvas.current.pointerReleased(x, y);
		waitFor(() -> GameCanvas.pointerPos == null);
	}

	static Form form() {
		Displayable d = GameCanvas.display.getCurrent();
		return d instanceof Form ? (Form) d : null;
	}

	static TextField field(int i) {
		return (TextField) form().get(i);
	}

	// ---- 按下界面上标着 label 的命令 ----
	static void command(String label) throws Exception {
		Displayable d = GameCanvas.display.getCurrent();
		// Displayable's command list and listener are not public, so they are read by reflection,
		// and the first command with a matching label is fired.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d)) {
			if (label.equals(((Command) c).getLabel())) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
}
