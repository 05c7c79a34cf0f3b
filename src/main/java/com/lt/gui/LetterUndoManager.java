/*
 * Adds each edit reported through undoableEditHappened, so UndoManager's undo and redo can act on
 * it.
 */
package com.lt.gui;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

public class LetterUndoManager extends UndoManager {

  /**
   * ID
   */
  private static final long serialVersionUID = 20080901171925L;

  public void undoableEditHappened(UndoableEditEvent e) {

    addEdit(e.getEdit());

  }

}
