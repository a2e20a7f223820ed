package io;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Set;

import main.Main;

/**
 * Keyboard and mouse of the canvas. The listeners run on the AWT thread and only collect; step()
 * hands what they collected to the game, which reads it through the statics for the whole step.
 */
public class IOH implements KeyListener, MouseListener, MouseMotionListener
{
   /**
    * Guards the held and hit sets and the pointer, which the AWT thread writes while step() reads
    * them.
    */
   private static final Object lock = new Object();
   private static Set<Integer> keysHeld = new HashSet<Integer>(), keysHit = new HashSet<Integer>(),
                               buttonsHeld = new HashSet<Integer>(), buttonsHit = new HashSet<Integer>();
   private static Set<Integer> keysDown = new HashSet<Integer>(), keysPressed = new HashSet<Integer>(),
                               buttonsDown = new HashSet<Integer>();
   private static double pointerH, pointerV;
   public static double mouseH, mouseV; //pointer from the centre, -1 ... 1, right and down positive
   
   public IOH(Main main)
   {
      this(Main.canvas);
   }
   
   IOH(Component c)
   {
      c.addKeyListener(this);
      c.addMouseListener(this);
      c.addMouseMotionListener(this);
   }
   
   /**
    * Takes in what happened since the last step. A key or button that went down and up again in
    * between counts as down and as pressed for this one step.
    */
   public static void step()
   {
      synchronized(lock)
      {
         // Down is held plus hit, so a key tapped and released between two steps still shows as
         // down.
         keysDown = new HashSet<Integer>(keysHeld);
         keysDown.addAll(keysHit);
         // The collected set is handed over and listeners fill a fresh one. The game can then read
         // keysPressed without the lock.
         keysPressed = keysHit;
         keysHit = new HashSet<Integer>();
         buttonsDown = new HashSet<Integer>(buttonsHeld);
         buttonsDown.addAll(buttonsHit);
         // Clearing is fine here because buttonsDown is already a copy.
         buttonsHit.clear();
         mouseH = pointerH;
         mouseV = pointerV;
      }
   }
   
   /**
    * Call this after the game's step, so that checkKeyPressed is true for only one step.
    */
   public static void endStep()
   {
      keysPressed.clear();
   }
   
   public static boolean checkKey(int code)
   {
      return keysDown.contains(code);
   }
   
   public static boolean checkKeyPressed(int code)
   {
      return keysPressed.contains(code);
   }
   
   public static boolean checkMouse(int button)
   {
      return buttonsDown.contains(button);
   }
   
   public void keyPressed(KeyEvent e)
   {
      synchronized(lock)
      {
         if(keysHeld.add(e.getKeyCode())) //auto-repeat sends more presses without releases
            keysHit.add(e.getKeyCode());
      }
   }
   
   public void keyReleased(KeyEvent e)
   {
      synchronized(lock)
      {
         keysHeld.remove(e.getKeyCode());
      }
   }
   
   public void keyTyped(KeyEvent e)
   {}
   
   public void mousePressed(MouseEvent e)
   {
      synchronized(lock)
      {
         // Mouse buttons do not auto-repeat, so every press counts as a hit.
         buttonsHeld.add(e.getButton());
         buttonsHit.add(e.getButton());
      }
   }
   
   public void mouseReleased(MouseEvent e)
   {
      synchronized(lock)
      {
         buttonsHeld.remove(e.getButton());
      }
   }
   
   public void mouseMoved(MouseEvent e)
   {
      synchronized(lock)
      {
         // For example, x = 0 gives -1, half the width gives 0 and the full width gives 1.
         pointerH = 2.0*e.getX()/e.getComponent().getWidth()-1;
         pointerV = 2.0*e.getY()/e.getComponent().getHeight()-1;
      }
   }
   
   public void mouseDragged(MouseEvent e)
   {
      mouseMoved(e);
   }
   
   public void mouseClicked(MouseEvent e)
   {}
   
   public void mouseEntered(MouseEvent e)
   {}
   
   public void mouseExited(MouseEvent e)
   {}
}
