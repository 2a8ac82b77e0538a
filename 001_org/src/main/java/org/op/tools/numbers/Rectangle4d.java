/*
 * A mutable rectangle of four public doubles, position x, y and size w, h, with copying and
 * field-by-field equality.
 */
package org.op.tools.numbers;

public class Rectangle4d
{

   public double x, y, w, h;

   public Rectangle4d(double x, double y, double w, double h)
   {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
   }

   @Override
   public Rectangle4d clone()
   {
      return new Rectangle4d(x, y, w, h);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof Rectangle4d))
         return false;
      Rectangle4d other = (Rectangle4d) obj;
      // Exact == comparison, so a NaN field never matches and 0.0 matches -0.0.
      if (x == other.x && y == other.y && w == other.w && h == other.h)
         return true;
      return false;
   }
   
}
