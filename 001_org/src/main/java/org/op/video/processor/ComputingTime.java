/*
 * Immutable record of one named processing step and its duration in milliseconds.
 */
package org.op.video.processor;

public class ComputingTime
{
  public final String process;
  public final long durationMs;

  public ComputingTime( String process, long durationMs )
  {
    this.process = process;
    this.durationMs = durationMs;
  }
}
