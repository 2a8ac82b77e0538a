/*
 * Acquires semaphore permits behind a global switch: after terminate, every acquire returns false
 * at once without blocking.
 */
package org.op.tools.threading;

import java.util.concurrent.Semaphore;

public class SemaphoreTools
{

   private static boolean terminated = false;
   
   public static boolean acquire(Semaphore s)
   {
      return acquire(s, 1);
   }
   
   public static boolean acquire(Semaphore s, int permits)
   {
      if (terminated)
         return false;
      try
      {
         s.acquire(permits);
         return true;
      }
      catch (InterruptedException e)
      {
         // An interrupt during the wait also yields false, with no permits taken.
         return false;
      }
   }
   
   public static void terminate()
   {
      terminated = true;
   }
   
}
