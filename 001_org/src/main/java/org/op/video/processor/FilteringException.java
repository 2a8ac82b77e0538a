/*
 * Checked exception with no fields beyond its serialization version id.
 */
package org.op.video.processor;

public class FilteringException extends Exception
{

  private static final long serialVersionUID = 7557021562619841918L;

}
