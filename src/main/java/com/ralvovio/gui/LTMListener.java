/*
 * Callbacks reporting a created or loaded letter panel, or that template management was canceled.
 */
package com.ralvovio.gui;

import com.lt.gui.LetterPanel;

public interface LTMListener {

    void templatePanelCreated(LetterPanel letterPanel);

    void templatePanelLoaded(LetterPanel letterPanel);

    void templateManagerCanceled(boolean hasCanceled);
}
