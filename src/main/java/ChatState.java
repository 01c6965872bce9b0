/*
 * Keeps chat channel names and, for each channel, a list of wrapped message lines. setNames
 * rebuilds both arrays from a list split on "|" and resets the shared current channel to 0. After
 * that, addMessage must get a channel index below the new names length.
 */
import java.util.Vector;

public final class ChatState {
	public static int channel;
	public String[] names = new String[0];
	public Vector[] channels = new Vector[0];
	public int messageCount;

	// ---- <chs>N0|N1|… 频道名 ----
	public final void setNames(String list) {
		Vector v = new Vector();
		Tokenizer.setSource(list, 0, "|");
		String name;
		while ((name = Tokenizer.nextToken()) != null) {
			v.addElement(name);
		}
		this.names = new String[v.size()];
		v.copyInto(this.names);
		this.channels = new Vector[this.names.length];
		for (int i = 0; i < this.channels.length; i++) {
			this.channels[i] = new Vector();
		}
		channel = 0;
	}

	// ---- 加一条消息：按宽度折行，同一条消息的各行共用 lastX ----
	public final void addMessage(int ch, String text, int width) {
		this.messageCount++;
		RichText.colorCode = '9';
		for (int pos = 0; pos < text.length();) {
			RichText line = new RichText();
			pos = line.wrapText(text, pos, width, RichText.colorCode, '9');
			line.lastX = this.messageCount;
			this.channels[ch].addElement(line);
		}
	}
}
