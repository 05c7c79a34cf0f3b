package ncase.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ncase.ftp.FTPServer;

public class InstallDir implements Runnable {

	/**
	 * Default search roots; they are always checked before any paths the caller supplies.
	 */
	private static String[] roots = {
		".",
		"./htdocs",
		"/home/groups/home/web",
		"/home/groups/home/web/htdocs",		
		"/home/nm",
		"/home/nm/htdocs",
		"/export/home/domain/jaltetia/htdocs",
		"/home/domain/jaltetia/htdocs",
		"/home/domain"
	};
	
	private FTPServer server;
	private ArrayList paths;
	private ArrayList candidates = new ArrayList();
	private String dir;
	private ProcessListener listener;
	private ProcessEvent messageEvent = new ProcessEvent("");
	private boolean abort;
	
	/**
	 * Throws if paths is null, because sortoutPaths calls size on it.
	 */
	public InstallDir(FTPServer server, ArrayList paths) throws Exception {
		this.server = server;
		this.paths = sortoutPaths(paths);
	}
	
	/**
	 * The method determines which paths are to be checked.
	 * The method builds a new ArrayList holding the default paths followed
	 * by the given paths and returns it.
	 *
	 * @return The combined ArrayList.
	 */
	public ArrayList sortoutPaths(ArrayList paths) { 
		// Duplicates are kept, so a path found among both the defaults and the caller's paths is
		// checked twice.
		ArrayList appended = new ArrayList();	
		for (int i = 0; i < roots.length; i++) {
			appended.add(roots[i]);
		}
		if (paths.size() > 0) {
			for (int i = 0; i < paths.size(); i++) {
				appended.add(paths.get(i));
			}
		}
		return appended;
	}
	
	/**
	 * The method returns the most likely installation directory.
	 * This dir field is set by the find method and is
	 * commonly set after creating an InstallDir instance and running it in
	 * it's own thread.
	 *
	 * @return most likely installation directory.
	 */
	public String getDir() {
		return dir;
	}
	
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	/**
	 * The method returns the candidates field. This field is set by either
	 * running the find method or running the InstallDir instance in it's own
	 * thread.
	 *
	 * @return list of possible installation directories.
	 */
	protected ArrayList getCandidates() {
		return candidates;
	}
	/**
	 * Returns an array with one entry per candidate, but the loop fills nothing, so every entry is
	 * null.
	 */
	protected String[] listCandidates() {
		String[] list = new String[candidates.size()];
		for (int i = 0; i < list.length; i++) {
		}
		return list;
	}
	public int size() {
		return candidates.size();
	}
	/**
	 * Index is in candidate order, which after find is descending score.
	 */
	public String getScore(int i) {
		DirScoreDef tmp = (DirScoreDef) candidates.get(i);
		return String.valueOf(tmp.getScore());
	}
	public String getDir(int i) {
		DirScoreDef tmp = (DirScoreDef) candidates.get(i);
		return tmp.getDir();
	}
	
	/**
	 * The method returns the server field. This is set when creating an
	 * InstallDir instance.
	 *
	 * @return FTPServer instance.
	 */
	public FTPServer getServer() {
		return server;
	}
	
	/**
	 * The method adds a process listener that is to be notfied whenever the
	 * find method wants to send a message.
	 *
	 * @param listener specifies ProcessListener instance.
	 */
	public void addProcessListener(ProcessListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The method specifies whether to abandon the check.
	 *
	 * @param abort if true, will abandon operation
	 */
	public void setAbort(boolean abort) {
		this.abort = abort;
	}
	
	/**
	 * The method passes an event to the process listener only if
	 * a listener has been set.
	 *
	 * @param pe specifies the event to pass on.
	 *
	 */
	public void sendToListener(ProcessEvent pe) {
		if (listener != null) {
			listener.processFeedback(pe);
		}
	}
	
	private void disconnect() {
		try {
			server.disconnect();
		} catch (Exception err) {
			System.out.println(err.getClass().getName() + " : " + err.getMessage());
		}
	}

	/**
	 * Creates dir on the server if it is not already there. On failure it disconnects and
	 * rethrows, so no connection stays open.
	 */
	public void createDir() throws Exception {
		try {
			server.connect();
			if (!server.existDir(dir)) {
				server.mkdir(dir);
			}
			server.disconnect();
		} catch (Exception err) {
			disconnect();
			throw err;
		}
	}
	
	/**
	 * The method initiates the iterative checking of each ftp directory
	 * that is convered by the parameter paths. It uses an FTPServer to
	 * connect to the remote server, present the results of the each check
	 * (candidates field) and disconnect from the remote server.
	 */
	public void run() {
		// Reports progress through the shared message event. It ends with event code 1 on success
		// or code 3 with the exception name and message on failure. An abort is reported as a
		// failure, and the flag is reset so the instance can be run again.
		try {
			//Do connection
			handleMessageValue("Connecting to server");
			handleMessageDetail("...");
			try {
				server.connect();
			} catch (Exception err) {
				if (abort) {
					throw new Exception("Operation aborted...");
				}
				throw err;
			}
			System.out.println("FTP home : "+server.getHome());
			//Do the work
			find();
			//Disconnect from ftp
			handleMessageValue("Disconnecting from server");
			handleMessageDetail("...");
			server.disconnect();
			if (abort) {
				throw new Exception("Operation aborted...");
			}
			if (listener != null) {
				sendToListener(new ProcessEvent(1));
			}
		} catch (Exception err) {
			err.printStackTrace();
			disconnect();
			if (abort) {
				setAbort(false);
			}
			if (listener != null) {
				sendToListener(
					new ProcessEvent(3,
						err.getClass().getName(), err.getMessage()));
			}
		}
	}
	
	
	/**
	 * Leaves dir unchanged when no directory scores above zero.
	 */
	public void find() throws Exception {
		candidates = findCandidates();
		orderBy(candidates, new DirScoreDefComparator());
		if (candidates.size() > 0) {
			dir = ((DirScoreDef) candidates.get(0)).getDir();
		}
	}
	
	private ArrayList findCandidates() throws Exception {
		ArrayList list = new ArrayList();
		ArrayList dirs = getExists(paths);
		list = getScores(dirs);
		return list;
	}
	
	/**
	 * Checks each path that exists and also adds its direct subdirectories. The abort flag is read
	 * between paths, so one slow server call still finishes before the abort takes effect.
	 */
	private ArrayList getExists(ArrayList paths) throws Exception {
		ArrayList exists = new ArrayList();
		handleMessageValue("Searching for installation directories");
		displayList(paths);
		int total = paths.size();
		for (int i = 0; !abort && i < total; i++) {
			String path = (String) paths.get(i);
			handleMessageDetail("Try \""+path+"\"... ("+(i+1)+"/"+total+")");
			if (server.existDir(path)) {
				exists.add(path);
				ArrayList subs = server.listDirectories(path);
				if (subs.size() > 0) {
					exists.addAll(subs);
				}
			}
		}
		if (abort) {
			throw new Exception("Operation aborted...");
		}
		exists.trimToSize();
		return exists;
	}
	
	/**
	 * Only directories with a positive score are kept.
	 */
	private ArrayList getScores(ArrayList dirs) throws Exception {
		ArrayList scores = new ArrayList();
		handleMessageValue("Checking installation directories");
		int total = dirs.size();
		for (int i = 0; !abort && i < total; i++) {
			String dir = (String) dirs.get(i);
			handleMessageDetail("Checking \""+dir+"\"... ("+(i+1)+"/"+total+")");
			int score = 0;
			score = isInstallDir(server.listFiles(dir, true));
			if (score > 0) {
				scores.add(new DirScoreDef(dir, score));
			}
		}
		if (abort) {
			throw new Exception("Operation aborted...");
		}
		scores.trimToSize();
		return scores;
	}
	
	private int isInstallDir(ArrayList files) {
		int score = 0;
		for (int j = 0; j < files.size(); j++) {
			String file = (String) files.get(j);
			score += isInstallFile(file);
		}
		return score;
	}
	/**
	 * Substring matches, checked in this order, give one score per file. For example, a listing
	 * holding ncase.jar and index.html scores 50 + 5 = 55. A name containing both ncase.jar and
	 * dt.jar counts only 50.
	 */
	private int isInstallFile(String file) {
		int score = 0;
		if (isInString(file, "ncase.jar")) {
			score = 50;
		} else if (isInString(file, "nsinit.jar")) {
			score = 30;
		} else if (isInString(file, "dt.jar")) {
			score = 15;
		} else if (isInString(file, "index.html")) {
			score = 5;
		}
		return score;
	}
	private boolean isInString(String str, String sub) {
		if (str.indexOf(sub) == -1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Arrays.sort is stable, so directories with equal scores keep their discovery order.
	 */
	private void orderBy(ArrayList list, Comparator comp) 
		throws Exception {
			
		if (list.size() == 0) {
			return;
		}
		Object[] array = list.toArray();
		Arrays.sort(array, comp);
		list.clear();
		list.addAll(Arrays.asList(array));
	}

	private void displayList(ArrayList list) {
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
		}
	}
	
	/**
	 * Both helpers modify and resend the same event object, so a listener that keeps a reference
	 * to the event sees later changes.
	 */
	private void handleMessageValue(String msg) {
		if (listener != null) {
			messageEvent.setValue(msg);
			sendToListener(messageEvent);
		}
	}
	private void handleMessageDetail(String dtl) {
		if (listener != null) {
			messageEvent.setDetail(dtl);
			sendToListener(messageEvent);
		}
	}

	public String toString() {
		return dir;
	}



	private class DirScoreDef {
	
		String dir;
		int score;
		
		public DirScoreDef(String dir, int score) {
			this.dir = dir;
			this.score = score;
		}
		
		public void setDir(String dir) {
			this.dir = dir;
		}
		public String getDir() {
			return dir;
		}
		public void setScore(int score) {
			this.score = score;
		}
		public int getScore() {
			return score;
		}
		public String toString() {
			return dir+":"+score;
		}
		/**
		 * This overloads rather than overrides Object.equals, so collections do not use it.
		 */
		public boolean equals(DirScoreDef def) {
			if (!this.toString().equals(def.toString())) {
				return false;
			}
			return true;
		}
	}
	
	private class DirScoreDefComparator implements Comparator {
		
		/**
		 * Orders by descending score.
		 */
		public int compare(Object o1, Object o2) {
			int score1 = ((DirScoreDef) o1).getScore();
			int score2 = ((DirScoreDef) o2).getScore();
			// Scores are small sums of 5 to 50 per file, so this subtraction stays well within int
			// range.
			return score2 - score1;
		}
	}
	 
}//End InstallDir
