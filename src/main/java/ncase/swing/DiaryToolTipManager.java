package ncase.swing;

import java.awt.Component;

/**
 Interface for components that can show diary tool tips on behalf of a source component.
*/
public interface DiaryToolTipManager {
  /// show
  public void showDiaryToolTip(Component source, int x, int y, String text);
}
