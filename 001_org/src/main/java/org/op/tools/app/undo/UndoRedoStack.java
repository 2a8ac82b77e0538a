/*
 * Keeps an undo/redo history. Undo moves a step onto the redo stack and redo moves it back.
 */
package org.op.tools.app.undo;

import java.util.Stack;

public class UndoRedoStack {

	private Stack<UndoRedoStep> undoStack = new Stack<>();
	private Stack<UndoRedoStep> redoStack = new Stack<>();

	public void push(UndoRedoStep step) {
		this.undoStack.push(step);
		// Clearing redo stops redo from replaying steps that no longer follow the new change.
		this.redoStack.clear();
	}

	public void redo() {
		if (redoStack.isEmpty()) {
			return;
		}
		UndoRedoStep step = redoStack.pop();
		step.redo();
		undoStack.push(step);
	}

	public void undo() {
		if (undoStack.isEmpty()) {
			return;
		}
		UndoRedoStep step = undoStack.pop();
		step.undo();
		redoStack.push(step);
	}
}
