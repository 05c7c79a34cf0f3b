package ncase.notify;

/**
* An applet that can show status updates
 */
public interface ScriptApplet
{
   /**
    * Applet status update
    * @param status
    */
   public void statusUpdate(String status);
}
