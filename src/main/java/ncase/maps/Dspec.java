/*
 * Wraps a native library, loaded when the class initializes, behind an integer handle that init
 * gets from the native side by passing it the listener. In threaded mode init also starts a thread
 * that runs the native start call. reply and buttonPress forward to native code only while the
 * handle is nonzero, and dispose destroys the handle and sets it to zero so later forwarding calls
 * do nothing.
 */
package ncase.maps;

public class Dspec
   implements Runnable
{
   private int dspecHandle;

   public native int dspecInit(Object tc);
   public native void dspecStart(int ds);
   public native void dspecDestroy(int ds);
   public native void dspecReply(int ds, String s);
   public native void dspecMouseEvent(int ds, int button, int x, int y);


   public void init(DspecListener tc, boolean threadedMode, String[] argv)
   {
      dspecHandle = dspecInit(tc);

      if (threadedMode) {
          // run() blocks in dspecStart on this new thread; when threadedMode is false, nothing
          // here calls run.
          new Thread(this).start();
      }
   }

   public int getHandle() {
      return dspecHandle;
   }

   public void dispose() {
      if (dspecHandle != 0) {
          dspecDestroy(dspecHandle);
      }
      dspecHandle = 0;
   }

   public void run() {
      if (dspecHandle != 0) {
          dspecStart(dspecHandle);
      }
      System.out.println("Dspec returned from dspecStart");
   }

   public void reply(String s)
   {
      if (dspecHandle != 0) {
          dspecReply(dspecHandle, s);
      }
   }

   public void buttonPress(int button, int x, int y) {
      if (dspecHandle != 0) {
          dspecMouseEvent(dspecHandle, button, x, y);
      }
   }

   static {
      System.loadLibrary("nvtv");
   }
}
