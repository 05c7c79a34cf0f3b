/*
 * Declares the commands and notifications that the toolbar and page browser send to their
 * registered listener, LetterPanel: letter file and edit commands, inserting content into the
 * focused part, header and footer toggles, focus and text-style reports, replace information, and
 * page adding, removal and navigation.
 */
package com.lt.gui;

import java.awt.Color;

public interface LetterPanelListener
{
  public void newLetterAction();
  /**
   * LetterPanel accepts "server" or "file" as the mode, and uses fileName as the suggested file
   * name and the letter's id.
   */
  public void saveLetterAction(String saveMode, String fileName);
  public void loadLetterAction(String loadMode);
  public void undoAction();
  public void redoAction();
  
  public void printAction();
  public void pageBwrAction(boolean pageBrowse);
  
  public void cuteAction();
  public void pasteAction();

  public void addImageAction(boolean replace);
  public void addCheckBoxLetterAction(String imgName, boolean selected, int h, int w);
  public void addTextFieldLetterAction(String name, String defText, int x, int y);
  public void addTextAreaAction(String text, int x, int y);
  public void addTableAction(int x, int y, int h, int w);
  public void tableAction(int x, int y, int h, int w);

  public void addReplaceAction();
  public void replaceTextAction(String replaceTag, String replacement, int begin, int len);
  public void replaceImageAction(String replaceTag, int[] imgSizeParam, int h, int w);

  public void addHeaderAction(boolean header);
  public void addFooterAction(boolean footer);
  public void changeTextAction(String family, int size, Color fore, boolean bold, boolean italic, boolean under);
  /**
   * Reports the page and part that later insert and style commands act on.
   */
  public void gainFocusAction(Object page, Object part);
  public void lostFocusAction(Object page, Object part);
  public void getTextInfo(String family, int size, Color fore, boolean bold, boolean italic, boolean under);

  public void getReplaceTextInfo(String match, String replace);
  public void getReplaceImageInfo(String replace, int height, int width);
  
  public void addPage();
  public void removePage();
  /**
   * src names the component the change came from, so the receiver can update only the other views.
   */
  public void changePage(Object src, int pageIndex);
  public void updatePage(Object source);
  
  public void scrollNext();
  public void scrollBack();
}
