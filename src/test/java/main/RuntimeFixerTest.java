/*
 * Checks the JVM heap guard from outside and inside. The first test starts a child JVM with a 32
 * MB heap running HeapMain, which demands 64 MB. It expects exactly one heap line, from the
 * relaunched JVM, reporting more than 48 MB. The second test demands 1 MB and expects the running
 * test JVM to be let through.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class RuntimeFixerTest
{
   private static String dir(Class<?> c) throws Exception
   {
      return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
   }
   
   @Test
   public void relaunchesWithDemandedHeapWhenTooSmall() throws Exception
   {
      // HeapMain and RuntimeFixer can sit in different output directories, so both are joined into
      // the child's classpath.
      String cp = dir(HeapMain.class)+File.pathSeparator+dir(RuntimeFixer.class);
      Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Xmx32m", "-cp", cp,
                                     "main.HeapMain", "64").redirectErrorStream(true).start();
      List<String> heaps;
      try(BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
      {
         // Reading to the end of the merged output drains the pipe before waiting, and only lines
         // starting with "heap " count.
         heaps = r.lines().filter(l -> l.startsWith("heap ")).collect(Collectors.toList());
      }
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(1, heaps.size()); //only the relaunched JVM runs on
      // The threshold 48 lies between the 32 MB start heap and the 64 MB demand, since maxMemory
      // can report a little under -Xmx.
      assertTrue(Integer.parseInt(heaps.get(0).substring(5)) > 48, heaps.get(0));
   }
   
   @Test
   public void goesOnWhenHeapSuffices()
   {
      RuntimeFixer.DEMANDED_MEMORY = 1;
      assertTrue(RuntimeFixer.validateProcess());
   }
}
