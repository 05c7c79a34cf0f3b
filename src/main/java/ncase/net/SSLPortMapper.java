package ncase.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

public class SSLPortMapper 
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
   private SSLServerSocket ssl = null;

   private static final Integer createLock = new Integer(0);
   private static boolean hasAttemptedToCreateCerts = false;

   public SSLPortMapper(
      int port,
      int back
   )
      throws IOException
  {
     this.port = port;
     String path  = NCaseUI.getString("server.ks.path", 
         NCaseUI.getUserRoot()+"security"+
         NCaseUI.getFileSeparator()+"pjcerts" );
     char[] passwd = NCaseUI.getString("server.ks.pw", 
        "changeit").toCharArray();

     File pjcerts = new File( path );
     synchronized( createLock )
     {
        if ( ! pjcerts.isFile() )
        {
           if ( hasAttemptedToCreateCerts )
           {
              throw new IOException(
                  "You must create an SSL certificate using keytool");
           }
           String host = "localhost";
           try 
           {
              host = InetAddress.getLocalHost().getCanonicalHostName();
           }
           catch ( Exception e ) {}
               
           System.out.println("SSLPortMapper init: Attempting to make "+
           "Self-Signed SSL certificate for "+host);
           hasAttemptedToCreateCerts = true;
           pjcerts.getParentFile().mkdirs();
           String keytoolPath = 
              System.getProperty("java.home")+
                 NCaseUI.getFileSeparator()+"bin"+
                 NCaseUI.getFileSeparator()+"keytool";
           // Shown to the user on failure, so the password is not included
           String keygenCmd = keytoolPath+
                 " -genkey"+
              " -keystore \""+path+"\""+
              " -keyalg rsa"+
              " -alias pj"+
                 " -storepass <server.ks.pw>"+
                 " -keypass <server.ks.pw>"+
              " -dname \"CN="+host+
                 ", OU=PJ-SSL-SELFCERT, O=Example Org, L=Sampletown, S=Sampleshire, C=GB"+
                 "\"";
           try
           {
              String[] keygenArray = new String[]
              {
                 keytoolPath,
                 "-genkey",
                 "-keystore",
                 path,
                 "-keyalg", 
                 "RSA",
                 "-alias",
                 "pj",
                 "-storepass",
                 new String(passwd),
                 "-keypass",
                 new String(passwd),
                 "-dname",
                 "CN="+host+
                    ", OU=PJ-SSL-SELFCERT, O=Example Org, L=Sampletown, S=Sampleshire, C=GB"
              };
              Process p = 
                 Runtime.getRuntime().exec( keygenArray );
              int exit = 0;
                 
              if ( ( exit = p.waitFor() ) != 0 ) 
              {
                 if ( ! pjcerts.isFile() )
                 {
                    throw new IOException(
                       "Create certificate failed: keytool returned <"+exit+">");
                 }
              }
              System.out.println( "SSLPortMapper init: Made Self-Cert ok" );
           }
           catch ( Exception e )
           {
              System.out.println(
                 "SSL Error: No Key store and could not create one\n"+
                 "You will need to create one manually using...\n\n"+
                 keygenCmd ); 
              throw new IOException(
                 "SSL requires a certificate store:"+e);
           }
        }
     }
     try
     {
        KeyStore ks = KeyStore
           .getInstance( "JKS" );
        ks.load( new FileInputStream( pjcerts ), passwd );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
        kmf.init(ks,passwd);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init( kmf.getKeyManagers(), null, null );
        SSLServerSocketFactory sf = ssl.getServerSocketFactory(); 
        this.ssl = (SSLServerSocket)sf.createServerSocket( port, back );
     }
     catch ( Exception e )
     {
        throw new IOException("SSLPortMapper init:"+e);
     }
  }

  public void setDebug( boolean debug )
  {
     this.debug = debug;
  }

  public Socket accept() 
     throws IOException, SocketException
  {
     if ( ssl == null )
        throw new SocketException("Socket not Created");
     if ( ssl.isClosed() )
        throw new SocketException("Socket is closed");
     if ( ! ssl.isBound() )
        throw new SocketException("Socket is not bound yet");
     return new ApplicationSocket( this,
        (SSLSocket)ssl.accept() );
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
    * Determine if this socket is an SSL connection.
    * @param obj The Socket class for which to determine if it's an SSL socket.
    * @return True if this is an SSL socket else false.
    */
   public static boolean isSSLSocket(
       Object obj
   ) 
   {
       return (obj instanceof ApplicationSocket);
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
      private final SSLPortMapper mapper;

      public InetService(
         SSLPortMapper mapper,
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
         String remoteHost = theSocket.getRemoteHost();
         int protocol = UNKNOWN;

         // First complete the SSL handshake.
         try
         {
            theSocket.startHandshake();
         }
         catch ( Exception e )
         {
            System.out.println("SSLPortMapper handshake failed:"+e);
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
         // Then identify the protocol.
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
    private SSLSocket sock;
      private BufferedInputStream in;
    private BufferedOutputStream out;
      private byte[] fingerPrint;
      private final SSLPortMapper mapper; 

      public ApplicationSocket(
          SSLPortMapper mapper,
          SSLSocket sock
      )
         throws SocketException
      {
        super();
        this.mapper = mapper;
        in = null;
        out = null;
        fingerPrint = new byte[8];
        this.sock = sock;
      }

      public void startHandshake()
         throws IOException
      {
          sock.setWantClientAuth(false);
          sock.startHandshake();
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
         while ( count > 0 && count < fingerPrint.length &&
                 ! ( count >= 2 &&
                     fingerPrint[0] == '\r' && fingerPrint[1] == '\n' ) )
         {
            int n = inStream.read( fingerPrint, count,
               fingerPrint.length - count );
            if ( n < 0 )
               break;
            count += n;
         }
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
            "SSLPortMapper:channel was closed before protocol analysed");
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
        in = new BufferedInputStream(sock.getInputStream(),4096);
        return in;
    }

    public OutputStream getOutputStream()
       throws IOException
    {
        if (out != null) return out;
        out = new BufferedOutputStream(sock.getOutputStream(),4096);
        return out;
    }

    public void bind( SocketAddress bindpoint )
       throws IOException
    {
       sock.bind(bindpoint);
    }

    public void connect( SocketAddress endpoint )
       throws IOException
    {
       sock.connect(endpoint);
    }

    public void connect( SocketAddress endpoint, int timeout )
       throws IOException
    {
       sock.connect(endpoint, timeout);
    }

    public SocketChannel getChannel()
    {
        return  sock.getChannel();
    }

    public InetAddress getInetAddress()
    {
        return sock.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return sock.getLocalAddress();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return sock.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return sock.getLocalSocketAddress();
    }

    public int getPort()
    {
        return sock.getPort();
    }

    public int getLocalPort()
    {
        return sock.getLocalPort();
    }

    public int getTrafficClass()
       throws SocketException
    {
       return sock.getTrafficClass();
    }

    public int getSoTimeout()
       throws SocketException
    {
       return sock.getSoTimeout();
    }

    public int getSoLinger()
       throws SocketException
    {
       return sock.getSoLinger();
    }

    public int getSendBufferSize()
       throws SocketException
    {
       return sock.getSendBufferSize();
    }

    public int getReceiveBufferSize()
       throws SocketException
    {
       return sock.getReceiveBufferSize();
    }

    public boolean getKeepAlive()
       throws SocketException
    {
       return sock.getKeepAlive();
    }

    public boolean getOOBInline()
       throws SocketException
    {
       return sock.getOOBInline();
    }

    public boolean getReuseAddress()
       throws SocketException
    {
       return sock.getReuseAddress();
    }

    public boolean getTcpNoDelay()
       throws SocketException
    {
       return sock.getTcpNoDelay();
    }

    public boolean isBound()
    {
       return sock.isBound();
    }

    public boolean isClosed()
    {
       return sock.isClosed();
    }

    public boolean isConnected()
    {
       return sock.isConnected();
    }

    public boolean isInputShutdown()
    {
       return sock.isInputShutdown();
    }

    public boolean isOutputShutdown()
    {
       return sock.isOutputShutdown();
    }

    public String getRemoteHost()
    {
        return getInetAddress().getHostAddress();
    }

    public void close() throws IOException
    {
        sock.close();
    }

    public void setTcpNoDelay( boolean on )
       throws SocketException
    {
       sock.setTcpNoDelay(on);
    }

    public void setSoTimeout( int timeout )
       throws SocketException
    {
       sock.setSoTimeout(timeout);
    }

    public void setSendBufferSize( int size )
       throws SocketException
    {
       sock.setSendBufferSize(size);
    }

    public void setReceiveBufferSize( int size )
       throws SocketException
    {
       sock.setReceiveBufferSize(size);
    }

    public void setKeepAlive( boolean on )
       throws SocketException
    {
       sock.setKeepAlive(on);
    }

    public void setReuseAddress( boolean on )
       throws SocketException
    {
       sock.setReuseAddress(on);
    }

    public void setOOBInline( boolean on )
       throws SocketException
    {
       sock.setOOBInline(on);
    }

    public void sendUrgentData( int value )
       throws IOException
    {
       sock.sendUrgentData(value);
    }

    public void setSoLinger( boolean on, int linger )
       throws SocketException
    {
       sock.setSoLinger(on, linger);
    }

    public void setTrafficClass( int tc )
       throws SocketException
    {
       sock.setTrafficClass(tc);
    }

    public void shutdownInput()
       throws IOException
    {
       sock.shutdownInput();
    }

    public void shutdownOutput()
       throws IOException
    {
       sock.shutdownOutput();
    }

    public String toString()
    {
        return "SSLPortMapper.ApplicationSocket["+sock.toString()+"]";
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
