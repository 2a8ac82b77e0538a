/*
 * Uncaught-exception handler that discards whatever a thread throws.
 */
package org.op.video.player;

final class SilentExceptionHandler implements Thread.UncaughtExceptionHandler
{
  @Override
  public final void uncaughtException(Thread t, Throwable e)
  {
  }
}
