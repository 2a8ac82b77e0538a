/*
 * Starts external processes and records each one started successfully, so that terminate can kill
 * them all forcibly.
 */
package org.op.tools.threading;

import java.util.ArrayList;

import org.op.tools.logging.Logger;

public class ProcessTools
{

   private static final ArrayList<Process> processes = new ArrayList<Process>();

   public synchronized static Process start(ProcessBuilder pb)
   {
      try
      {
         Process p = pb.start();
         processes.add(p);
         return p;
      }
      catch (Exception e)
      {
         Logger.getLogger().log(e);
         // A failed start is logged and reported as null, and nothing is recorded.
         return null;
      }
   }

   public synchronized static void terminate()
   {
      // The list is not cleared, so a later call destroys the same processes again.
      for (Process p : processes)
      {
         if (p != null)
            try
            {
               p.destroyForcibly();
            }
            catch (Exception e)
            {
            }
      }
   }

}
