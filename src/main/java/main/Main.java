/*
 * Starts the game: it shows a loader image, reads settings, sets the global physics values, builds
 * an OpenGL canvas with a Scene as its event listener, and places the canvas in an undecorated
 * frame driven by an FPSAnimator. Other classes read and write most shared state directly through
 * public static fields, so construction must finish before those fields are used. The window moves
 * between fullscreen and a remembered windowed size through setFullScreen, and a resize listener
 * keeps that size current. Disposing the frame releases the scene and audio before exiting, and
 * end replaces the game window with a credits window.
 */
package main;

import audio.Audio;

import calc.V3D;

import com.jogamp.opengl.util.FPSAnimator;

import graphics.GFX;
import graphics.MTL;

import gui.GuiUtil;
import gui.VerticalLayout;

import io.IOH;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.nativewindow.AbstractGraphicsDevice;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mechanics.Scene;

public class Main
{
   /**
    * Allowed values for the bloom setting below, which defaults to BLOOM_GLSL.
    */
   public static final int BLOOM_OFF=0, //options for bloom quality
                           BLOOM_FFP=1,
                           BLOOM_GLSL=2;
   
   /**
    * Main is built only when process validation passes, and the memory demand is set before that
    * check, so every static object field below stays null if validation fails.
    */
   public static void main(String[] args)
   {
      RuntimeFixer.DEMANDED_MEMORY = 256;
      if(RuntimeFixer.validateProcess())
         main = new Main();
   }
   
   /**
    * The Scene and canvas are created with these sizes, and frame.pack sizes the window from the
    * canvas.
    */
   static int preferredWidth = 640, preferredHeight = 480;
   /**
    * The resize listener refreshes these, except when the resize came from going fullscreen.
    */
   private static int originalWidth, originalHeight; //used for windowed non-fullscreen mode
   /**
    * setFullScreen sets this so that the next resize event does not overwrite the saved windowed
    * size, and the listener clears it again.
    */
   public static boolean ignoreResize = false;
   /**
    * Drives both the animator rate and the time step: at 30 the step is 1.0, at 60 it is 0.5.
    */
   public static int FPS = 30;
   public static boolean isFullscreen = false;
   private static final String TITLE = "Pika pika";
   /**
    * Window position for windowed mode, where null means centered on the screen.
    */
   private static Integer x = null, y = null;
   
   /**
    * Simulation time per frame, computed as 30.0/FPS, so motion values are expressed per thirtieth
    * of a second.
    */
   public static double time;
   public static V3D wind, gravity;
   public static double airResistance; //shouldn't be negative
   public static final double GROUND_FRICTION_STANDARD = 0.6;
   public static Cursor noCursor;
   public static Frame frame;
   public static JFrame loadFrame;
   public static BufferedImage loadImage;
   public static IOH io;
   public static Main main;
   public static Scene scene;
   public static FPSAnimator animator;
   public static AbstractGraphicsDevice device;
   public static GLProfile profile;
   public static GLCapabilities caps;
   public static GLCanvas canvas;
   public static Audio audio;
   public static GFX gfx;
   public static MTL mtl;
   
   public static boolean useOpenAL = true;
   public static int audioBuffer = 8; //in frames per buffer
   
   /*** Graphics Settings ***/
   public static boolean useStencil = true;
   public static int bloom = BLOOM_GLSL;
   public static int numSamples = 4; //multisampling. 0 means off
   public static boolean bilinearMag = false, bilinearMin = true;
   public static boolean use3DTextures = false;
   public static boolean dynamicWater = true;
   public static boolean frameskip = false;
   
   private Main()
   {
      // The loader exits the process with status 1 if its image cannot be shown, so nothing below
      // runs in that case.
      showLoaderFrame(); //shown while OpenGL initializes
   
      // Must run before any GLProfile lookup below.
      GLProfile.initSingleton();
      // Reading comes first so that the stored values can change FPS, sampling and the other
      // static settings before the code below uses them.
      Settings.readSettings();
      Settings.writeSettings();
      time = 30.0/FPS;
      wind = new V3D(0,0,0);
      gravity = new V3D(0,0,-0.3);
      airResistance = 0.0007;
      
      {
         // A new TYPE_INT_ARGB image is fully transparent, so this cursor shows nothing, and it is
         // set on the frame below.
         Toolkit t = Toolkit.getDefaultToolkit();
         Image i = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
         noCursor = t.createCustomCursor(i, new Point(0, 0), "none");
      }
      
      audio = new Audio();
      
      System.out.println("Initializing OpenGL");
      device = GLProfile.getDefaultDevice();
      profile = GLProfile.get(device, GLProfile.GL2);
      // The capabilities must be complete before the canvas is created from them.
      caps = new GLCapabilities(profile);
      if(useStencil)
         caps.setStencilBits(8); //number of bits for stencil buffer
      // A value of 1 is treated like 0 and leaves multisampling off.
      if(numSamples>1)
      {
         caps.setNumSamples(numSamples); //number of FSAA samples if FSAA is enabled
         caps.setSampleBuffers(true);
      }
      
      scene = new Scene(preferredWidth, preferredHeight);
      canvas = new GLCanvas(caps);
      // The scene receives this canvas's OpenGL callbacks.
      canvas.addGLEventListener(scene);
      canvas.setPreferredSize(new Dimension(preferredWidth,preferredHeight));
      io = new IOH(this);
      
      // This thread sleeps for the longest possible time; because it is a daemon, it never keeps
      // the JVM alive on its own.
      Thread sleeper = new Thread()
                        {
                           public void run()
                           {
                              try
                              {
                                 sleep(Long.MAX_VALUE);
                              }
                              catch(InterruptedException ie)
                              {}
                           }
                        };
      sleeper.setDaemon(true);
      sleeper.start();
      
      // Redraws the canvas FPS times per second, and is started only after the frame is
      // configured.
      animator = new FPSAnimator(canvas, FPS, false);
      
      // Disposing this frame is the shutdown path: the scene and audio are released before the
      // window and then the process.
      frame = new Frame(TITLE)
              {
                 public void dispose()
                 {
                    System.out.println("System exit");
                    Main.scene.dispose(null);
                    audio.dispose();
                    super.dispose();
                    System.exit(0);
                 }
              };
      
      frame.setCursor(noCursor);
      // Must come before pack, which makes the frame displayable, after which decoration can no
      // longer be changed.
      frame.setUndecorated(true);
      frame.add(canvas);
      frame.setResizable(false);
      frame.pack();
      // The packed size becomes the windowed size that is restored when leaving fullscreen.
      originalWidth = frame.getWidth();
      originalHeight = frame.getHeight();
      
      frame.addWindowListener(new WindowAdapter()
                              {
                                 public void windowClosing(WindowEvent e)
                                 {
                                    // Routes the close button through the overridden dispose so
                                    // that cleanup and exit run.
                                    frame.dispose();
                                 }
                              });
                              
      frame.addComponentListener(new ComponentAdapter()
                                 {
                                    public void componentResized(ComponentEvent e)
                                    {
                                       // Any resize that did not come from going fullscreen is
                                       // recorded as the new windowed size.
                                       if(!ignoreResize)
                                       {
                                          originalWidth = e.getComponent().getWidth();
                                          originalHeight = e.getComponent().getHeight();
                                       }
                                       ignoreResize = false;
                                    }
                                 });
                                 
      canvas.requestFocusInWindow();
      
      // Applies the settings value and places the window before the animator begins rendering.
      setFullScreen(isFullscreen);
      animator.start();
   }
   
   private void showLoaderFrame()
   {
      try //show a loader while everything initializes
      {
         loadFrame = new JFrame();
         loadFrame.setUndecorated(true);
         // The path is relative to the working directory, so the game must be started from the
         // folder that contains res.
         File img = new File("res/in.png");
         if(!img.exists())
         {
            error("The loader image \"in.png\" was missing.\nPlease make sure you have extracted the\narchive to your disk before running the game.\n\nExiting game.", "Loader image missing");
            throw new IOException("Missing image file");
         }
         loadImage = ImageIO.read(img);
         if(loadImage == null) //no reader for the file's format
            throw new IOException("Unreadable image file");
         // Paints the image at its natural size, and the panel's preferred size matches it so pack
         // fits the window exactly.
         JPanel p = new JPanel()
                    {
                       public void paintComponent(Graphics g)
                       {
                          g.drawImage(loadImage, 0, 0, null);
                       }
                    };
         p.setPreferredSize(new Dimension(loadImage.getWidth(), loadImage.getHeight()));
         loadFrame.add(p);
         loadFrame.pack();
         // A null argument centers the window on the screen.
         loadFrame.setLocationRelativeTo(null);
         loadFrame.setVisible(true);
      }
      catch(IOException e)
      {
         System.err.println("Loader Image Missing");
         System.exit(1);
      }
   }
   
   
   /**
    * Blocks until the user closes the dialog, and a null parent centers it on the screen.
    */
   public static void error(String message, String caption)
   {
      JOptionPane.showMessageDialog(null,
                                    message,
                                    caption,
                                    JOptionPane.ERROR_MESSAGE);
   }
   
   /**
    * Fullscreen covers the whole screen from the top left, while windowed mode restores
    * originalWidth and originalHeight at the stored or centered position.
    */
   public static void setFullScreen(boolean full)
   {
      System.out.println(full+", "+originalWidth+", "+originalHeight);
      isFullscreen = full;
   
      if(isFullscreen)
      {
         // Set before setBounds so that the resulting resize event leaves the saved windowed size
         // intact.
         ignoreResize = true;
         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); //get screen dimensions
         frame.setBounds(0,0,screenSize.width, screenSize.height);
      }
      else
         frame.setBounds(getXPos(), getYPos(), originalWidth, originalHeight);
   }
   
   /**
    * Centers horizontally when no position is stored; for example, a 1920-wide screen and a
    * 640-wide window give 960-320=640.
    */
   private static int getXPos()
   {
      if(x==null)
         return Toolkit.getDefaultToolkit().getScreenSize().width/2-originalWidth/2;
      return x;
   }
   
   /**
    * Same centering as getXPos, using the screen height and originalHeight.
    */
   private static int getYPos()
   {
      if(y==null)
         return Toolkit.getDefaultToolkit().getScreenSize().height/2-originalHeight/2;
      return y;
   }
   
   /**
    * Hides the game window and reuses the loadFrame field for a black credits window, which exits
    * the process when closed; the game frame is only hidden, so its dispose cleanup is not
    * triggered here.
    */
   public static void end()
   {
      frame.setVisible(false);
      loadFrame = new JFrame();
      
      JPanel p = new JPanel();
      p.setBackground(Color.BLACK);
      VerticalLayout layout = new VerticalLayout(0);
      p.setLayout(layout);
      // Blank labels pad the space above and below the links.
      JLabel label = new JLabel(" ");
      p.add(label);
      Component link = GuiUtil.createLink("Dedicated to Derpy Hooves", "http://www.savederpy.com/");
      p.add(link);
      link = GuiUtil.createLink("Special thanks to SampleHelper", "http://helper.example/");
      p.add(link);
      link = GuiUtil.createLink("Music: \"Promise\" from Okami", "http://www.youtube.com/watch?v=z7NJd-Gqda4");
      p.add(link);
      label = new JLabel(" ");
      p.add(label);
      
      loadFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      loadFrame.add(p);
      loadFrame.pack();
      loadFrame.setLocationRelativeTo(null);
      loadFrame.setVisible(true);
   }
}
