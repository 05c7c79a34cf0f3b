package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Stand-in for the JDK's internal Windows look-and-feel tree UI, which is not visible to
 * applications: the basic tree UI under the same name, so that QueryTree can tell it apart.
 */
public class WindowsTreeUI extends BasicTreeUI {
}
