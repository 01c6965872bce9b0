/*
 * GameCanvas is the full-screen canvas and game loop of a mobile game client. Its constructor sets
 * the shared static state and starts one thread. That thread loads the resource tables and saved
 * records, then repeats a frame of about 100 ms: it routes pending key and pointer input and
 * queued messages to GameView and the current Screen, draws into an off-screen buffer, and lets
 * paint copy that buffer to the display. Settings are "key:value" strings kept in record store
 * "kop", on top of defaults read from resources whose bytes are decoded with applyKey. Outgoing
 * commands pass through enqueueMessage, which either delivers them locally to messageQueue or
 * holds them in pendingMessages and starts a ProxyThread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  
  // <--- Defines
  public final static int IDLE = -1000;
  /**
   * Counts Vector elements, not entries: cacheList holds key and data in turn, so 16 elements
   * means at most 8 cached maps.
   */
  public final static int MAX_MAP_CACHE_SIZE = 16;
  // --->
  
  // Game states
  public static boolean running = true;
  public static volatile boolean paused;
  
  /**
   * Progress-bar timer: -1 or 0 hides the bar and lets keys and taps through, and a positive value
   * shows the bar with fill messageTimer % 100; run advances it by 3 each frame.
   */
  public static int messageTimer = -1;
  /**
   * Messages read by Screen.processMessages and GameView.processMessages in the main loop;
   * enqueueMessage adds here for commands handled locally.
   */
  public static Vector messageQueue = new Vector();
  /**
   * Commands held for the proxy thread; during shutdown, run polls until both this queue and
   * messageQueue are empty.
   */
  public static Vector pendingMessages = new Vector();
  public static ProxyThread proxyThread;
  public static GameView gameView;
  public static MenuScreen menuScreen;
  public static Screen currentScreen;
  public byte screenResult;
  
  public static MIDlet midlet;
  public static GameCanvas current;
  public static Display display;
  public static Displayable currentDisplayable;
  
  public static String proxyHost;
  public static String versionPrefix;
  public static String versionSuffix = "";
  public static String extraParams;
  public static int retryCount = 0;
  public static Font font;
  public static int canvasWidth;
  public static int canvasHeight;
  public static int fontHeight;
  public static int okButtonWidth;
  public static Image buffer;
  public static Graphics bufferGraphics;
  
  /**
   * Start time in milliseconds of the frame being built, written by run at the top of each frame.
   */
  public static volatile long frameTimeStamp = 1L;
  /**
   * Stays 0 until the first frame begins, so keyPressed and pointerPressed ignore input during
   * startup.
   */
  public static volatile int frameCount;
  /**
   * Countdown shown as login text under the progress bar; -1 hides it, and run resets it to -1
   * whenever the bar is hidden.
   */
  public static int loginProgress;
  
  public static int pendingCount;
  public static int settingValue = 2;
  public static boolean loginPending;
  
  public static Random random;
  /**
   * Flat list of key, value, key, value; even indices hold keys and odd indices hold their values.
   */
  public static Vector recordData;
  public static String[] emojiNames;
  public static String[] statusIconNames;
  public static String[] sectionTwo;
  public static String[] requestHeaders;
  public static String[] sentenceStrings;
  public Vector tempList;
  public static boolean optionFlag;
  public static byte xorKey;
  public static String currentMapKey;
  public static byte[] currentMapData;
  /**
   * Map cache as key and byte[] pairs, ordered from least to most recently used; getCachedBytes
   * moves a hit to the end and saveMapCache evicts from the front.
   */
  public static Vector cacheList = new Vector();
  /**
   * Each entry carries "(g:" followed by a level character, and pushState orders the stack by that
   * level.
   */
  public static Stack stateStack;
  public static Hashtable imageCache;
  
  public static Vector pendingEvents = new Vector();
  
  public static boolean debugFlag;
  
  // Input
  public static volatile boolean keyDown;
  /**
   * Key code still waiting to be handled, or IDLE; run replaces it with the value returned by the
   * handleKey calls.
   */
  public static volatile int pendingKey;
  public static volatile int[] pointerPos;
  public static volatile int[] dragPos;
  
  /**
   * Distance in pixels on each axis within which a new tap counts as repeating the anchor tap.
   */
  static final int CLICK_THRESHOLD = 5;
  static final int MAX_CLICK_COUNT = 10;
  
  /**
   * Anchor point of the last tap that did not count as a repeat.
   */
  public static volatile int[] lastPointer = new int[2];
  public static volatile boolean clickRepeat;
  /**
   * Frames since the anchor tap; run stops incrementing it after 11, so from then on a tap no
   * longer counts as a repeat.
   */
  public static volatile int clickCount;
  /**
   * Frames the pointer has been held, counted by run while dragPos is set; it starts at 1000 until
   * the first tap.
   */
  public static volatile int holdTime = 1000;
  
  public static volatile int pointerX;
  public static volatile int pointerY;
  /**
   * Frames into the tap marker animation; any value of 3 or more hides the marker, so 1000 keeps
   * it hidden until the first tap.
   */
  public static int flashFrames = 1000;
  
  
  /**
   * Must run before any static helper is used, because they rely on current, display, font and
   * bufferGraphics being set here.
   */
  public GameCanvas(MIDlet m, Display d)
  {
    setFullScreenMode(true);
    
    // init canvas
    midlet = m;
    display = d;
    current = this;
    currentDisplayable = this;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    // The logical screen is fixed at 240 by 290 whatever the device size; all layout uses these
    // values.
    canvasWidth = 240;
    canvasHeight = 290;
    okButtonWidth = font.stringWidth("确定");
    // The buffer is 320 tall, 30 pixels more than canvasHeight; that extra band starts where
    // handleKeypad places the first keypad row.
    buffer = Image.createImage(canvasWidth, 320);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.setFont(font);
    imageCache = new Hashtable();
    pendingMessages = new Vector();
    recordData = new Vector();
    stateStack = new Stack();
    random = new Random();
    tempList = new Vector();
    // Marks that no key is waiting.
    pendingKey = IDLE;
    xorKey = 3;
    
    // Started last, so the loop thread sees every field set above.
    new Thread(this).start();
  }
  
  
  // Maps device key code to game action key value. Returns key value
  public static int mapKeyCode(int keyCode)
  {
    try
    {
      // Digits 2, 4, 5, 6 and 8 act as arrow and fire keys on any device; other codes go to the
      // platform mapping, and any exception it throws gives -1.
      switch (keyCode)
      {
        case '2': return UP;
        case '4': return LEFT;
        case '5': return FIRE;
        case '6': return RIGHT;
        case '8': return DOWN;
        default: return current.getGameAction(keyCode);
      }
    }
    catch (Exception e)
    {
      return -1;
    }
  }
  
  
  /**
   * Copies the frame built by run, then draws the tap marker over it.
   */
  public final void paint(Graphics g)
  {
    if (buffer != null)
    {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // For three paints after a tap, a 12 by 12 cell of image "p" is shown, centred on the tap;
    // each paint shifts the image 12 pixels left, so frames 0, 1 and 2 show its first three cells.
    if (flashFrames < 3)
    {
      g.setClip(pointerX - 6, pointerY - 6, 12, 12);
      g.drawImage(loadImageResource("p"), pointerX - 6 - flashFrames * 12, pointerY - 6, Graphics.TOP | Graphics.LEFT);
      flashFrames++;
    }
  }
  
  
  public final void keyPressed(int keyCode)
  {
    // Keys are dropped while the progress bar is shown, before the first frame, or while paused,
    // so they can't pile up for later.
    if (messageTimer < 0 && frameCount > 0 && !paused)
    {
      pendingKey = keyCode;
      keyDown = true;
    }
  }
  
  public final void keyReleased(int keyCode)
  {
    keyDown = false;
  }
  
  /**
   * Taps are dropped while the progress bar is shown or before the first frame; unlike keys, pause
   * is not checked.
   */
  public final void pointerPressed(int px, int py)
  {
    if (messageTimer < 0 && frameCount > 0)
    {
      pointerPos = new int[2];
      pointerPos[0] = px;
      pointerPos[1] = py;
      pointerX = px;
      pointerY = py;
      dragPos = pointerPos;
      keyDown = true;
      holdTime = 0;
      // Repeat test: a tap at (103,98) four frames after an anchor at (100,100) differs by at most
      // 5 pixels on each axis with clickCount 4, so clickRepeat is set and the anchor stays; a
      // farther or later tap becomes the new anchor and resets clickCount.
      if (Math.abs(pointerPos[0] - lastPointer[0]) <= CLICK_THRESHOLD && Math.abs(pointerPos[1] - lastPointer[1]) <= CLICK_THRESHOLD && (clickCount <= MAX_CLICK_COUNT))
      {
        clickRepeat = true;
      }
      else
      {
        lastPointer[0] = pointerPos[0];
        lastPointer[1] = pointerPos[1];
        clickRepeat = false;
        clickCount = 0;
      }
      // Restarts the marker animation drawn by paint.
      flashFrames = 0;
    }
  }
  
  public final void pointerReleased(int px, int py)
  {
    keyDown = false;
    dragPos = null;
  }
  
  
  public static void setScreen(Displayable scr)
  {
    display.setCurrent(scr);
    currentDisplayable = scr;
  }
  
  // Save all records to record store. Returns true if successful
  // Saved string format : "KEY:VALUE"
  public static boolean saveRecords()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("kop", true);
      byte[] buf = new byte[0];
      // Builds one UTF-8 buffer of "key:value" lines, each ending in byte 10; for example usr=a
      // and pwd=b give "usr:a\npwd:b\n".
      for (int i = 0; i < recordData.size(); i += 2)
      {
        byte[] data = (recordData.elementAt(i) + ":" + recordData.elementAt(i + 1)).getBytes("UTF-8");
        byte[] tmp = new byte[buf.length + data.length + 1];
        System.arraycopy(buf, 0, tmp, 0, buf.length);
        System.arraycopy(data, 0, tmp, buf.length, data.length);
        tmp[tmp.length - 1] = 10;
        buf = tmp;
      }
      // Everything is kept in record 1: it is added the first time and overwritten after that.
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(buf, 0, buf.length);
      }
      else
      {
        recordStore.setRecord(1, buf, 0, buf.length);
      }
      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        if (recordStore != null)
        {
          recordStore.closeRecordStore();
        }
      }
      catch (Exception e)
      {
      }
    }
    // Reached only after an exception; the store is still closed by the finally block.
    return false;
  }
  
  // Load all data records from saved file
  public static void loadRecords()
  {
    RecordStore recordStore = null;
    if (recordData == null)
    {
      recordData = new Vector();
    }
    try
    {
      recordStore = RecordStore.openRecordStore("kop", true);
      if (recordStore.getNumRecords() > 0)
      {
        byte[] buf = recordStore.getRecord(1);
        // Splits record 1 at byte 10 and skips empty lines; bytes after the last newline are never
        // parsed, but saveRecords always ends each line with one.
        for (int i = 0, lineStart = 0; i < buf.length; i++)
        {
          if (buf[i] == 10)
          {
            if (i > lineStart)
            {
              byte[] line = new byte[i - lineStart];
              System.arraycopy(buf, lineStart, line, 0, line.length);
              String s = new String(line, "UTF-8");
              // Splits at the first colon, so a value may contain colons but a key can't; a line
              // with no colon throws, and that stops loading the lines after it.
              int colonIndex = s.indexOf(":");
              // Goes through putRecord, so saved values replace defaults already loaded from
              // list.dat.
              putRecord(s.substring(0, colonIndex), s.substring(colonIndex + 1));
            }
            lineStart = i + 1;
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        if (recordStore != null)
        {
          recordStore.closeRecordStore();
        }
      }
      catch (Exception e)
      {
      }
    }
  }
  
  // Get a string value by key
  public static String getRecordValue(String key)
  {
    // Linear scan of keys only; returns null when the key is absent.
    for (int i = 0; i < recordData.size(); i += 2)
    {
      if (key.equals(recordData.elementAt(i)))
      {
        return (String) recordData.elementAt(i + 1);
      }
    }
    return null;
  }
  
  
  // Save a value. Key should not be duplicated.
  public static void putRecord(String key, String value)
  {
    // if key exists then reset value
    for (int i = 0; i < recordData.size(); i += 2)
    {
      // Replaces the value in place when the key exists, otherwise appends a new pair, so each key
      // is stored once.
      if (key.equals(recordData.elementAt(i)))
      {
        recordData.setElementAt(value, i + 1);
        return;
      }
    }
    
    // if key not found, then add it
    recordData.addElement(key);
    recordData.addElement(value);
  }
  
  
  // Read whole data resource file
  public static byte[] readResource(String fileName)
  {
    try
    {
      // Reads in 128-byte chunks until end of stream; a missing resource or a read error gives
      // null.
      byte[] buf = new byte[128];
      InputStream is = current.getClass().getResourceAsStream(fileName);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int bytesRead;
      while ((bytesRead = is.read(buf)) != -1)
      {
        baos.write(buf, 0, bytesRead);
      }
      return baos.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  
  // Read list.dat, which includes data tables to init the game
  private static void loadResourceTables() throws UnsupportedEncodingException
  {
    byte[] data = readResource("/csys/list.dat");
    // Decodes the whole file in place, with its length masked to a byte as the seed, as
    // encodeBytes expects.
    applyKey(data, (byte) (data.length & 0xff));
    int lineStart = 0;
    Vector vec = new Vector();
    int segment = 0;
    // Non-empty lines gather in vec and each blank line ends a segment: segment 0 fills
    // emojiNames, 1 statusIconNames, 2 sectionTwo, and 3 supplies default records. Lines after the
    // last blank line are never stored. For example "a\nb\n\nc\n\n" gives emojiNames {a, b} and
    // statusIconNames {c}.
    while (lineStart < data.length)
    {
      int i;
      for (i = lineStart; i < data.length && data[i] != 10; i++)
      {
      }
      // Empty line ? end of the segment
      if (i == lineStart)
      {
        // Skips the blank line itself before the segment is stored.
        lineStart++;
        if (segment == 0)
        {
          emojiNames = new String[vec.size()];
          vec.copyInto(emojiNames);
        }
        else if (segment == 1)
        {
          statusIconNames = new String[vec.size()];
          vec.copyInto(statusIconNames);
        }
        else if (segment == 2)
        {
          sectionTwo = new String[vec.size()];
          vec.copyInto(sectionTwo);
        }
        else if (segment == 3)
        {
          // Load default records as key/value pairs
          for (int j = 0; j < vec.size(); j += 2)
          {
            putRecord((String) vec.elementAt(j), (String) vec.elementAt(j + 1));
          }
        }
        vec.removeAllElements();
        segment++;
        continue;
      }
      // Copies the line without its newline and decodes it as UTF-8.
      byte[] tmp = new byte[i - lineStart];
      System.arraycopy(data, lineStart, tmp, 0, tmp.length);
      vec.addElement(new String(tmp, "UTF-8"));
      lineStart = i + 1;
    }
  }
  
  
  // Load an image from archive.
  public static Image loadImageResource(String id)
  {
    try
    {
      // Images are stored as resources under /csys that are decoded in place before the image is
      // built; any failure gives null.
      byte[] data = readResource("/csys/" + id + ".dat");
      applyKey(data, (byte) (data.length & 0xff));
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e)
    {
    }
    return null;
  }
  
  
  /**
   * Loads each image once and keeps it in imageCache under its id for every later draw.
   */
  public static Image getCachedImage(String key)
  {
    Image ret = (Image) imageCache.get(key);
    if (ret == null)
    {
      ret = loadImageResource(key);
      imageCache.put(key, ret);
    }
    return ret;
  }
  
  
  // Lookup map data cache. If key found then move it to the end of cache queue.
  public static byte[] getCachedBytes(String key)
  {
    byte[] outDat = null;
    
    // Scans pairs from newest to oldest; a hit is moved to the end, so the pair at the front is
    // always the least recently used.
    for (int i = cacheList.size() - 2; i >= 0; i -= 2)
    {
      if (key.equals(cacheList.elementAt(i)))
      {
        outDat = (byte[]) cacheList.elementAt(i + 1);
        String s = (String) cacheList.elementAt(i);
        cacheList.removeElementAt(i + 1);
        cacheList.removeElementAt(i);
        cacheList.addElement(s);
        cacheList.addElement(outDat);
        return outDat;
      }
    }
    return outDat;
  }
  
  
  // Save map data into cache.
  public static void saveMapCache()
  {
    // When full, the oldest pair is evicted first; index 1 is removed before index 0 so that index
    // 0 still points at the key.
    if (cacheList.size() >= MAX_MAP_CACHE_SIZE)
    {
      cacheList.removeElementAt(1);
      cacheList.removeElementAt(0);
    }
    StringBuffer sb = new StringBuffer();
    boolean flagFound = false;
    String s;
    // Builds a comma-separated list of cached keys and, if the current key is already cached,
    // swaps in its new data without moving it.
    for (int i = 0; i < cacheList.size(); i += 2)
    {
      s = (String) cacheList.elementAt(i);
      if (s.equals(currentMapKey))
      {
        flagFound = true;
        cacheList.setElementAt(currentMapData, i + 1);
      }
      sb.append(s);
      sb.append(",");
    }
    // A new map is appended as the newest entry; with keys A and B cached and current key C, the
    // list becomes "A,B,C".
    if (!flagFound)
    {
      cacheList.addElement(currentMapKey);
      cacheList.addElement(currentMapData);
      sb.append(currentMapKey);
    }
    // Sends "#maps <value> <keys>", using 60 when no "#maps" record exists, then clears the
    // current map so it isn't saved twice.
    String mapsRecord = getRecordValue("#maps");
    if (mapsRecord == null)
    {
      mapsRecord = "60";
    }
    enqueueMessage("#maps " + mapsRecord + " " + sb.toString());
    currentMapKey = null;
    currentMapData = null;
  }
  
  
  // Draw an icon
  public final void drawIcon(Graphics g, int x, int y, int id)
  {
    g.setClip(x, y, 16, 16);
    // The "ico" sheet has 9 columns of 16 by 16 cells; id 11 is column 2, row 1, so the sheet is
    // drawn at (x-32, y-16) to show that cell.
    int x1 = x - (id % 9) * 16;
    int y1 = y - (id / 9) * 16;
    g.drawImage(getCachedImage("ico"), x1, y1, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw a status icon
  public final void drawStatusIcon(Graphics g, int x, int y, int id)
  {
    g.setClip(x, y, 9, 9);
    // The "si" sheet is a single row of 9 by 9 cells, picked by shifting the sheet left by id*9.
    int x1 = x - id * 9;
    g.drawImage(getCachedImage("si"), x1, y, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw a progress bar
  private void drawProgressBar(Graphics g, int x, int y, int percent)
  {
    g.setClip(x, y, 86, 9);
    g.drawImage(getCachedImage("jd"), x, y, Graphics.TOP | Graphics.LEFT);
    // The inner clip is percent pixels wide and 5 high; the second row of "jd" is drawn 9 pixels
    // up and slid right as percent grows, so the fill appears to advance.
    g.setClip(x + 2, y + 2, percent, 5);
    g.drawImage(getCachedImage("jd"), x + 2 + percent - 17, y - 9 + 2, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw command buttons
  public final void drawCommandBar(Graphics g, String btn1, String btn2, boolean withTiled)
  {
    Image bkgImage = getCachedImage("comm");
    g.setColor(0);
    
    // if both btn1 and btn2 exists, then draw a tiled background for both
    if (btn1 != null && btn2 != null && withTiled)
    {
      // With both labels and withTiled set, a single band of the "comm" image under both labels
      // covers the whole bar.
      g.setClip(0, canvasHeight - 20, canvasWidth, 20);
      g.drawImage(bkgImage, 0, canvasHeight - 20, Graphics.LEFT | Graphics.TOP);
      g.drawString(btn1, 3, canvasHeight - 18, Graphics.TOP | Graphics.LEFT);
      g.drawString(btn2, canvasWidth - 3, canvasHeight - 18, Graphics.TOP | Graphics.RIGHT);
      return;
    }
    
    
    // Each label alone gets a background w+5 wide taken from the left of the image, plus a 5-pixel
    // end cap taken from the image's right edge.
    if (btn1 != null)
    {
      int w = font.stringWidth(btn1);
      g.setClip(0, canvasHeight - 20, w + 5, 20);
      g.drawImage(bkgImage, 0, canvasHeight - 20, Graphics.LEFT | Graphics.TOP);
      g.setClip(w + 5, canvasHeight - 20, 5, 20);
      // Placing the image's right edge at w+10 shows its last 5 columns in the cap clip.
      g.drawImage(bkgImage, w + 10 - bkgImage.getWidth(), canvasHeight - 20, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, canvasHeight - 20, w + 5, 18);
      g.drawString(btn1, 5, canvasHeight - 18, Graphics.TOP | Graphics.LEFT);
    }
    if (btn2 != null)
    {
      int w = font.stringWidth(btn2);
      g.setClip(canvasWidth - w - 7, canvasHeight - 20, w + 5, 20);
      g.drawImage(bkgImage, canvasWidth - w - 7, canvasHeight - 20, Graphics.LEFT | Graphics.TOP);
      // The right cap starts 2 pixels from the canvas edge and shows the image's last 5 columns.
      g.setClip(canvasWidth - 2, canvasHeight - 20, 5, 20);
      g.drawImage(bkgImage, canvasWidth - bkgImage.getWidth() + 3, canvasHeight - 20, Graphics.LEFT | Graphics.TOP);
      g.setClip(canvasWidth - w - 2, canvasHeight - 20, w + 5, 18);
      g.drawString(btn2, canvasWidth - w - 2, canvasHeight - 18, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  
  public final void drawTiledImage(Graphics g, String id, int x, int y, int w, int h)
  {
    int i, n;
    // Fills h pixels in 32-pixel bands, each taken from the image 2 rows below its top; h=70 gives
    // two full bands and a 6-pixel band.
    n = h / 32;
    for (i = 0; i < n; i++)
    {
      g.setClip(x, y, w, 32);
      g.drawImage(getCachedImage(id), x, y - 2, Graphics.TOP | Graphics.LEFT);
      y += 32;
    }
    if (h % 32 != 0)
    {
      g.setClip(x, y, w, h % 32);
      g.drawImage(getCachedImage(id), x, y - 2, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  // Draw background tiles
  public final void drawBackgroundTiles(Graphics g, int x, int y, int w, int h)
  {
    int i, n;
    n = h / 32;
    for (i = 0; i < n; i++)
    {
      g.setClip(x, y, w, 32);
      // Same banding as drawTiledImage, but the "ba" image is centred on the area and drawn from
      // its top row.
      g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += 32;
    }
    if (h % 32 != 0)
    {
      g.setClip(x, y, w, h % 32);
      g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
  }
  
  // Draw a dialog background
  public final void drawFrameBack(Graphics g, int x, int y)
  {
    g.setClip(x, y, 144, 98);
    g.drawImage(getCachedImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw a menu background
  public final void drawFrameMenu(Graphics g, int x, int y)
  {
    g.setClip(x, y, 80, 151);
    g.drawImage(getCachedImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw a tiled background
  public final void drawBackground(Graphics g)
  {
    Image bkg = getCachedImage("b2");
    // Covers 320 rows with 48 by 48 tiles; with a width of 240 that is 7 rows of 5 columns, and
    // the last row is cut at the buffer's bottom edge.
    for (int j = 0; j < 7; j++)
    {
      int y = j * 48;
      if (y >= 320)
        break;
      for (int i = 0; i < canvasWidth / 48 + 1; i++)
      {
        int x = i * 48;
        if (x >= canvasWidth)
          break;
        g.setClip(x, y, 48, 48);
        g.drawImage(bkg, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  
  // Draw numbers starting from (x, y), 0-9 -+:
  public final void drawNumbers(Graphics g, int x, int y, String number, int row)
  {
    int w = 0;
    char c;
    int cx, cy;
    Image img = getCachedImage("num");
    // Every character advances 7 pixels, even one that draws nothing.
    for (int i = 0; i < number.length(); i++, x += w)
    {
      c = number.charAt(i);
      w = 7;
      g.setClip(x, y, 7, 9);
      if (c >= '0' && c <= '9')
      {
        // Digit d is cell d of a strip of 7 by 9 cells, and row picks the 9-pixel band; for "12"
        // at x=10, '1' draws the strip at x=3 and '2' at 17-14=3.
        cx = x - ((c - '0') * 7);
        cy = y - row * 9;
        g.drawImage(img, cx, cy, Graphics.TOP | Graphics.LEFT);
      }
      else if (c == '-')
      {
        cx = x - 70;
        cy = y - row * 9;
        g.drawImage(img, cx, cy, Graphics.TOP | Graphics.LEFT);
      }
      else if (c == '+')
      {
        // '+' and ':' both use cell 11, at offset 77, and '-' uses cell 10.
        cx = x - 77;
        cy = y - row * 9;
        g.drawImage(img, cx, cy, Graphics.TOP | Graphics.LEFT);
      }
      else if (c == ':')
      {
        cx = x - 77;
        cy = y - row * 9;
        g.drawImage(img, cx, cy, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  
  
  public static void drawOutlinedText(Graphics g, int x, int y, String text, int anchor)
  {
    // Four black copies offset by one pixel, then a white copy on top, give a 1-pixel outline; the
    // clip is reset to the whole canvas first.
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, anchor);
  }
  
  
  public static void drawText(Graphics g, int x, int y, String text, int color, int anchor)
  {
    if (text == null)
      return;
    // Clips to one font height starting at y, so text is drawn in full only with a TOP anchor.
    g.setClip(0, y, canvasWidth, fontHeight);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  // Draw a dialog border (using tiled image)
  public final void drawFrameBorder(Graphics g, int x1, int y1, int x2, int y2)
  {
    int x, y;
    
    Image img = getCachedImage("heng");
    // The top and bottom strips are clipped from x1+5 to x2-3 and centred on the frame.
    g.setClip(x1 + 5, y1, x2 - x1 - 8, 6);
    x = x1 + (x2 - x1) / 2;
    y = y1;
    g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
    
    g.setClip(x1 + 5, y2 - 6, x2 - x1 - 8, 6);
    x = x1 + (x2 - x1) / 2;
    y = y2 - img.getHeight();
    g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
    
    img = getCachedImage("shu");
    g.setClip(x1, y1, 5, y2 - y1);
    x = x1;
    y = y1;
    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    
    g.setClip(x2 - 5, y1, 5, y2 - y1);
    // Drawing the side image at x2-10 puts its columns 5 to 9 in the 5-pixel right clip.
    x = x2 - 10;
    y = y1;
    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  
  // Draw a sprite defined in game resource file
  public static void drawSprite(Graphics g, int x, int y, String id)
  {
    // Does nothing when SpriteCache has no sprite for the id.
    Sprite sp = SpriteCache.get(id);
    if (sp != null)
    {
      sp.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  
  // Parse a section and cache Strings to corresponding description tables.
  // Returns true if this section found.
  // Params:
  //                info - The information to do searching from.
  //                sectionId - The specified segment id.
  private static boolean parseSection(String info, String sectionId)
  {
    // Adds the trailing underscore if needed; for "#a", a string "#a_hX|sY#b_..." yields the body
    // "hX|sY", so requestHeaders becomes {X} and sentenceStrings {Y}.
    if (!sectionId.endsWith("_"))
    {
      sectionId += "_";
    }
    int sectionStart = info.indexOf(sectionId);
    if (sectionStart < 0)
    {
      return false;
    }
    // The section ends at the next '#', searched from two characters after its start, or at the
    // end of the string.
    int sectionEnd = info.indexOf("#", sectionStart + 2);
    if (sectionEnd < 0)
    {
      sectionEnd = info.length();
    }
    info = info.substring(sectionStart + sectionId.length(), sectionEnd);
    String p;
    Vector descV = new Vector();
    Vector headerV = new Vector();
    // The body goes to Tokenizer with "|"; the first character of each token sorts it, 's' into
    // sentences and 'h' into headers, and any other label is ignored.
    Tokenizer.setSource(info, 0, "|");
    while ((p = Tokenizer.nextToken()) != null)
    {
      char label = p.charAt(0);
      p = p.substring(1);
      if (label == 's')
      {
        descV.addElement(p);
      }
      else if (label == 'h')
      {
        headerV.addElement(p);
      }
    }
    
    // store the 'h' and 's' entries
    requestHeaders = new String[headerV.size()];
    // Both arrays are replaced only when the section is found; a false return leaves the previous
    // ones.
    headerV.copyInto(requestHeaders);
    sentenceStrings = new String[descV.size()];
    descV.copyInto(sentenceStrings);
    return true;
  }
  
  
  // Enqueue a message command to pending queue
  public static void enqueueMessage(String cmd)
  {
    // The first character picks the route; an empty command throws here.
    char type = cmd.charAt(0);
    // Escape prefix: the rest goes straight to the local messageQueue and never reaches the
    // network; an escape with nothing after it is dropped.
    if (type == '\033')
    {
      if (cmd.length() > 1)
      {
        messageQueue.addElement(cmd.substring(1));
      }
      return;
    }
    // Record lookup: a stored value for the key is delivered locally; otherwise "cache <key>" is
    // sent and the looping progress bar starts.
    if (type == '\034')
    {
      String cfg = getRecordValue(cmd.substring(1));
      if (cfg != null)
      {
        messageQueue.addElement(cfg);
        return;
      }
      pendingMessages.addElement("cache " + cmd.substring(1));
      messageTimer = 1;
    }
    else if (type == '`')
    {
      // Timer 201 starts the bar in the range where it climbs to 282 and stays there.
      pendingMessages.addElement(cmd.substring(1));
      messageTimer = 201;
    }
    else if (type == '~')
    {
      // Timer 1 starts the bar in its repeating cycle from 1 to 82.
      pendingMessages.addElement(cmd.substring(1));
      messageTimer = 1;
    }
    else
    {
      // Unprefixed commands are sent without touching the timer.
      pendingMessages.addElement(cmd);
    }
    
    // Only one ProxyThread at a time; it starts only while running and when something is waiting.
    if (proxyThread == null && pendingMessages.size() > 0 && running)
    {
      // start loader thread
      String config = getRecordValue("newproxy");
      int i;
      // proxyHost needs a '#' after its first character, and the part from that '#' must name a
      // section found in the "newproxy" record.
      if (proxyHost != null && (i = proxyHost.indexOf("#")) > 0 && parseSection(config, proxyHost.substring(i)))
      {
        proxyThread = new ProxyThread();
        proxyThread.start();
      }
      else
      {
        // illegal url or insufficient config, drop all messages
        pendingMessages.removeAllElements();
        // Without a usable configuration, all waiting commands are dropped and the bar is hidden.
        messageTimer = -1;
      }
    }
  }
  
  
  public final void run()
  {
    try
    {
      // The logo is shown for one second before any data loads.
      Image logo = loadImageResource("first");
      bufferGraphics.drawImage(logo, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      repaint();
      serviceRepaints();
      Thread.sleep(1000);
      // Tables load before records so that saved values override the defaults from list.dat.
      loadResourceTables();
      loadRecords();
      versionPrefix = getVersion(null).substring(0, 3);
      
      String si = getRecordValue("setting");
      if (si != null)
      {
        settingValue = Integer.parseInt(si);
      }
      gameView = new GameView();
      
      // first, load records to find whether it's a login request.
      if (getRecordValue("usr") == null)
      {
        // With no saved user, only a local welcome message is queued and no menu is created;
        // otherwise the menu becomes the current screen.
        messageQueue.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\033<rule)>\035{chat}"
            + "欢迎进入《海贼王》网络游戏。\032 "
            + " 《玩家守则》已于海贼王官网"
            + "\033" + "1http://www.game.example\033" + "a公布"
            + "，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\032"
            + "\033" + "1  每周一上午\033" + "9"
            + "为例行停机维护时间，如果无法登陆，请换个时间再试。");
      }
      else
      {
        menuScreen = new MenuScreen();
        currentScreen = menuScreen;
      }
      
      // Main game loop
      while (running)
      {
        // Counts frames while the pointer is down, for holdTime users.
        if (dragPos != null)
        {
          holdTime++;
        }
        else
        {
          holdTime = 0;
        }
        ++frameCount;
        if (clickCount <= MAX_CLICK_COUNT)
        {
          clickCount++;
        }
        
        long ft;
        frameTimeStamp = ft = System.currentTimeMillis();
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(0);
        // Clears all 320 rows of the buffer, including the band below canvasHeight.
        bufferGraphics.fillRect(0, 0, canvasWidth, 320);
        screenResult = 0;
        // GameView sees input first; whatever it returns is passed on to the screen.
        if (pointerPos != null || dragPos != null)
        {
          pointerPos = gameView.handlePointer(pointerPos);
        }
        if (pendingKey != IDLE && gameView != null)
        {
          pendingKey = gameView.handleKey(pendingKey);
        }
        if (currentScreen != null)
        {
          // the screen consumes input only when it did not handle messages
          screenResult = currentScreen.processMessages(messageQueue);
          // A non-zero result from the screen's messages skips its input and GameView's messages
          // for this frame, leaving them for a later frame.
          if (screenResult == 0)
          {
            pointerPos = currentScreen.handlePointer(pointerPos);
          }
          if (screenResult == 0)
          {
            pendingKey = currentScreen.handleKey(pendingKey);
          }
        }
        if (screenResult == 0 && gameView != null)
        {
          gameView.processMessages(messageQueue);
        }
        // GameView is drawn after the screen, so it appears on top.
        if (currentScreen != null)
        {
          currentScreen.draw(bufferGraphics);
        }
        if (gameView != null)
        {
          gameView.draw(bufferGraphics);
        }
        if (messageTimer > 0)
        {
          // Fill is timer % 100. A timer started at 1 goes 1, 4, ... 82, then jumps back to 1; one
          // started at 201 climbs by 3 and is held at 282, showing fill 82.
          drawProgressBar(bufferGraphics, canvasWidth / 2 - 44, canvasHeight * 3 / 4, messageTimer % 100);
          messageTimer += 3;
          if (messageTimer > 200)
          {
            if (messageTimer > 282)
            {
              messageTimer = 282;
            }
          }
          else if (messageTimer > 82)
          {
            messageTimer = 1;
          }
          // Shown only when settingValue is above 1; above 600 a retry message appears, otherwise
          // a percentage, for example 450 gives 45; it counts down by one per frame and stops at
          // 0.
          if (loginProgress >= 0 && settingValue > 1)
          {
            String s = null;
            if (loginProgress > 600)
            {
              s = "再次尝试登录！";
            }
            else if (loginProgress >= 0)
            {
              s = "登录中....";
              s += (loginProgress * 100 / 1000);
            }
            drawOutlinedText(bufferGraphics, canvasWidth / 2, canvasHeight * 3 / 4 + 6, s, Graphics.HCENTER | Graphics.TOP);
            if (loginProgress > 0)
            {
              --loginProgress;
            }
          }
        }
        else
        {
          loginProgress = -1;
        }
        
        repaint();
        serviceRepaints();
        // Aims at 100 ms per frame and always sleeps at least 10 ms so other threads can run.
        long timeCost = System.currentTimeMillis() - ft;
        if (timeCost < 100)
        {
          Thread.sleep(100 - timeCost);
        }
        else
        {
          Thread.sleep(10);
        }
      }
    }
    catch (Exception e)
    {
      // On any error: the crash is reported, the menu is restored, and after 5 seconds a notice is
      // queued and run starts again on a new thread, repeating the logo, loading and GameView
      // creation.
      try
      {
        enqueueMessage("crash " + e.toString());
        menuScreen = new MenuScreen();
        currentScreen = menuScreen;
        Thread.sleep(5000);
        messageQueue.addElement("<pmg>游戏发生严重错误，已经重新启动");
        proxyThread = null;
        new Thread(this).start();
        return;
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
    }
    // Reached once running is false, or when the restart sleep is interrupted.
    if (midlet != null)
    {
      if (proxyThread != null)
      {
        // Wait until all pending messages are processed.
        while (pendingMessages.size() > 0 || messageQueue.size() > 0)
        {
          // Polls once a second until both queues are empty, then stops the proxy thread and ends
          // the MIDlet.
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        proxyThread.shutdown();
        proxyThread = null;
      }
      midlet.notifyDestroyed();
    }
  }
  
  
  // Reset session state and enqueue a login request
  public static void resetSession()
  {
    // Drops the proxy reference so the next enqueueMessage starts a fresh thread, and clears
    // connection state and the map cache.
    proxyThread = null;
    gameView.connected = false;
    gameView.state = 0;
    cacheList.removeAllElements();
    gameView.busy = false;
    gameView.messages.removeAllElements();
    gameView.dialog.text = null;
    
    // Sends "user\037password\036ds" when both are saved, otherwise "new".
    String user = getRecordValue("usr");
    String password = getRecordValue("pwd");
    String version = getVersion(null);
    String clientInfo = version + "." + getRecordValue("ver") + "\035" + gameView.client.info;
    String login = "new";
    if (user != null && password != null)
    {
      login = user + '\037' + password + "\036ds";
    }
    if (extraParams != null)
    {
      clientInfo += ("|" + extraParams);
    }
    // The request lines are the login, then client info (version, "ver" record, client info and
    // optional "|extra"), then "#maps 60" and "#chs".
    String request = login + '\n' + clientInfo;
    getRecordValue("#maps");
    request += "\n#maps 60\n#chs";
    
    versionSuffix = "";
    pendingCount = 0;
    // enqueue messages to pending messages queue,
    // loader will be activated eventually
    enqueueMessage(request);
    messageTimer = 1; // schedule time to show progress bar.
  }
  
  
  // Get version info, optionally sets uaver
  public static String getVersion(String uaver)
  {
    // The version file is decoded like other resources and trimmed.
    byte[] buf = readResource("/csys/ver.dat");
    applyKey(buf, (byte) (buf.length & 0xff));
    String v = new String(buf).trim();
    int dotCount = 0;
    int p1 = -1;
    int p2 = -1;
    // Finds the 4th and 5th dots; the field between them is replaced by the "uaver" record.
    // "1.2.3.4.5.6" with uaver 9 becomes "1.2.3.4.9.6".
    for (int i = 0; i < v.length(); i++)
    {
      if (v.charAt(i) == '.')
      {
        dotCount++;
        if (dotCount == 4)
          p1 = i;
        if (dotCount == 5)
        {
          p2 = i;
          break;
        }
      }
    }
    // A non-null argument is stored first, so the result always reflects the stored record.
    if (uaver != null)
      putRecord("uaver", uaver);
    uaver = getRecordValue("uaver");
    
    // With only four dots, everything after the 4th is replaced; with fewer, uaver is appended.
    if (p1 > 0 && p2 > 0)
    {
      v = v.substring(0, p1) + "." + uaver + v.substring(p2);
    }
    else if (p1 > 0 && p2 < 0)
    {
      v = v.substring(0, p1) + "." + uaver;
    }
    else
    {
      v = v + "." + uaver;
    }
    return v;
  }
  
  
  /**
   * XOR-chains the data in place, seeded with its length.
   *
   * @param data Data buffer
   */
  public static byte[] encodeBytes(byte[] data)
  {
    byte k = (byte) (data.length & 0xff);
    // Each output byte becomes the key for the next: [5,6] with seed 2 gives 5^2=7, then 6^7=1, so
    // [7,1].
    for (int i = 0; i < data.length; i++)
    {
      data[i] = (byte) (data[i] ^ k);
      k = data[i];
    }
    return data;
  }
  
  
  // Reverses the XOR chain in place, the first byte is XORed with len
  public static void applyKey(byte[] orig, byte len)
  {
    // Walks from the end so that each byte is XORed with the still-encoded byte before it; [7,1]
    // with len 2 gives 1^7=6, then 7^2=5, restoring [5,6].
    for (int i = orig.length - 1; i > 0; i--)
    {
      orig[i] ^= orig[i - 1];
    }
    if (orig.length > 0)
    {
      orig[0] ^= len;
    }
  }
  
  
  public static void pushState(String state, char level)
  {
    // The level is the character after "(g:" in each state. An empty stack takes any state, and
    // level 'a' clears the stack first.
    if (stateStack.empty())
    {
      stateStack.addElement(state);
      return;
    }
    // overwrite all states
    if (level == 'a')
    {
      stateStack.removeAllElements();
      stateStack.addElement(state);
      return;
    }
    // A higher level is stacked on top, an equal level replaces the top, and a lower level pops
    // until it finds an equal or lower level or the stack is empty; pushing c onto [b, d] gives
    // [b, c].
    do
    {
      String prev = (String) stateStack.peek();
      int start = prev.indexOf("(g:") + 3;
      char currentLevel = prev.charAt(start);
      if (level > currentLevel)
      {
        stateStack.push(state);
        return;
      }
      if (level == currentLevel)
      {
        stateStack.pop();
        stateStack.push(state);
        return;
      }
      if (level < currentLevel)
      {
        stateStack.pop();
      }
    } while (!stateStack.empty());
    stateStack.push(state);
  }
  
  
  public static Sprite loadSprite(String id)
  {
    // The path has no leading slash, so it is resolved relative to this class's package.
    byte[] data = readResource("c/" + id + ".chj");
    if (data != null)
    {
      return new Sprite(data, id);
    }
    return null;
  }
  
  
  public static int getIdleState()
  {
    if (menuScreen != null && !MenuScreen.popupVisible && !gameView.busy
        && !MenuScreen.editing && menuScreen.mode == 0)
    {
      return IDLE;
    }
    return IDLE;
  }
  
  public static void clearScreen(Graphics g)
  {
    // Clears only the canvasHeight area, not the 30 extra buffer rows.
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
  }
  
  
  /**
   * Keypad order: first row 1 to 6, second row 7, 8, 9, 0, * and #.
   */
  public static int[] keyCodes =
  {
    '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#'
  };
  
  
  // Draw a FRAME2 border (using tiled image)
  public final void drawFrame2(Graphics g, int x1, int y1, int x2, int y2)
  {
    int x, y;
    
    // Like drawFrameBorder, but uses 4-pixel strips from "heng2" and "shu2", and the side strips
    // skip one pixel at the top and bottom.
    Image img = getCachedImage("heng2");
    g.setClip(x1 + 4, y1, x2 - x1 - 8, 4);
    x = x1 + (x2 - x1) / 2;
    y = y1;
    g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
    
    g.setClip(x1 + 4, y2 - 4, x2 - x1 - 8, 4);
    x = x1 + (x2 - x1) / 2;
    y = y2 - 4;
    g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
    
    img = getCachedImage("shu2");
    g.setClip(x1, y1 + 1, 4, y2 - y1 - 2);
    x = x1;
    y = y1;
    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    
    g.setClip(x2 - 4, y1 + 1, 4, y2 - y1 - 2);
    x = x2 - 4;
    y = y1;
    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  // Draw a progress bar with percentage
  public static void drawProgress(Graphics g, int x, int y, int w, int h, int c, int rate)
  {
    g.setColor(c);
    // Fill width is (w-8)*rate/100; w=108 and rate 50 give 50, inside a fixed brown outline.
    g.fillRoundRect(x + 3, y + 2, (w - 8) * rate / 100, h - 4, 5, 5);
    g.setColor(118, 69, 0);
    g.drawRoundRect(x + 3, y + 2, w - 8, h - 4, 5, 5);
  }
  
  
  // Detects whether the given point hits a rectangular region
  public static boolean hitTest(int[] point, int x, int y, int w, int h)
  {
    // Edges are inclusive, so width w covers w+1 pixels.
    if (point[0] >= x && point[0] <= x + w && point[1] >= y && point[1] <= y + h)
    {
      return true;
    }
    return false;
  }
  
  
  // Detects whether the point hits the left button
  public static boolean hitLeftButton(int[] point)
  {
    // A 50 by 20 area in the bottom-left corner, from canvasHeight-23 down; with height 290 that
    // is y 267 to 287.
    return hitTest(point, 0, canvasHeight - 20 - 3, 50, 20);
  }
  
  
  // Detects whether the point hits the right button
  public static boolean hitRightButton(int[] point)
  {
    return hitTest(point, canvasWidth - 50, canvasHeight - 20 - 3, 50, 20);
  }
  
  // Handles a tap on the on-screen keypad (0-9 * #)
  public static boolean handleKeypad(Screen screen)
  {
    // Six columns of canvasWidth/6 (40 pixels at width 240), in 30-pixel rows that start at
    // canvasHeight; i=7 ('8') sits at (40, 320).
    int buttonWidth = canvasWidth / 6;
    int dy;
    int x, y;
    for (int i = 0; i < keyCodes.length; i++)
    {
      dy = (i < 6) ? 0 : 30;
      x = (i % 6) * buttonWidth;
      y = canvasHeight + dy;
      if (hitTest(pointerPos, x, y, buttonWidth, 30))
      {
        int keyCode = keyCodes[i];
        // '*' goes to the given screen only when the current screen is a LoginScreen, otherwise to
        // GameView; '#' always goes to GameView; digits go to the screen.
        if (i == 10)
        {
          if (currentScreen instanceof LoginScreen)
          {
            screen.handleKey(keyCode);
          }
          else
          {
            gameView.handleKey(keyCode);
          }
        }
        else if (i == 11)
        {
          gameView.handleKey(keyCode);
        }
        else
        {
          screen.handleKey(keyCode);
        }
        // Clears the tap so it isn't handled again this frame.
        pointerPos = null;
        return true;
      }
    }
    return false;
  }
  
}
