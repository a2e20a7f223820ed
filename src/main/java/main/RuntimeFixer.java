package main;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class RuntimeFixer
{
   public static int DEMANDED_MEMORY; //megabytes of heap the game needs; Main sets it
   
   /**
    * True when this JVM may go on. Otherwise runs the same command line again with
    * -Xmx{DEMANDED_MEMORY}m, passes its output through, waits for it and returns false.
    */
   public static boolean validateProcess()
   {
      // For example, a DEMANDED_MEMORY of 512 gives -Xmx512m.
      String xmx = "-Xmx"+DEMANDED_MEMORY+"m";
      // A JVM started with that -Xmx may report a bit less (one survivor space); it must not relaunch again.
      if(Runtime.getRuntime().maxMemory() >= DEMANDED_MEMORY*1024L*1024L
         || ManagementFactory.getRuntimeMXBean().getInputArguments().contains(xmx))
         return true;
      
      ProcessHandle.Info info = ProcessHandle.current().info();
      List<String> command = new ArrayList<String>();
      // If the running command is unknown, the java in java.home is used.
      command.add(info.command().orElse(System.getProperty("java.home")+"/bin/java"));
      command.add(xmx);
      // Every earlier -Xmx is dropped, so the demanded one is the only one.
      for(String arg : info.arguments().orElse(new String[0]))
         if(!arg.startsWith("-Xmx"))
            command.add(arg);
      System.out.println("Restarting with "+xmx);
      try
      {
         // The child shares this console, and the caller gets control back only after the child
         // exits.
         new ProcessBuilder(command).inheritIO().start().waitFor();
      }
      catch(Exception e)
      {
         System.err.println("Could not restart with "+xmx+": "+e);
      }
      // False even when the restart failed, so the caller does not go on with too little memory.
      return false;
   }
}
