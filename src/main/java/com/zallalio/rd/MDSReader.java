/*
 * Boots the reader service and reacts to loader and importer events. The constructor checks which
 * Rimage classes are on the classpath and, only if SystemManager and OSUtil load, picks a default
 * port, then runs three steps in a fixed order: settings are loaded through RDDB, the
 * MessageServer is started and given RDDB.getInfo(), and a Loader is started with this object as
 * its listener. Each loaded item is reported to the message server and handed to an Importer,
 * which is created lazily on first use. An empty hopper starts a delayed thread that asks the
 * current loader to load bins.
 */
package com.zallalio.rd;

import com.zallalio.msg.MessageServer;
import com.zallalio.rd.importer.Importer;
import com.zallalio.rd.importer.ImporterListener;
import com.zallalio.rd.loader.Loader;
import com.zallalio.rd.loader.LoaderListener;

/**
 *
 * Main entry class / Wrapper class for whole system
 */
public class MDSReader
implements LoaderListener, ImporterListener {

    private Importer importer = null;
    private Loader loader = null;
    private Object syncObj = null;

    public MDSReader() {
        // Set to 7 when com.rimage.msg.Msg is found and 8 when it is not, which selects port 2506
        // or 4664.
        int code = -1;
        try {
            Class.forName("com.rimage.msg.Msg");
            code = 7;
        } catch (ClassNotFoundException ex) {
            code = 8;
        }
        try {
            Class.forName("com.rimage.client.api.SystemManager");
            Class.forName("com.rimage.util.OSUtil");
            if (code != -1) {
                // The available Rimage message library decides the loader port
                RDDB.RD_PORT = (code == 7) ? "2506" : "4664";
                // The port set just above is only a default, because setRDDB reloads the config
                // file and an RD_PORT line there replaces it. When no config exists, the defaults,
                // including this port, are written out.
                initialReader();
                // Must follow initialReader, since the server info it publishes comes from the
                // settings that setRDDB has just loaded.
                startMessageServer();
                initialLoader();
            }
        } catch (ClassNotFoundException ex) {
            System.out.println("Failed to load Rimage libraries");
        }
    }

    public static void main(String[] args) {
        new MDSReader();
    }

    private void initialReader() {
        RDDB.setRDDB(System.getProperty("user.home") + RDDB.DIR_SPRT + "mds");
        syncObj = new Object();
    }

    private void startMessageServer() {
        new MessageServer("003");
        if (MessageServer.START) {
            System.out.println("Message Server started at " + MessageServer.MSG_PORT);
            MessageServer.serverInfo = RDDB.getInfo();
        } else {
            System.out.println("Message Server failed to setup at " + MessageServer.MSG_PORT);
        }
    }

    private void initialLoader() {
        loader = new Loader();
        loader.addLoaderListener(this);
        loader.startLoader();
    }

    private void initialImporter() {
        importer = new Importer(RDDB.DS_NAME, RDDB.DS_QUERY, RDDB.DS_TYPE, RDDB.DS_LOGIN, RDDB.DS_TIMOUT);
        importer.addImporterListener(this);
        importer.startImporter();
    }

    private void sleeping(long sec) {
        // Timed pause on syncObj, which initialReader creates. The argument is passed to wait as
        // milliseconds, so 2000 means two seconds, and an interrupt simply ends the pause early.
        synchronized (syncObj) {
            try {
                syncObj.wait(sec);
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void connectionLost() {
        // The listener is removed before the disconnect, then a new Loader replaces the loader
        // field, so later AutoConfirm threads reach the new one.
        loader.removeLoaderListener(this);
        loader.disconnectLoader();
        initialLoader();
    }

    @Override
    public void dataLoaded(String path, int counter, int total) {
        // Sent as "path#counter#total", for example "job#3#10".
        MessageServer.pushMessage("003", "032", path + "#" + counter + "#" + total);
        // The importer is built once, from the RDDB data-source settings in force at the first
        // load; later settings changes do not rebuild it.
        if (importer == null) {
            initialImporter();
        }
        // Try to hand the job to the importer up to six times, pausing between attempts
        boolean job = false;
        // The first push happens at once and each retry waits 2000 ms, so at most five pauses,
        // about 10 s in all, come before giving up.
        for (int i = 0; !job; ++i) {
            if (i != 0) {
                sleeping(2000);
            }
            job = importer.pushJob(path);
            if (i >= 5) {
                break;
            }
        }
        if (!job) {
            System.out.println("Importer rejected job for " + path);
        }
    }

    @Override
    public void hopperEmpty() {
        // Each empty-hopper event starts its own thread, so several events in a row queue several
        // delayed loadBins calls.
        new AutoConfirm(this).start();
    }

    private static class AutoConfirm extends Thread {

        private final MDSReader owner;

        private AutoConfirm(MDSReader owner) {
            this.owner = owner;
        }

        private void sleeping(long sec) {
            synchronized (this) {
                try {
                    this.wait(sec);
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void run() {
            // Waits 60000 ms (one minute) on the thread's own monitor. The loader is then read
            // from the owner at that moment, not when the thread was created.
            sleeping(60000);
            owner.loader.loadBins();
        }
    }

    @Override
    public void progressReport(String name, String step, String info) {
        // Progress goes out as code "031" with payload "name#step#info".
        MessageServer.pushMessage("003", "031", name + "#" + step + "#" + info);
    }

    @Override
    public void finishCopy() {
        MessageServer.pushMessage("003", "037", "Import done");
    }
}
