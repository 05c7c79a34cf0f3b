package ncase.net;

/**
 * A callback method used by PortMapper when a new 
 * socket is accepted
 */
public interface InetListener
{
   /**
    * Called when a service has been started for an incoming socket
    */
   public void serviceStarted(
      InetServiceThread worker
   );

   /**
    * Called when no service could be started for an incoming socket
    */
   public void serviceError(
      String remoteHost,
      int service,
      String message
   );
}
