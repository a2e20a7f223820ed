/*
 * Checks that VerticalLayout stacks components top to bottom, each centred in the width, with a
 * fixed gap between them.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

public class VerticalLayoutTest
{
   @Test
   public void stacksCentredComponentsGapApart()
   {
      JPanel p = new JPanel(new VerticalLayout(5));
      JLabel a = new JLabel(), b = new JLabel();
      a.setPreferredSize(new Dimension(40, 10));
      b.setPreferredSize(new Dimension(20, 30));
      p.add(a);
      p.add(b);
      // The width is the widest component, 40; the height is 10 + the gap of 5 + 30 = 45.
      assertEquals(new Dimension(40, 45), p.getPreferredSize());
      p.setSize(100, 100);
      p.doLayout();
      assertEquals(new Rectangle(30, 0, 40, 10), a.getBounds());
      // Each component is centred in 100: a at (100-40)/2 = 30 and b at (100-20)/2 = 40, with b
      // starting at 10 + 5 = 15.
      assertEquals(new Rectangle(40, 15, 20, 30), b.getBounds());
   }
}
