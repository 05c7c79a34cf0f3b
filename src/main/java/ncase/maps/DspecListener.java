/*
 * Declares the callbacks that Dspec.init hands to the native side: display data as byte arrays,
 * prompts, busy state, commands, a client menu and an event queue with replies.
 */
package ncase.maps;

/**
 * Receives the messages sent by the native dspec library.
 */
public interface DspecListener
{
   public void showColorBar();
   public void refreshTvData(byte[] data);
   public void refreshOverlayData(byte[] data);

   public void setMapsFont(int fontID);
   public void setBusy(int on, int hand);
   
   public void createPrompt(int id, int x, int y, int color, String font);
   public void setPrompt(String text);

   public void doCommand(String s);
   
   public void createClientMenu(String text);
   public void removeClientMenu();
   public Object getNextQueuedEvent();
   public void qReply(String reply);

}
