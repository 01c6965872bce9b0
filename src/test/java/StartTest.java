import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void startLoadsTablesRecordsVersionAndShowsWelcome() throws Exception {
		Harness.restart(true);
		GameCanvas.putRecord("uaver", "7");
		GameCanvas.saveRecords();
		Harness.restart(false);
		assertTrue(GameCanvas.emojiNames.length >= 18 && Arrays.asList(GameCanvas.emojiNames).contains(":-D"));
		assertEquals("chat", GameCanvas.statusIconNames[2]);
		assertTrue(GameCanvas.getRecordValue("help").startsWith("<pmg"));
		assertEquals("1.0.0.0.7.1", GameCanvas.getVersion(null));
		Dialog page = GameCanvas.gameView.dialog;
		assertTrue(page.text.startsWith("<pmg(i)"));
		assertEquals(Arrays.asList("进入", "退出"), page.labels);
		StringBuffer marked = new StringBuffer();
		for (int i = 0; i < page.lines.size(); i++) {
			RichText line = (RichText) page.lines.elementAt(i);
			assertTrue(line.width <= GameCanvas.canvasWidth - Dialog.LEFT * 4);
			marked.append(line.markedText);
		}
		assertTrue(page.lines.size() > 3);
		assertTrue(marked.indexOf("\t\u00022\t") >= 0);
		assertTrue(marked.indexOf("\t\u001b1\thttp://") >= 0);
	}

	@Test
	public void welcomeEnterByKeysAndTap() throws Exception {
		Harness.restart(true);
		Harness.key(-2);
		assertEquals(1, GameCanvas.gameView.dialog.selection);
		Harness.key(-1);
		Harness.key(-5);
		Harness.waitFor(() -> GameCanvas.currentScreen instanceof LoginScreen);
		assertNull(GameCanvas.gameView.dialog.text);
		Harness.restart(true);
		Harness.tap(30, GameCanvas.gameView.dialog.choiceTop + 2);
		Harness.waitFor(() -> GameCanvas.currentScreen instanceof LoginScreen);
	}

	@Test
	public void welcomeQuitEndsTheGame() throws Exception {
		Harness.restart(true);
		Harness.key('2');
		Harness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertTrue(!GameCanvas.running);
	}

	@Test
	public void pausedTakesNoKeyAndResumeShowsCanvasAgain() throws Exception {
		Harness.restart(true);
		GameCanvas.display.setCurrent(new Form("来电"));
		Harness.waitFor(() -> GameCanvas.display.getCurrent() != GameCanvas.current);
		MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
		GameCanvas.current.keyPressed('1');
		assertEquals(GameCanvas.IDLE, GameCanvas.pendingKey);
		MIDletBridge.getMIDletAccess(GameCanvas.midlet).startApp();
		Harness.waitFor(() -> GameCanvas.display.getCurrent() == GameCanvas.current);
		Harness.key('1');
		Harness.waitFor(() -> GameCanvas.currentScreen instanceof LoginScreen);
	}

	@Test
	public void savedRecordComesBack() throws Exception {
		Harness.restart(true);
		GameCanvas.putRecord("usr", "a:b");
		GameCanvas.saveRecords();
		GameCanvas.recordData = new Vector();
		GameCanvas.loadRecords();
		assertEquals("a:b", GameCanvas.getRecordValue("usr"));
		assertEquals("2", GameCanvas.getRecordValue("setting"));
	}
}
