package com.zallalio.gui;

/**
 * Receives the outcome of a WarningWindow message.
 */
public interface WarningListener
{

   /**
    * fired when the warning window confirms the warning message,
    * either by user interaction or automatically after a timeout
    */
   void confirmAction();

   void cancelAction();
}
