/*
 * Lays out one line of marked-up text and draws it. wrapText reads source characters until
 * targetWidth is used up. It builds plainText, the visible characters plus brace tags, and
 * markedText, a tab-separated token list in which each token's first character sets its kind:
 * colour change, cached image, emoji, status icon, sprite, shadowed or blinking text, raw tail or
 * plain text. drawText walks those tokens left to right, moves x forward by each item's width, and
 * can scroll a line wider than clipWidth. wrapText must run before drawText, which reads
 * markedText, width and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText {
	public String markedText;
	public String plainText;
	/**
	 * Static, so all instances share it: the colour character in effect at the end of the latest
	 * wrapText call.
	 */
	public static char colorCode;
	public int width;
	public int height;
	/**
	 * Width of the visible window in drawText; 0 means use width, which drawText sets on its first
	 * call.
	 */
	public int clipWidth;
	public String label;
	public int scrollOffset;
	public int animFrame;
	public int lastX = -1000;
	public int lastY = -1000;
	public boolean shadow = false;
	
	// 颜色表
	public static int[] palette = { 0x0, 0xFF0018, 0xFF7E00, 0x03B903, 0x30D0FF,
			0x970072, 0xFF00B4, 0xA0, 0x9C0000, 0xFFFFFF };

	/**
	 * Maps a digit character to its palette entry, so '3' gives palette[3]; any other character
	 * gives 0.
	 */
	private static int colorForDigit(int digit) {
		if (digit < '0' || digit > '9')
			return 0;
		return palette[digit - '0'];
	}

	// ---- 排版：贪心填满一行 ----
	public final int wrapText(String sourceText, int startIndex, int targetWidth, 
			char currentColor, char defaultColor) {
		int srcLen = sourceText.length();
		StringBuffer marked = new StringBuffer(sourceText.length() - startIndex + 1);
		StringBuffer plain = new StringBuffer(srcLen);
		// Every line starts with a colour token for currentColor, so a line drawn on its own still
		// gets the right colour.
		marked.append((char) 0x1b).append(currentColor).append((char) 0x9);
		int textPtr = startIndex;
		animFrame = 0;
		scrollOffset = 0;
		width = 0;
		markedText = "";
		height = GameCanvas.fontHeight + 2;
		colorCode = currentColor;
		while (textPtr < sourceText.length()) {
			char ch = sourceText.charAt(textPtr);
			if (ch == 0x1b) {
				textPtr++;
				if (textPtr < sourceText.length()) {
					ch = sourceText.charAt(textPtr);
					marked.append((char) 0x9).append((char) 0x1b);
					// Escape followed by 'a' switches to defaultColor. An escape at the very end
					// of the source is dropped.
					if (ch == 'a') ch = defaultColor;
					marked.append(ch).append((char) 0x9);
					colorCode = ch;
				}
			} else if (ch == '{') {
				// 处理 {表情名} 内嵌
				int plainLen = plain.length();
				plain.append(ch);
				int braceEnd = sourceText.indexOf('}', textPtr);
				if (braceEnd > textPtr) {
					if (braceEnd > textPtr + 1) {
						String inner = sourceText.substring(textPtr + 1, braceEnd);
						plain.append(inner).append('}');
						String mark = null;
						int iconW = 16; // 默认表情宽
						int iconH = 16;
						// An @ tag stays in plainText but gets no mark, so it takes no width and
						// draws nothing.
						if (inner.startsWith("@")) {
							// 以 @ 开头的标记不显示
						} else if (inner.startsWith("`")) {
							// 远程图片
							String url = inner.substring(1);
							// A remote image is placed only once it is in imageCache; until then
							// its tag takes no width.
							Image img = (Image) GameCanvas.imageCache.get(url);
							if (img != null) {
								mark = new StringBuffer().append((char) 3).append(url).toString();
								iconW = img.getWidth();
								iconH = img.getHeight();
							}
						} else if (inner.startsWith(".")) {
							// sprite
							String spr = inner.substring(1);
							iconW = iconH = 24;
							mark = new StringBuffer().append((char) 4).append(spr).toString();
							// Sprites reserve 24 by 24, and the width comes from SpriteCache once
							// the sprite is loaded. drawText still advances a fixed 24.
							Sprite s = SpriteCache.get(spr);
							if (s != null) {
								iconW = s.width;
							}
						} else {
							// 标准表情
							boolean matched = false;
							for (int i = 0; i < GameCanvas.emojiNames.length; i++) {
								if (inner.equals(GameCanvas.emojiNames[i])) {
									matched = true;
									mark = new StringBuffer().append((char) 1).append(i).toString();
									break;
								}
							}
							// Names are matched against emojiNames first, then statusIconNames. An
							// unknown name gets no mark and stays only in plainText.
							if (!matched) {
								for (int i = 0; i < GameCanvas.statusIconNames.length; i++) {
									if (inner.equals(GameCanvas.statusIconNames[i])) {
										matched = true;
										iconW = 10;
										iconH = 10;
										mark = new StringBuffer().append((char) 2).append(i).toString();
										break;
									}
								}
							}
						}
						if (mark != null) {
							// An item always fits on an empty line, so a too-wide icon still moves
							// layout forward. Otherwise plainText is rolled back and textPtr stays
							// on the '{', so the next call starts with this tag.
							if (width + iconW < targetWidth || width == 0) {
								marked.append((char) 9).append(mark).append((char) 9);
								width += iconW;
								if (height < iconH) height = iconH;
							} else {
								plain.setLength(plainLen);
								break; // 放不下，换行
							}
						}
					}
					// textPtr lands on '}' and the increment at the end of the loop steps past it.
					// With no closing brace, the rest of the source is consumed.
					textPtr = braceEnd;
				} else {
					textPtr = sourceText.length();
				}
			} else if (ch == 0x18) {
				// \x18 剩余文本
				marked.append((char) 9).append(sourceText.substring(textPtr));
				textPtr++;
				break;
			} else if (ch == 0x14) {
				// 阴影文本
				marked.append((char) 9).append((char) 0x14);
			} else if (ch == 0x16) {
				// 闪烁
				marked.append((char) 9).append((char) 0x16);
			} else if (ch == 0x1a) {
				// 串尾
				textPtr++;
				break;
			} else {
				// 普通字符
				int cw = GameCanvas.font.charWidth(ch);
				// Plain characters may fill the line exactly (<=), while icons need strict room
				// (<).
				if (width + cw <= targetWidth) {
					width += cw;
					marked.append(ch);
					plain.append(ch);
				} else {
					break; // 行满，换行
				}
			}
			textPtr++;
		}
		marked.append((char) 9);
		markedText = marked.toString();
		plainText = plain.toString();
		// Returns the index where layout stopped, which is where the next line starts.
		return textPtr;
	}

	// ---- 渲染：逐token绘制，支持动画滚动 ----
	public final void drawText(Graphics g, int defaultColor, int x, int y, boolean enableAnim) {
		if (clipWidth == 0) clipWidth = width;
		int drawX = x + scrollOffset;
		int clipX = x;
		char type;
		int i = 0;
		int nextTab;
		// Tokens are the text between tabs; empty ones between adjacent tabs are skipped.
		while ((nextTab = markedText.indexOf((char) 9, i)) >= i) {
			if (nextTab > i) {
				String tok = markedText.substring(i, nextTab);
				type = tok.charAt(0);
				if (type == 0x1b) {
					// 颜色命令
					defaultColor = colorForDigit(tok.charAt(1));
				} else if (type == 3) {
					// 远程图片
					if (GameCanvas.imageCache != null) {
						Image img = (Image) GameCanvas.imageCache.get(tok.substring(1));
						if (img != null) {
							g.setClip(drawX, y, width, height);
							g.drawImage(img, drawX, y + (height - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
							drawX += img.getWidth();
						} else {
							GameCanvas.messageQueue.addElement("<smg>因为网络原因，暂时无法获取照片。");
						}
					}
				} else if (type == 1) {
					// 标准表情
					GameCanvas.current.drawIcon(g, drawX, y + (height - 16) / 2, Integer.parseInt(tok.substring(1)));
					drawX += 16;
				} else if (type == 2) {
					// 状态小图标
					GameCanvas.current.drawStatusIcon(g, drawX, y + (height - 10) / 2, Integer.parseInt(tok.substring(1)));
					drawX += 10;
				} else if (type == 4) {
					// sprite
					GameCanvas.drawSprite(g, drawX, y, tok.substring(1));
					drawX += 24;
				} else if (type == 0x14) {
					// 阴影文本 \x14 [dTL][dBR][dR][dL][fg] text
					if (tok.charAt(2) != 'z') {
						// Shadow token: index 1 is the main colour, and indexes 2 to 5 are copies
						// drawn one pixel up, down, left and right, with 'z' skipping a copy. The
						// text starts at index 6.
						g.setColor(colorForDigit(tok.charAt(2)));
						g.drawString(tok.substring(6), drawX, y - 1, Graphics.TOP | Graphics.LEFT);
					}
					if (tok.charAt(3) != 'z') {
						g.setColor(colorForDigit(tok.charAt(3)));
						g.drawString(tok.substring(6), drawX, y + 1, Graphics.TOP | Graphics.LEFT);
					}
					if (tok.charAt(4) != 'z') {
						g.setColor(colorForDigit(tok.charAt(4)));
						g.drawString(tok.substring(6), drawX - 1, y, Graphics.TOP | Graphics.LEFT);
					}
					if (tok.charAt(5) != 'z') {
						g.setColor(colorForDigit(tok.charAt(5)));
						g.drawString(tok.substring(6), drawX + 1, y, Graphics.TOP | Graphics.LEFT);
					}
					defaultColor = colorForDigit(tok.charAt(1));
					g.setColor(defaultColor);
					g.drawString(tok.substring(6), drawX, y, Graphics.TOP | Graphics.LEFT);
					drawX += GameCanvas.font.stringWidth(tok.substring(6));
				} else if (type == 0x16) {
					// 闪烁文本
					if (GameCanvas.frameCount % 10 < 5) {
						// Blink token: the colour alternates every 5 frames between index 1 and
						// index 2, and the text starts at index 3.
						defaultColor = colorForDigit(tok.charAt(1));
						g.setColor(defaultColor);
						g.setClip(drawX, y, width, 128);
						g.drawString(tok.substring(3), drawX, y + (height - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
						drawX += GameCanvas.font.stringWidth(tok.substring(3));
					} else {
						defaultColor = colorForDigit(tok.charAt(2));
						g.setColor(defaultColor);
						g.setClip(drawX, y, width, 128);
						g.drawString(tok.substring(3), drawX, y + (height - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
						drawX += GameCanvas.font.stringWidth(tok.substring(3));
					}
				} else if (type == 0x18) {
					// \x18 之后的内容不绘制
					break;
				} else {
					// 普通文本
					g.setClip(clipX, y, clipWidth, 128);
					// Plain text is clipped to a fixed window at x but drawn from x +
					// scrollOffset, which produces the scroll. With shadow, a black copy is drawn
					// one pixel right and down first.
					if (this.shadow) {
						g.setColor(0);
						g.drawString(tok, drawX + 1, y + (height - GameCanvas.fontHeight) / 2 + 1, Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(defaultColor);
					g.drawString(tok, drawX, y + (height - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
					drawX += GameCanvas.font.stringWidth(tok);
				}
			}
			i = nextTab + 1;
		}
		// With animation, the line holds for 13 calls, then moves left 8 pixels per call while
		// scrollOffset >= clipWidth - width, holds 13 more calls and resets. Example: width 100
		// and clipWidth 60 scroll from 0 to -48 in six steps.
		if (enableAnim) {
			if (animFrame < 13) {
				animFrame += 1;
				return;
			}
			if (scrollOffset >= clipWidth - width) {
				scrollOffset -= 8;
				return;
			} else if (animFrame < 26) {
				animFrame += 1;
				return;
			} else {
				animFrame = 0;
				scrollOffset = 0;
				return;
			}
		}
		// Without animation, every call draws the line unscrolled.
		scrollOffset = 0;
		animFrame = 0;
	}
}
