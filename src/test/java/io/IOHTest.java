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
      io.keyPressed(key(KeyEvent.KEY_PRESSED, 73));
      io.keyReleased(key(KeyEvent.KEY_RELEASED, 73));
      IOH.step();
      assertTrue(IOH.checkKeyPressed(73));
      assertTrue(IOH.checkKey(73));
      IOH.endStep();
      IOH.step();
      assertFalse(IOH.checkKeyPressed(73));
      assertFalse(IOH.checkKey(73));
      IOH.endStep();
   }
   
   @Test
   public void heldKeyIsPressedOnlyInItsFirstStep()
   {
      io.keyPressed(key(KeyEvent.KEY_PRESSED, 32));
      IOH.step();
      assertTrue(IOH.checkKeyPressed(32));
      IOH.endStep();
      io.keyPressed(key(KeyEvent.KEY_PRESSED, 32)); //auto-repeat
      IOH.step();
      assertFalse(IOH.checkKeyPressed(32));
      assertTrue(IOH.checkKey(32));
      IOH.endStep();
      io.keyReleased(key(KeyEvent.KEY_RELEASED, 32));
      IOH.step();
      assertFalse(IOH.checkKey(32));
      IOH.endStep();
   }
}
