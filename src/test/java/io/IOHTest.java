/*
 * Checks IOH's key state across steps. A key event is taken in at step, read with checkKey and
 * checkKeyPressed, and the step is closed by endStep. The state is read through static methods, so
 * it carries across IOH instances and tests. Each test therefore closes its last step and leaves
 * its key released.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

public class IOHTest
{
   private final Canvas canvas = new Canvas();
   private final IOH io = new IOH(canvas);
   
   private KeyEvent key(int id, int code)
   {
      return new KeyEvent(canvas, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
   }
   
   @Test
   public void pressAndReleaseBetweenStepsCountsOnce()
   {
      io.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_I));
      io.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_I));
      // Both the press and the release arrive before step, yet the key still reads as pressed and
      // down for that one step.
      IOH.step();
      assertTrue(IOH.checkKeyPressed(KeyEvent.VK_I));
      assertTrue(IOH.checkKey(KeyEvent.VK_I));
      IOH.endStep();
      IOH.step();
      assertFalse(IOH.checkKeyPressed(KeyEvent.VK_I));
      assertFalse(IOH.checkKey(KeyEvent.VK_I));
      IOH.endStep();
   }
   
   @Test
   public void heldKeyIsPressedOnlyInItsFirstStep()
   {
      io.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE));
      IOH.step();
      assertTrue(IOH.checkKeyPressed(KeyEvent.VK_SPACE));
      IOH.endStep();
      io.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE)); //auto-repeat
      IOH.step();
      // A repeated press while the key is held does not count as a new press, though the key stays
      // down.
      assertFalse(IOH.checkKeyPressed(KeyEvent.VK_SPACE));
      assertTrue(IOH.checkKey(KeyEvent.VK_SPACE));
      IOH.endStep();
      io.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE));
      IOH.step();
      // After the release, the key reads as up in the next step.
      assertFalse(IOH.checkKey(KeyEvent.VK_SPACE));
      IOH.endStep();
   }
}
