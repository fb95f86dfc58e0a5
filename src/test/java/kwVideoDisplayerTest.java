import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The jobs of ../shared/JOBS.md, each through kwVideoDisplayer as its host runs it (see KwHost). */
public class kwVideoDisplayerTest {
  /**
   * All channels are multiples of 8, so colourRows' 5-bit packing keeps them exact. Red (0x08 +
   * 0x18 + 1) / 2 = 0x10, green 0x80, blue 0x50.
   */
  static final int BOTTOM = 0x18C020, TOP = 0x084080, BLEND = 0x108050; // BLEND: each channel (TOP + BOTTOM + 1) / 2

  @After
  public void close() {
    // Destroys every host of the test, so no video thread or window carries into the next.
    KwHost.closeAll();
  }

  /** Pixels as decoded, top row first, each row one colour; smoothed rows blend in all but their two end pixels. */
  static int[] pixels(int width, int[] rowColours, boolean[] smoothed) {
    int[] pixels = new int[width * rowColours.length];
    for (int row = 0; row < rowColours.length; row++) {
      Arrays.fill(pixels, row * width, (row + 1) * width, 0xFF000000 | rowColours[row]);
      if (smoothed[row]) Arrays.fill(pixels, row * width + 1, (row + 1) * width - 1, 0xFF000000 | BLEND);
    }
    return pixels;
  }

  // Job 3 on a video 6 rows high (not 120): texts printed, every frame handed on in turn at the
  // file's frame time, and the standard codec's rows smoothed.
  @Test
  public void playsAColourVideoAtItsFrameTime() throws Exception {
    // Rows are given bottom first, so frame i decodes as three rows of its top colour over three
    // of BOTTOM. Frame 0's top colour is TOP.
    byte[][] frames = new byte[3][];
    for (int i = 0; i < 3; i++) {
      int top = (8 * (i + 1)) << 16 | 0x4080;
      frames[i] = KwHost.frame(KwHost.colourRows(8, 63, BOTTOM, BOTTOM, BOTTOM, top, top, top));
    }
    KwHost host = new KwHost(KwHost.kw(1, 9, 3, 8, 6, 300000, "Prod\0Own\0Third\0", frames)).start();
    // Waits for all three frames and for the controller at position 3.
    KwHost.waitFor(() -> host.frames().size() == 3 && host.applet.controller.getPosition() == 3);
    assertEquals(List.of("frame 0", "frame 1", "frame 2"), host.frames());
    // 300000 µs is 300 ms per frame; the 250 ms bound leaves room for timer jitter.
    for (int i = 1; i < 3; i++) assertTrue(host.frameTimes.get(i) - host.frameTimes.get(i - 1) >= 250);
    String out = host.out.toString();
    // Each text must start a line. Producer and owner are followed by a space, and the third ends
    // its line.
    assertTrue(out, out.contains("\nProd ") && out.contains("\nOwn ") && out.contains("\nThird\n"));
    // Only row 2, the last TOP row, blends, and its two end pixels keep TOP.
    assertArrayEquals(pixels(8, new int[] {TOP, TOP, TOP, BOTTOM, BOTTOM, BOTTOM},
        new boolean[] {false, false, true, false, false, false}), host.applet.videoDecoder.pixels[0]);
  }

  // Job 4: a file only the alternative codec reads (a run of 39 in its long form), smoothed with VIDEOSYNC 10 alone.
  @Test
  public void alternativeCodecSmoothsOnlyWithVideoSync10() throws Exception {
    // Width 40 with maxRun 31 writes each plane's run of 39 as DF 07, the long form.
    byte[] file = KwHost.kw(1, 9, 1, 40, 4, 100000, "P\0O\0\0",
        KwHost.frame(KwHost.colourRows(40, 31, BOTTOM, BOTTOM, TOP, TOP)));
    int[] rows = {TOP, TOP, BOTTOM, BOTTOM};
    // Without VIDEOSYNC no row blends, though TOP and BOTTOM meet between rows 1 and 2.
    assertArrayEquals(pixels(40, rows, new boolean[4]),
        new KwHost(file, "COMPRESSTYPE", "02").start().applet.videoDecoder.pixels[0]);
    assertArrayEquals(pixels(40, rows, new boolean[] {false, true, false, false}),
        new KwHost(file, "COMPRESSTYPE", "02", "VIDEOSYNC", "10").start().applet.videoDecoder.pixels[0]);

    // Runs of 7 in the 111 code's short form, under a one-digit COMPRESSTYPE.
    byte[] shortRuns = KwHost.colourRows(8, 63, BOTTOM, TOP);
    // Each row is two start bytes and three run bytes C6. Indices 2 to 4 and 7 to 9 are those run
    // bytes, each set to E6.
    shortRuns[2] = shortRuns[3] = shortRuns[4] = shortRuns[7] = shortRuns[8] = shortRuns[9] = (byte) 0xE6;
    assertArrayEquals(pixels(8, new int[] {TOP, BOTTOM}, new boolean[2]), new KwHost(KwHost.kw(1, 9, 1, 8, 2, 100000,
        "P\0O\0\0", KwHost.frame(shortRuns)), "COMPRESSTYPE", "2").start().applet.videoDecoder.pixels[0]);
  }

  // Job 5: the header's depth byte 8 makes every row of every frame grey, in either codec.
  @Test
  public void greyscaleVideoDecodesEveryRow() throws Exception {
    // Grey rows bottom first: frame 0 decodes top to bottom as 60, 40, 20 and frame 1 as C0, A0,
    // 80.
    byte[] file = KwHost.kw(1, 8, 2, 8, 3, 100000, "P\0O\0\0",
        KwHost.frame(KwHost.greyRows(8, 0x20, 0x40, 0x60)), KwHost.frame(KwHost.greyRows(8, 0x80, 0xA0, 0xC0)));
    // The same bytes through the default codec and through COMPRESSTYPE 02.
    for (KwHost host : new KwHost[] {new KwHost(file), new KwHost(file, "COMPRESSTYPE", "02")}) {
      int[][] pixels = host.start().applet.videoDecoder.pixels;
      // Pixel i lies in row i / 8, grey 0x20 * (3 * frame + 3 - row); 0x10101 copies it into red,
      // green and blue. Frame 1, row 0 gives 0xC0.
      for (int frame = 0; frame < 2; frame++)
        for (int i = 0; i < 24; i++)
          assertEquals(0xFF000000 | 0x10101 * (0x20 * (3 * frame + 3 - i / 8)), pixels[frame][i]);
    }
  }

  // Job 6: wait shows the first frame and waits; any other word plays once; loop plays again and again.
  @Test
  public void playModesWaitSingleCycleAndLoop() throws Exception {
    // 30 ms frames, with three hosts playing one file at once.
    byte[] file = KwHost.video(8, 6, 30000, 3);
    KwHost wait = new KwHost(file, "LOOPWAIT", "WAIT").start();
    KwHost single = new KwHost(file, "LOOPWAIT", "once").start();
    KwHost loop = new KwHost(file, "LOOPWAIT", "loop").start();
    // Five frames from loop means it has wrapped. The 300 ms after lets any extra frame from wait
    // or single arrive before the checks.
    KwHost.waitFor(() -> loop.frames().size() >= 5 && single.frames().size() == 3);
    Thread.sleep(300);
    // Upper-case WAIT is still taken as wait.
    assertEquals(List.of("frame 0"), wait.frames());
    assertEquals(List.of("frame 0", "frame 1", "frame 2"), single.frames());
    assertEquals(List.of("frame 0", "frame 1", "frame 2", "frame 0", "frame 1"), loop.frames().subList(0, 5));
  }

  // Job 7: a title forces wait mode and shows before playing; the trailer shows once the video ends.
  @Test
  public void titleShowsBeforeAndTrailerAfterTheVideo() throws Exception {
    // LOOPWAIT loop is overridden by the title, so only frame 0 is handed on until Video is
    // clicked.
    KwHost host = new KwHost(KwHost.video(8, 6, 30000, 3),
        "TITLEFILE", "title.png", "TRAILFILE", "trail.png", "LOOPWAIT", "loop").start();
    KwHost.waitFor(() -> host.frames().size() == 1);
    Thread.sleep(200);
    assertEquals(1, host.frames().size());
    assertEquals(KwHost.TITLE, host.painted());
    host.click("Video");
    // Four frames are frame 0 before the click, then all three. The trailer is painted once the
    // position reaches 3.
    KwHost.waitFor(() -> host.frames().size() == 4 && host.applet.controller.getPosition() == 3);
    assertEquals(KwHost.TRAIL, host.painted());
  }

  // Job 8: the Video button, under its VIDEONAME, plays from the first frame with its sound started again.
  @Test
  public void videoButtonPlaysAgainWithSound() throws Exception {
    // The button takes its label from VIDEONAME, so click("Video") would find nothing.
    KwHost host = new KwHost(KwHost.video(8, 6, 30000, 3), "VIDEONAME", "Play", "AUDIOFILE", "sound.au").start();
    KwHost.waitFor(() -> host.frames().size() == 3);
    host.click("Play");
    KwHost.waitFor(() -> host.frames().size() == 6);
    // Each play stops and starts the sound before frame 0, and the log must hold nothing else.
    List<String> once = List.of("sound.au stop with panel", "sound.au play with panel", "frame 0", "frame 1", "frame 2");
    List<String> twice = new ArrayList<String>(once);
    twice.addAll(once);
    assertEquals(twice, host.log);
  }

  // Job 9: Reset stops the sound, ends looping, goes back to the first frame, and repaints the title at once.
  @Test
  public void resetStopsSoundAndLoopingAndShowsTheStart() throws Exception {
    KwHost loop = new KwHost(KwHost.video(8, 6, 30000, 3),
        "LOOPWAIT", "loop", "AUDIOFILE", "sound.au", "RESETNAME", "Back").start();
    KwHost.waitFor(() -> loop.frames().size() >= 4);
    loop.click("Back");
    // After Reset the controller sits at 4 and keeps it for 300 ms, with loop count 1.
    KwHost.waitFor(() -> loop.applet.controller.getPosition() == 4);
    Thread.sleep(300);
    assertEquals(4, loop.applet.controller.getPosition());
    assertEquals(1, loop.applet.controller.getLoopCount());
    assertEquals("frame 0", loop.log.get(loop.log.size() - 1));
    // The sound's last call is a stop, after its last play.
    assertTrue(loop.log.lastIndexOf("sound.au stop with panel") > loop.log.lastIndexOf("sound.au play with panel"));

    KwHost title = new KwHost(KwHost.video(8, 6, 30000, 3), "TITLEFILE", "title.png").start();
    KwHost.waitFor(() -> title.frames().size() == 1);
    title.click("Video");
    KwHost.waitFor(() -> title.frames().size() == 4);
    Thread.sleep(100);
    title.applet.stop(); // the video thread held: only Reset itself can hand on a frame now
    title.click("Reset");
    // click() ran action() on this thread, so Reset's frame is already counted: 4 + 1 = 5.
    assertEquals(5, title.frames().size());
    assertEquals(KwHost.TITLE, title.painted());
    title.applet.start();
  }

  // Job 10: the load sound plays while loading and stops once the panel is up; the video's sound starts with frame 0.
  @Test
  public void soundsPlayWhileLoadingAndWithFrameZero() throws Exception {
    // load.au plays before the panel exists, so its play has no "with panel". It stops once the
    // panel is up, before the video's sound starts.
    KwHost host = new KwHost(KwHost.video(8, 6, 30000, 2), "AUDIOLOADFILE", "load.au", "AUDIOFILE", "sound.au").start();
    KwHost.waitFor(() -> host.frames().size() == 2);
    assertEquals(List.of("load.au play", "load.au stop with panel", "sound.au stop with panel",
        "sound.au play with panel", "frame 0", "frame 1"), host.log);
  }

  // Job 11: FRAMECOLOR by name (any case) or RRGGBB with or without '#'; anything else is lightGray.
  @Test
  public void frameColourFromNameOrHex() throws Exception {
    kwVideoDisplayer applet = new KwHost(KwHost.video(8, 6, 30000, 1), "FRAMECOLOR", "#FF8000").start().applet;
    assertEquals(new Color(255, 128, 0), applet.getBackground());
    assertEquals(Color.yellow, applet.parseColor("YELLOW"));
    assertEquals(new Color(0x10, 0xA0, 0x3F), applet.parseColor("10a03f"));
    // Unknown names and hex not six digits long fall back to lightGray.
    assertEquals(Color.lightGray, applet.parseColor("pink"));
    assertEquals(Color.lightGray, applet.parseColor("purple"));
    assertEquals(Color.lightGray, applet.parseColor("#FFF"));
  }

  // Job 12: the host's stop() holds the video and its sounds, start() goes on, destroy() ends the thread.
  @Test
  public void hostStopStartAndDestroy() throws Exception {
    // 20 frames of 100 ms make two seconds, so stop() lands mid-video.
    KwHost host = new KwHost(KwHost.video(8, 6, 100000, 20), "AUDIOLOADFILE", "load.au", "AUDIOFILE", "sound.au").start();
    KwHost.waitFor(() -> host.frames().size() >= 2);
    host.applet.stop();
    int shown = host.frames().size();
    // stop() stops the video's sound, then the load sound, as its last log entries.
    assertEquals(List.of("sound.au stop with panel", "load.au stop with panel"),
        host.log.subList(host.log.size() - 2, host.log.size()));
    // Three frame times with no new frame show that the thread is held.
    Thread.sleep(300);
    assertEquals(shown, host.frames().size());
    host.applet.start();
    KwHost.waitFor(() -> host.frames().size() > shown);
    // Kept before destroy(), so the thread can still be joined afterwards.
    Thread thread = host.applet.videoThread;
    host.applet.destroy();
    thread.join(2000);
    assertFalse(thread.isAlive());
  }

  // Job 13: each refused file prints its **ERR message and the decoder stops (its System.exit turned into an exception).
  @Test
  public void refusedFilesPrintTheirErrorAndStop() throws Exception {
    byte[] frame = KwHost.frame(KwHost.colourRows(8, 63, BOTTOM));
    // FF A4 in place of FF A5 is refused and printed as 255,164. The last frame's size 0x009C46 =
    // 40006 is reported as 40001, its size without the five header bytes.
    Object[][] cases = {
        {KwHost.kw(2, 9, 1, 8, 1, 1000, "P\0O\0\0", frame), "**ERR: Not compression type 1: 2"},
        {KwHost.kw(1, 9, 2048, 8, 1, 1000, "P\0O\0\0", frame), "**ERR: More than 2047 frames: 2048"},
        {KwHost.kw(1, 9, 1, 161, 1, 1000, "P\0O\0\0", frame), "**ERR: Bad video size: 161x1"},
        {KwHost.kw(1, 9, 1, 8, 1, 1000, "\0O\0\0", frame), "**ERR: Bad video producer"},
        {KwHost.kw(1, 9, 1, 8, 1, 1000, "P\0\0\0", frame), "**ERR: Bad video owner"},
        {KwHost.kw(1, 9, 1, 8, 1, 1000, "P\0O\0\0", new byte[] {-1, -92, 5, 0, 0}),
            "**ERR: bad frameheader for frame : 0 : 255,164"},
        {KwHost.kw(1, 9, 1, 8, 1, 1000, "P\0O\0\0", new byte[] {-1, -91, 0x46, -100, 0}), "**ERR: frame 0 too large = 40001"}};
    // Allows every permission but turns System.exit into a SecurityException, which ends init()
    // and so start().
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission permission) {}

      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      for (Object[] refused : cases) {
        // The host is in open, so close() destroys it even though start() failed.
        KwHost host = new KwHost((byte[]) refused[0]);
        try {
          host.start();
          fail("played: " + refused[1]);
        } catch (SecurityException exit) {
          // start()'s finally has already restored the console, and out holds what init() printed
          // before exiting.
          assertTrue(host.out.toString(), host.out.toString().contains((String) refused[1]));
        }
      }
    } finally {
      // Removed in finally, so later tests run with System.exit behaving normally.
      System.setSecurityManager(null);
    }
  }
}
