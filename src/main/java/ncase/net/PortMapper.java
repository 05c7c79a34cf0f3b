package ncase.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.Date;

import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

public class PortMapper extends ServerSocket
{
   public static final int UNKNOWN = 0;
   public static final int DICOM = 1;
   public static final int HL7 = 2;
   public static final int HTTP = 3;

   private static final int MAX_INET_WAIT_SECS = 20;
   private int inetWaitTime = MAX_INET_WAIT_SECS;
   private boolean debug = false;
   private static final String[] serviceClasses = 
      new String[HTTP];

   private int port = -1;

   public PortMapper(
      int port,
      int back
   )
      throws IOException
  {
     super( port, back );
     this.port = port;
  }

  public void setDebug( boolean debug )
  {
     this.debug = debug;
  }

  public Socket accept() 
     throws IOException
  {
      if ( isClosed() )
         throw new SocketException("Socket is closed");
      if ( ! isBound() )
         throw new SocketException("Socket is not bound yet");
      ApplicationSocket acceptedSocket = 
         new ApplicationSocket( this, null );
      implAccept( acceptedSocket );
      return acceptedSocket;
  }
  
   /**
    * Accept a client connection, start a service and return the connected
    * Socket.
    */
   public Socket inetAccept( 
      InetListener inetListener
   )
      throws IOException
   {
      ApplicationSocket acceptedSocket = 
         (ApplicationSocket)accept(); 
      acceptedSocket.setSoTimeout( inetWaitTime * 1000 ); 
      new InetService(this,acceptedSocket,inetListener).start();
      return acceptedSocket;
   }

   /**
    * Associate a Service classname with the numerical constant.
    */
   public static void registerService( 
      int protocol,
      String serviceClass 
   )
      throws IOException
   {
      if ( protocol < DICOM || protocol > HTTP )
         throw new IOException(
            "Unknown protocol ("+protocol+") Cannot be registered");
      if ( serviceClasses[ protocol - 1] != null )
         throw new IOException(
            "Protocol ("+protocol+") service already registered");
      Object obj = null;
      try
      {
         obj = Class.forName( serviceClass ).newInstance();
      }
      catch( Exception e )
      {
         throw new IOException(
            "Protocol ("+protocol+") not registered:"+e); 
      }
      if ( ! ( obj instanceof InetServiceThread ) )
         throw new IOException(
            "Protocol ("+protocol+") cannot register this service class:"+
            serviceClass);
      serviceClasses[ protocol - 1 ] = serviceClass;
   }

   /**
    * Read enough of the start of the socket to determine the protocol and
    * start the required worker and pas the socket over.
    */
   private static class InetService 
      extends Thread 
   {
      private ApplicationSocket theSocket;
      private InetListener theListener;
      private final PortMapper mapper;

      public InetService(
         PortMapper mapper,
         ApplicationSocket acceptedSocket, 
         InetListener inetListener
      )
      {
         super();
         this.mapper      = mapper;
         theSocket        = acceptedSocket;
         theListener      = inetListener;
      }

      public void run()
      {
         String remoteHost = theSocket.getInetAddress().getHostAddress();
         int protocol = UNKNOWN;

         // First identify the protocol.
         try
         {
            protocol = theSocket.analyzeProtocol();
         }
         catch ( Exception e )
         {
            try 
            { 
               theSocket.close(); 
            } catch ( Exception ex ) {}
            if ( theListener != null )
               theListener.serviceError(
                  remoteHost,  
                  protocol, 
                  ""+e 
               );
            return;
         }
         // Then see if we know this protocol type.
         if ( protocol == UNKNOWN )
         {
            // This is sometimes connections that never ported data, i.e.
            // doing checks.... 
            try 
            { 
               theSocket.close(); 
            } catch ( Exception e ) {}
            if ( theListener != null )
               theListener.serviceError(
                  remoteHost,  
                  protocol,
                  "Unknown Protocol:"+theSocket.getFingerPrint()
               );
            return;
         }
         // Then see if we have installed a service for this protocol type.
         else if ( serviceClasses[ protocol-1 ] == null )
         {
            try 
            { 
               theSocket.close(); 
            } catch ( Exception e ) {}
            if ( theListener != null )
               theListener.serviceError(
                  remoteHost,  
                  protocol,
                  "No Service Installed"
               );
            return;
         }

         InetServiceThread service = null;

         try
         {
            service = (InetServiceThread)Class.
               forName( serviceClasses[ protocol - 1 ]).newInstance();
            service.setDebug( mapper.debug );
            if ( protocol == DICOM )
            {
               try
               {
                  NCaseUI.addService( mapper.port, (Thread) service );
               }
               catch ( Exception e )
               {
                  e.printStackTrace();
               }
            }
         }
         catch ( Exception e )
         { 
            if ( theListener != null )
               theListener.serviceError(
                  remoteHost,
                  protocol,
                  "No Service:"+e
               );
            try 
            { 
               theSocket.close(); 
            } catch ( Exception ex ) {}
            return;
         }
         // This might never exit.
         service.start( theSocket );
         if ( theListener != null )
         {
            theListener.serviceStarted( service );
         }
      }
   }

   private static class ApplicationSocket 
      extends Socket
   {
      private BufferedInputStream in;
      private byte[] fingerPrint;
     private final PortMapper mapper; 

      public ApplicationSocket(
          PortMapper mapper,
          SocketImpl impl 
      )
         throws SocketException
      {
     super(impl);
     this.mapper = mapper;
         in = null;
         fingerPrint = new byte[8];
      }

   public int analyzeProtocol()
       throws IOException
   {
         if ( in != null )
            throw new IOException("Cannot analyse open channel");

         int proto = UNKNOWN;
         InputStream inStream = getInputStream();
         inStream.mark(fingerPrint.length+1);
         int count = inStream.read( fingerPrint );
         if ( count != fingerPrint.length )
         {
            // Check for telnet connection..
            if ( count >= 2 &&
                 fingerPrint[0] == '\r' && fingerPrint[1] == '\n' )
            {
               sendTerminalMessage();
               try { inStream.close(); } catch (Exception e) {}
               in = null;
               throw new IOException("Telnet detected");
            }
            try { inStream.close(); } catch( Exception e ) {}
            in = null;
            if ( count < 0 )
               throw new IOException(
            "PortMapper:channel was closed before protocol analysed");
            else
               throw new IOException("Portmapper:Cannot analyse channel[ "+
                  count + " of "+fingerPrint.length+" ]:"+getFingerPrint());
         }
         else if ( fingerPrint[0] == 1 && 
                   fingerPrint[1] == 0 )
         {
            proto = DICOM;
         }
         else
         {
            String startString = new String(fingerPrint );
            if (startString.startsWith("MSH|" ) ||
                startString.startsWith("\u000bMSH|" ) )
            {
               proto = HL7;
            }
            else if ( startString.startsWith("GET " ) ||
                startString.startsWith("HEAD " ) ||
                startString.startsWith("POST " ) ||
                startString.startsWith("PUT " ) || 
                startString.startsWith("DELETE " ) || 
                startString.startsWith("TRACE " ) || 
                startString.startsWith("OPTIONS " ) || 
                startString.startsWith("CONNECT " )) 
            {
               proto = HTTP;
            }
         }
         inStream.reset(); 
         return proto;
      }

      private void sendTerminalMessage()
      {
         try
         {
            OutputStream out = getOutputStream();
            out.write((new StringBuffer())
                  .append("PJ IIS(").append(NCaseUI.getVersion()).append(") @")
                  .append(" ").append(new Date(System.currentTimeMillis()))
                  .append(" Since:").append(new Date(PJRuntime.getStartedAt()))
                  .append("\r\n")
                  .toString().getBytes());
            out.flush();
            out.close();
         }
         catch( Exception e ) 
         {
         }
      }

      public InputStream getInputStream()
         throws IOException
    {
        if (in != null) return in;
        in = new BufferedInputStream(super.getInputStream(),4096);
        return in;
    }

      public String getFingerPrint()
      {
         String str = "";
         for ( int i=0;i<fingerPrint.length;i++)
            str += "<0x"+Integer.toHexString(fingerPrint[i]&0xFF)+">";
         return str;
      }
   }
}
