/*
 * Thirteen single-method callback interfaces, each with one invoke method and named after the
 * argument types it receives. Listeners are passed around as instances of these; ThreadedProcessor
 * keeps lists of them for progress, status, finished and error events.
 */
package org.op.tools.observers;

import java.awt.image.BufferedImage;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class Delegs
{

   public static interface ImageObserver
   {
      void invoke(BufferedImage img);
   }

   /**
    * ThreadedProcessor calls this with the number of items done so far (ok plus error) and the
    * total queued.
    */
   public static interface IntIntObserver
   {
      void invoke(int i1, int i2);
   }
   
   public static interface IntIntIntObserver
   {
      void invoke(int i1, int i2, int i3);
   }
   
   public static interface IntStringObserver
   {
      void invoke(int i, String s);
   }

   public static interface IntObserver
   {
      void invoke(int i);
   }
   
   public static interface DoubleObserver
   {
      void invoke(double d);
   }
   
   public static interface DoubleArrObserver
   {
      void invoke(double[] d);
   }

   public static interface StringObserver
   {
      void invoke(String s);
   }

   public static interface StringStringObserver
   {
      void invoke(String s1, String s2);
   }
   
   public static interface ObjectObserver
   {
      void invoke(Object o);
   }

   public static interface VoidObserver
   {
      void invoke();
   }
   
   public static interface ExceptionObserver
   {
      void invoke(Exception e);
   }
   
   public static interface HttpResponseReceivedObserver
   {
      /**
       * Receives the HTTP client, the request that was sent and the response as text.
       */
      void invoke(DefaultHttpClient cloneClient, HttpRequestBase req, String resp);
   }
   
   
   
}
