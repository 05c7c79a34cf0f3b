package ncase.ftp;

/**
 * The transfer types an FTPClient can be set to: ASCII (the default after login) or BINARY.
 */
public class FTPTransferType {

    public static final FTPTransferType ASCII = new FTPTransferType("ASCII");

    public static final FTPTransferType BINARY = new FTPTransferType("BINARY");

    /**
     * Only ASCII and BINARY exist because the constructor is private, so compare them with ==.
     */
    private String name;

    private FTPTransferType(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
}
