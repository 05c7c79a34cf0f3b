/*
 * Contract for the workers that PortMapper loads by class name and hands each accepted socket to.
 */
package ncase.net;

import java.net.Socket;

public interface InetServiceThread
{
   /**
    * Input was reset after protocol detection, so reading starts at the first received bytes.
    */
   public void start( Socket sock );

   public void setDebug( boolean debug );
}
