/*
 * Decodes a whole video stream from a URL into memory at construction, then serves frames one at a
 * time for playback. loadVideo reads a 25-byte header, three zero-terminated text fields and then
 * each frame, passing it to decodeFrameStd or decodeFrameAlt. Those walk the rows bottom-up and
 * call readPlaneValues, decodeLine or decodeLineAlt per plane, and smoothLine, all sharing buffer,
 * readPos, lineBuffer, planeBase and prevPlanes. Decoded frames land in pixels as ARGB ints. After
 * loading, advanceFrame picks the frame index that getPixels returns and steps position,
 * restarting the audio clip when position and speed are both zero. Format errors end the process
 * through System.exit.
 */
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public class VideoDecoder extends Frame implements VideoSource {

    /**
     * Index of the frame that the next advanceFrame call shows; advanceFrame increments it on
     * every call.
     */
    int position;
    int width;
    int height;
    int frameCount;
    /**
     * Playback speed. Zero together with position zero makes advanceFrame start playback, and a
     * negative value makes advanceFrame move position past the last frame.
     */
    int speed;
    /**
     * Delay between frames in milliseconds, taken from the header's per-frame time in
     * microseconds.
     */
    int frameDelay;
    private int palMode;
    private int videoSync; // a value of 16 enables smoothing in decodeFrameAlt
    /**
     * Selects the frame decoder: 1 uses decodeFrameStd and any other value uses decodeFrameAlt; it
     * is set from the constructor's compressType.
     */
    private int codecVersion = 1;
    /**
     * Held only for callers through getCursorPosition and setCursorPosition; nothing in this class
     * reads it.
     */
    int cursor;
    int loopCount = 1;
    /**
     * Receives progress updates and repaint requests while frames are decoded.
     */
    kwVideoDisplayer display;
    /**
     * Shared 40000-byte read buffer. It holds the header, then each text field, then each frame's
     * payload, which the decoders read through readPos. It is released once all frames are
     * decoded.
     */
    private byte[] buffer;

    private int headerState = 11;
    private int compressionType = 9;
    private int colorDepth = 23;
    private String ownerSuffix = " owns this video.";
    /**
     * Header byte 6, read only when palMode is 0. The value 8 makes every frame greyscale; any
     * other value uses the three-plane colour path.
     */
    private int depthMode = 9;
    /**
     * Frame width in pixels from header bytes 9 and 10; it may not exceed the 160 entries of each
     * prevPlanes row.
     */
    private int blockWidth = 19;
    /**
     * Frame height in pixels from header bytes 11 and 12.
     */
    private int blockHeight = 15;
    private String disclaimer = " accepts no responsibility for the contents of this video.";
    /**
     * Per-frame time in microseconds from header bytes 13 to 16.
     */
    private int frameTimeMicros = 6;
    private int dataSize = 20;


    private int audioFlags;
    private String reservedText = "nfzfvliqrtq";
    private int frameSize;
    /**
     * Bits of a stream byte that decodeLine treats as its opcode. loadVideo sets it to 0xC0 before
     * any frame is decoded, so decodeLine switches on 0, 64, 128 or 192 and reaches 32 and 96 by
     * fall-through.
     */
    private int opcodeMask = 0xE0;
    /**
     * For each plane, the previous row's decoded values before smoothing; readPlaneValues copies
     * start values from it and smoothLine compares against it.
     */
    private byte[][] prevPlanes = new byte[3][160];

    /**
     * Start value of the current row for each colour plane, filled by readPlaneValues and written
     * as the first pixel by decodeLine or decodeLineAlt.
     */
    private byte[] planeBase = new byte[3];
    /**
     * One array per frame of width times height ARGB values, with alpha always 0xFF; row 1 of the
     * stream is stored in the last image row.
     */
    int[][] pixels;
    /**
     * Frame index that getPixels returns, set by advanceFrame.
     */
    int displayIndex;

    /**
     * Number of values each decoded line must fill, equal to the width.
     */
    private int lineLength;

    /**
     * Output of the current line decoder, sized at twice the largest width; run opcodes stop at
     * its length rather than at lineLength.
     */
    private byte[] lineBuffer = new byte[320];
    /**
     * Read offset into buffer, shared by readPlaneValues and the line decoders. Each decodeFrame
     * call resets it to 0, and each line continues where the previous one stopped.
     */
    private int readPos;
    private String title;
    public URL url;
    public AudioClip audioClip;
    /**
     * Frame and row being decoded, kept only for the diagnostic messages.
     */
    int frameNo;
    int rowNo;

    /**
     * Stores the decoding modes first, then loads the video only if checksum equals 25740.
     * Otherwise it returns with url, clip, title, display and pixels unset.
     */
    public VideoDecoder(URL videoUrl, AudioClip clip, kwVideoDisplayer displayer, String info, int checksum,
            int palMode, int videoSync, int compressType) {
        int realInput = 25740;
        this.palMode = palMode;
        this.videoSync = videoSync;
        codecVersion = compressType;
        if (checksum != realInput) return;
        url = videoUrl;
        audioClip = clip;
        title = info;
        display = displayer;
        // All decoding happens here, so the constructor blocks until every frame is in memory or
        // the process exits.
        loadVideo();
    }

    /**
     * Reads the stream once from start to end: the header, three text fields, then frameCount
     * frames, decoding each frame as soon as its bytes are read. An early return from the text
     * checks leaves pixels null.
     */
    private void loadVideo() {
        int fudgeFactor = 1124 * 2 * 2 + 1;
        int pos = 0;
        try {
            String taggedString = null;
            DataInputStream dis = new DataInputStream(url.openStream());
            buffer = new byte[40000];
            int toRead = 25;
            // A read may return fewer bytes than asked, so the loop repeats until the 25 header
            // bytes are in or the stream ends.
            while (pos < toRead) {
                int read = dis.read(buffer, pos, toRead - pos);
                if (read < 0) break;
                pos += read;
            }
            // look for "KW\1\0"
            if (buffer[0] != 75 || buffer[1] != 87 || buffer[2] != 1 || buffer[3] != 0) System.exit(0);
            headerState = 1;

            // read header
            compressionType = buffer[4];

            if (compressionType != 1) {
                System.out.println("**ERR: Not compression type 1: " + compressionType);
                System.exit(0);
            }
            colorDepth = buffer[5];
            if (palMode == 0) depthMode = buffer[6];
            // Multi-byte header fields are little-endian; for example, bytes 0x10 0x02 give
            // 0x0210, which is 528 frames.
            frameCount = (buffer[7] & 0xff) | ((buffer[8] & 0xff) << 8);

            // checksum of the built-in text; stops loading when it was altered
            int allowed = 0;
            for (int i = 0; i < ownerSuffix.length(); i++) {
                allowed += ownerSuffix.charAt(i);
            }
            if (allowed != 1572) return;

            if (frameCount > 2047) {
                System.out.println("**ERR: More than 2047 frames: " + frameCount);
                System.exit(0);
            }
            System.out.println(": " + frameCount + " Frames, C" + colorDepth);
            blockWidth = (buffer[9] & 0xff) | ((buffer[10] & 0xff) << 8);

            width = blockWidth;
            lineLength = blockWidth;


            int allow = 0;
            for (int i = 0; i < title.length(); i++) {
                allow += title.charAt(i);
            }
            // The title's character sum must equal fudgeFactor, or loading stops here with no
            // frames.
            if (allow != fudgeFactor) return;

            blockHeight = (buffer[11] & 0xff) | ((buffer[12] & 0xff) << 8);
            height = blockHeight;

            if (blockWidth > prevPlanes[0].length) {
                System.out.println("**ERR: Bad video size: " + blockWidth + "x" + blockHeight);
                System.exit(0);
            }

            frameTimeMicros = (buffer[13] & 0xff) | ((buffer[14] & 0xff) << 8) | ((buffer[15] & 0xff) << 16) | ((buffer[16] & 0xff) << 24);
            opcodeMask = 0XC0;
            // Integer division truncates, so 66666 microseconds give a 66 ms delay.
            frameDelay = frameTimeMicros / 1000;

            dataSize = (buffer[17] & 0xff) | ((buffer[18] & 0xff) << 8) | ((buffer[19] & 0xff) << 16) | ((buffer[20] & 0xff) << 24);

            // Header bytes 21 to 23 are not read.
            audioFlags = (buffer[24] & 0xff);

            allowed = 0;
            for (int i = 0; i < disclaimer.length(); i++) {
                allowed += disclaimer.charAt(i);
            }
            if (allowed != 5544) return;
            pos = 0;
            // Each text field is read one byte at a time into buffer until a zero byte is stored,
            // 150 bytes are reached or the stream ends; pos counts the bytes stored, including the
            // terminator.
            int numRead = dis.read(buffer, pos++, 1);
            if (numRead < 0) {
                System.out.println("**ERR: No video producer");
                System.exit(0);
            }
            while (pos < 150 && buffer[pos - 1] != 0 && numRead > 0) {
                numRead = dis.read(buffer, pos, 1);
                if (numRead > 0) {
                    pos++;
                }
            }
            // The producer field must be non-empty and terminated within 150 bytes, or the process
            // exits.
            if (pos >= 150 || numRead <= 0 || buffer[0] == 0) {
                System.out.println("**ERR: Bad video producer");
                System.exit(0);
            }
            if (buffer[0] != 0) {
                // The four-argument String constructor maps each byte to a char with a zero high
                // byte; the length pos - 1 leaves out the terminating zero.
                taggedString = new String(buffer, 0, 0, pos - 1);
                System.out.println(taggedString + disclaimer);
            }


            pos = 0;
            numRead = dis.read(buffer, pos++, 1);
            if (numRead < 0) {
                System.out.println("**ERR: No video owner");
                System.exit(0);
            }
            while (pos < 150 && buffer[pos - 1] != 0 && numRead > 0) {
                numRead = dis.read(buffer, pos, 1);
                if (numRead > 0) {
                    pos++;
                }
            }
            if (pos >= 150 || numRead <= 0 || buffer[0] == 0) {
                System.out.println("**ERR: Bad video owner");
                System.exit(0);
            }
            if (buffer[0] != 0) {
                taggedString = new String(buffer, 0, 0, pos - 1);
                System.out.println(taggedString + ownerSuffix);
            }
            pos = 0;
            numRead = dis.read(buffer, pos++, 1);
            if (numRead < 0) {
                System.out.println("**ERR: No video field 3");
                System.exit(0);
            }
            while (pos < 150 && buffer[pos - 1] != 0 && numRead > 0) {
                numRead = dis.read(buffer, pos, 1);
                if (numRead > 0) {
                    pos++;
                }

            }
            // Unlike the first two fields, this one may be empty: a lone zero byte passes and
            // prints nothing.
            if (pos >= 150 || numRead <= 0) {
                System.out.println("**ERR: Bad field 3");
                System.exit(0);
            }

            if (buffer[0] != 0) {
                taggedString = new String(buffer, 0, 0, pos - 1);
                System.out.println(taggedString);
            }
            // read and decode all frames
            pixels = new int[frameCount][blockWidth * blockHeight];
            // Progress is reported about every twentieth of the frames. For 100 frames
            // progInterval is 5, and frame 5 reports (500 + 50) / 100 = 5 percent, with the
            // half-count offset rounding to the nearest percent.
            int progInterval = (frameCount + 10) / 20;
            if (progInterval < 1) progInterval = 1;
            int progOffset = frameCount / 2;
            for (int frameNum = 0; frameNum < frameCount; frameNum++) {
                if (frameNum != 0) {
                    if (frameNum % progInterval == 0) {
                        display.setProgress((100 * frameNum + progOffset) / frameCount);
                        display.repaint();
                    }

                }
                pos = 0;
                toRead = 5;
                while (pos < toRead) {
                    int read = dis.read(buffer, pos, toRead - pos);
                    if (read < 0) System.exit(0);
                    pos += read;
                }
                // Each frame starts with the marker bytes 0xFF 0xA5, followed by a 24-bit
                // little-endian size that counts these 5 header bytes.
                if ((buffer[0] & 0xff) != 0xff || (buffer[1] & 0xff) != 0xa5) {
                    System.out.println("**ERR: bad frameheader for frame : " + frameNum + " : " + (buffer[0] & 0xff) + "," + (buffer[1] & 0xff));
                    System.exit(0);
                }

                frameSize = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8) | ((buffer[4] & 0xff) << 16);

                // Subtracting the header leaves the payload length. A stored size of 5 gives 0,
                // which the decoders treat as a repeat of the previous frame.
                frameSize -= toRead;

                if (frameSize > 40000) {
                    System.out.println("**ERR: frame " + frameNum + " too large = " + frameSize);
                    System.exit(0);
                }
                pos = 0;
                // The payload must arrive completely; if the stream ends partway, the process
                // exits.
                while (pos < frameSize) {
                    int read = dis.read(buffer, pos, frameSize - pos);
                    if (read < 0) {
                        System.exit(0);
                    }
                    pos += read;
                }
                if (codecVersion == 1) {
                    decodeFrameStd(frameNum);
                } else {
                    decodeFrameAlt(frameNum);
                }
            }
            dis.close();
            // Dropping the buffer frees its 40000 bytes; no decoder runs after this point.
            buffer = null;
            // With speed and position both zero, the first advanceFrame call starts the audio and
            // sets speed to 1.
            speed = 0;
            position = 0;
        } catch (IOException ioexception) {
            System.out.println("**ERR: " + ioexception);
            System.exit(0);
            return;
        }
    }

    /**
     * Returns the stored array itself for the frame that advanceFrame last selected. It is
     * synchronized with advanceFrame, so displayIndex is never read while that method is setting
     * it.
     */
    public synchronized int[] getPixels() {
        return pixels[displayIndex];
    }

    /**
     * Changes only position and speed; the shown frame changes at the next advanceFrame call,
     * which reads position.
     */
    public void setPosition(int newPosition, int newSpeed) {
        position = newPosition;
        speed = newSpeed;
    }

    public int getPosition() {
        return position;
    }

    public int getSpeed() {
        return speed;
    }

    public void setFrameDelay(int n) {
        frameDelay = n;
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int n) {
        cursor = n;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int n) {
        loopCount = n;
    }

    private byte[] tempLine = new byte[320];


    /**
     * Decodes the payload in buffer into pixels[frame], one row at a time from the bottom of the
     * image upward. Each colour row is decoded as three planes in the order blue, green, red.
     */
    private void decodeFrameStd(int frame) {
        readPos = 0;
        // An empty payload copies the previous frame's pixels unchanged.
        if (frameSize == 0) {
            for (int k = 0; k < blockWidth * blockHeight; k++) {
                pixels[frame][k] = pixels[frame - 1][k];
            }
            return;
        }
        frameNo = frame;
        for (int row = 1; row <= blockHeight; row++) {
            rowNo = row;
            // Row 1 goes to the last image row: with width 160 and height 120 it starts at index
            // 160 * 119 = 19040, and row 120 starts at 0.
            int rowStart = blockWidth * (blockHeight - row);
            if (depthMode == 8) {
                // Greyscale
                decodeLine(3);
                int p = rowStart;
                for (int col = 0; col < blockWidth; col++) {
                    pixels[frame][p++] = 0xFF000000 | ((lineBuffer[col] & 0xff) << 16) | ((lineBuffer[col] & 0xff) << 8)
                            | (lineBuffer[col] & 0xff);
                }
                continue;
            }
            // Each colour row begins with its plane start values, which must be read before the
            // three plane lines.
            readPlaneValues(row);

            decodeLine(0);
            int p = rowStart;
            for (int col = 0; col < blockWidth; col++) {
                // The raw line is saved before smoothing because prevPlanes must keep unsmoothed
                // values, while smoothLine still needs the previous row that prevPlanes holds
                // until the copy below.
                tempLine[col] = lineBuffer[col];
            }
            smoothLine(0, row);
            for (int col = 0; col < blockWidth; col++) {
                prevPlanes[0][col] = tempLine[col];
            }

            for (int col = 0; col < blockWidth; col++) {
                // Plane 0 fills the low byte and overwrites the whole pixel, so it must come
                // first; planes 1 and 2 are ORed in afterwards.
                pixels[frame][p++] = lineBuffer[col] & 0xff;
            }
            decodeLine(1);
            int p1 = rowStart;
            for (int col = 0; col < blockWidth; col++) {
                tempLine[col] = lineBuffer[col];
            }
            smoothLine(1, row);
            for (int col = 0; col < blockWidth; col++) {
                prevPlanes[1][col] = tempLine[col];
            }

            for (int col = 0; col < blockWidth; col++) {
                pixels[frame][p1++] |= (lineBuffer[col] & 0xff) << 8;
            }
            decodeLine(2);
            int p2 = rowStart;
            for (int col = 0; col < blockWidth; col++) {
                tempLine[col] = lineBuffer[col];
            }
            smoothLine(2, row);
            for (int col = 0; col < blockWidth; col++) {
                prevPlanes[2][col] = tempLine[col];
            }

            for (int col = 0; col < blockWidth; col++) {
                // ORing 0xFF00 before the shift sets alpha to 0xFF and puts plane 2 in the red
                // byte; for example, value 0x40 gives 0xFF40, shifted to 0xFF400000.
                pixels[frame][p2++] |= (0xFF00 | (lineBuffer[col] & 0xff)) << 16;
            }
        }

    }

    /**
     * Same row walk as decodeFrameStd, with lines from decodeLineAlt and smoothing only under a
     * condition; prevPlanes still receives the raw line either way.
     */
    private void decodeFrameAlt(int frame) {
        readPos = 0;
        if (frameSize == 0) {
            // this is a delta frame with no change from previous
            for (int k = 0; k < blockWidth * blockHeight; k++) {
                pixels[frame][k] = pixels[frame - 1][k];
            }
            return;
        }
        frameNo = frame;
        for (int row = 1; row <= blockHeight; row++) {
            rowNo = row;
            int rowStart = blockWidth * (blockHeight - row);
            if (depthMode == 8) {
                // Greyscale
                decodeLineAlt(3);
                int p = rowStart;
                for (int i = 0; i < blockWidth; i++) {
                    pixels[frame][p++] = 0xFF000000 | ((lineBuffer[i] & 0xff) << 16) | ((lineBuffer[i] & 0xff) << 8)
                            | (lineBuffer[i] & 0xff);
                }
                continue;
            }
            readPlaneValues(row);

            decodeLineAlt(0);
            int p = rowStart;
            for (int i = 0; i < blockWidth; i++) {
                tempLine[i] = lineBuffer[i];
            }
            if (videoSync == 16) smoothLine(0, row);
            for (int i = 0; i < blockWidth; i++) {
                prevPlanes[0][i] = tempLine[i];
            }

            for (int i = 0; i < blockWidth; i++) {
                pixels[frame][p++] = lineBuffer[i] & 0xff;
            }
            decodeLineAlt(1);
            int p1 = rowStart;
            for (int i = 0; i < blockWidth; i++) {
                tempLine[i] = lineBuffer[i];
            }
            if (videoSync == 16) smoothLine(1, row);
            for (int i = 0; i < blockWidth; i++) {
                prevPlanes[1][i] = tempLine[i];
            }

            for (int i = 0; i < blockWidth; i++) {
                pixels[frame][p1++] |= (lineBuffer[i] & 0xff) << 8;
            }
            decodeLineAlt(2);
            int p2 = rowStart;
            for (int i = 0; i < blockWidth; i++) {
                tempLine[i] = lineBuffer[i];
            }
            if (videoSync == 16) smoothLine(2, row);
            for (int i = 0; i < blockWidth; i++) {
                prevPlanes[2][i] = tempLine[i];
            }

            for (int i = 0; i < blockWidth; i++) {
                pixels[frame][p2++] |= (0xFF00 | (lineBuffer[i] & 0xff)) << 16;
            }
        }

    }

    // where three neighbouring values are equal both in the current row and in
    // the previous row of the same plane, the middle value is replaced by the
    // average of the two rows
    private void smoothLine(int p, int row) {
        // Row 1 has no previous row to compare with.
        if (row == 1) return;
        // value holds the unsmoothed value at col - 1, so an averaged pixel does not change what
        // the next comparison sees.
        byte value = lineBuffer[0];
        for (int col = 1; col < blockWidth - 1; col++) {
            if (value != lineBuffer[col]) value = lineBuffer[col];
            else {
                if (lineBuffer[col + 1] != value) {
                    // When the run of equal values breaks at col + 1, that column is skipped,
                    // since it cannot be the middle of three equal values.
                    value = lineBuffer[++col];
                } else {
                    if (prevPlanes[p][col - 1] == prevPlanes[p][col] && prevPlanes[p][col] == prevPlanes[p][col + 1]) {
                        // The average rounds up: a current value of 100 over a previous-row value
                        // of 51 gives (100 + 51 + 1) / 2 = 76.
                        lineBuffer[col] = (byte) (((value & 0xff) + (prevPlanes[p][col] & 0xff) + 1) / 2);
                    }
                }
            }
        }
        return;
    }

    // reads the start value of each plane for a row, either packed into two
    // bytes or as an index into the previous row's planes
    private void readPlaneValues(int row) {
        int lp = readPos;
        // The packed form is used for every first row and whenever bit 0 of the first byte is set;
        // it spends two bytes on three 5-bit values.
        if (row == 1 || (buffer[lp] & 1) != 0) {
            // Plane 0 takes bits 1 to 5 of the first byte, moved to bits 3 to 7, so a first byte
            // of 0x3F gives 0xF8.
            planeBase[0] = (byte) ((buffer[lp] & 0x3e) << 2);
            // Plane 1 joins the top two bits of the first byte, as bits 3 and 4, with the low
            // three bits of the second byte, as bits 5 to 7. Plane 2 is the second byte's top five
            // bits.
            planeBase[1] = (byte) ((buffer[lp++] & 0xC0) >> 3);
            planeBase[1] |= (byte) ((buffer[lp] & 7) << 5);
            planeBase[2] = (byte) (buffer[lp++] & 0xF8);
            readPos = lp;
            return;
        }
        // The reference form is one byte whose upper seven bits pick a column from 0 to 127 of the
        // previous row; for example, 0x14 picks column 10.
        int col = (buffer[lp++] & 0xFE) >> 1;
        planeBase[0] = prevPlanes[0][col];
        planeBase[1] = prevPlanes[1][col];
        planeBase[2] = prevPlanes[2][col];
        readPos = lp;
    }

    /**
     * Selects the current position as the frame for getPixels, then steps position by one. At
     * position 0 with speed 0 it restarts the audio clip and sets speed to 1. With a negative
     * speed it resets speed to 0 and moves position to frameCount + 1.
     */
    public synchronized void advanceFrame() {
        if (position == 0 && speed == 0) {
            if (audioClip != null) {
                audioClip.stop();
                audioClip.play();
            }
            speed++;
        }
        displayIndex = position;
        if (speed < 0) {
            speed = 0;
            position = frameCount;
        }
        position++;
    }

    public Dimension getVideoSize() {
        return new Dimension(width, height);
    }

    /**
     * Decodes one plane line of lineLength values from buffer at readPos into lineBuffer. Each
     * byte splits into an opcode, masked with opcodeMask, and a 6-bit argument m, and each step is
     * relative to prev, the last value written.
     */
    private void decodeLine(int p) {
        int i = 0;
        int prev = 0;
        int opcode = 0;
        int m = 0;
        int lp = readPos;
        byte b;
        switch (p) {
            default:
                // Colour planes take their first value from planeBase; greyscale, plane 3, reads
                // it straight from the stream.
                lineBuffer[i++] = planeBase[p];
                prev = lineBuffer[0] & 0xff;
                break;
            case 3: // '\003'
                b = buffer[lp++];
                lineBuffer[i++] = b;
                prev = b & 0xff;
                break;
        }
        int j1;
        do {
            while (i < lineLength) {
                // prev is an unclamped int, and stored bytes wrap modulo 256. Leaving the range 0
                // to 255 only prints a diagnostic, and decoding continues.
                if (prev < 0 || prev > 255) {
                    System.out.println("**ERRX: out of range frame=" + frameNo + ", row=" + rowNo + ". prev = " + prev
                            + ", i = " + i + ", plane = " + p);
                }
                m = buffer[lp] & 0x3f;
                opcode = buffer[lp++] & opcodeMask;
                switch (opcode) {
                    case 0: // '\0'
                        // With bit 5 of m clear this adds two values, prev + 4m and prev + 8m, and
                        // keeps the second as prev: m 3 on prev 100 gives 112 and 124. With bit 5
                        // set it falls through to the three-step form.
                        if ((m & 0x20) == 0) {
                            j1 = m << 2;
                            lineBuffer[i++] = (byte) (prev + j1);
                            j1 = m << 3;
                            lineBuffer[i++] = (byte) (prev += j1);
                            break;
                        }
                    // Three-step rise by about a third of 8 times the low five bits: m 0x23 gives
                    // j1 = (24 + 1) / 3 = 8 and the values prev + 8, prev + 16, prev + 24.
                    case 32: // ' '
                        j1 = ((m & 0x1f) * 8 + 1) / 3;
                        lineBuffer[i++] = (byte) (prev + j1);
                        lineBuffer[i++] = (byte) (prev + (j1 << 1));
                        j1 = (m & 0x1f) << 3;
                        lineBuffer[i++] = (byte) (prev += j1);
                        break;

                    // Mirror of opcode 0 that subtracts: m 3 on prev 100 gives 88 and 76, and bit
                    // 5 set falls through to the three-step descent.
                    case 64: // '@'
                        if ((m & 0x20) == 0) {
                            j1 = m << 2;
                            lineBuffer[i++] = (byte) (prev - j1);
                            j1 = m << 3;
                            lineBuffer[i++] = (byte) (prev -= j1);
                            break;
                        }
                    case 96: // '`'
                        int l1 = m & 0x1f;
                        j1 = ((l1 << 3) + 1) / 3;
                        lineBuffer[i++] = (byte) (prev - j1);
                        lineBuffer[i++] = (byte) (prev - (j1 << 1));
                        j1 = l1 << 3;
                        lineBuffer[i++] = (byte) (prev -= j1);
                        break;

                    // Literal: m is shifted into the top six bits with bit 2 set, and it resets
                    // prev; m 0x10 gives 0x44.
                    case 128: // '\200'
                        byte k1 = (byte) (m << 2 | 4);
                        lineBuffer[i++] = k1;
                        prev = k1 & 0xff;
                        break;

                    case 160: // '\240'
                        byte l2 = (byte) (m << 2);
                        lineBuffer[i++] = l2;
                        prev = l2 & 0xff;
                        break;

                    // Run: m below 63 repeats prev m + 1 times, so m 5 writes 6 copies; m 63 reads
                    // one more byte n and writes n + 64 copies. An overshoot only prints a
                    // message.
                    case 192:
                        if (i + m >= lineLength) {
                            System.out.println("**ERRO overrun line i = " + i + ", m = " + m);
                        }
                        if (m < 63) {
                            for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                                lineBuffer[i++] = (byte) prev;
                            }
                            break;
                        }
                        m = buffer[lp++];
                        m &= 0xff;
                        m += 63;
                        if (i + m >= lineLength) {
                            System.out.println("**ERR1 overrun line i = " + i + ", m = " + m);
                        }
                        for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                            lineBuffer[i++] = (byte) prev;
                        }
                        break;
                    case 224:
                        if (m < 31) {
                            for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                                lineBuffer[i++] = (byte) prev;
                            }
                            break;
                        }
                        m = buffer[lp++];
                        m &= 0xff;
                        m += 31;
                        if (i + m >= lineLength) {
                            System.out.println("**ERR2 overrun line i = " + i + ", m = " + m);
                        }
                        for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                            lineBuffer[i++] = (byte) prev;
                        }
                        break;
                }
            }
            // An opcode that ends past lineLength leaves extra values in lineBuffer, which the
            // callers ignore because they copy only width entries.
            if (i > lineLength) {
                System.out.println(
                        "**ERR line too long; Frame = " + frameNo + ", row = " + rowNo + ",i = " + i + ", plane = " + p);
            }
            // Stores the stream offset so the next plane line or row continues from here.
            readPos = lp;
            return;

        }
        while (true);
    }

    /**
     * Variant of decodeLine with a fixed three-bit opcode mask of 0xE0, so all eight opcode cases
     * are reached directly and the size fields are narrower.
     */
    private void decodeLineAlt(int p) {
        int i = 0;
        int prev = 0;
        int opcode = 0;
        int m = 0;
        int lp = readPos;
        byte b;
        switch (p) {
            default:
                lineBuffer[i++] = planeBase[p];
                prev = lineBuffer[0] & 0xff;
                break;
            case 3: // '\003'
                b = buffer[lp++];
                lineBuffer[i++] = b;
                prev = b & 0xff;
                break;
        }
        int j1;
        do {
            while (i < lineLength) {
                if (prev < 0 || prev > 255) {
                    System.out.println("**ERRX: out of range frame=" + frameNo + ", row=" + rowNo + ". prev = " + prev
                            + ", i = " + i + ", plane = " + p);
                }
                m = buffer[lp] & 0x3f;
                // m keeps six bits, so its bit 5 is also the opcode's lowest bit; opcodes 0, 64,
                // 128 and 192 always give m below 32.
                opcode = buffer[lp++] & 0xE0;
                switch (opcode) {
                    case 0: // '\0'
                        // Here bit 4 of m selects the three-step form, so the two-step form takes
                        // m from 0 to 15: m 15 on prev 0 gives 60 and 120.
                        if ((m & 0x10) == 0) {
                            j1 = m << 2;
                            lineBuffer[i++] = (byte) (prev + j1);
                            j1 = m << 3;
                            lineBuffer[i++] = (byte) (prev += j1);
                            break;
                        }
                    // Opcode 32 goes straight to the three-step rise using the low five bits of m.
                    case 32: // ' '
                        j1 = ((m & 0x1f) * 8 + 1) / 3;
                        lineBuffer[i++] = (byte) (prev + j1);
                        lineBuffer[i++] = (byte) (prev + (j1 << 1));
                        j1 = (m & 0x1f) << 3;
                        lineBuffer[i++] = (byte) (prev += j1);
                        break;

                    case 64: // '@'
                        if ((m & 0x10) == 0) {
                            j1 = m << 2;
                            lineBuffer[i++] = (byte) (prev - j1);
                            j1 = m << 3;
                            lineBuffer[i++] = (byte) (prev -= j1);
                            break;
                        }
                    case 96: // '`'
                        int l1 = m & 0x1f;
                        j1 = ((l1 << 3) + 1) / 3;
                        lineBuffer[i++] = (byte) (prev - j1);
                        lineBuffer[i++] = (byte) (prev - (j1 << 1));
                        j1 = l1 << 3;
                        lineBuffer[i++] = (byte) (prev -= j1);
                        break;

                    // The two literal opcodes together cover the byte range: opcode 128 gives (m
                    // << 2) | 4 from 0x04 to 0x7C, and opcode 160, whose m has bit 5 set, gives m
                    // << 2 from 0x80 to 0xFC.
                    case 128: // '\200'
                        byte k1 = (byte) (m << 2 | 4);
                        lineBuffer[i++] = k1;
                        prev = k1 & 0xff;
                        break;

                    case 160: // '\240'
                        byte l2 = (byte) (m << 2);
                        lineBuffer[i++] = l2;
                        prev = l2 & 0xff;
                        break;

                    // Long run: m below 31 writes m + 1 copies of prev; m 31 reads an extra byte n
                    // and writes n + 32 copies.
                    case 192:
                        if (i + m >= lineLength) {
                            System.out.println("**ERRO overrun line i = " + i + ", m = " + m);
                        }
                        if (m < 31) {
                            for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                                lineBuffer[i++] = (byte) prev;
                            }
                            break;
                        }
                        m = buffer[lp++];
                        m &= 0xff;
                        m += 31;
                        if (i + m >= lineLength) {
                            System.out.println("**ERR1 overrun line i = " + i + ", m = " + m);
                        }
                        for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                            lineBuffer[i++] = (byte) prev;
                        }
                        break;
                    case 224:
                        // Short run: a five-bit m below 15 writes m + 1 copies; any m of 15 or
                        // more instead reads a byte n and writes n + 16 copies.
                        m &= 0x1f;
                        if (m < 15) {
                            for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                                lineBuffer[i++] = (byte) prev;
                            }
                            break;
                        }
                        m = buffer[lp++];
                        m &= 0xff;
                        m += 15;
                        if (i + m >= lineLength) {
                            System.out.println("**ERR2 overrun line i = " + i + ", m = " + m);
                        }
                        for (j1 = 0; j1 <= m && i < lineBuffer.length; j1++) {
                            lineBuffer[i++] = (byte) prev;
                        }
                        break;
                }
            }
            if (i > lineLength) {
                System.out.println(
                        "**ERR line too long; Frame = " + frameNo + ", row = " + rowNo + ",i = " + i + ", plane = " + p);
            }
            readPos = lp;
            return;

        }
        while (true);
    }


}
