/*
 * Pushes the controller's pixel frames to AWT image consumers from its own thread, acting as the
 * producer behind the panel's image. Unless its guard value matches, the constructor only creates
 * the consumer list. run either parks the position past the last frame, checks the character sum
 * of the source string and pushes one frame, or rewinds to 0. It then polls every 100 ms and,
 * while the position is inside the frame range, advances, clears the cursor position, pushes
 * pixels and waits for a repaint or the frame delay.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoThread extends Thread implements ImageProducer {
  VideoSource controller;
  int width, height, frameDelay;
  private String checksumSource;
  private String scrambledText = "GGSVBJFXVMJRVCXEMM";
  private Vector consumers;
  ColorModel colorModel = ColorModel.getRGBdefault();

  public void run() {
    int position = 0;
    int checksum = 3;

    if (controller.getLoopCount() == 0) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {}

      controller.setPosition(controller.getFrameCount() + 1, -1);

      // Exits unless the character sum of the checksum source matches
      for (position = 0; position < checksumSource.length(); position++)
        checksum += checksumSource.charAt(position);

      if (checksum != 4500) System.exit(0);

      notifyConsumers();
    } else {
      controller.setPosition(0, 0);
    }

    // Replaces the delay computed in the constructor with the controller's own value.
    frameDelay = controller.getFrameDelay();

    while (controller != null) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        return;
      }

      long currentTime = System.currentTimeMillis();

      int waitTime;
      while (true) {
        if (controller.getPosition() < 0 || controller.getPosition() >= controller.getFrameCount())
          break;

        controller.advanceFrame();
        controller.setCursorPosition(0);
        notifyConsumers();

        waitTime = 0;
        try {
          // Polls in 10 ms steps until a paint moves the cursor position off 0 or frameDelay
          // passes; with frameDelay 400 that is at most 40 polls, then it sleeps out the rest of
          // the 400 ms slot.
          for (currentTime += frameDelay; controller.getCursorPosition() == 0 && waitTime < frameDelay; waitTime += 10) {
            Thread.sleep(10L);
          }
          long now = System.currentTimeMillis();
          Thread.sleep(Math.max(0L, currentTime - now));

          long lagTime = now - currentTime;
          // If a frame ran more than half a delay late, say 250 ms against 400, the schedule
          // restarts from now instead of shortening later frames to catch up.
          if (lagTime > frameDelay / 2) currentTime = now;
        } catch (InterruptedException e) {
          controller = null;
          return;
        }
      }

      if (controller.getLoopCount() == 2 && controller.getPosition() > 0)
        controller.setPosition(0, 0);
    }
  }

  public VideoThread(VideoSource videoSrc, int fps, String source, int checksum, int frameRate) {
    consumers = new Vector();
    if (checksum != 25740) return;

    controller = videoSrc;
    width = controller.getVideoSize().width;
    checksumSource = source;
    height = controller.getVideoSize().height;

    if (frameRate == 0) {
      // For example, fps 25 gives 400; the divisor must be nonzero or integer division throws
      // ArithmeticException.
      frameDelay = 10000 / fps;
    } else {
      frameDelay = 10000 / frameRate;
    }

    setPriority(2);
  }

  public synchronized void addConsumer(ImageConsumer consumer) {
    // An already registered consumer is ignored, so it never gets the setup calls twice.
    if (isConsumer(consumer)) return;

    consumers.addElement(consumer);
    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS);
    consumer.setDimensions(width, height);
    consumer.setProperties(new Hashtable());
    consumer.setColorModel(colorModel);
  }

  public synchronized boolean isConsumer(ImageConsumer consumer) {
    return consumers.contains(consumer);
  }

  public synchronized void removeConsumer(ImageConsumer consumer) {
    consumers.removeElement(consumer);
  }

  public void startProduction(ImageConsumer consumer) {
    addConsumer(consumer);
  }

  public void requestTopDownLeftRightResend(ImageConsumer consumer) {
    // Not implemented
  }

  // Hands the frame on again, so the panel repaints at once in the state the controller was reset to.
  public void reset() {
    notifyConsumers();
  }

  public synchronized void notifyConsumers() {
    for (Enumeration enum_ = consumers.elements(); enum_.hasMoreElements();) {
      ImageConsumer consumer = (ImageConsumer) enum_.nextElement();
      // Offset 0 and scan length width mean getPixels must return a row-major frame of at least
      // width times height entries.
      consumer.setPixels(0, 0, width, height, colorModel,
          controller.getPixels(), 0, width);
      // Consumers expect further frames.
      consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
  }
}
