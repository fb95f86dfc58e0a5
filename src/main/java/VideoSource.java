/*
 * Playback interface covering the frame size, the pixels of the current frame, frame stepping, and
 * the position, speed, delay, cursor and loop settings.
 */
import java.awt.Dimension;

public interface VideoSource {
    public Dimension getVideoSize();

    public int[] getPixels();

    public void advanceFrame();

    public void setPosition(int newPosition, int newSpeed);

    public int getPosition();

    public int getSpeed();

    public void setFrameDelay(int n);

    public int getFrameDelay();

    public int getFrameCount();

    public int getCursorPosition();

    public void setCursorPosition(int n);

    public int getLoopCount();

    public void setLoopCount(int n);
}
