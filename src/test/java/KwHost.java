import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/**
 * The host's part for the tests: runs kwVideoDisplayer in a Frame with the stub and context a
 * browser gives it (parameters, code base, images, sound clips that only log their calls), and
 * writes the KW files it plays. Frame i of a video is coloured red 8 * (i + 1).
 */
class KwHost implements InvocationHandler {
  /**
   * Alpha FF because painted() reads an ARGB image, in which the drawn opaque PNG comes back with
   * full alpha.
   */
  static final int TITLE = 0xFFC03020, TRAIL = 0xFF2040C0;
  /**
   * Every host made, so closeAll() after each test destroys all applets and frames, started or
   * not.
   */
  static final List<KwHost> open = new ArrayList<KwHost>();
  /**
   * Made once and shared by all hosts for the run. It is the code base, so VIDEOFILE, TITLEFILE
   * and TRAILFILE are plain file names in it.
   */
  static File dir;

  final kwVideoDisplayer applet = new kwVideoDisplayer();
  final Frame frame = new Frame();
  final Map<String, String> params = new HashMap<String, String>();
  // Sound calls and the frames handed to the panel, in order ("sound.au play", "frame 0").
  final List<String> log = new CopyOnWriteArrayList<String>();
  final List<Long> frameTimes = new CopyOnWriteArrayList<Long>();
  final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * nameValues are name, value pairs, and an odd count throws. They are put after VIDEOFILE, so
   * they can override it.
   */
  KwHost(byte[] video, String... nameValues) throws IOException {
    if (dir == null) {
      dir = Files.createTempDirectory("kw").toFile();
      image("title.png", TITLE);
      image("trail.png", TRAIL);
    }
    // A new file per host, so hosts open in one test never read each other's video.
    File file = File.createTempFile("video", ".kw", dir);
    Files.write(file.toPath(), video);
    params.put("VIDEOFILE", file.getName());
    for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
    open.add(this);
  }

  /** As the host does: init(), the window shown, then start(). System.out is kept in out. */
  KwHost start() throws InterruptedException {
    // Only init() runs with System.out captured, so the header texts and **ERR lines it prints
    // land in out. The finally restores the console even when init() throws, as the exit cases do.
    PrintStream console = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      applet.setStub(proxy(AppletStub.class, this));
      applet.init();
    } finally {
      System.setOut(console);
    }
    // Registered after init(). Every frame the thread hands on reaches invoke() as setPixels.
    applet.videoThread.addConsumer(proxy(ImageConsumer.class, this));
    frame.add(applet);
    frame.setBounds(0, 0, 340, 300);
    frame.setVisible(true);
    // Waits for the title and trail images before start(), so painted() sees them drawn. With
    // neither set, waitForAll() returns at once.
    MediaTracker tracker = new MediaTracker(applet);
    if (applet.titleImage != null) tracker.addImage(applet.titleImage, 0);
    if (applet.trailImage != null) tracker.addImage(applet.trailImage, 0);
    tracker.waitForAll();
    applet.start();
    return this;
  }

  /**
   * One handler serves the stub, the context and the image consumer. Any call not matched here
   * returns null.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
    String name = method.getName();
    if (name.equals("getParameter")) return params.get(args[0]);
    // Both getCodeBase() and getDocumentBase() give the shared directory.
    if (name.endsWith("Base")) return dir.toURI().toURL();
    if (name.equals("getAppletContext")) return proxy(AppletContext.class, this);
    if (name.equals("isActive")) return true;
    if (name.equals("equals")) return proxy == args[0];
    if (name.equals("getImage")) return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
    if (name.equals("getAudioClip")) {
      String clip = new File(((URL) args[0]).getPath()).getName();
      return proxy(AudioClip.class, (p, m, a) -> {
        // "with panel" tells whether the call came after the video panel existed, which separates
        // the load sound's play from later calls.
        log.add(clip + " " + m.getName() + (applet.videoPanel == null ? "" : " with panel"));
        return null;
      });
    }
    // Only int[] deliveries are logged; byte[] ones are ignored.
    if (name.equals("setPixels") && args[5] instanceof int[]) {
      // Frame i is solid red 8 * (i + 1), so the first pixel's red gives i back: red 24 is frame
      // 2. This is exact while 8 * (i + 1) stays below 256.
      log.add("frame " + ((((int[]) args[5])[0] >> 16 & 0xff) / 8 - 1));
      frameTimes.add(System.currentTimeMillis());
    }
    return null;
  }

  List<String> frames() {
    List<String> frames = new ArrayList<String>();
    for (String entry : log) if (entry.startsWith("frame")) frames.add(entry);
    return frames;
  }

  /** Clicks the button with this label, as AWT delivers it to the applet's action(). */
  void click(String label) {
    // dispatchEvent runs action() on the calling thread, so it has run when click() returns. A
    // label with no matching button does nothing.
    for (Component c : applet.getComponents())
      if (c instanceof Button && ((Button) c).getLabel().equals(label))
        c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
  }

  /** The colour the video panel paints at its centre now. */
  int painted() {
    // Paints into an offscreen ARGB image of the panel's size and reads the centre, so the value
    // carries alpha FF.
    VideoPanel panel = applet.videoPanel;
    BufferedImage image = new BufferedImage(panel.size().width, panel.size().height, BufferedImage.TYPE_INT_ARGB);
    panel.paint(image.getGraphics());
    return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms for about five seconds, then checks once more and fails.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  static void closeAll() {
    // destroy() before dispose(), so each video thread ends along with its window.
    for (KwHost host : open) {
      host.applet.destroy();
      host.frame.dispose();
    }
    open.clear();
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(KwHost.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  static void image(String name, int argb) throws IOException {
    // TYPE_INT_RGB, so the file holds no alpha.
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, argb);
    ImageIO.write(image, "png", new File(dir, name));
  }

  /** A KW file: 25-byte header, producer, owner and third text, then the frames as given. */
  static byte[] kw(int compression, int depth, int frameCount, int width, int height, int micros,
      String texts, byte[]... frames) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Seven fixed and choice bytes, then three 2-byte values, the 4-byte frame time in
    // microseconds and eight zero bytes: 7 + 6 + 4 + 8 = 25.
    out.writeBytes(new byte[] {'K', 'W', 1, 0, (byte) compression, 24, (byte) depth});
    // Frame count, width and height. Values above 65535 keep only their low 16 bits.
    for (int value : new int[] {frameCount, width, height}) out.writeBytes(little(value, 2));
    out.writeBytes(little(micros, 4));
    out.writeBytes(new byte[8]);
    // Each text is ended by NUL; "P\0O\0\0" leaves the third empty.
    out.writeBytes(texts.getBytes());
    for (byte[] frame : frames) out.writeBytes(frame);
    return out.toByteArray();
  }

  /** A colour video of solid frames, frame i red 8 * (i + 1), green 0x40, blue 0x80. */
  static byte[] video(int width, int height, int micros, int frameCount) {
    byte[][] frames = new byte[frameCount][];
    for (int i = 0; i < frameCount; i++) {
      int[] rows = new int[height];
      // Every row of frame i; for i = 2 this is 0x184080.
      Arrays.fill(rows, (8 * (i + 1)) << 16 | 0x4080);
      frames[i] = frame(colourRows(width, 63, rows));
    }
    return kw(1, 9, frameCount, width, height, micros, "P\0O\0\0", frames);
  }

  /** A frame: FF A5, its size with these five bytes in three bytes, then its rows. */
  static byte[] frame(byte[] rows) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xA5});
    // The size counts the five header bytes too: 20 bytes of rows give 25, written 19 00 00.
    out.writeBytes(little(rows.length + 5, 3));
    out.writeBytes(rows);
    return out.toByteArray();
  }

  /**
   * Solid colour rows, bottom row first: the packed start values, then blue, green and red each
   * as one run of its start value (runs of up to maxRun + 1 in one code, as the codec reads).
   */
  static byte[] colourRows(int width, int maxRun, int... rgbs) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int rgb : rgbs) {
      int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
      // Colour packed 5-5-5 into two bytes, with bit 0 set. Blue's top five bits go in bits 1 to
      // 5. Green's top five are split, low two in bits 6 and 7 and high three in the next byte.
      // Red's top five go in bits 3 to 7. BOTTOM 0x18C020 gives 09 1E.
      out.write(1 | (b >> 3) << 1 | (g >> 3 & 3) << 6);
      out.write(g >> 5 | r & 0xF8);
      // One run per plane covers the width - 1 pixels after the start pixel.
      for (int plane = 0; plane < 3; plane++) out.writeBytes(run(width - 1, maxRun));
    }
    return out.toByteArray();
  }

  /** Solid grey rows, bottom row first: the start value and one run of it. */
  static byte[] greyRows(int width, int... values) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int value : values) {
      out.write(value);
      out.writeBytes(run(width - 1, 63));
    }
    return out.toByteArray();
  }

  static byte[] run(int count, int maxRun) {
    // Short form when count - 1 is below maxRun: one code holding count - 1, so 7 pixels give C6.
    // Otherwise the code holds maxRun and a second byte holds the rest: 39 pixels with maxRun 31
    // give DF 07.
    if (count - 1 < maxRun) return new byte[] {(byte) (0xC0 | (count - 1))};
    return new byte[] {(byte) (0xC0 | maxRun), (byte) (count - 1 - maxRun)};
  }

  static byte[] little(int value, int bytes) {
    byte[] out = new byte[bytes];
    // Least significant byte first, and bits beyond the given bytes are dropped. 300000 in four
    // bytes is E0 93 04 00.
    for (int i = 0; i < bytes; i++) out[i] = (byte) (value >> 8 * i);
    return out;
  }
}
