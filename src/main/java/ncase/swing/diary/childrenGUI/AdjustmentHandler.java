package ncase.swing.diary.childrenGUI;

import java.awt.event.AdjustmentListener;

/**
 * Empty class for Adjustment Handlers. Override any method you need.
 */
public abstract class AdjustmentHandler implements AdjustmentListener {
}
