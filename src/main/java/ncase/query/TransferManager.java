/*
 * Queues items for copying to destinations and runs the copies on background threads, while this
 * non-modal dialog shows their progress. The schedule methods file each item in the qs table under
 * a destination URL and a source key: a query model, a source URL string or the preloaded-file
 * key. The polling thread in run scans that table every 100 ms and keeps one DestinationQ thread
 * per destination with pending work. It also updates the queue count and shows the dialog only
 * while work waits. Each DestinationQ resolves the source and destination models, reads or C-MOVEs
 * the items, may pass them through the StorageInterpose and anonymize them, then stores them and
 * reports to the TransferPanel and the TransferListener. The queue tables are shared by callers,
 * the polling thread and the destination threads, and dispose aborts the worker threads and clears
 * the tables.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.dicom.DicomService;
import ncase.swing.ProgressPanel;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
 *Schedules data transfers between dicom servers and local data stores
 *
 */
public class TransferManager extends JDialog implements ActionListener, Runnable, TransferListener {
  /**
   * Source key under which schedule(DataFile, String) files ready-made DataFile objects;
   * DestinationQ.emptyQ(Object, Vector) compares each key against it to take the preloaded path
   * instead of resolving a source model.
   */
  private static final String PRELOADED_FILE_SRC = "preloadedfile";
  /**
   * Fixed dialog size in pixels, used both for the panel's preferred size and to center the dialog
   * on screen.
   */
  private static int EWIDTH = 512;
  private static int EHEIGHT = 200;
  private Frame parentFrame;
  /**
   * When true, every non-text file is anonymized with anonName and anonID before storing, on the
   * read path, the preloaded path and the C-MOVE path alike.
   */
  protected boolean anonymizeAll = false;
  protected String anonName = "";
  protected String anonID = "";
  private String state = "CANCEL";
  /**
   * Set by dispose to end the loop in run; each schedule call clears it again so new work is
   * picked up.
   */
  private boolean disposed;
  /**
   * When true, run leaves its loop the first time no queue holds items and then disposes the
   * manager; set through disposeOnDone.
   */
  private boolean autoDispose = false;
  /**
   * Thread running run; dispose sets it to null, and the schedule methods start a new one whenever
   * they find it null.
   */
  private Thread masterCopier;
  //source queues
  private Hashtable qs = new Hashtable();
  //destination queues
  private Hashtable allTasks = new Hashtable();
  /**
   * Optional source of existing query models; DestinationQ asks it first for both source and
   * destination models before building one from the URL.
   */
  protected ListModelProvider queryModelProvider;
  /**
   * Optional hook that may change or reject each file just before it is stored; a null result
   * skips that file.
   */
  protected StorageInterpose storeModifier;
  /**
   * When set, receives completion for every destination instead of the default requery done in
   * transferDone.
   */
  protected TransferListener transferListener;

  /**
   * Creates the non-modal dialog; initialize starts the polling thread at once, so queued work is
   * picked up without any further call.
   */
  public TransferManager(Frame parent, String title) {
      super(parent, title, false);
      parentFrame = parent;
      initialize();
  }

  /**
   *Initialize transfer manager
   *
   */
  private void initialize() {
    // Closing the window only hides it; transfers keep running and run shows the dialog again
    // while work waits.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    TransferPanel tp = new TransferPanel(this, this);
    tp.setPreferredSize(new Dimension(EWIDTH, EHEIGHT));
    setContentPane(tp);

    //get screen size
    Dimension screen = new Dimension(1024, 768);
    // Falls back to 1024x768 when the screen size cannot be read, so centering still works; on a
    // 1920x1080 screen the dialog lands at (704, 440).
    try {
        screen = Toolkit.getDefaultToolkit().getScreenSize();
    }
    catch (Exception e) {
    }
    //center on screen
    setBounds((screen.width - EWIDTH) / 2, (screen.height - EHEIGHT) / 2,
              EWIDTH, EHEIGHT);
    setResizable(false);

    // Started here, and later by schedule only when masterCopier is null, so normally a single
    // polling loop runs per manager.
    masterCopier = new Thread(this, "TransferManager");
    masterCopier.start();
  }

  /**
   * Only one provider is kept; a later call replaces the earlier one.
   */
  public void addQueryModelProvider(ListModelProvider provider) {
    queryModelProvider = provider;
  }

  /**
   * Replaces any earlier interpose; passing null turns modification off.
   */
  public void addStoreInterpose(StorageInterpose interpose) {
    storeModifier = interpose;
  }

  /**
   *Empty each source queue, then show "transfer done" and exit if autoDispose is true
   * else keep polling for more queued items.
   */
  public void run() {
    // Makes doneAllTransfers run once per call of run, either when the queues first drain or on
    // leaving the loop.
    boolean notifiedDone = false;
    while (!disposed) {
      // Keys and elements are walked in step so each destination URL is paired with its table of
      // source vectors.
      Enumeration keys = qs.keys();
      Enumeration vals = qs.elements();
      boolean tasksWaiting = false;
      int qlen = 0;
      while (keys.hasMoreElements()) {
        String url = (String) keys.nextElement();
        Hashtable ht = (Hashtable) vals.nextElement();
        // A destination whose source vectors are all empty is skipped, so its finished
        // DestinationQ is not restarted.
        if (containsNonEmptyVector(ht)) {
          qlen += qSize(ht);
          tasksWaiting = true;
          // One DestinationQ per destination URL; a new one starts only when none exists or the
          // last has ended, and it shares the same source table, so items scheduled later reach
          // the running thread.
          DestinationQ last = (DestinationQ) allTasks.get(url);
          if (last == null || !last.isAlive()) {
            ( (TransferPanel) getContentPane()).reset();
            DestinationQ sq = new DestinationQ(this, url, ht, this);
            allTasks.put(url, sq);
            sq.start();
          }
        }
      }
      ( (TransferPanel) getContentPane()).setQLength(qlen);
      // Visibility changes only when it differs from whether work waits: the dialog appears as
      // soon as any queue has items and hides once all are empty.
      if (isVisible() != tasksWaiting) {
        if (!tasksWaiting) {
          if (!notifiedDone) {
            notifiedDone = true;
            doneAllTransfers();
          }
          ( (TransferPanel) getContentPane()).reset();
          // With autoDispose the loop ends at the first idle poll; dispose then clears
          // masterCopier, so the next schedule call starts a fresh polling thread.
          if (autoDispose) {
            break;
          }
        }
        setVisible(tasksWaiting);
      }
      try {
        // Polls every 100 ms; an interrupt, as sent by dispose, ends the loop.
        Thread.sleep(100);
      }
      catch (Exception e) {
        break;
      }
    }
    if (!notifiedDone) {
      doneAllTransfers();
    }
    setVisible(false);
    // This is the class's own dispose, which aborts the destination threads and clears the queues.
    if (autoDispose) {
      dispose();
    }
  }

  /**
   * Hook called once when the queues first drain; empty here so subclasses can react.
   */
  protected void doneAllTransfers() {
  }

  /**
   * True as soon as any source vector in the table holds an item.
   */
  private boolean containsNonEmptyVector(Hashtable ht) {
    Enumeration vals = ht.elements();
    while (vals.hasMoreElements()) {
      Vector vec = (Vector) vals.nextElement();
      if (vec.size() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Total of queued items over all source vectors of one destination.
   */
  private int qSize(Hashtable ht) {
    Enumeration vals = ht.elements();
    int total = 0;
    while (vals.hasMoreElements()) {
      Vector vec = (Vector) vals.nextElement();
      total += vec.size();
    }
    return total;
  }

  /**
   * Send a local file to a remote destination
   * @param df data Object to send
   * @param dest destination url
   */
  public void schedule(DataFile df, String dest) {
    // Clearing the flag lets a manager that was disposed accept work again. The file goes under
    // dest and the preloaded key; it is inserted at index 0 while DestinationQ takes the last
    // element, so files go out in the order scheduled.
    disposed = false;
    Vector vec;
    //each destination has a hashtable of sources
    synchronized (qs) {
      Hashtable ht = (Hashtable) qs.get(dest);
      if (ht == null) {
        ht = new Hashtable();
        qs.put(dest, ht);
      }
      vec = (Vector) ht.get(PRELOADED_FILE_SRC);
      if (vec == null) {
        vec = new Vector();
        ht.put(PRELOADED_FILE_SRC, vec);
      }
    }
    // A file already waiting for this destination, as judged by equals, is not added twice.
    if (!vec.contains(df)) {
      vec.insertElementAt(df, 0);
    }
    // A null thread means the manager was disposed, so polling restarts here.
    if (masterCopier == null) {
      masterCopier = new Thread(this, "TransferManager");
      masterCopier.start();
    }
  }

  /**
   * Queues the uids and starts the polling thread if none runs.
   */
  public void schedule(Object self, String[] uids, String dest) {
    schedule(self, uids, dest, true);
  }

  /**
   * Copy uids to the dest and notify listener, if not null, when done.  A copy is
   * placed on the Q and the data is retrieved when the current retrieval is done.
   * @param self Object QueryListModel or URL
   * @param uids String[]
   * @param dest String url of destination
   * @param startNow boolean start the transfer thread if true, otherwise only queue
   */
  public void schedule(Object self, String[] uids, String dest,
                       boolean startNow) {
    // qs maps a destination URL to a table keyed by source, a QueryListModel or URL string, each
    // holding a Vector of ids or model indices. New ids go to index 0 and are taken from the end,
    // so copying is first in, first out.
    disposed = false;
    Vector src;
    //each destination has a hashtable of sources
    Hashtable ht = (Hashtable) qs.get(dest);
    if (ht == null) {
      ht = new Hashtable();
      qs.put(dest, ht);
    }
    src = (Vector) ht.get(self);
    if (src == null) {
      src = new Vector();
      ht.put(self, src);
    }
    //don't copy the same item twice to the same dest,
    for (int e = 0; e < uids.length; e++) {
      if (!src.contains(uids[e])) {
        src.insertElementAt(uids[e], 0);
      }
    }
    // With startNow false the items only wait; a polling thread already running still picks them
    // up.
    if (startNow && masterCopier == null) {
      masterCopier = new Thread(this, "TransferManager");
      masterCopier.start();
    }
  }

  /**
   *Abort disposes all transfers; any action hides the dialog.
   */
  public void actionPerformed(ActionEvent ae) {
    // Only ABORT cancels the work; every command, abort included, hides the dialog.
    String com = ae.getActionCommand();
    if ("ABORT".equals(com)) {
      dispose();
    }
    setVisible(false);
  }

  public String getStatus() {
    return state;
  }

  /**
   * Cleanup all threads and resources used by TransferManager
   */
  public void dispose() {
    // Stopping the poll first keeps run from starting new DestinationQ threads while the queues
    // are cleared.
    disposed = true;
    try {
      masterCopier.interrupt();
    }
    catch (Exception e1) {
    }
    masterCopier = null;
    // Each destination thread is told to abort, which also breaks a running C-MOVE association.
    try {
      Enumeration tasks = allTasks.elements();
      while (tasks.hasMoreElements()) {
        DestinationQ sq = (DestinationQ) tasks.nextElement();
        sq.abortQ();
      }
    }
    catch (Exception e) {
    }
    allTasks.clear();
    // Remaining items are dropped; "Copy aborted" is printed once for each non-empty source
    // vector.
    try {
      Enumeration vals = qs.elements();
      while (vals.hasMoreElements()) {
        Hashtable ht = (Hashtable) vals.nextElement();
        Enumeration items = ht.elements();
        while (items.hasMoreElements()) {
          Vector vec = (Vector) items.nextElement();
          if (vec.size() > 0) {
            System.out.println("Copy aborted");
            vec.clear();
          }
        }
        ht.clear();
      }
    }
    catch (Exception e) {
    }
    // After the queues are emptied, the panel's dispose stops the queue-status update thread.
    qs.clear();
    ( (TransferPanel) getContentPane()).dispose();
  }

  /**
   * Must be set before the queues drain for run to end and dispose the manager at that point.
   */
  public void disposeOnDone(boolean b) {
    autoDispose = b;
  }

  /**
   * Progress label for the store step: mail destinations show "Mailing" and all others "Storing",
   * both translated.
   */
  protected String getStoreAction(QueryListModel target) {
    if (target instanceof MailServer) {
      return NCaseUI.getTranslation("Mailing");
    }
    else {
      return NCaseUI.getTranslation("Storing");
    }
  }

  public void setTransferListener(TransferListener listener) {
    transferListener = listener;
  }

  /**
   * Called by each DestinationQ when it has emptied a source vector. A registered listener
   * receives this manager, not the thread, as source; with no listener, a DefaultListModel
   * destination that has a node is queried again so it shows the new data. Exceptions from either
   * are only traced.
   */
  public void transferDone(Object self, QueryListModel dest) {
    if (transferListener != null) {
      try {
        transferListener.transferDone(this, dest);
      }
      catch (Exception e) {
        NCaseUI.trace("TransferManger", "transferDone, Listener crashed: " + e,
                      3);
      }
    }
    else {
      if (dest instanceof DefaultListModel) {
        DefaultListModel dq = (DefaultListModel) dest;
        //if valid data base, requery the model
        if (dq.getNode() != null) {
          NCaseUI.trace("TransferManger",
                        "transferDone, Warning - doing requery:"
                        + "Parent should implement TransferListener",
                        3);
          try {
            dq.scheduleQuery();
          }
          catch (Exception e2) {
            NCaseUI.trace("TransferManager", "transferDone requery failed: " + e2,
                          3);
          }
        }
      }
    }
  }

  /**
   * Progress display for the transfers
   */
  static public class TransferPanel extends JPanel {
    private ProgressPanel meter;
    private JButton abort;
    private JLabel inaction;
    private JLabel outaction;
    private JLabel seriesD;
    private JLabel studyD;
    private JLabel srcId;
    private JLabel patient;
    private JLabel connections;
    /**
     * Queue count and elapsed-time box in the panel's top-right corner.
     */
    private QStatus qstatus;
    /**
     * Last total passed to failedFiles; dataUpdate reads it back to add one for each failed store
     * during a C-MOVE.
     */
    private int failures;
    private Font bold;
    private final TransferManager owner;

    /**
     * Builds the progress view with no layout manager, so doLayout places every child; al receives
     * the button's ABORT command.
     */
    public TransferPanel(TransferManager manager, ActionListener al) {
      owner=manager;
      setLayout(null);
      setBackground(Color.white);
      bold = new Font("ariel", Font.BOLD, 12);
      meter = new ProgressPanel(0.0);
      add(meter);
      qstatus = new QStatus(owner);
      add(qstatus);
      inaction = new JLabel(NCaseUI.getTranslation("Start copy")+"...");
      inaction.setFont(bold);
      add(inaction);
      srcId = new JLabel();
      add(srcId);
      seriesD = new JLabel();
      add(seriesD);
      studyD = new JLabel();
      add(studyD);
      outaction = new JLabel(NCaseUI.getTranslation("Waiting")+"...");
      outaction.setFont(bold);
      add(outaction);
      patient = new JLabel();
      add(patient);
      connections = new JLabel(NCaseUI.getTranslation("Not Connected"));
      connections.setForeground(Color.red);
      add(connections);
      abort = new JButton(NCaseUI.getTranslation("Abort"));
      abort.setActionCommand("ABORT");
      abort.addActionListener(al);
      add(abort);
    }

    /**
     * Places children by hand: the queue box top right, input labels stacked at the left, the
     * meter across the middle, abort bottom right, connections bottom left, output labels under
     * the meter. On a 512 by 200 panel the box sits at x 444, labels are 436 wide and the meter is
     * at y 100.
     */
    public void doLayout() {
      Dimension full = getSize();
      Dimension comp = qstatus.getPreferredSize();
      qstatus.setBounds(full.width - (comp.width + 4), 4, comp.width,
                        comp.height);
      int labelWidth = full.width - (comp.width + 4 + 8);
      int labelHeight;
      comp = inaction.getPreferredSize();
      inaction.setBounds(8, 4, labelWidth, comp.height);
      // The first label starts 4 px down, so 8 plus its height leaves a 4 px gap before the next
      // label.
      labelHeight = 8 + comp.height;
      comp = studyD.getPreferredSize();
      studyD.setBounds(8, labelHeight, labelWidth, comp.height);
      labelHeight += (4 + comp.height);
      comp = seriesD.getPreferredSize();
      seriesD.setBounds(8, labelHeight, labelWidth, comp.height);
      labelHeight += (4 + comp.height);
      comp = srcId.getPreferredSize();
      srcId.setBounds(8, labelHeight, labelWidth, comp.height);
      meter.setBounds(8, full.height / 2, full.width - 16, 24);
      comp = abort.getPreferredSize();
      abort.setBounds(full.width - (8 + comp.width),
                      full.height - (8 + comp.height),
                      comp.width, comp.height);
      comp = connections.getPreferredSize();
      connections.setBounds(8, full.height - (comp.height + 8),
                            full.width / 2, comp.height);

      //down at bottom
      labelHeight = (full.height / 2) + 28;
      // Output labels start 28 px below the middle: under the 24 px meter plus a 4 px gap, so y
      // 128 on a 200 px panel.
      comp = outaction.getPreferredSize();
      outaction.setBounds(8, labelHeight, comp.width, comp.height);
      labelHeight += comp.height;
      comp = patient.getPreferredSize();
      patient.setBounds(8, labelHeight, comp.width, comp.height);
    }


    /**
     * Takes a value on the 0 to 100 scale, the same one transferredFiles produces.
     */
    public void percentThru(double percent) {
      meter.setPercent(percent);
    }

    /**
     * @param done int
     * @param total int
     */
    public void transferredFiles(int done, int total) {
      // Converts a count to percent in double arithmetic, e.g. 3 of 12 files gives 25.0.
      meter.setPercent( ( (double) done) * 100.0 / total);
    }

    /**
     * Receives a running total, not an increment, and prints it.
     */
    public void failedFiles(int failures) {
      System.out.println("Total errors = " + failures);
      this.failures = failures;
    }

    public int getFailedFiles() {
      return failures;
    }

    public void setPatient(String state) {
      patient.setText(state);
    }

    public void setSrcId(String state) {
      srcId.setText(state);
    }

    public void setStudyDescription(String desc) {
      studyD.setText(desc);
    }

    public void setSeriesDescription(String desc) {
      seriesD.setText(desc);
    }

    /**
     * @param state String
     */
    public void setInAction(String state) {
      // The given phrase is translated before display, including phrases that embed counts.
      inaction.setText(NCaseUI.getTranslation(state));
    }

    /**
     * @param state String
     */
    public void setOutAction(String state) {
      outaction.setText(NCaseUI.getTranslation(state));
    }

    /**
     * Shown as in/out, e.g. "2/1" for two source connections and one store connection.
     */
    public void setConnectionsUsed(int active, int out) {
      connections.setText(NCaseUI.getTranslation("Connections (in/out)")+": " +
                          active + "/" + out);
    }

    /**
     * Update status
     * @param qlen int
     */
    public void setQLength(int qlen) {
      qstatus.setQLength(qlen);
    }

    /**
     * Clears all texts and the meter and restarts the status box's timer and count; called when a
     * destination thread starts and at the start of each emptyQ.
     */
    public void reset() {
      studyD.setText("");
      seriesD.setText("");
      srcId.setText("");
      inaction.setText("");
      outaction.setText("");
      meter.setPercent(0.0);
      patient.setText("");
      connections.setText("");
      qstatus.reset();
    }

    /**
     * Stops the QStatus update thread; called from TransferManager.dispose.
     */
    public void dispose() {
      qstatus.stopStatusUpdate();
    }
  } //TransferPanel


  /**
   * Summarizes the queue state
   */
  private static class QStatus extends JPanel implements Runnable {
    /**
     * Small box showing "Q:" with the queue count and the elapsed time, refreshed by its own
     * thread started here.
     */
    public QStatus(TransferManager manager) {
      owner=manager;
      setBorder(BorderFactory.createRaisedBevelBorder());
      setLayout(null);
      setBackground(new Color(0X00AAAAFF));
      Font bold = new Font("ariel", Font.BOLD, 18);
      title = new JLabel("Q:0");
      title.setFont(bold);
      add(title);
      bold = new Font("ariel", Font.PLAIN, 10);
      duration = new JLabel("00:00:00.00");
      duration.setFont(bold);
      add(duration);
      updater = new Thread(this, "TransferManger Q Status");
      updater.start();
    }

    /**
     * Centers the count at the top and the time at the bottom of the box.
     */
    public void doLayout() {
      Dimension full = getSize();
      Dimension comp = title.getPreferredSize();
      title.setBounds( (full.width - comp.width) / 2, 2, comp.width, comp.height);
      comp = duration.getPreferredSize();
      duration.setBounds( (full.width - comp.width) / 2,
                         full.height - (comp.height + 2),
                         comp.width, comp.height);

    }

    /**
     * Fixed size that TransferPanel.doLayout reserves in its corner.
     */
    public Dimension getPreferredSize() {
      return new Dimension(64, 40);
    }

    /**
     *Update the elapsed time display and flash the title on queue changes
     */
    public void run() {
      // Elapsed time counts from thread start until reset moves the start point.
      startedAt = System.currentTimeMillis();
      while (!stopped) {
        // While hidden the loop only sleeps 500 ms; the text is not refreshed, but time keeps
        // counting from startedAt.
        if (!isVisible()) {
          try {
            Thread.sleep(500);
          }
          catch (Exception e) {
          }
          continue;
        }
        long now = System.currentTimeMillis();
        // Splits milliseconds into fields, e.g. 3723456 ms gives 1 h, 2 min, 3 s and displays
        // "01:02:03".
        int dur = (int) (now - startedAt);

        int hours = dur / (60 * 60 * 1000);
        dur -= (hours * 60 * 60 * 1000);
        int mins = dur / (60 * 1000);
        dur -= (mins * 60 * 1000);
        int hs = dur / (1000);
        dur -= (hs * 1000);
        int cs = dur / (10); //centiseconds
        String shour;
        // Pads each field below 10 with a leading zero; 100 hours or more simply print wider.
        if (hours < 10) {
          shour = "0" + hours;
        }
        else {
          shour = "" + hours;
        }
        String smin;
        if (mins < 10) {
          smin = "0" + mins;
        }
        else {
          smin = "" + mins;
        }
        String sec;
        if (hs < 10) {
          sec = "0" + hs;
        }
        else {
          sec = "" + hs;
        }
        String dstr = shour + ":" + smin + ":" + sec;
        duration.setText(dstr);

        // Toggles the title color at most once a second while flashes remain: starting from 6 it
        // shows red on odd counts and black on even ones, so it blinks three times and ends black.
        if ( (flashes > 0) && ( (now - flashesAt) > 1000)) {
          flashes--;
          flashesAt = now;
          if (flashes % 2 == 0) {
            title.setForeground(Color.black);
          }
          else {
            title.setForeground(Color.red);
          }
        }

        try {
          Thread.sleep(250);
        }
        catch (Exception e) {
        }
      } //while
    } //run

    /**
     * Sets the stop flag and interrupts the sleep so the loop ends promptly.
     */
    public void stopStatusUpdate() {
      stopped = true;
      if (updater != null) {
        updater.interrupt();
      }
    }

    /**
     * Restarts the timer and stops flashing; the title keeps its last count until setQLength sets
     * it.
     */
    public void reset() {
      startedAt = System.currentTimeMillis();
      qLength = 0;
      flashes = 0;
    }

    /**
     * The text is set on every poll, but flashing restarts only when the count changes, e.g. from
     * 5 to 4 as an item finishes.
     */
    public void setQLength(int len) {
      title.setText("Q:" + len);
      if (qLength != len) { //flash if Q has changed
        qLength = len;
        flashes = 6; //flash for 6 secs max
        flashesAt = System.currentTimeMillis();
      }
    }

    private boolean stopped;
    private JLabel title;
    private JLabel duration;
    private int qLength;
    private int flashes;
    private long flashesAt;
    private long startedAt;
    private Thread updater;

    private final TransferManager owner;
  }

  /**
   * Worker thread for one destination URL. It scans the source table it shares with the manager
   * and empties each non-empty source vector through emptyQ; as a data-file and mail listener it
   * also turns progress events into panel updates and stores files received by C-MOVE.
   */
  private static class DestinationQ extends Thread implements DataFileListener,
      MailListener {
    private String destURL;
    private int maxTransfers;
    private int transfers;
    private Hashtable srcQ;
    /**
     * Files listed by the C-FIND before a C-MOVE; its length is the expected total, or null when
     * unknown.
     */
    private String[] expectedFiles;
    /**
     * Paths received during the current C-MOVE; being non-null also tells dataUpdate that a C-MOVE
     * is running rather than a direct read.
     */
    private Vector gotFiles;
    private QueryListModel dlm;
    private QueryListModel slm;
    /**
     * Connection counts shown as in/out; both are reset at the start of each emptyQ.
     */
    private int inConnections;
    private int outConnections;
    private boolean aborted;
    /**
     * Model performing the current C-MOVE, kept so abortQ can break its association; null
     * otherwise.
     */
    private DicomListModel mover;
    private TransferListener xferListener;
    /**
     * Last event source that delivered a received file; a change of sender counts one more inbound
     * connection.
     */
    private String lastSource;
    private final TransferManager owner;

    public DestinationQ(TransferManager manager, String dest, Hashtable sq, TransferListener tl) {
      super("DestinationQ[" + dest + "]");
      owner=manager;
      maxTransfers = 100;
      transfers = 0;
      dlm = null;
      slm = null;
      inConnections = 0;
      outConnections = 0;
      lastSource = "";
      xferListener = tl;
      destURL = dest;
      srcQ = sq;
    }

    /**
     *Copy sources to dest
     */
    public void run() {
      // Runs until aborted; the manager's poll starts a replacement only after this thread has
      // ended.
      while ( (!aborted) && (transfers < maxTransfers)) {
        boolean have = false;
        Enumeration keys = srcQ.keys();
        Enumeration vals = srcQ.elements();
        while (keys.hasMoreElements()) {
          Object self = keys.nextElement();
          Vector vec = (Vector) vals.nextElement();
          if (vec.size() < 1) {
            continue;
          }
          have = true;
          try {
            // An exception here clears the whole source table, dropping every pending item for
            // this destination, and ends the current scan.
            emptyQ(self, vec);
          }
          catch (Exception e) {
            NCaseUI.trace("TransferManager", "emptyQ Exception:" + e,
                          2);
            //*emptyQ hangup - probably not best way to recover
            srcQ.clear();
            break;
          }
        }
        // With all vectors empty the thread sleeps 100 ms before scanning again; an interrupt, as
        // sent by abortQ, ends the thread.
        if (!have) {
          try {
            sleep(100);
          }
          catch (Exception e) {
            break;
          }
        }
      }
    }

    /**
     * Modify/store originalFile to dest, if modify fails or returns null
     * return false and don't send originalFile.  Reports progress by setOutAction.
     * @return boolean true if stored, false if rejected or failed
     */
    private boolean sendItem(TransferPanel tpanel, DataFile originalFile,
                             String callingAE,
                             QueryListModel dest, int fileIndex, int numFiles) {

      // The store modifier may replace the file; a null result rejects it without sending.
      try {
        DataFile dataToStore = originalFile;
        if (owner.storeModifier != null) {
          tpanel.setOutAction("Update " + fileIndex + " of " + numFiles);
          dataToStore = owner.storeModifier.doStoreChanges(originalFile);
          if (dataToStore == null) {
            NCaseUI.trace("TransferManager",
                          "sendItem - rejected by storeModifier: " + originalFile,
                          3);
            return false;
          }
        }
        // If the file prefers a transfer syntax other than the fixed UID, the channel is opened
        // for the class UID and that syntax, otherwise for the class UID alone. The out count
        // rises when the open returns true, and for the first file even when it returns false.
        String ts = dataToStore.getPreferredSyntax();
        if (!"1.2.840.10008.1.2".equals(ts)) {
          if (dest.openStoreChannel(dataToStore.getString("[0x0008][0x0016]",
              "1.2.840.10008.5.1.4.1.1.20"), ts) || (outConnections == 0)) {
            outConnections++;
            tpanel.setConnectionsUsed(inConnections, outConnections);
          }
        }
        else if (dest.openStoreChannel(dataToStore.getString("[0x0008][0x0016]",
            "1.2.840.10008.5.1.4.1.1.20")) || (outConnections == 0)) {
          outConnections++;
          tpanel.setConnectionsUsed(inConnections, outConnections);
        }
        String action1 = owner.getStoreAction(dest);
        tpanel.setOutAction(action1 + " " + fileIndex + " of " + numFiles);
        // The action text is set before and after the store, and the meter then moves to fileIndex
        // of numFiles.
        dest.store(dataToStore, callingAE);
        tpanel.setOutAction(action1 + " " + fileIndex + " of " + numFiles);
        tpanel.transferredFiles(fileIndex, numFiles);
        return true;
      }
      catch (Exception e) {
        NCaseUI.trace("TransferManager", "sendFile Store Exception:" + e,
                      2);
        return false;
      }
    }

    /**
     * Copies one source vector to dlm, each time taking the oldest item from the end and removing
     * it only once handled, so items added meanwhile are still processed in this call.
     */
    private void emptyQ(QueryListModel slm, Vector srcvec) {
      this.slm = slm;
      // Without both models every item of the vector is dropped and no completion is reported.
      if (dlm == null || this.slm == null) {
        NCaseUI.trace("TransferManager", "emptyQ null model",
                      3);
        srcvec.clear();
        return;
      }
      expectedFiles = null;
      gotFiles = null;
      mover = null;
      TransferPanel tpanel = (TransferPanel) owner.getContentPane();
      tpanel.reset();
      int origTotal = srcvec.size();
      int curEst = origTotal;
      int queriesTried = 0;
      int failedFiles = 0;
      int numFiles = 0;
      int position = 0;
      outConnections = 0;
      inConnections = 0;
      while (! (aborted) && (srcvec.size() > 0)) {
        //grow the total if copies were added
        int srcvecLen = srcvec.size();
        // Counts items added during the run: starting with 4, after one is handled curEst is 3; if
        // two more arrive the size 5 exceeds it, so origTotal becomes 6 and curEst 5.
        if (srcvecLen > curEst) {
          origTotal += (srcvecLen - curEst);
          curEst = srcvecLen;
        }
        // The oldest queued item: a DICOM URL string for C-MOVE sources, otherwise a model index
        // or an id.
        String element = (String) srcvec.elementAt(srcvec.size() - 1);
        queriesTried++;
        //dicom sources are moved by C-MOVE, the received files are stored in dataUpdate
        if ( (slm instanceof DicomStudyRootList) && (! (slm.getProxy())) &&
            (slm.getLastQuery().startsWith("dicom:")
             || slm.getLastQuery().startsWith("sdicom:"))) {

          // For a non-proxy study-root source last queried over dicom: or sdicom:, files are not
          // returned here; the storage listener and data-file listener route each received file to
          // dataUpdate, which stores it. The C-FIND first lists the expected files so progress can
          // show received of expected.
          DicomURL url = new DicomURL(element);
          tpanel.setInAction("C-FIND checking source files...");
          NCaseUI.addStorageListener(this, url.getStudyUID(),
                                     url.getSeriesUID(), url.getInstanceUID());
          gotFiles = new Vector();
          DicomStudyRootList sslm = (DicomStudyRootList) slm;
          expectedFiles = sslm.listAllDicomFiles(url, 3, this);
          // An abort during the listing leaves the loop before the move, with the element still
          // queued.
          if (aborted) break;
          sslm.addDataFileListener(this);
          tpanel.setInAction("C-MOVE...");
          try {
            // mover is set only for the duration of the move so abortQ can break that association.
            mover = sslm;
            slm.getDataFiles(element);
            mover = null;
          }
          catch (Exception e) {
            NCaseUI.trace("TransferManager",
                          "emptyQ could not C-MOVE " + slm + "<" + element +
                          "> Exception:" + e, 2);
            failedFiles++;
          }
          // Listeners are removed before the element is dropped so later events from this move no
          // longer reach this thread.
          NCaseUI.removeStorageListener(this);
          sslm.removeDataFileListener(this);
          srcvec.remove(element);
          curEst--;
          // A move that delivered no file is counted as a failed item.
          if (gotFiles.size() == 0) {
            NCaseUI.trace("TransferManager",
                          "emptyQ no C-MOVE result " + slm + "<" + element + ">",
                          2);
            failedFiles++;
            continue;
          }
          if (expectedFiles != null) {
            tpanel.setInAction("C-MOVE Moved " + gotFiles.size() + " of " +
                               expectedFiles.length);
          }
          else {
            tpanel.setInAction("C-MOVE Moved " + gotFiles.size());
          }
          continue;
        }

        //read from the src and write to this dest
        DataFile[] files=null;
        // Direct read path: the source model returns the files, which are then stored one by one
        // here.
        DataFile xferFile = null;
        tpanel.setInAction("Reading files...");
        DefaultListModel dlmsrc = null;
        if (slm instanceof DefaultListModel) {
          dlmsrc = (DefaultListModel) slm;
        }
        try {
          // The in count rises for every element read this way.
          inConnections++;
          tpanel.setConnectionsUsed(inConnections, outConnections);
          if (dlmsrc != null) {
            // Only DefaultListModel sources are observed, for read progress in dataUpdate, and the
            // listener is removed after success and after failure.
            dlmsrc.addDataFileListener(this);
          }
          //the element is either a model index or an id
          try {
            // A numeric element is read as a model index; anything else, or a failed index read,
            // falls back to reading by id, e.g. "7" reads entry 7 while "1.2.3" throws
            // NumberFormatException and is read by id.
            int modelIndex = (Integer.parseInt(element));
            files = slm.getDataFiles(modelIndex, new ProgressInfo());
          } catch (Exception e) {
            files = slm.getDataFiles(element, new ProgressInfo());
          }
          if (dlmsrc != null) {
            dlmsrc.removeDataFileListener(this);
          }
          tpanel.setInAction("");
          tpanel.setStudyDescription("");
          tpanel.setSeriesDescription("");
          tpanel.setSrcId("");
        }
        catch (Exception e) {
          NCaseUI.trace("TransferManager", "emptyQ could not getDataFiles " +
                        slm + "<" + element + "> Exception:" + e,
                        2);
          if (dlmsrc != null) {
            dlmsrc.removeDataFileListener(this);
          }
          tpanel.setInAction("");
          srcvec.remove(element);
          curEst--;
          failedFiles++;
          continue;
        }
        // A null result is counted as a failure and the element dropped.
        if (files == null) {
          NCaseUI.trace("TransferManager", "emptyQ null getDataFiles for " +
                        slm + "<" + element + ">", 3);
          srcvec.remove(element);
          curEst--;
          failedFiles++;
          continue;
        }
        // numFiles grows across elements, so 3 files then 2 files show positions 1 to 3 of 3, then
        // 4 and 5 of 5.
        numFiles += files.length;
        // One header with the replacement name and id is built per element when anonymizing.
        Hdr anoninfo = null;
        if (owner.anonymizeAll) {
          anoninfo=new Hdr();
          anoninfo.put("name",owner.anonName);
          anoninfo.put("patient id",owner.anonID);
        }
        for (int fe = 0; fe < files.length; fe++) {
          if (aborted) {
            break;
          }
          // Text files advance the position but are skipped without storing or counting as
          // failures.
          position++;
          if (files[fe] instanceof TextFile) {
            continue;
          }
          if(owner.anonymizeAll) {
            // A DicomFile anonymizes itself; other types receive the header through copy.
            if(files[fe] instanceof DicomFile) {
              ((DicomFile)files[fe]).anonymize(anoninfo);
            } else {
              files[fe].copy(anoninfo);
            }
          }
          // Looks under every alias of the DICOM patient name and patient ID tags, with
          // placeholders when absent.
          String name = files[fe].getString( DicomDict.getAllAliases("[0x0010][0x0010]"));
          if(name==null) {
            name="Anon";
          }
          String id = files[fe].getString( DicomDict.getAllAliases("[0x0010][0x0020]"));
          if(id==null) {
            id="No ID";
          }
          tpanel.setPatient(name+", "+id+", "+
              NCaseUI.getFormattedDate(files[fe].getString("[0x0008][0x0020]", "")));
          // The source model's AE title is passed as calling AE; each failure updates the panel's
          // failure total.
          if (!sendItem(tpanel, files[fe], slm.getAETitle(), dlm, position, numFiles)) {
            failedFiles++;
            tpanel.failedFiles(failedFiles);
          }
          // Each file is released right after it is sent.
          files[fe].dispose();
          files[fe] = null;
        } //for each getDataFile
        // The element leaves the queue once all its files were tried, or after an abort part way
        // through.
        srcvec.remove(element);
        curEst--;
      } //while srcvec.size > 0

      // The store channel is closed once per emptyQ call; the listener then receives this thread
      // and the destination model.
      dlm.closeStoreChannel();
      tpanel.setInAction("Done");
      tpanel.setOutAction("Done");
      if (xferListener != null) {
        try {
          xferListener.transferDone(this, dlm);
        }
        catch (Exception e) {
          NCaseUI.trace("TransferManger", "emptyQ done, Listener crashed: " + e,
                        3);
        }
      }
    } //emptyQ slm,vec

   /**
    * Add preloaded files to dest
    */
    private void emptyQ(Vector srcvec) {
      // Preloaded path: without a destination model every queued file is dropped.
      if (dlm == null) {
        NCaseUI.trace("TransferManager", "emptyQ null model",
                      3);
        srcvec.clear();
        return;
      }
      // The calling AE comes from the destination URL when it parses as a DICOM URL; otherwise it
      // stays empty.
      String aet = "";
      try {
        DicomURL dest = new DicomURL(destURL);
        aet = dest.getCallingAE();
      }
      catch (IllegalArgumentException iae) {
        //not dicom, keep the empty calling AE
      }
      TransferPanel tpanel = (TransferPanel) owner.getContentPane();
      tpanel.reset();
      int origTotal = srcvec.size();
      int curEst = origTotal;
      int queriesTried = 0;
      int failedFiles = 0;
      int numFiles = 0;
      int position = 0;
      outConnections = 0;
      inConnections = 0;
      while (! (aborted) && (srcvec.size() > 0)) {
        //grow the total if copies were added
        int srcvecLen = srcvec.size();
        if (srcvecLen > curEst) {
          origTotal += (srcvecLen - curEst);
          curEst = srcvecLen;
        }
        // Files are taken from the end, the oldest scheduled first.
        DataFile element = (DataFile) srcvec.lastElement();
        queriesTried++;
        // A null entry is removed and counted as a failure.
        if (element == null) {
        NCaseUI.trace("TransferManager", "emptyQ null item in queue.",
                      3);
          srcvec.remove(element);
          curEst--;
          failedFiles++;
          continue;
        }
        // numFiles and position both grow by one for each non-null file, so progress reads 1 of 1,
        // then 2 of 2 as the queue is worked.
        numFiles++;
        Hdr anoninfo = null;
        if (owner.anonymizeAll) {
          anoninfo=new Hdr();
          anoninfo.put("name",owner.anonName);
          anoninfo.put("patient id",owner.anonID);
        }
        if ( (aborted)) {
          break;
        }
        position++;
        // Text files are removed without storing and without counting as failures.
        if (element instanceof TextFile) {
          srcvec.remove(element);
          curEst--;
          continue;
        }
        if(owner.anonymizeAll) {
          if(element instanceof DicomFile) {
            ((DicomFile)element).anonymize(anoninfo);
          } else {
            element.copy(anoninfo);
          }
        }
        String name = element.getString(DicomDict.getAllAliases("[0x0010][0x0010]"));
        if(name==null) {
          name="Anon";
        }
        String id = element.getString(DicomDict.getAllAliases("[0x0010][0x0020]"));
        if(id==null) {
          id="No ID";
        }
        tpanel.setPatient(name+", "+id+", "+
            NCaseUI.getFormattedDate(element.getString("[0x0008][0x0020]", "")));
        if (!sendItem(tpanel, element, aet, dlm, position, numFiles)) {
          failedFiles++;
          tpanel.failedFiles(failedFiles);
        }
        // remove(Object) drops the first equal entry; schedule keeps equal files from being queued
        // twice for one destination.
        srcvec.remove(element);
        curEst--;
      } //while srcvec.size > 0
      dlm.closeStoreChannel();
      tpanel.setInAction("Done");
      tpanel.setOutAction("Done");
      if (xferListener != null) {
        try {
          xferListener.transferDone(this, dlm);
        }
        catch (Exception e) {
          NCaseUI.trace("TransferManger", "emptyQ done, Listener crashed: " + e,
                        3);
        }
      }
    } //emptyQ vec

    /**
     * Resolves the destination model again for every source vector, then takes the preloaded path
     * for the PRELOADED_FILE_SRC key and the model path for any other key.
     */
    private void emptyQ(Object self, Vector srcvec) {
      dlm = getDestinationQLM();
      if (PRELOADED_FILE_SRC.equals(self)) {
        emptyQ(srcvec); //preloaded file
      }
      else {
        emptyQ(getSourceQLM(self), srcvec);
      }
    }

    //implementation--------------------------
    public void dataUpdate(DataFileEvent dfe) {
      //*Warning: event source may not be current source/dest
      //abort if needed
      if (aborted) {
        // After abortQ, an event from a DicomService is answered by aborting and closing that
        // service so its transfer stops; every event is then ignored.
        if (dfe.eventSource instanceof DicomService) {
          DicomService ds = (DicomService) dfe.eventSource;
          NCaseUI.trace("TransferManager", "Abort: Break connection @" + ds,

              3);
          //abort the remote, then close the connection
          try {
            ds.sendAbort(0);
          }
          catch (Exception e1) {
          }
          try {
            ds.close();
          }
          catch (Exception e2) {
          }
        }
        return;
      }
      TransferPanel tp = (TransferPanel) owner.getContentPane();
      // Mail sources: event 0 shows part progress, 6 carries a header table whose sender and date
      // fill the description labels, 7 and 8 show connecting and scanning, and others change
      // nothing.
      if (slm instanceof MailServer) {
        if (dfe.eventId == 0) {
          tp.setInAction("Reading mail part " + dfe.imagen + " of " +
                         dfe.totalImages + " " + dfe.percentThru + "%");
        }
        //bad use of param 6
        else if (dfe.eventId == 6) {
          Hashtable ht = (Hashtable) dfe.data;
          tp.setStudyDescription("From:" + ht.get("mailheader.from"));
          tp.setSeriesDescription("Sent:" + ht.get("date[0]"));
        }
        //Mail specific events
        else if (dfe.eventId == 7) {
          tp.setInAction("Connecting...");
        }
        else if (dfe.eventId == 5) {
        }
        else if (dfe.eventId == 8) {
          tp.setInAction("Scanning mail...");
        }
        return;
      }
      //read progress, no C-MOVE running
      if (gotFiles == null) {
        // With no C-MOVE running, events show read progress; event 10 is C-FIND progress and
        // counts an inbound connection when it reports exactly 5 percent.
        if (dfe.eventId == 10) {
          tp.setInAction("C-FIND checking source files..." + dfe.percentThru +
                         "%");
          if (dfe.percentThru == 5) {
            inConnections++;
            tp.setConnectionsUsed(inConnections, outConnections);
          }
          tp.setStudyDescription(dfe.studyid);
          tp.setSeriesDescription(dfe.seriesid);
        }
        else {
          if (dfe.data instanceof ProgressInfo) {
            ProgressInfo pi = (ProgressInfo) dfe.data;
            tp.setInAction("Reading[" + pi.numberOfImages + "]...");
          }
          else {
            tp.setInAction("Reading...");
          }
          tp.setStudyDescription(dfe.studyid);
          tp.setSeriesDescription(dfe.seriesid);
          if (dfe.imageid != null) {
            tp.setSrcId(dfe.imageid + " " + dfe.percentThru + "%");
          }
          else {
            tp.setSrcId("");
          }
          // A DicomListModel read reporting 0 percent counts a new inbound connection.
          if ( (dfe.percentThru == 0) &&
              (dfe.eventSource instanceof DicomListModel)) {
            inConnections++;
            tp.setConnectionsUsed(inConnections, outConnections);
          }
        }
      }
      else if ( (dfe.eventId == 0) &&
               (dfe.percentThru == 100)) {
        // During a C-MOVE, a finished event whose data is a String is taken as the path of a
        // received file; a path already in gotFiles is ignored, so a file reported twice is stored
        // once.
        if (dfe.data instanceof String) {
          String who = "" + dfe.eventSource;
          if (!who.equals(lastSource)) {
            inConnections++;
            tp.setConnectionsUsed(inConnections, outConnections);
            lastSource = who;
          }
          if (gotFiles.contains(dfe.data)) {
            return;
          }
          gotFiles.addElement(dfe.data);
          tp.setInAction("Receive [100%]...Done");
          tp.setSrcId(dfe.imageid);
          DicomFile df = null;
          try {
            // A read failure is traced and the file is not stored, though it stays in gotFiles.
            df = new DicomFile(true, (String) dfe.data);
          }
          catch (Exception e) {
            NCaseUI.trace("TransferManager", "dataUpdate read failed:" + e,
                          2);
            return;
          }
          if (owner.anonymizeAll) {
            Hdr anoninfo = new Hdr();
            anoninfo.put("name", owner.anonName);
            anoninfo.put("patient id", owner.anonID);
            df.anonymize(anoninfo);
          }
          tp.setPatient(df.getString("[0x0010][0x0010]", "Anon") + ", " +
                        df.getString("[0x0010][0x0020]", "No ID") + ", " +
                        NCaseUI.getFormattedDate(df.getString("[0x0008][0x0020]", "")));
          try {
            // When the count is 0 the open here is skipped and the count rises; sendItem then
            // opens the channel itself.
            if ( (outConnections == 0) ||
                dlm.openStoreChannel(df.getString("[0x0008][0x0016]",
                "1.2.840.10008.5.1.4.1.1.20"))) {
              outConnections++;
              tp.setConnectionsUsed(inConnections, outConnections);
            }

            // Calling AE is chosen in order: the calling AE of the destination's storage URL, then
            // a DicomListModel's calling AE, then the source's AE title.
            String aet = null;
            String store = dlm.getStorageURL();
            if (store != null) {
              DicomURL dest = new DicomURL(store);
              if (dest.getCallingAE() != null) {
                aet = dest.getCallingAE();
              }
            }
            if (aet == null) {
              if (dlm instanceof DicomListModel) {
                aet = ( (DicomListModel) dlm).getCallingAE();
              }
            }
            if (aet == null) {
              aet = slm.getAETitle();
            }
            // The denominator is the C-FIND count when known, else the files received so far, e.g.
            // 4 of 10 or 4 of 4.
            int count = gotFiles.size();
            if (expectedFiles != null) {
              count = expectedFiles.length;
            }
            if (!sendItem(tp, df, aet, dlm, gotFiles.size(), count)) {
              // Each failure adds one to the total the panel holds.
              tp.failedFiles(tp.getFailedFiles() + 1);
            }
          }
          catch (Exception e1) {
            NCaseUI.trace("TransferManager", "dataUpdate store failed:" + e1,
                          2);
            e1.printStackTrace();
          }
          if (expectedFiles != null) {
            tp.transferredFiles(gotFiles.size(), expectedFiles.length);
          }
        }
      }
      else if (dfe.eventId == 0 && (dfe.percentThru < 100) && (dfe.percentThru > 0)) {
        // Study and series descriptions come from the MessageItem's description tags, falling back
        // to the ids when blank; data of another type fails the cast and leaves the labels
        // unchanged.
        tp.setInAction("Receive [" + dfe.percentThru + "%]...");
        tp.setSrcId(dfe.imageid);
        try {
          MessageItem mi = (MessageItem) dfe.data;
          String desc = mi.getString("[0x0008][0x1030]");
          if (desc == null || desc.trim().length() == 0) {
            desc = dfe.studyid;
          }
          tp.setStudyDescription(desc);
          desc = mi.getString("[0x0008][0x103e]");
          if (desc == null || desc.trim().length() == 0) {
            desc = dfe.seriesid;
          }
          tp.setSeriesDescription(desc);
        }
        catch (Exception e) {
        }
      }
      else if (dfe.eventId == 10) {
        // C-FIND progress during a C-MOVE counts an inbound connection on every such event.
        tp.setInAction("C-FIND checking source files..." + dfe.percentThru +
                       "%");
        inConnections++;
        tp.setConnectionsUsed(inConnections, outConnections);
      }

    }

    /**
     * Force break, end thread
     */
    public void abortQ() {
      // The flag stops both emptyQ loops and run; breaking the mover's association ends a blocking
      // C-MOVE, and the interrupt wakes a sleep in run.
      aborted = true;
      if (mover != null) {
        mover.abortAssociation();
        mover = null;
      }
      try {
        interrupt();
      }
      catch (Exception e) {
      }
    }

    /**
     * A provided model is used only if it can store; otherwise one is built from the URL, which
     * yields null for an unrecognized form.
     */
    private QueryListModel getDestinationQLM() {
      QueryListModel dest = getProvidedQLM(destURL);
      if (!isWritable(dest)) {
        dest = createQLM(destURL);
      }
      return dest;
    }

    private boolean isWritable(QueryListModel qlm) {
      if (null != qlm) {
        // Patient-list models count as writable only with a storage URL; other models report it
        // themselves.
        if (qlm instanceof DicomPatientList) {
          return null != qlm.getStorageURL();
        }
        else {
          return qlm.isStorageClassProvider();
        }
      }
      else {
        return false;
      }
    }

    private QueryListModel getProvidedQLM(String dest) {
      QueryListModel qlm = null;
      if (owner.queryModelProvider != null) {
        // The lookup uses this thread's destination URL with true as the second argument, while
        // sources are looked up with false.
        qlm = owner.queryModelProvider.provideModel(destURL, true);
      }
      return qlm;
    }

    /**
     * A source key that is a model is used as is; a URL string goes to the provider, then to
     * createQLM.
     */
    private QueryListModel getSourceQLM(Object self) {
      if (self instanceof QueryListModel) {
        return (QueryListModel) self;
      }
      QueryListModel qlm = null;
      if (owner.queryModelProvider != null) {
        qlm = owner.queryModelProvider.provideModel( (String) self, false);
        if (qlm != null) {
          return qlm;
        }
      }
      return createQLM( (String) self);
    }

    private QueryListModel createQLM(String destURL) {
      // Builds a model from the URL form: "$DEFAULT_PACS" gives the factory's PACS connection,
      // dicom: or sdicom: a study-root list, an @ after the first character a mail server, file:/
      // a local database; other forms give null.
      if ("$DEFAULT_PACS".equals(destURL)) {
        return QueryFactory.getPacsConnection();
      }
      else if (destURL.startsWith("dicom:") ||
               destURL.startsWith("sdicom:")) {
        DicomStudyRootList drl = new DicomStudyRootList(destURL);
        try {
          DicomURL url = new DicomURL(destURL);
          // Called AEs starting with "RIS." get the digested option; a URL that fails to parse
          // leaves the list unchanged.
          if (url.getCalledAE().startsWith("RIS.")) {
            drl.setServiceOption("digested", "true");
          }
        }
        catch (Exception e) {
        }
        return drl;
      }
      else if (destURL.indexOf("@") > 0) {
        // The login comes from settings, defaulting to the current user and password; the
        // recipient is the URL itself, and this thread listens for the server's mail events.
        MailServer send;
        try {
          send = QueryFactory.getMailServer(NCaseUI.getMailService(), true, false);
        }
        catch (QueryException qe) {
          NCaseUI.trace("TransferManager", "create MailService " + qe,
                        2);
          return null;
        }
        send.setLogin(NCaseUI.getString("Mail.to.user", NCaseUI.getUser()) +
                      ":" + NCaseUI.getString("Mail.to.pw", NCaseUI.getPassword
            ()));
        send.addMailListener(this);
        String[] dests = new String[1];
        dests[0] = destURL;
        send.setSendTo(dests);
        return send;
      }
      else if (destURL.startsWith("file:/")) {
        // The database root is two levels above the file, e.g. "file:/data/db/study/x.dcm" yields
        // "file:/data/db".
        File f = new File(destURL.substring(6));
        return new LocalDataBase("file:/" + f.getParentFile().getParent());
      }
      return null;
    }

    /**
     * Only type 7 events are shown: the sixth and eighth space-separated tokens are taken as a
     * count and total, so 3 and 12 give 25 percent; any parse failure leaves 0. The raw text goes
     * to the series label.
     */
    public void mailUpdate(MailEvent me) {
      //show progress only
      if (me.type == 7) {
        double perc = 0;
        try {
          StringTokenizer st = new StringTokenizer( (String) me.data, " ");
          st.nextToken();
          st.nextToken();
          st.nextToken();
          st.nextToken();
          st.nextToken();
          perc = 1.0 * Integer.parseInt(st.nextToken()) * 100;
          st.nextToken();
          perc /= Integer.parseInt(st.nextToken());
        }
        catch (Exception ex) {
        }
        TransferPanel tp = (TransferPanel) owner.getContentPane();
        tp.percentThru(perc);
        tp.setSeriesDescription( (String) me.data);
      }
    }
  } //DestinationQ
}
