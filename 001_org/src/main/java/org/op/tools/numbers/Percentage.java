/*
 * Wraps a Double value and orders instances so that NaN sorts below every number.
 */
package org.op.tools.numbers;

public class Percentage implements Comparable<Percentage>
{

   private Double val = 0.0;
   
   public Percentage(double d)
   {
      super();
      setVal(d);
   }
   
   @Override
   public int compareTo(Percentage o)
   {
      // A null argument compares as equal (0). Double.equals matches NaN to NaN, so two NaN values
      // tie and a NaN sorts before any number.
      if (o != null)
      {
         Double d1 = getVal();
         Double d2 = o.getVal();
         if (d1.equals(Double.NaN) && d2.equals(Double.NaN))
            return 0;
         else if (d1.equals(Double.NaN) && !d2.equals(Double.NaN))
            return -1;
         else if (!d1.equals(Double.NaN) && d2.equals(Double.NaN))
            return 1;
         else
            return getVal().compareTo(o.getVal());
      }
      else
         return 0;
   }

   public Double getVal()
   {
      return val;
   }

   public void setVal(Double val)
   {
      this.val = val;
   }
   
}
