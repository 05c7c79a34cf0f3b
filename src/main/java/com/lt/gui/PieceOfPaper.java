/*
 * Declares an empty interface with no methods of its own.
 */
package com.lt.gui;

public interface PieceOfPaper {
}
