/*
 * Builds clickable hyperlink labels for Swing and opens addresses through java.awt.Desktop; a
 * label's click calls openURL, which prints any failure to standard error instead of throwing.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.Map;

import javax.swing.JLabel;

public class GuiUtil
{
   private static final Color LINK_COLOR = new Color(0x66, 0xAA, 0xFF); //readable on black
   
   /**
    * An underlined label in link colour with a hand cursor that opens url when clicked.
    */
   public static Component createLink(String text, final String url)
   {
      JLabel label = new JLabel(text);
      label.setForeground(LINK_COLOR);
      label.setFont(label.getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      label.addMouseListener(new MouseAdapter()
                             {
                                public void mouseClicked(MouseEvent e)
                                {
                                   openURL(url);
                                }
                             });
      return label;
   }
   
   public static void openURL(String url)
   {
      // Both checks are needed: Desktop can be missing altogether, or present without browse
      // support, and getDesktop or browse would then throw.
      if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      {
         System.err.println("No browser to open "+url);
         return;
      }
      try
      {
         // A malformed url fails in the URI constructor and a failed launch fails in browse; both
         // are caught and printed, so neither throws out of the mouse listener.
         Desktop.getDesktop().browse(new URI(url));
      }
      catch(Exception e)
      {
         System.err.println("Could not open "+url+": "+e);
      }
   }
}
