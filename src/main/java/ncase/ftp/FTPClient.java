package ncase.ftp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FTP client: the connection is opened by the constructor, and every command that the server
 * refuses throws an FTPException with the server's reply and reply code. The protocol is handed
 * on to Apache commons-net.
 */
public class FTPClient {

    /**
     * The control port used when the host names none.
     */
    public static final int CONTROL_PORT = 21;

    /**
     * Subclassed only to reach the protected data connection opener used by dir.
     */
    private Client ftp = new Client();
    private String remoteHost;

    /**
     * Connects to the host, given as "host" or "host:port" as it stands in an ftp:// URL.
     */
    public FTPClient(String remoteHost) throws IOException, FTPException {
      // "pacs:2121" gives host "pacs" and port 2121; no colon, or more than one colon, keeps the
      // whole string and port 21. A port that is not a number throws NumberFormatException.
      this(hostPart(remoteHost), portPart(remoteHost));
    }

    public FTPClient(String remoteHost, int controlPort) throws IOException, FTPException {
      this.remoteHost = remoteHost;
      ftp.connect(remoteHost, controlPort);
      // A refused greeting (reply 400 or above) throws before any login.
      check(ftp.getReplyCode());
      // Passive mode by default; setConnectMode can change it.
      ftp.enterLocalPassiveMode();
    }

    private static String hostPart(String host) {
      int i = host.indexOf(':');
      return (i < 0 || i != host.lastIndexOf(':')) ? host : host.substring(0, i);
    }

    private static int portPart(String host) {
      int i = host.indexOf(':');
      return (i < 0 || i != host.lastIndexOf(':'))
        ? CONTROL_PORT : Integer.parseInt(host.substring(i + 1));
    }

    public String getHost() {
      return remoteHost;
    }

    /**
     * Sets the read timeout in milliseconds on the control connection and on later data
     * connections; 0 waits for ever.
     */
    public void setTimeout(int millis) throws IOException {
      ftp.setSoTimeout(millis);
      ftp.setDataTimeout(java.time.Duration.ofMillis(millis));
    }

    public void setConnectMode(FTPConnectMode mode) {
      if (mode == FTPConnectMode.ACTIVE)
        ftp.enterLocalActiveMode();
      else
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException, FTPException {
      if (!ftp.login(user, password))
        throw failure();
    }

    public void setType(FTPTransferType type) throws IOException, FTPException {
      if (!ftp.setFileType(type == FTPTransferType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE))
        throw failure();
    }

    /**
     * The names in a directory (NLST).
     */
    public String[] dir(String dirname) throws IOException, FTPException {
      return dir(dirname, false);
    }

    /**
     * The names in a directory (NLST), or with full set the server's long listing lines (LIST)
     * as they come. A server that answers 450 or 550 ("no files") gives an empty array.
     */
    public String[] dir(String dirname, boolean full) throws IOException, FTPException {
      // Null when the server refuses the command or no data connection opens.
      Socket data = ftp.openData(full ? "LIST" : "NLST", dirname);
      if (data == null) {
        int code = ftp.getReplyCode();
        if (code == FTPReply.FILE_ACTION_NOT_TAKEN || code == FTPReply.FILE_UNAVAILABLE)
          return new String[0];
        throw failure();
      }
      Vector lines = new Vector();
      // Lines are decoded in the control connection's encoding.
      BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream(), ftp.getControlEncoding()));
      try {
        String line;
        while ((line = in.readLine()) != null)
          lines.addElement(line);
      }
      finally {
        // The data socket must close before completePendingCommand, which waits for the server's
        // final reply.
        data.close();
      }
      if (!ftp.completePendingCommand())
        throw failure();
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
    }

    public byte[] get(String remoteFile) throws IOException, FTPException {
      return get(remoteFile, null, false, -1);
    }

    public byte[] get(String remoteFile, FTPListener listener) throws IOException, FTPException {
      return get(remoteFile, listener, false, -1);
    }

    /**
     * Fetches a file, telling the listener the running byte count; gz unzips a gzip file.
     */
    public byte[] get(String remoteFile, FTPListener listener, boolean gz) throws IOException, FTPException {
      return get(remoteFile, listener, gz, -1);
    }

    /**
     * As get(remoteFile, listener, gz), but reads no more than maxBytes of the file when that is
     * not negative, and then ends the transfer.
     */
    public byte[] get(String remoteFile, FTPListener listener, boolean gz, int maxBytes)
        throws IOException, FTPException {
      InputStream in = ftp.retrieveFileStream(remoteFile);
      if (in == null)
        throw failure();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      boolean all = true;
      try {
        byte[] buf = new byte[8192];
        int n;
        // With a limit, each read asks only for what is left: maxBytes 10000 reads 8192, then
        // 1808, then asks for 0 and stops.
        while ((n = in.read(buf, 0, maxBytes < 0 ? buf.length : Math.min(buf.length, maxBytes - out.size()))) > 0) {
          out.write(buf, 0, n);
          if (listener != null)
            listener.ftpSoFar(out.size());
        }
        // all is true only when the stream ended (-1); stopping at the limit leaves n at 0.
        all = (n < 0);
      }
      finally {
        in.close();
      }
      // A transfer cut short is answered 426 by most servers, which is not a failure here.
      if (!ftp.completePendingCommand() && all)
        throw failure();
      byte[] data = out.toByteArray();
      if (!gz)
        return data;
      // Unzipping starts only after the transfer is complete; data that is not gzip throws an
      // IOException.
      GZIPInputStream zin = new GZIPInputStream(new ByteArrayInputStream(data));
      out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = zin.read(buf)) > 0)
        out.write(buf, 0, n);
      zin.close();
      return out.toByteArray();
    }

    /**
     * The file as a stream. The transfer is complete when this returns, so available() gives
     * the whole length and the connection is free for the next command.
     */
    public InputStream getInputStream(String remoteFile) throws IOException, FTPException {
      // The whole file is held in memory.
      return new ByteArrayInputStream(get(remoteFile));
    }

    /**
     * Ends the reading of a stream from getInputStream before its end.
     */
    public void sendAbort(InputStream in) throws IOException {
      in.close();
    }

    public void put(String localPath, String remoteFile) throws IOException, FTPException {
      InputStream in = new FileInputStream(localPath);
      try {
        put(in, remoteFile);
      }
      finally {
        in.close();
      }
    }

    public void put(byte[] bytes, String remoteFile) throws IOException, FTPException {
      put(new ByteArrayInputStream(bytes), remoteFile);
    }

    private void put(InputStream in, String remoteFile) throws IOException, FTPException {
      if (!ftp.storeFile(remoteFile, in))
        throw failure();
    }

    public void chdir(String dir) throws IOException, FTPException {
      if (!ftp.changeWorkingDirectory(dir))
        throw failure();
    }

    public void mkdir(String dir) throws IOException, FTPException {
      if (!ftp.makeDirectory(dir))
        throw failure();
    }

    public void rmdir(String dir) throws IOException, FTPException {
      if (!ftp.removeDirectory(dir))
        throw failure();
    }

    public void delete(String remoteFile) throws IOException, FTPException {
      if (!ftp.deleteFile(remoteFile))
        throw failure();
    }

    /**
     * The text of the server's PWD reply, which holds the directory in double quotes, e.g.
     * "/home/u" is current directory.
     */
    public String pwd() throws IOException, FTPException {
      check(ftp.pwd());
      // Drops the three digit code and its space: '257 "/home/u" is current directory' gives
      // '"/home/u" is current directory'.
      return ftp.getReplyString().substring(4).trim();
    }

    public void quit() throws IOException, FTPException {
      try {
        ftp.logout();
      }
      finally {
        // Runs even when logout fails, so the socket is always closed.
        ftp.disconnect();
      }
    }

    private void check(int reply) throws FTPException {
      // 4xx and 5xx replies are refusals; lower codes pass.
      if (reply >= 400)
        throw failure();
    }

    private FTPException failure() {
      return new FTPException(ftp.getReplyString().trim(), String.valueOf(ftp.getReplyCode()));
    }

    /**
     * Opens data connections for the listing commands, whose lines are handed back as the
     * server sends them.
     */
    private static class Client extends org.apache.commons.net.ftp.FTPClient {

      Socket openData(String command, String arg) throws IOException {
        return _openDataConnection_(command, arg);
      }
    }
}
