import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ChatTest {
	static void post(String text) throws Exception {
		Harness.key(-6);
		Harness.waitFor(() -> Harness.form() != null);
		Harness.field(0).setString(text);
		Harness.command("确定");
	}

	static String plain(Vector lines, int from) {
		StringBuffer text = new StringBuffer();
		for (int i = from; i < lines.size(); i++) {
			text.append(((RichText) lines.elementAt(i)).plainText);
		}
		return text.toString();
	}

	@Test
	public void channelsPostingAndTheFormsLog() throws Exception {
		Harness.restart(true);
		GameCanvas.messageQueue.addElement("<pmg(g:a)>海贼王\035没有频道");
		Harness.waitFor(() -> GameCanvas.gameView.state == 1);
		Harness.key('#');
		Harness.key(-6);
		Thread.sleep(300);
		assertTrue(GameCanvas.currentScreen == null && Harness.form() == null);
		Harness.login();
		String name = GameCanvas.getRecordValue("usr");
		ChatState chat = GameCanvas.gameView.chat;
		Harness.key('#');
		assertEquals(1, GameCanvas.gameView.mode);
		assertArrayEquals(new String[] { "世界", "系统", "海军", "海贼" }, chat.names);
		Harness.key('*');
		Harness.key('*');
		assertEquals(2, ChatState.channel);
		Vector log = chat.channels[2];
		post("hi{bad}");
		Harness.waitFor(() -> log.size() == 1);
		assertEquals(name + "：hi{:-D}", plain(log, 0));
		assertTrue(((RichText) log.elementAt(0)).markedText.indexOf("\t\u00010\t") >= 0);
		String longText = "这是一条很长的消息，要折成好几行才能放下，一直写到超过聊天窗口的宽度为止，再多写一些字让它折行。";
		post(longText);
		Harness.waitFor(() -> log.size() > 2);
		assertEquals(name + "：" + longText, plain(log, 1));
		for (int i = 1; i < log.size(); i++) {
			RichText line = (RichText) log.elementAt(i);
			assertEquals(((RichText) log.elementAt(1)).lastX, line.lastX);
			assertTrue(line.width <= GameCanvas.canvasWidth - 8);
		}
		assertTrue(((RichText) log.elementAt(0)).lastX != ((RichText) log.elementAt(1)).lastX);
		int lines = log.size();
		post("");
		Harness.waitFor(() -> GameCanvas.display.getCurrent() == GameCanvas.current);
		Thread.sleep(500);
		assertEquals(lines, log.size());
		Harness.key(-6);
		Harness.waitFor(() -> Harness.form() != null);
		assertEquals(3, Harness.form().size());
		assertEquals(name + "：hi{:-D}", ((StringItem) Harness.form().get(1)).getText());
		assertEquals(name + "：" + longText, ((StringItem) Harness.form().get(2)).getText());
		Harness.command("确定");
		Harness.key('#');
		assertEquals(0, GameCanvas.gameView.mode);
	}

	@Test
	public void pagesShowEveryMark() throws Exception {
		Harness.login();
		int logged = Harness.serverLog.length();
		Harness.key('1');
		Harness.waitFor(() -> "船长信息".equals(GameCanvas.gameView.dialog.title));
		String marked = ((RichText) GameCanvas.gameView.dialog.lines.elementAt(0)).markedText;
		assertTrue(marked.startsWith("\u001b9\t\t\u0004captain\t\t\u001490000"));
		assertTrue(marked.contains("\t\u001b9\t 船长\t\u00010\t"));
		assertEquals(24, SpriteCache.get("captain").width);
		Thread.sleep(300);
		assertTrue(Harness.serverLog.indexOf("crash", logged) < 0);
	}

	// ---- 规则 ----

	@Test
	public void wrapTextMarksAndWidth() throws Exception {
		Harness.restart(true);
		RichText line = new RichText();
		String text = "a\u001b1b\u001bac{:-D}{chat}{.captain}{nope}\u001612d\u001490z0ze\u0018f";
		line.wrapText(text, 0, 1000, '0', '9');
		assertEquals("\u001b0\ta\t\u001b1\tb\t\u001b9\tc\t\u00010\t\t\u00022\t\t\u0004captain\t\t\u001612d\t\u001490z0ze\t\u0018f\t", line.markedText);
		assertEquals(24, line.height);
		assertEquals('9', RichText.colorCode);
		String words = "0123456789{:-D}abcdefghij\u001a后面";
		int w = GameCanvas.font.stringWidth("0123456789");
		StringBuffer joined = new StringBuffer();
		Vector lines = new Vector();
		for (int next = 0; next < words.length();) {
			next = line.wrapText(words, next, w + 8, '0', '0');
			assertTrue(line.width <= w + 8);
			lines.addElement(line.plainText);
			joined.append(line.plainText);
		}
		assertEquals("0123456789", lines.firstElement());
		assertTrue(((String) lines.elementAt(1)).startsWith("{:-D}a"));
		assertEquals("后面", lines.lastElement());
		assertEquals("0123456789{:-D}abcdefghij后面", joined.toString());
	}
}
