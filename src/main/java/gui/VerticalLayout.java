/*
 * A LayoutManager that keeps no per-component state: layoutContainer and both size queries walk
 * parent.getComponents() afresh on each call, so preferredLayoutSize adds up exactly the space
 * layoutContainer hands out.
 */
package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components top to bottom at their preferred sizes, gap pixels apart, each centred
 * across the width.
 */
public class VerticalLayout implements LayoutManager
{
   private int gap;
   
   public VerticalLayout(int gap)
   {
      this.gap = gap;
   }
   
   public void layoutContainer(Container parent)
   {
      Insets in = parent.getInsets();
      int width = parent.getWidth()-in.left-in.right;
      int y = in.top;
      for(Component c : parent.getComponents())
      {
         Dimension d = c.getPreferredSize();
         // Centring offset: in a 200 pixel wide interior, a 120 pixel component starts 40 pixels
         // in; a component wider than the interior gets a negative offset and overhangs about
         // equally on both sides.
         c.setBounds(in.left+(width-d.width)/2, y, d.width, d.height);
         y += d.height+gap;
      }
   }
   
   public Dimension preferredLayoutSize(Container parent)
   {
      return size(parent, true);
   }
   
   public Dimension minimumLayoutSize(Container parent)
   {
      return size(parent, false);
   }
   
   private Dimension size(Container parent, boolean preferred)
   {
      Insets in = parent.getInsets();
      Component[] cs = parent.getComponents();
      // n components have n-1 gaps between them, so three components with gap 5 add 10 pixels;
      // Math.max keeps an empty container at zero instead of minus one gap.
      int width = 0, height = Math.max(0, cs.length-1)*gap;
      for(Component c : cs)
      {
         Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
         width = Math.max(width, d.width);
         height += d.height;
      }
      return new Dimension(width+in.left+in.right, height+in.top+in.bottom);
   }
   
   public void addLayoutComponent(String name, Component comp)
   {}
   
   public void removeLayoutComponent(Component comp)
   {}
}
