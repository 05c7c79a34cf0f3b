/*
 * Declares one operation: scroll an implementing view to an int value.
 */
package com.lt.gui;

public interface MultiPageLetter {

  public void scrollTo(int value);


}
