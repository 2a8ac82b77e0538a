package org.op.tools.ui;

/**
 * Implemented by objects which contain UI components and update their enabled state.
 * After enabling or disabling a component call {@link IEnabledStateRecursiveFixable#fixEnabledState(boolean)}.
 */
public interface IEnabledStateRecursiveFixable
{

    /**
     * recursively tells the implementation whether nested components should be fixed as well.
     */
    public void fixEnabledState(boolean recursively);
}
