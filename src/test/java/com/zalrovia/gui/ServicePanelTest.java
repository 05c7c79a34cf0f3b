package com.zalrovia.gui;

import static org.junit.Assert.*;
import static ncase.swing.ComponentFinder.find;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ncase.dicom.ServerFixture;
import ncase.hl7.Hl7ServiceManager;

import org.junit.Assume;
import org.junit.Test;

/**
 * The service tools: the server's log read page by page over HTTP; its runtime report.
 */
public class ServicePanelTest {

    @Test
    public void serverLogIsRead() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        FileWriter w = new FileWriter(ServerFixture.data.getPath() + "/server.log");
        for (int i = 1; i <= 30; i++) w.write("line " + i + "\n");
        w.close();
        ServicePanel p = new ServicePanel();
        find(p, JTextField.class).get(0).setText("127.0.0.1:" + ServerFixture.httpPort);
        JButton query = null;
        for (JButton b : find(p, JButton.class))
            if ("Query".equals(b.getText()) && query == null) query = b;
        query.doClick();
        JList list = find(p, JList.class).get(0);
        for (int i = 0; i < 100 && list.getModel().getSize() < 25; i++) Thread.sleep(50);
        String all = "";
        for (int i = 0; i < list.getModel().getSize(); i++) all += list.getModel().getElementAt(i) + ";";
        assertEquals(all, 25, list.getModel().getSize());
        assertTrue(all, all.indexOf("line 30;") >= 0);
        assertTrue(all, all.indexOf("line 5;") < 0);
    }

    /** Two words searched without case find the received message that holds them. */
    @Test(timeout = 60000)
    public void messagesAreSearchedForTwoWords() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        String pid = "T" + Long.toString(System.currentTimeMillis(), 36);
        Hl7ServiceManager sm = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        sm.sendMessage("\u000bMSH|^~\\&|HIS|HOSP|PACS|RAD|20240101120000||ADT^A04|" + pid + "|P|2.3\rPID|||" + pid
                + "||" + pid + " Tools^Tom||19800202|M\u001c\r");
        sm.dispose();
        String stored = "http://127.0.0.1:" + ServerFixture.httpPort + "/msglist?patid=" + pid;
        for (int i = 0; i < 100 && new Scanner(new URL(stored).openStream()).useDelimiter("\\A").next().indexOf(pid) < 0; i++)
            Thread.sleep(100);
        ServicePanel p = new ServicePanel();
        find(p, JTextField.class).get(5).setText("127.0.0.1:" + ServerFixture.httpPort);
        find(p, JTextField.class).get(8).setText(pid.toLowerCase() + " tools");
        JButton query = find(p, JButton.class).stream().filter(b -> "Query".equals(b.getText())).skip(2).findFirst().get();
        query.doClick();
        assertEquals(1, find(p, JTable.class).get(1).getRowCount());
    }

    @Test
    public void performanceIsPolled() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        PerformancePanel p = new PerformancePanel(new Dimension(800, 600));
        find(p, JTextField.class).get(0).setText("http://127.0.0.1:" + ServerFixture.httpPort);
        find(p, JButton.class).get(0).doClick();
        JLabel runtime = find(p, JLabel.class).get(0);
        for (int i = 0; i < 60 && runtime.getText().indexOf("second") < 0; i++) Thread.sleep(100);
        assertTrue(runtime.getText(), runtime.getText().indexOf("second") > 0);
    }

    @Test
    public void silentServerLeavesTheScreenLive() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // takes the connection and never answers
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        PerformancePanel p = new PerformancePanel(new Dimension(800, 600));
        try {
            find(p, JTextField.class).get(0).setText("http://127.0.0.1:" + silent.getLocalPort());
            find(p, JButton.class).get(0).doClick();
            Thread.sleep(1500);
            final CountDownLatch live = new CountDownLatch(1);
            SwingUtilities.invokeLater(live::countDown);
            assertTrue(live.await(3, TimeUnit.SECONDS));
        } finally {
            silent.close();
            p.setVisible(false);
        }
    }
}
