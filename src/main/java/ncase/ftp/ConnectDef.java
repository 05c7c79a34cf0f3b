package ncase.ftp;

/**
 * The address and account of an FTP server, as entered in the server wizard.
 */
public class ConnectDef {

    /**
     * Set only by the constructor, with no setters, so a ConnectDef never changes.
     */
    private String ip;
    private String user;
    private String pwd;

    public ConnectDef(String ip, String user, String pwd) {
        this.ip = ip;
        this.user = user;
        this.pwd = pwd;
    }

    public String getIp() {
        return ip;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }
}
