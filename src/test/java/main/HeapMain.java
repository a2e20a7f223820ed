package main;

/** Test-only main: prints its maximum heap once RuntimeFixer lets it run. */
public class HeapMain
{
   public static void main(String[] args)
   {
      // Set before validateProcess runs; a missing or non-numeric argument throws here.
      RuntimeFixer.DEMANDED_MEMORY = Integer.parseInt(args[0]);
      // Only a JVM that validateProcess lets run prints a heap line.
      if(RuntimeFixer.validateProcess())
         System.out.println("heap "+Runtime.getRuntime().maxMemory()/(1024*1024));
   }
}
