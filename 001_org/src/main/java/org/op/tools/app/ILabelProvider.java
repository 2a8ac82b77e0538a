package org.op.tools.app;

/**
 * Backs the static JavaApplication.getLabel shorthand, which passes any id through unchanged.
 */
public interface ILabelProvider {
    /** @return the label for the given id */
    String getLabel(String id);
}
