/*
 * Runs a local TLS server that presents the key pair from peer.p12, then points AddCertDialog at
 * it. The test checks that the dialog enables its accept button once it holds the peer's chain and
 * reports the certificate saved after accept. It then checks that a socket from SSLSocketMaker
 * completes a handshake with that same server. The server thread answers connections in a loop
 * until the finally block closes its socket.
 */
package ncase.swing;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;

import ncase.net.SSLSocketMaker;
import ncase.util.NCaseUI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A TLS peer with a self-signed certificate: the prompt shows its chain, and once accepted the
 * next connection to it is trusted.
 */
public class AddCertDialogTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Depth-first search for the first JButton with the command, nested containers included; null
     * if there is none.
     */
    private static JButton button(Container c, String command) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (k instanceof JButton && command.equals(((JButton) k).getActionCommand()))
                return (JButton) k;
            if (k instanceof Container && button((Container) k, command) != null)
                return button((Container) k, command);
        }
        return null;
    }

    @Test
    public void anAcceptedCertificateIsTrustedOnTheNextConnection() throws Exception {
        NCaseUI.addProperty("pjuser.home", home.getRoot().getPath() + File.separator);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("peer.p12"), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random: the server only needs its own key to present.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        Thread peer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        SSLSocket s = (SSLSocket) server.accept();
                        // A refused handshake is swallowed so the loop stays up for the next
                        // connection.
                        try { s.startHandshake(); } catch (Exception refused) { }
                        s.close();
                    }
                } catch (Exception closed) { }
            }
        };
        peer.setDaemon(true);
        peer.start();
        try {
            AddCertDialog dialog = new AddCertDialog(null, "Untrusted Certificate", "127.0.0.1", server.getLocalPort());
            JButton accept = button(dialog.getContentPane(), "accept");
            // Waits up to 10 s, in 100 steps of 100 ms, for the dialog to fetch the chain.
            for (int i = 0; i < 100 && !accept.isEnabled(); i++)
                Thread.sleep(100);
            assertTrue("the peer's chain is shown", accept.isEnabled());
            dialog.actionPerformed(new ActionEvent(accept, ActionEvent.ACTION_PERFORMED, "accept"));
            assertTrue(dialog.getSavedCert());

            // If the handshake throws, the accepted certificate was not trusted and the test
            // fails.
            SSLSocket s = SSLSocketMaker.createSocket("127.0.0.1", server.getLocalPort());
            s.startHandshake();
            s.close();
        } finally {
            server.close();
        }
    }
}
