package ncase.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ncase.util.NCaseUI;

/**
 * Factory to create SSL sockets to communicate with a server.
 *
 */
public class SSLSocketMaker
{
   /**
    * Hold the certificates chain
    * Map server:port --> X509Certificate[]
    */
   private static final Hashtable chainCache = 
      new Hashtable();

   /**
    * Only static methods are offered; the private constructor keeps instances from being made.
    */
   private SSLSocketMaker() {}     
   
   /*****************
    * Build an SSL Socket for the given server and port
    *
    * @param server
    * @param port
    * @return socket
    * @throws Exception
    ****************/
   public static SSLSocket createSocket(String server, int port)
   throws Exception
   {
      SocketFactory factory;
      
      // A KeyStore containing trusted certs, or null indicating
      // use the default SSL socket factory
      KeyStore ks = getKeyStore();

      // With no readable trust store the platform default factory is used, so the caching trust
      // manager is not installed and getChain finds nothing for this server.
      if ( ks==null ) {
         factory = SSLSocketFactory.getDefault();
      } else { 
         // Here if there is a keystore with certificates.
         // First, get a default copy of the "theTrustManager"
         SSLContext ctx;
         KeyManagerFactory kmf;
         KeyStore ksKeys;
         char[] passwd;
         TrustManagerFactory tmf;
         String keyStoreFile;
         boolean mutualAuth;

         // Every socket gets a fresh TLS context, so the trust manager below captures the chain
         // for this server and port only.
         ctx = SSLContext.getInstance("TLS");

         // init(ks) must run before getTrustManagers, and the first manager is assumed to be an
         // X509TrustManager.
         tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());

         // NOW get all the certs we have and put them into a TrustManagerFactory
         tmf.init(ks); // SIDE EFFECT

         // Obtain a set of callbacks where we pull some action. 
         X509TrustManager defaultTrustManager = (X509TrustManager)
            tmf.getTrustManagers()[0];

         // This lets us make a custom callback. 
         TrustManager tm1 = new MyTrustManager(
            defaultTrustManager, server+":"+port); // SIDE-EFFECT

         // Do we want mutual authentication?
         // Check to see if we have a client key
         keyStoreFile = NCaseUI.getString("server.ks.path", 
                                          NCaseUI.getUserRoot()+
                                          "security"+
                                          NCaseUI.getFileSeparator()+
                                          "pjcerts");
         File fileKeyStore = new File( keyStoreFile );
         // Mutual authentication is chosen only by whether the client key store file exists; a
         // missing file quietly falls back to one-way authentication.
         mutualAuth = fileKeyStore.isFile();

         if ( mutualAuth ) {
            // if we have client keys do mutual auth
            passwd = NCaseUI.getString("server.ks.pw", "changeit").toCharArray();

            ksKeys = KeyStore.getInstance("JKS");
            // The key store password also unlocks the private keys in kmf.init, so both must
            // match.
            ksKeys.load(new FileInputStream(fileKeyStore), passwd);

            kmf = KeyManagerFactory.getInstance("SUNX509");
            kmf.init(ksKeys, passwd);

            // A null SecureRandom lets the platform choose its default source of randomness.
            ctx.init(kmf.getKeyManagers(), new TrustManager[]{tm1}, null);
         } else {
            // one way auth
            ctx.init(null, new TrustManager[]{tm1}, null);
         }
         // Get the Factory
         factory = ctx.getSocketFactory();
      }

      // Build the socket
      return (SSLSocket) factory.createSocket( server, port );
   }


   /*****************
    getChain - get certificate chain
   * @param serverport
   * @return X509Certificate[]
   ****************/
   public static X509Certificate[] getChain(
      String serverport )
   {
      X509Certificate[] x509s;
      
      // Returns null until a handshake through createSocket has reached checkServerTrusted for
      // this exact "server:port" key.
      x509s = (X509Certificate[]) chainCache.get(
         serverport );
      return( x509s );
   }
  
   /*************
    addX509Certificate - cache new certificate
    
   Add to the in memory cache and also to the 
   users local persistent cache the supplied certificate
   accessible via its alias.

   * @param alias
   * @param cert
   * @throws Exception
   *************/
   public static void addX509Certificate(
      String alias,
      X509Certificate cert )
   throws Exception
   {
      KeyStore ks;

      ks = getKeyStore();
      // With no readable store a new empty one is made, so writing it out below replaces any
      // unreadable file with a store holding only this certificate.
      if ( ks==null ) {
         NCaseUI.trace("SSLSocketMaker",
                       "addX509Certificate to new store", 3);
         // Create an empty one if not present.
         ks= KeyStore.getInstance( KeyStore.getDefaultType() );
         ks.load( null, null );
      }
      // And add the new alias into it.
      ks.setCertificateEntry( alias, cert ); // In memory store

      // And store it in a file...
      File file = getLocalKeyStore();
      // The parent directory may not exist on first use; mkdirs makes the whole path.
      if ( ! file.getParentFile().isDirectory() ) {
         file.getParentFile().mkdirs();
      }

      OutputStream fos;
      // The file is overwritten in full with the whole store, not appended to.
      fos = new FileOutputStream( file );
      // This password must equal the one getKeyStore loads with, or the next load fails and the
      // store reads as null.
      char[] pw = NCaseUI.getString("pjcerts.pw", "changeit").toCharArray();
      ks.store( fos, pw ); 
      fos.close();
   }

   /******
    getLocalKeyStore - get keystore file
    * @return File
    ******/
   private static File getLocalKeyStore()
   {
      String sep = NCaseUI.getFileSeparator();
      // The per-user trusted store sits under the home directory, apart from the server key store
      // path.
      return new File(
         NCaseUI.getUserHome()+sep+".PjSecurity"+sep+"trustedcerts");
   }

   /*****************
    make a keystore from trusted certs file.

    The user's local trusted certs file is used if present.
    Otherwise the path <java.home>/lib/security/cacerts is the default
    cacert file so there is no need for any user intervention.

   * @return KeyStore, null if the file could not be opened
   ****************/

   public static KeyStore getKeyStore()
   {
      KeyStore keyStore;
      InputStream is;
      char[] passwd;
      String sep;

      File file = getLocalKeyStore();
      // The platform cacerts file is read only when the user store is absent, never merged with
      // it.
      if ( ! file.isFile() ) {
         // get the default file.
         sep = NCaseUI.getFileSeparator();
         file = new File( System.getProperty("java.home")+ sep+
                          "lib"+ sep + "security"+sep+"cacerts" );
      }
        
      keyStore = null;
      // Any failure, whether a missing file, a bad password or a corrupt store, is swallowed and
      // yields null; the stream is not closed if load throws.
      try {
         is = new FileInputStream( file );
            
         // Now get the File and load it into a keystore.
         keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
         passwd = NCaseUI.getString("pjcerts.pw", "changeit").toCharArray();
         keyStore.load( is, passwd );
         is.close();
      }
      catch ( Exception ee ) {
      }
      return ( keyStore );
   }


   /**
    * internal class for handling trust issues.
    *
    * Caches every chain the server presents, then defers to the
    * default trust manager which throws if the chain is not trusted.
    */
   private static class MyTrustManager implements X509TrustManager
   {
      private String hostPort;
      private X509TrustManager trustManager;

      /**
       * MyTrustManager ctor
       * @param trustManager
       * @param hostPort
       */
      MyTrustManager(
         X509TrustManager trustManager,
         String hostPort)
      {
         this.trustManager = trustManager;
         this.hostPort = hostPort;
      }

      /**
       * 
       * 
       * @return X509Certificate[]
       * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
       */
      public X509Certificate[] getAcceptedIssuers()
      {
         // The platform asks for the trusted issuers once the chain is trusted.
         return trustManager.getAcceptedIssuers();
      }

      /**
       * 
       * @param chain
       * @param authType
       * @throws CertificateException
       * @see javax.net.ssl.X509TrustManager#checkClientTrusted(
       *      X509Certificate[], java.lang.String)
       */
      public void checkClientTrusted(
         X509Certificate[] chain,
         String authType )
      throws CertificateException
      {
         throw new UnsupportedOperationException();
      }
        
      /**
       * 
       * 
       * @param chain
       * @param authType
       * @throws CertificateException
       * @see javax.net.ssl.X509TrustManager#checkServerTrusted(
       *      X509Certificate[], java.lang.String)
       */
      public void checkServerTrusted(
         X509Certificate[] chain,
         String authType) 
      throws CertificateException
      {
         // Remember the chain for this server:port, then let the
         // default trust manager decide.
         chainCache.put(hostPort, chain);
         // The chain is cached before the check, so getChain also returns chains the default
         // manager went on to reject.
         trustManager.checkServerTrusted(chain, authType);
      }
   }

   /**
    * create an ssl server socket.
    *
    * @param port
    * @param backlog
    * @return SSLServerSocket
    * @throws Exception
    */
   public static SSLServerSocket makeSSLServerSocket(
      int port,
      int backlog)
   throws Exception
   {
      String keyStoreFile = NCaseUI.getString("server.ks.path", 
                                              NCaseUI.getUserRoot()+
                                              "security"+
                                              NCaseUI.getFileSeparator()+
                                              "pjcerts");
      char[] passphrase = NCaseUI.getString("server.ks.pw", "changeit").toCharArray();

      File keyStore = new File(keyStoreFile);
            
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(new FileInputStream(keyStore), passphrase);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
      kmf.init(ks, passphrase);

      SSLContext sslc = SSLContext.getInstance("TLS");
      // A null trust manager array makes the platform defaults apply; client certificates are not
      // checked here.
      sslc.init(kmf.getKeyManagers(), null, null);

      SSLServerSocketFactory ssf = sslc.getServerSocketFactory();
      return (SSLServerSocket) 
         ssf.createServerSocket(port, backlog);
   }
   
}
