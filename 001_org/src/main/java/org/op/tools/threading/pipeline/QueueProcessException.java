/*
 * An exception that carries the QueueProcessor that raised it.
 */
package org.op.tools.threading.pipeline;

public class QueueProcessException extends Exception{

  private static final long serialVersionUID = -1792421814877285406L;

  public final QueueProcessor sender;
  
  public QueueProcessException(QueueProcessor sender) {
    this.sender = sender;
  }
  
}
