/**
 * A static cursor over one string. setSource sets the text, start index and delimiter. nextToken
 * returns the text up to the next delimiter and moves past it; it returns "" between adjacent
 * delimiters, then the tail, then null. nextInt gives 0 when parsing fails. All state is static,
 * so interleaved parses overwrite each other.
 */
public final class Tokenizer {
	public static String source;
	public static int position;
	public static String delimiter;

	public static void setSource(String s, int pos, String delim) {
		source = s;
		position = pos;
		delimiter = delim;
	}

	public static String nextToken() {
		int nextDelim = source.indexOf(delimiter, position);
		String result = null;
		if (nextDelim == position) {
			result = "";
			position = nextDelim + 1;
		} else if (nextDelim > position) {
			result = source.substring(position, nextDelim);
			position = nextDelim + 1;
		} else if (position < source.length()) {
			result = source.substring(position);
			position = source.length() + 1;
		}
		return result;
	}
	
	public static int nextInt() {
		try { return Integer.parseInt(nextToken()); } catch (Exception unused) { return 0; }
	}
}
