// Starts an Apache FtpServer on 127.0.0.1, port ftp.port (21), with one account, ftp.user /
// ftp.pw, whose home is ftp.home; run by servers.sh. It serves until the process is stopped.
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

FtpServerFactory sf = new FtpServerFactory();
ListenerFactory lf = new ListenerFactory();
lf.setServerAddress("127.0.0.1");
lf.setPort(Integer.getInteger("ftp.port", 21));
sf.addListener("default", lf.createListener());
PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
sf.setUserManager(uf.createUserManager());
BaseUser u = new BaseUser();
u.setName(System.getProperty("ftp.user"));
u.setPassword(System.getProperty("ftp.pw"));
u.setHomeDirectory(System.getProperty("ftp.home"));
u.setAuthorities(java.util.List.of(new WritePermission()));
sf.getUserManager().save(u);
sf.createServer().start();
System.out.println("FTP server on 127.0.0.1:" + lf.getPort() + ", account " + u.getName() + ", home " + u.getHomeDirectory());
Thread.currentThread().join();
