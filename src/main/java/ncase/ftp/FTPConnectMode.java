package ncase.ftp;

/**
 * The data connection modes of an FTPClient: PASV (the default, the client connects to the
 * server) or ACTIVE (the server connects back to the client).
 */
public class FTPConnectMode {

    public static final FTPConnectMode ACTIVE = new FTPConnectMode("ACTIVE");

    public static final FTPConnectMode PASV = new FTPConnectMode("PASV");

    /**
     * The constructor is private, so ACTIVE and PASV are the only instances and can be compared
     * with ==.
     */
    private String name;

    private FTPConnectMode(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
}
