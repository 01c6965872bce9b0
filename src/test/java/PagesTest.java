/*
 * Drives pages, forms and caches against the local server: page choices, back and the page stack,
 * status lines, input forms, the emoji picker, map caching and crash recovery. The tests under the
 * rules heading call the game's parsing and bookkeeping directly. They check template parsing,
 * brace sanitizing, page-stack levels, the kinds of queued messages and the order of the map
 * cache.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PagesTest {
	/**
	 * Also waits for busy to clear, since GameView ignores page keys while a choice is waiting for
	 * its reply.
	 */
	static void title(String title) {
		Harness.waitFor(() -> title.equals(GameCanvas.gameView.dialog.title) && !GameCanvas.gameView.busy);
	}

	@Test
	public void pagesChoicesBackAndNotices() throws Exception {
		Harness.login();
		Harness.tap(130, GameCanvas.canvasHeight + 5);
		title("船坞");
		// The dock page sits on the stack above the root page.
		assertEquals(2, GameCanvas.stateStack.size());
		// Two pixels below choiceTop falls in the first choice row, whose hit test begins at
		// Dialog.LEFT.
		Harness.tap(30, GameCanvas.gameView.dialog.choiceTop + 2);
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text.endsWith("修理完毕。"));
		Harness.key(-5);
		title("船坞");
		Harness.key(-2);
		Harness.key(-6);
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text.endsWith("改装完毕。"));
		Harness.tap(5, GameCanvas.canvasHeight - 15);
		title("船坞");
		Harness.key(-7);
		title("海贼王");
		assertEquals(1, GameCanvas.stateStack.size());
		Harness.key('1');
		title("船长信息");
		Harness.key(-7);
		Harness.key('3');
		title("商店");
		Harness.key('2');
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text.contains("购买成功"));
		Harness.key(-6);
		title("商店");
	}

	@Test
	public void statusLineShowsAndGoes() throws Exception {
		Harness.login();
		Harness.key('2');
		title("出海");
		assertEquals("起航！", GameCanvas.gameView.messages.elementAt(0));
		Harness.waitFor(() -> GameCanvas.gameView.messages.isEmpty());
	}

	@Test
	public void formsSendPrefixAndFields() throws Exception {
		Harness.login();
		Harness.key('5');
		Harness.waitFor(() -> Harness.form() != null);
		assertEquals("单价", Harness.field(1).getLabel());
		assertEquals("10", Harness.field(1).getString());
		assertEquals(TextField.NUMERIC, Harness.field(1).getConstraints());
		// Sending "x" brings the form back with its first field set to "1".
		Harness.field(0).setString("x");
		Harness.command("确定");
		Harness.waitFor(() -> Harness.form() != null && "1".equals(Harness.field(0).getString()));
		// The unknown emoji name {bad} is sent as {:-D}, as braceSanitizing expects.
		Harness.field(0).setString("3{bad}");
		Harness.command("确定");
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text.endsWith("买下3{:-D}件，每件10金币。"));
		Harness.key(-6);
		title("海贼王");
		Harness.key('6');
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof TextBox);
		((TextBox) GameCanvas.display.getCurrent()).setString("你好");
		Harness.command("确定");
		Harness.waitFor(() -> GameCanvas.gameView.messages.contains("留言已收到：你好"));
		GameCanvas.messageQueue.addElement("<input(t:空)>名字");
		Harness.waitFor(() -> Harness.form() != null);
		Harness.command("确定");
		Harness.waitFor(() -> GameCanvas.gameView.messages.contains("没有输入任何内容。"));
	}

	static EmojiInputScreen picker() throws Exception {
		Harness.command("表情");
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof EmojiInputScreen);
		return (EmojiInputScreen) GameCanvas.display.getCurrent();
	}

	static void typed(String text) {
		Harness.waitFor(() -> Harness.form() != null && text.equals(Harness.field(0).getString()));
	}

	@Test
	public void emojiPickerInsertsNamesAndTurnsPages() throws Exception {
		Harness.login();
		Harness.key('#');
		Harness.key(-6);
		Harness.waitFor(() -> Harness.form() != null);
		// Key '1' inserts the first emoji, and typed waits until the form shows the text.
		picker().keyPressed('1');
		typed("{:-D}");
		EmojiInputScreen picker = picker();
		// -4 turns the picker page and '9' then picks {beer}; the -7 below closes the picker with
		// nothing inserted.
		picker.keyPressed(-4);
		picker.keyPressed('9');
		typed("{:-D}{beer}");
		picker().keyPressed(-7);
		typed("{:-D}{beer}");
		picker = picker();
		// The tap is offset (5, 30) from the corner of a 120-pixel square centred on the picker,
		// and it inserts {8)}.
		picker.pointerPressed((picker.getWidth() - 120) / 2 + 5, (picker.getHeight() - 120) / 2 + 30);
		typed("{:-D}{beer}{8)}");
		// With the (box) option the input opens as a TextBox, and picked emoji are appended to its
		// text, so the text builds to 你好{:-D}{:-D}.
		GameCanvas.messageQueue.addElement("<input(x:note )(box)(@)(t:留言)>留言\035你好");
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof TextBox);
		picker().keyPressed('1');
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof TextBox);
		picker = picker();
		picker.pointerPressed((picker.getWidth() - 120) / 2 + 5, (picker.getHeight() - 120) / 2 + 30);
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof TextBox);
		assertEquals("你好{:-D}{:-D}", ((TextBox) GameCanvas.display.getCurrent()).getString());
	}

	@Test
	public void mapsAreKeptReportedAndTakenFromTheCache() throws Exception {
		Harness.login();
		Harness.key('7');
		title("海图");
		Harness.key('1');
		Harness.waitFor(() -> Harness.serverLog.indexOf("maps: #maps 60 map_1\n") >= 0);
		Harness.key('2');
		Harness.waitFor(() -> Harness.serverLog.indexOf("maps: #maps 60 map_1,map_2\n") >= 0);
		Harness.key('1');
		// cacheList holds key and data pairs, so index 2 is the second key: asking for map_1 again
		// moved it behind map_2.
		Harness.waitFor(() -> "map_1".equals(GameCanvas.cacheList.elementAt(2)));
		assertEquals("map_1:" + Integer.toHexString("map_1".hashCode()), new String((byte[]) GameCanvas.cacheList.elementAt(3)));
	}

	@Test
	public void crashIsReportedAndTheGameStartsAgainOnTheMenu() throws Exception {
		Harness.login();
		// A bad number in the input options throws NumberFormatException; the crash is reported to
		// the server, and the game restarts on the menu with an error page.
		GameCanvas.messageQueue.addElement("<input(ab)>x");
		Harness.waitFor(() -> Harness.serverLog.indexOf("crash: crash java.lang.NumberFormatException") >= 0);
		Harness.waitFor(() -> GameCanvas.gameView.dialog.text != null && GameCanvas.gameView.dialog.text.endsWith("游戏发生严重错误，已经重新启动"));
		assertTrue(GameCanvas.currentScreen instanceof MenuScreen);
	}

	// ---- 规则 ----

	@Test
	public void templateParsing() throws Exception {
		Harness.restart(true);
		EmojiInputScreen input = new EmojiInputScreen();
		// <input3 asks for three fields: \036 separates fields, \035 separates a label from its
		// default, and text after \037 becomes the fourth form item. (12-0), (phone-1) and (num-2)
		// set the size or constraint of fields 0, 1 and 2.
		input.loadTemplate("<input3(x:go )(t:标题)(@)(num-2)(phone-1)(12-0)>甲\035a\036乙\036丙\037说明");
		Harness.waitFor(() -> Harness.form() != null);
		assertEquals(3, input.fields.length);
		assertEquals("go ", input.prefix);
		assertEquals("标题", Harness.form().getTitle());
		assertTrue(input.allowEmoji && input.numericOnly && !input.multiLine);
		assertEquals(12, input.fields[0].getMaxSize());
		assertEquals(TextField.PHONENUMBER, input.fields[1].getConstraints());
		assertEquals(TextField.NUMERIC, input.fields[2].getConstraints());
		assertEquals("a", input.fields[0].getString());
		assertEquals("丙", input.fields[2].getLabel());
		assertEquals(4, Harness.form().size());
		input = new EmojiInputScreen();
		// (box) gives a TextBox whose title is the text before \035 and whose content is the text
		// after it, and (20) sets its maximum size.
		input.loadTemplate("<input(box)(20)(t:写)>内容\035旧");
		Harness.waitFor(() -> GameCanvas.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) GameCanvas.display.getCurrent();
		assertEquals("内容", box.getTitle());
		assertEquals("旧", box.getString());
		assertEquals(20, box.getMaxSize());
	}

	@Test
	public void braceSanitizing() throws Exception {
		Harness.restart(true);
		Method sanitize = EmojiInputScreen.class.getDeclaredMethod("sanitizeBraces", String.class);
		sanitize.setAccessible(true);
		// Unknown names become {:-D} while {zz} is kept. A nested {{:-D}y} keeps only the inner
		// name, an unclosed trailing { is dropped, and newline and escape characters are removed.
		assertEquals("a{zz}{:-D}b", sanitize.invoke(null, "a{zz}{nope}b"));
		assertEquals("x{:-D}z", sanitize.invoke(null, "x{{:-D}y}z{"));
		assertEquals("ab", sanitize.invoke(null, "a\n\u001bb"));
	}

	@Test
	public void pushStateLevels() {
		GameCanvas.stateStack.removeAllElements();
		// Each push removes entries at the same or a later level letter, then adds the new one. So
		// b, c, d and then c leaves b and the new c, and b after that leaves only b.
		GameCanvas.pushState("<pmg(g:b)>1", 'b');
		GameCanvas.pushState("<pmg(g:c)>2", 'c');
		GameCanvas.pushState("<pmg(g:d)>3", 'd');
		GameCanvas.pushState("<pmg(g:c)>4", 'c');
		assertArrayEquals(new Object[] { "<pmg(g:b)>1", "<pmg(g:c)>4" }, GameCanvas.stateStack.toArray());
		GameCanvas.pushState("<pmg(g:b)>5", 'b');
		assertArrayEquals(new Object[] { "<pmg(g:b)>5" }, GameCanvas.stateStack.toArray());
		GameCanvas.pushState("<pmg(g:a)>6", 'a');
		GameCanvas.pushState("<pmg(g:a)>7", 'a');
		assertArrayEquals(new Object[] { "<pmg(g:a)>7" }, GameCanvas.stateStack.toArray());
		GameCanvas.stateStack.removeAllElements();
		GameCanvas.pushState("<pmg(g:c)>8", 'c');
		GameCanvas.pushState("<pmg(g:b)>9", 'b');
		assertArrayEquals(new Object[] { "<pmg(g:b)>9" }, GameCanvas.stateStack.toArray());
	}

	@Test
	public void enqueueMessageKinds() throws Exception {
		Harness.restart(true);
		// Messages are queued only while a ProxyThread is set. The ` and ~ prefixes are stripped
		// and set messageTimer above 200 or between 0 and 100, and \034 becomes "cache " plus the
		// rest.
		GameCanvas.proxyThread = new ProxyThread();
		GameCanvas.enqueueMessage("`a");
		assertTrue(GameCanvas.messageTimer > 200);
		GameCanvas.enqueueMessage("~b");
		assertTrue(GameCanvas.messageTimer > 0 && GameCanvas.messageTimer < 100);
		GameCanvas.enqueueMessage("\034none");
		GameCanvas.enqueueMessage("c");
		assertArrayEquals(new Object[] { "a", "b", "cache none", "c" }, GameCanvas.pendingMessages.toArray());
		// With no thread the message is not queued, and messageTimer is left at -1.
		GameCanvas.proxyThread = null;
		GameCanvas.proxyHost = "http://127.0.0.1/kop";
		GameCanvas.enqueueMessage("d");
		assertTrue(GameCanvas.pendingMessages.isEmpty() && GameCanvas.messageTimer == -1);
	}

	@Test
	public void mapCacheOrder() {
		// The cache keeps eight key and data pairs, so a ninth save evicts m1, and the last report
		// lists m2 to m9.
		GameCanvas.proxyThread = new ProxyThread();
		GameCanvas.cacheList.removeAllElements();
		for (int i = 1; i <= 9; i++) {
			GameCanvas.currentMapKey = "m" + i;
			GameCanvas.currentMapData = new byte[] { (byte) i };
			GameCanvas.saveMapCache();
		}
		assertEquals(16, GameCanvas.cacheList.size());
		assertEquals("m2", GameCanvas.cacheList.elementAt(0));
		assertEquals("#maps 60 m2,m3,m4,m5,m6,m7,m8,m9", GameCanvas.pendingMessages.lastElement());
		// Reading m3 returns its data and moves its pair to the end, at index 14.
		assertEquals(3, GameCanvas.getCachedBytes("m3")[0]);
		assertEquals("m3", GameCanvas.cacheList.elementAt(14));
		assertNull(GameCanvas.getCachedBytes("m1"));
		GameCanvas.pendingMessages.removeAllElements();
		GameCanvas.proxyThread = null;
	}
}
