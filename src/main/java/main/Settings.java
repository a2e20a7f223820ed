/*
 * Copies game options between a key=value file and Main's static fields, using each field's name
 * as its key. readSettings overwrites only the fields whose keys are present and well formed, and
 * leaves every other field at the value Main already holds. writeSettings stores the current
 * values of the same fourteen fields.
 */
package main;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * settings.ini in the working directory: a Properties file keyed by the names of Main's fields.
 */
public class Settings
{
   static File file = new File("settings.ini");
   
   public static void readSettings()
   {
      // Without a file, every field keeps the value Main already holds.
      if(!file.exists())
         return;
      Properties p = new Properties();
      try(Reader r = new FileReader(file))
      {
         p.load(r);
      }
      catch(IOException e)
      {
         System.err.println("Could not read "+file+": "+e);
         // Returning before any assignment means a read failure changes no field, instead of
         // leaving a half-applied mix of old and new values.
         return;
      }
      // Each current value doubles as the fallback, so a file that names only some keys changes
      // only those fields.
      Main.FPS = getInt(p, "FPS", Main.FPS);
      Main.isFullscreen = getBoolean(p, "isFullscreen", Main.isFullscreen);
      Main.preferredWidth = getInt(p, "preferredWidth", Main.preferredWidth);
      Main.preferredHeight = getInt(p, "preferredHeight", Main.preferredHeight);
      Main.useOpenAL = getBoolean(p, "useOpenAL", Main.useOpenAL);
      Main.audioBuffer = getInt(p, "audioBuffer", Main.audioBuffer);
      Main.useStencil = getBoolean(p, "useStencil", Main.useStencil);
      Main.bloom = getInt(p, "bloom", Main.bloom);
      Main.numSamples = getInt(p, "numSamples", Main.numSamples);
      Main.bilinearMag = getBoolean(p, "bilinearMag", Main.bilinearMag);
      Main.bilinearMin = getBoolean(p, "bilinearMin", Main.bilinearMin);
      Main.use3DTextures = getBoolean(p, "use3DTextures", Main.use3DTextures);
      Main.dynamicWater = getBoolean(p, "dynamicWater", Main.dynamicWater);
      Main.frameskip = getBoolean(p, "frameskip", Main.frameskip);
   }
   
   public static void writeSettings()
   {
      Properties p = new Properties();
      p.setProperty("FPS", ""+Main.FPS);
      p.setProperty("isFullscreen", ""+Main.isFullscreen);
      p.setProperty("preferredWidth", ""+Main.preferredWidth);
      p.setProperty("preferredHeight", ""+Main.preferredHeight);
      p.setProperty("useOpenAL", ""+Main.useOpenAL);
      p.setProperty("audioBuffer", ""+Main.audioBuffer);
      p.setProperty("useStencil", ""+Main.useStencil);
      p.setProperty("bloom", ""+Main.bloom);
      p.setProperty("numSamples", ""+Main.numSamples);
      p.setProperty("bilinearMag", ""+Main.bilinearMag);
      p.setProperty("bilinearMin", ""+Main.bilinearMin);
      p.setProperty("use3DTextures", ""+Main.use3DTextures);
      p.setProperty("dynamicWater", ""+Main.dynamicWater);
      p.setProperty("frameskip", ""+Main.frameskip);
      // FileWriter truncates the file, so keys outside this list and any hand-written comments are
      // lost on each save; Properties.store also adds a timestamp comment under the header.
      try(Writer w = new FileWriter(file))
      {
         p.store(w, "Game settings");
      }
      catch(IOException e)
      {
         System.err.println("Could not write "+file+": "+e);
      }
   }
   
   private static int getInt(Properties p, String key, int def)
   {
      String v = p.getProperty(key);
      if(v==null)
         return def;
      try
      {
         // Properties.load strips only leading whitespace from a value, so this trim is what lets
         // a trailing space, as in "60 ", still parse.
         return Integer.parseInt(v.trim());
      }
      catch(NumberFormatException e)
      {
         System.err.println("Bad value for "+key+" in "+file+": "+v);
         return def;
      }
   }
   
   private static boolean getBoolean(Properties p, String key, boolean def)
   {
      String v = p.getProperty(key);
      if(v==null)
         return def;
      v = v.trim();
      // Boolean.parseBoolean alone would read any other word, such as "yes", as false; checking
      // both spellings first lets a typo keep the current value instead.
      if(v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
         return Boolean.parseBoolean(v);
      System.err.println("Bad value for "+key+" in "+file+": "+v);
      return def;
   }
}
