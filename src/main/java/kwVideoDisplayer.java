import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

// This applet displays a video with optional audio, title and trailer images.
public class kwVideoDisplayer extends Applet
{
   /**
    * Created at the end of init(); start(), stop() and destroy() check it for null because they
    * can run before init() has finished or after destroy() has cleared it.
    */
   VideoThread videoThread;

   // The audio load file parameter
   String audioLoadParam;
   // The audio load URL
   URL audioLoadUrl;
   // The audioload clip
   AudioClip audioLoadClip;

   // The audio parameter
   String audioParam;
   // The audio URL
   URL audioUrl;
   // The audio clip
   AudioClip audioClip;

   // The video parameter
   String videoParam;
   // The video URL for the file for the video
   URL videoUrl;

   // The title picture's parameter
   String titleParam;
   // The title picture's URL
   URL titleUrl;
   // The title picture stored in an image
   Image titleImage;

   // The trailer stuff
   // The trailer's parameter
   String trailParam;
   // The trailer's url
   URL trailUrl;
   // The trailer image;
   Image trailImage;

   // The frame color of the background that is used
   String frameColorParam;

   // The video button label
   String videoButtonLabel;
   // The reset button label
   String resetButtonLabel;

   // The loop mode: 0 = wait, 1 = single cycle, 2 = loop
   String loopWaitParam;
   /**
    * Default is single cycle. LOOPWAIT can change it, and a title image always forces wait mode
    * (0).
    */
   int loopMode = 1;

   // The color that is used for the frame around the video
   Color frameColor = Color.lightGray;

   // The video panel
   VideoPanel videoPanel;

   // The video decoder
   VideoDecoder videoDecoder;
   // The video controler
   VideoSource controller;

   // Temporary holder for the parameter values being read
   String paramValue;

   // Whether the video has been set up
   private int loaded;
   /**
    * Each check field holds the hashString sum of one message string. Editing any message text
    * changes its sum, so the comparisons in init(), paint(), parseColor() and action() stop
    * matching and the applet exits.
    */
   private int checkLoading;
   int palMode;
   private int checkTrial;
   private int checkOs2;
   private int checkPaint;
   private int checkFrame;
   private int checkColor;
   private int checkReceive;
   private int checkInfo;
   int videoSync;

   // Sum of the message checksums
   private int checksum;

   // The compression type
   int compressType = 1;

   // Not read anywhere
   private String reservedString = "mkykuqhv";
   
   // The framerate in frames per second
   int frameRate;

   // Start up the video palyer
   public void init()
   {
      // Checksums of the message strings, verified later on
      checkLoading = hashString(loadingMessage);

      // Get the paramater for PAL/NTSC
      paramValue = getParameter("PALNTSC");
      // parseHex reads the first two characters; a single one is the low digit.
      if (paramValue != null && paramValue.length() != 0)
         palMode = parseHex(paramValue);
      // Allow the heap to delete this.
      paramValue = null;

      // checksum below adds all eight sums. It goes to VideoDecoder and VideoThread, so every
      // message must be hashed before that sum is formed.
      checkTrial = hashString(trialMessage);

      checkOs2 = hashString(os2Message);

      checkPaint = hashString(colorDepthMessage);

      checkFrame = hashString(colorMessage);

      checkColor = hashString(creditMessage);

      checkReceive = hashString(receivingMessage);

      checkInfo = hashString(appInfo);

      // Get the paramater for the VideoSync
      paramValue = getParameter("VIDEOSYNC");
      if (paramValue != null && paramValue.length() != 0)
         videoSync = parseHex(paramValue);
      // Allow the heap to delete this.
      paramValue = null;

      // Set up the checksum
      checksum = checkLoading + checkTrial + checkOs2 + checkPaint +
                 checkFrame + checkColor + checkReceive + checkInfo;

      // parseColor is called only for a non-empty value, which keeps its charAt(0) in range.
      frameColorParam = getParameter("FRAMECOLOR");
      if (frameColorParam!=null && frameColorParam.length() != 0)
      {
         frameColor = parseColor(frameColorParam);
      }

      // Set it now that we know it
      setBackground(frameColor);

      // Open the window
      resize(320, 240);
      // The window is shown at 320x240 before any media loads, so paint() can draw the loading
      // screen while loaded is still 0.
      show();

      // Get the load file
      audioLoadParam = getParameter("AUDIOLOADFILE");
      // If we get a parameter for the audio, then make the url from that.
      try
      {
         // Relative names resolve against the applet's code base. A missing parameter leaves the
         // URL null and skips the clip.
         audioLoadUrl = (audioLoadParam!= null)?new URL(getCodeBase(),
                                     audioLoadParam):null;
      }
      catch (MalformedURLException e)
      {
         System.out.println(e.getMessage());
         audioLoadUrl = null;
      }

      if (audioLoadUrl != null)
      {
         audioLoadClip = getAudioClip(audioLoadUrl);
         // The load clip plays only while the decoder is being built, and it is stopped once the
         // video panel has been added.
         audioLoadClip.play();
      }

      // Get the audio
      audioParam = getParameter("AUDIOFILE");

      // If we get a parameter for the audio, then make the url from that.
      try
      {
         audioUrl = (audioParam!= null)?new URL(getCodeBase(), audioParam):null;
      }
      catch (MalformedURLException e)
      {
         System.out.println(e.getMessage());
         audioUrl = null;
      }

      if (audioUrl != null)
         audioClip = getAudioClip(audioUrl);



      // Get the VIDEOFILE name
      videoParam = getParameter("VIDEOFILE");


      // If we get a parameter for the video, then make the url from that.
      // If we do not get one, then we should inform the user somehow.
      try
      {
         // A missing VIDEOFILE leaves videoUrl null, and it is still passed to VideoDecoder. Only
         // a malformed name exits.
         videoUrl = (videoParam!= null)?new URL(getCodeBase(), videoParam):
                    null;
      }
      catch (MalformedURLException e)
      {
         videoUrl = null;
         System.out.println("**ERR: couldn't find video file");
         System.exit(0);
      }

      // If we find a title picture, then we will want to use that.
      titleParam = getParameter("TITLEFILE");


      // If we get a parameter for the title, then make the url from that.
      try
      {
         titleUrl = (titleParam!= null)?new URL(getCodeBase(), titleParam):
                    null;
      }
      catch (MalformedURLException e)
      {
         titleUrl = null;
         System.out.println("**ERR: couldn't find title file");
         System.exit(0);
      }
      // If we have a title url, then use that to create a title image
      if (titleUrl != null)
         titleImage = getImage(titleUrl);

      // Get the parameter for the frame rate
      paramValue = getParameter("FRAMERATE");
      if (paramValue != null && paramValue.length() != 0)
         frameRate = parseHex(paramValue);
      // Allow the heap to delete this.
      paramValue = null;

      // Exits if colorMessage no longer hashes to its expected sum.
      if (checkFrame != 2572)
         System.exit(0);
      // Now get the trail parameters
      trailParam = getParameter("TRAILFILE");

      try
      {
         // First make a new url
         trailUrl = (trailParam!= null)?new URL(getCodeBase(), trailParam):
                    null;
      }
      catch (MalformedURLException e)
      {
         trailUrl = null;
         System.out.println("**ERR: couldn't find trail file");
         System.exit(0);
      }

      paramValue = getParameter("COMPRESSTYPE");
      if (paramValue != null && paramValue.length() != 0)
      {
         compressType = parseHex(paramValue);
      }
      // Allow the heap to delete this.
      paramValue = null;

      // Print the info about the applet
      System.out.println(appInfo);

      // If we have the url for the trail image, then get the image for it
      if (trailUrl != null)
          trailImage = getImage(trailUrl);

      // Now check which names we should have for the button
      videoButtonLabel = getParameter("VIDEONAME");
      // A missing label falls back to a default. action() matches clicks by label text, so the two
      // labels must differ or the video branch always wins.
      if (videoButtonLabel ==  null)
         videoButtonLabel = "Video";
      resetButtonLabel = getParameter("RESETNAME");
      if (resetButtonLabel ==  null)
         resetButtonLabel = "Reset";
      loopWaitParam = getParameter("LOOPWAIT");
      // Matching ignores case. Any value other than "wait" or "loop" gives single cycle (1).
      if (loopWaitParam !=  null)
      {
         /* If we find WAIT, then we should be in wait mode, otherwise single
            cycle mode */
         if (loopWaitParam.equalsIgnoreCase("wait"))
            loopMode = 0;
         else
            loopMode = 1;
         /* If we find LOOP, then we should be in LOOP mode, otherwise single
            cycle mode */
         if (loopWaitParam.equalsIgnoreCase("loop"))
            loopMode = 2;
      }

      // With a title image, the video waits in wait mode
      if (titleImage!=null)
         loopMode = 0;

      // This goes to print with no newline, so the next console output continues on the same line.
      System.out.print("Video file "+videoParam);

      // Now make the new video decoder with these params
      videoDecoder = new VideoDecoder(videoUrl, audioClip, this,
                                      appInfo, checksum, palMode,
                                      videoSync, compressType);

      // Set the video controller
      controller = videoDecoder;

      // Now make and set up the thread
      videoThread = new VideoThread(videoDecoder, 75, appInfo, checksum,
                                     frameRate);

      // build the layout for this window
      setBackground(frameColor);
      // From here on paint() draws only the plain frame color instead of the loading screen.
      loaded = 1;
      repaint();

      // Now resize the window again
      resize(videoThread.width, videoThread.height+40);

      // Set the layout
      setLayout(new BorderLayout());

      // Add the panel
      add("North", videoPanel =
                              new VideoPanel(videoThread, videoThread.width,
                              videoThread.height,
                              titleImage, trailImage,
                              videoDecoder, checkReceive, checkInfo, checkOs2));

      // Now set the next layout for the buttons
      setLayout(new FlowLayout(FlowLayout.CENTER));
      // Both buttons are added after the panel. Their labels are the values that action() compares
      // against.
      add(new Button(videoButtonLabel));
      add(new Button(resetButtonLabel));

      // Stop the load audio clip now that we really can see the video
      if (audioLoadClip != null)
         audioLoadClip.stop();

      // Now show the window again
      show();

      // Now set the loop count
      controller.setLoopCount(loopMode);

      // Now start the video
      videoThread.start();
   } // end init()


   // Parse a little string into a hexadecimal number
   private int parseHex(String str)
   {
      // Uppercasing lets lowercase hex digits work. Only the first two characters are read.
      // Example: "1f" becomes "1F", which gives 1*16+15 = 31. Characters that are not hex digits
      // yield values outside 0..15 and are not rejected. A single character is the low digit:
      // "5" reads as "05".
      if (str.length() == 1)
         str = "0" + str;
      String upper = str.toUpperCase();
      int intArray[] = { 0, 0 };

      char chr0 = upper.charAt(0);
      char chr1 = upper.charAt(1);

      // The second character is the low digit
      if (chr1>='0' && chr1 <= '9')
         intArray[1] = chr1-'0';
      else
         intArray[1] = chr1-'A'+10;

      // The first character is the high digit
      if (chr0 >= '0' && chr0 <= '9')
         intArray[0] = chr0-'0';
      else
         intArray[0] = chr0-'A'+10;

      // The result is the first digit times 16 plus the second digit
      return (intArray[0]*16+intArray[1]);
   }

   // This starts the video thread. It is called when we go back to the applet
   // from outside of it.
   public void start()
   {
      if (videoThread!= null)
         videoThread.resume();
   }

   // The application info
   String appInfo = "Video Displayer V1.0 (c)1997 by Acmico Video Works, Inc";

   /**
    * The text comes from appInfo, whose sum is one of the checked values, so changing it changes
    * checkInfo.
    */
   public String getAppletInfo()
   {
      return appInfo;
   }

   // This is called when we switch to another applet, go to another web page,
   // or the viewer decides to stop us.
   public void stop()
   {
      if (videoThread!= null)
         videoThread.suspend();

      if (audioClip!=null)
         audioClip.stop();

      if (audioLoadClip!=null)
         audioLoadClip.stop();
   }

   // Gets rid of the video player and all its memory usage
   public void destroy()
   {
      if (videoThread!= null)
      {
         videoThread.stop();
         videoThread = null;
      }
      if (audioClip!=null)
      {
         audioClip.stop();
         audioClip = null;
      }
      if (audioLoadClip!=null)
      {
         audioLoadClip.stop();
         audioLoadClip = null;
      }
   }

   // Return the checksum of a given string
   int hashString(String myString)
   {
      // This is a plain sum of char codes, so it ignores order. Example: "ab" gives 97+98 = 195,
      // the same as "ba". An empty string gives 0.
      int index, total;
      total = 0;
      for (index = 0; index < myString.length(); ++index)
         total += myString.charAt(index);

      return total;
   }

   // The number of percent done that we have come until now
   int percentDone;

   /**
    * Every one of these strings is summed by hashString in init(), and fixed totals are compared
    * against those sums. Changing any text makes the applet exit.
    */
   String loadingMessage = "Loading video, please wait...";
   String trialMessage = "* Enjoy this video without a Plug-In. *";
   String os2Message = "OS/2 and other Netscape V2 users need to";
   String colorDepthMessage = "set up their system for 16 bit color to ";
   String colorMessage = "see the video in full color.";
   String creditMessage = "(Free Video Displayer V1.0 from acmico.example)";
   String receivingMessage = "Receiving video";

   // Set the number that we have currently loaded up to
   public void setProgress(int progress)
   {
      percentDone = progress;
   }

   // Draw the frame for the applet
   public void paint(Graphics page)
   {
      int index;
      int width;
      int height;
      String percent;
      int progress;

      // Get the page width
      width = size().width;
      // Height is fixed at the initial 240, matching the first resize. The 40-pixel strip below it
      // matches the extra 40 added for the buttons.
      height = 240;

      if (loaded == 0)
      {
         // Get the percentage then
         progress = percentDone;

         // Now get the number of percent that we have done
         percent = progress + " % Converted";

         // Fill the rectangle with black
         page.setColor(Color.black);
         page.fillRect(0, 0, width, height);

         // Now make the blocks around there
         page.setColor(frameColor);
         // Ten 30x30 blocks sit at x = 25, 85, 145, 205 and 265, in a top row (y=10) and a bottom
         // row (y=200), all inside the 320-wide window.
         page.fillRect( 25, 10, 30, 30);
         page.fillRect( 85, 10, 30, 30);
         page.fillRect(145, 10, 30, 30);
         page.fillRect(205, 10, 30, 30);
         page.fillRect(265, 10, 30, 30);
         page.fillRect( 25, 200, 30, 30);
         page.fillRect( 85, 200, 30, 30);
         page.fillRect(145, 200, 30, 30);
         page.fillRect(205, 200, 30, 30);
         page.fillRect(265, 200, 30, 30);

         page.fillRect(0, height, width, 40);

         // Now write the words
         page.setColor(Color.cyan);
         // Text baselines are multiples of index with small offsets: 60, 83, 106, 129, 152 and
         // 175, then 192 for the progress line.
         index = 25;
      // Verify the message checksum
         if (checkPaint != 2817 + 768)
            System.exit(0);

         page.drawString(loadingMessage, (
            size().width-page.getFontMetrics().stringWidth(loadingMessage))/2,
            (2*index)+10);

         page.setColor(Color.green);
         // Display to the user that they won't need a plug in to view this
         page.drawString(trialMessage, (
            size().width-page.getFontMetrics().stringWidth(trialMessage))/2,
            (3*index)+8);

         // Note for OS/2 and Netscape V2 users
         page.drawString(os2Message, (
            size().width-page.getFontMetrics().stringWidth(os2Message))/2,
            (4*index)+6);

         page.drawString(colorDepthMessage, (
            size().width-page.getFontMetrics().stringWidth(colorDepthMessage))/2,
            (5*index)+4);

         // 16 bit color
         page.drawString(colorMessage, (
            size().width-page.getFontMetrics().stringWidth(colorMessage))/2,
            (6*index)+2);

         page.setColor(Color.yellow);
         // Now show off the version number of the program
         page.drawString(creditMessage, (
            size().width-page.getFontMetrics().stringWidth(creditMessage))/2,
            (7*index));

         page.setColor(Color.white);

         // If the file hasn't started sending information yet, then
         // say so
         if (progress < 5)
            page.drawString(receivingMessage, (
               size().width-page.getFontMetrics().stringWidth(receivingMessage))/2,
               (8*index)-8);
         else
         // The file has begun arriving, so display the percentage that we
         // have downloaded
            page.drawString(percent, (size().width-page.getFontMetrics().
                            stringWidth(percent))/2, (8*index)-8);
      }
      else
      {
          // Fill the rectangle with the frame color
         page.setColor(frameColor);
         page.fillRect(0, 0, width, height);
      }
   } // end paint()

   // Parse a string to a color
   Color parseColor(String str)
   {
      Color colorCol = null;

      String value;

      // The default color is lightGray
      colorCol = Color.lightGray;

      if (str.equalsIgnoreCase("black"))
         colorCol = Color.black;
      else
      if (str.equalsIgnoreCase("blue"))
         colorCol = Color.blue;
      else
      if (str.equalsIgnoreCase("cyan"))
         colorCol = Color.cyan;
      else
      if (str.equalsIgnoreCase("darkgray"))
         colorCol = Color.darkGray;
      else
      if (str.equalsIgnoreCase("gray"))
         colorCol = Color.gray;
      else
      if (str.equalsIgnoreCase("green"))
         colorCol = Color.green;
      else
      if (str.equalsIgnoreCase("lightgray"))
         colorCol = Color.lightGray;
      else
      if (str.equalsIgnoreCase("magenta"))
         colorCol = Color.magenta;
      else
      if (str.equalsIgnoreCase("red"))
         colorCol = Color.red;
      else
      if (str.equalsIgnoreCase("white"))
         colorCol = Color.white;
      else
      if (str.equalsIgnoreCase("yellow"))
         colorCol = Color.yellow;
      else
      {
         // It is RGB values in HEXIDECIMAL
         value = str;
         // A leading '#' is optional. Example: "#FF8000" gives r=255, g=128, b=0.
         if (value.charAt(0) =='#')
            value = value.substring(1);
         // Any length other than six hex digits falls back to lightGray without parsing.
         if (value.length()!=6)
            // it is invalid!
            return colorCol;

         int r = parseHex(value.substring(0, 2));
         int g = parseHex(value.substring(2, 4));
         int b = parseHex(value.substring(4));

         // Only hex digits make a colour; any other character leaves lightGray.
         if (value.matches("[0-9A-Fa-f]{6}"))
            colorCol = new Color(r, g, b);
      }

      // This runs for every input, including named colors and the lightGray fallback, so a changed
      // creditMessage exits even when the color is valid.
      if (checkColor != 2140 + 2010)
         System.exit(0);
      return colorCol;
   } // end parseColor()

   // pressing one of the buttons
   public boolean action(Event event, Object arg)
   {
      // arg is cast to String, which holds for Button events because AWT passes the label as arg.
      if ((event.target instanceof Button) &&
             ((String)arg).equals(videoButtonLabel))
      {
         // We know which button was pressed and issue the appropriate
         // command
      // Verify the message checksums
         int checkVal;

         // Here checkInfo is subtracted rather than added, so this total differs from checksum.
         checkVal = checkLoading + checkTrial + checkOs2 + checkPaint +
                    checkFrame + checkColor + checkReceive - checkInfo;
         if (checkVal != 16746)
            System.exit(0);

         controller.setCursorPosition(1);
         controller.setPosition(0, 0);
         return true;
      }

      // See if we have a reset button push
      if ((event.target instanceof Button) &&
             ((String)arg).equals(resetButtonLabel))
      {
         if (audioClip!=null)
            audioClip.stop();

         // Now over write the loop count if it is in LOOP mode
         if (controller.getLoopCount() == 2)
            controller.setLoopCount(1);

         // Reset to the begining as well
         controller.setCursorPosition(1);
         // This differs from the Video button, which uses (0, 0).
         controller.setPosition(0, -1);

         videoThread.reset();
         return true;
      }

      return false;
   }

} // end kwVideoDisplayer
