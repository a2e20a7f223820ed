/*
 * Round-trips the ini file through Main's static fields. Values are read from a file in a temp
 * directory. A well-formed value overwrites its field, while an unparsable value and a missing key
 * leave it as it was. The written file is then read back after the fields are scrambled.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SettingsTest
{
   @Test
   public void readsValuesKeepsDefaultsAndWritesBack(@TempDir Path dir) throws Exception
   {
      Settings.file = new File(dir.toFile(), "settings.ini");
      // "wide" is not a number, and no bloom key is written, so both fields must survive the read.
      Files.writeString(Settings.file.toPath(), "FPS=60\nuseOpenAL=false\npreferredWidth=wide\n");
      Main.FPS = 30;
      Main.useOpenAL = true;
      Main.preferredWidth = 640;
      Main.bloom = Main.BLOOM_GLSL;
      Settings.readSettings();
      assertEquals(60, Main.FPS);
      assertFalse(Main.useOpenAL);
      assertEquals(640, Main.preferredWidth); //bad value
      assertEquals(Main.BLOOM_GLSL, Main.bloom); //missing key
      
      // Once written, the file holds bloom, so the second read restores BLOOM_GLSL.
      Settings.writeSettings();
      Main.FPS = 30;
      Main.useOpenAL = true;
      Main.bloom = Main.BLOOM_OFF;
      Settings.readSettings();
      assertEquals(60, Main.FPS);
      assertFalse(Main.useOpenAL);
      assertEquals(Main.BLOOM_GLSL, Main.bloom);
      // The Main fields are static and shared across tests, so they are reset.
      Main.FPS = 30;
      Main.useOpenAL = true;
   }
}
