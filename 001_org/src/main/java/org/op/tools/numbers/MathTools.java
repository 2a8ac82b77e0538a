/*
 * Static numeric helpers: pick the closer of two values, clamp int, float or double into a range
 * whose bounds may come in either order, and compare doubles within a tolerance.
 */
package org.op.tools.numbers;

public class MathTools
{

   public static double nearest(double cp, double n1, double n2)
   {
      // Ties go to n2: nearest(5, 3, 7) compares distance 2 with 2, the test fails, and 7 is
      // returned.
      if (Math.abs(cp-n1) < Math.abs(cp-n2))
         return n1;
      else
         return n2;
   }

   public static float clamp(float x, float low, float high)
   {
      // Reversed bounds are swapped first, so clamp(15, 10, 0) clamps to 0..10 and returns 10.
      if (high < low)
      {
         float newLow = high;
         float newHigh = low;
         low = newLow;
         high = newHigh;
      }
      return Math.min(Math.max(x, low), high);
   }

   public static double clamp(double x, double low, double high)
   {
      if (high < low)
      {
         double newLow = high;
         double newHigh = low;
         low = newLow;
         high = newHigh;
      }
      return Math.min(Math.max(x, low), high);
   }

   public static int clamp(int x, int low, int high)
   {
      if (high < low)
      {
         int newLow = high;
         int newHigh = low;
         low = newLow;
         high = newHigh;
      }
      return Math.min(Math.max(x, low), high);
   }
   
   public static boolean equals(double d1, double d2)
   {
      // The default tolerance is 0.001 and the test is strict, so 1.0 against 1.002 gives false.
      return MathTools.equals(d1, d2, 0.001);
   }
      
   public static boolean equals(double d1, double d2, double maxdiff)
   {
      if (Math.abs(d1-d2) < maxdiff)
         return true;
      else
         return false;
   }	
	
}
