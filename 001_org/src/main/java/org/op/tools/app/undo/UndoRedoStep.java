/*
 * A reversible action; undo must reverse what redo applies, and redo must reapply it.
 */
package org.op.tools.app.undo;

public interface UndoRedoStep {
	void redo();

	void undo();
}
