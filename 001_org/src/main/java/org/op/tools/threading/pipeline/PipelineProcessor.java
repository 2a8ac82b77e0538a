/*
 * Chains QueueProcessors so each reads the out-queue of the one before it, and ties their failures
 * together. An exception reported by any processor cancels every processor and is passed to
 * observersCancelCause. Call setProcessors before begin and setExceptionObserver, since both act
 * on the current list.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;

public class PipelineProcessor {
  
  public final ArrayList<Delegs.ExceptionObserver> observersCancelCause = new ArrayList<>();
  
  private List<QueueProcessor> processors = new ArrayList<>();
  private boolean cancelled = false;
  
  
  public void begin(){
    cancelled = false;
    Delegs.ExceptionObserver obs = new Delegs.ExceptionObserver() {
      @Override
      public void invoke(Exception exception) {
        PipelineProcessor.this.cancel(exception);
      }
    };
    for (QueueProcessor processor : processors) {
      processor.setPipeline(this);
      processor.observersException.add(obs);
      processor.begin();
    }
  }
  
  public void cancel(){
    cancelled = true;
    cancel(null);
  }
  
  public void cancel(Exception cause){
    cancelled = true;
    for (QueueProcessor processor : processors) {
      processor.cancel(cause);
    }    
    triggerCancelCause(cause);
  }
  
  public boolean isCancelled(){
    return cancelled;
  }
  
  public void setExceptionObserver(Delegs.ExceptionObserver obs){
    for (QueueProcessor processor : processors) {
      processor.observersException.add(obs);
    }
  }
  
  public void setProcessors(List<QueueProcessor> processors){
    this.processors = processors;
    // The loop starts at 1 because the first processor keeps its own in-queue. For [A, B, C], B
    // reads A's out-queue and C reads B's.
    for (int i = 1; i < processors.size(); i++) {
      processors.get(i).setInQueue(processors.get(i-1).getOutQueue());
    }
  }

  public void triggerCancelCause(Exception cause) {
    // A cancel with no cause, as from cancel(), notifies no observer.
    if (cause != null) {
      for (Delegs.ExceptionObserver observer : observersCancelCause) {
        observer.invoke(cause);
      }
    }
  }
  
}
