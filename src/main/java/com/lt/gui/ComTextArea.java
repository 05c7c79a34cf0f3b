/*
 * An empty class with no fields or methods.
 */
package com.lt.gui;

public class ComTextArea
{
}
