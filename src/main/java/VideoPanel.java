/*
 * Displays video frames from an ImageProducer on an AWT canvas, stretched to the canvas size, and
 * swaps in a start or end still image based on the controller's position and speed. The
 * constructor sets size, start image, end image and controller only while each guard value
 * matches, so an early mismatch leaves the later fields null. Each paint draws one image, then
 * sets the cursor position to 1.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageProducer;

public class VideoPanel extends Canvas {
  Image buffer;
  Image startImage, endImage;
  VideoSource controller;
  ImageProducer producer;

  public VideoPanel(ImageProducer newProducer, int contentW, int contentH,
      Image enter, Image exit, VideoDecoder videoDecoder, int checkReceive,
      int checkInfo, int checkOs2) {
    producer = newProducer;
    // Initialization stops early unless the guard values match
    if (checkReceive != 1491) return;
    resize(contentW, contentH);
    if (checkInfo != 4497) return;
    startImage = enter;
    if (checkOs2 != 3492) return;
    endImage = exit;
    controller = videoDecoder;
  }

  public void update(Graphics graphics) {
    // Skips the default background clear before painting, which would flicker between frames.
    paint(graphics);
  }

  public synchronized void paint(Graphics graphics) {
    if (buffer == null) buffer = createImage(producer);

    // With frameCount 10, position 10, speed 0 and an end image set, this is true and the inner
    // branch draws the end image.
    boolean showStill = controller.getPosition() >= controller.getFrameCount()
        && endImage != null || controller.getSpeed() < 0 && startImage != null;

    if (showStill) {
      if (controller.getSpeed() >= 0
          && controller.getPosition() != controller.getFrameCount() + 1) {
        if (endImage != null && controller.getPosition() == controller.getFrameCount()) {
          graphics.drawImage(endImage, 0, 0, size().width, size().height, this);
        } else {
          graphics.drawImage(buffer, 0, 0, size().width, size().height, this);
        }
      } else {
        if (startImage != null) {
          graphics.drawImage(startImage, 0, 0, size().width, size().height,
              this);
        } else {
          graphics.drawImage(buffer, 0, 0, size().width, size().height, this);
        }
      }
    } else {
      graphics.drawImage(buffer, 0, 0, size().width, size().height, this);
    }

    controller.setCursorPosition(1);
  }
}
