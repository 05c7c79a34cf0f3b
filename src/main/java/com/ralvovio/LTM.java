package com.ralvovio;

import com.lt.gui.LetterPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import ncase.util.NCaseUI;

/**
 * LTM returns a list of templates or loads a template into a LetterPanel. It
 * initially looks at the local machine and then looks on the server for
 * templates.
 */
public class LTM implements Runnable {
	/**
	 * Static map of template names without ".ltx" to a file path or URL, shared by all instances.
	 * It stays null until a template is found.
	 */
	private static HashMap templateList = null;
	private static boolean hasListedServerTemplates = false;
	private ActionListener templatesLoadedListener;

	private LTM() {
		// The local directory is scanned only while the map is still null. An empty or missing
		// directory leaves it null, so the next instance scans again.
		if (templateList == null) {
			listLocalTemplates();
		}
	}

	/**
	 * Lists the local templates, creating the templates directory if it is
	 * missing.
	 */
	private void listLocalTemplates() {
		File filePath = new File(NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + "templates");
		if (!filePath.exists()) {
			filePath.mkdirs();
			return;
		}
		String[] files = filePath.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".ltx")) {
					File xfile = new File(filePath, files[i]);
					if (templateList == null) {
						templateList = new HashMap();
					}
					String name = xfile.getName();
					// Strips the four characters of ".ltx", so "memo.ltx" becomes "memo".
					templateList.put(name.substring(0, name.length() - 4), xfile.getPath());
					xfile = null;
				}
			}
		}
		filePath = null;
		files = null;
	}

	private void listServerTemplates() {
		// The flag is set before the fetch, so a failed request is never retried during the run.
		if (hasListedServerTemplates) {
			return;
		}
		hasListedServerTemplates = true;

		String template = NCaseUI.getString("Templates.library", NCaseUI.getServer() + "/templates");
		try {
			InputStream inFileStream = new BufferedInputStream(new URL(template).openConnection().getInputStream());
			byte[] buffer = null;

			// Reads to the end of the stream. If nothing is read, buffer stays null and new String
			// throws, which the catch below traces.
			byte[] sliceData = new byte[4096];
			int sliceSize;
			while ((sliceSize = inFileStream.read(sliceData)) > 0) {
				if (buffer == null) {
					buffer = new byte[0];
				}
				byte[] tempData = new byte[buffer.length + sliceSize];
				System.arraycopy(buffer, 0, tempData, 0, buffer.length);
				System.arraycopy(sliceData, 0, tempData, buffer.length, sliceSize);
				buffer = tempData;
			}
			inFileStream.close();

			String files = new String(buffer);
			// Expects one file name per line. A local template of the same name keeps its local
			// path.
			StringTokenizer tokenizer = new StringTokenizer(files, "\n");
			while (tokenizer.hasMoreTokens()) {
				String name = tokenizer.nextToken();
				if (name.endsWith(".ltx")) {
					if (templateList == null) {
						templateList = new HashMap();
					}
					if (!templateList.containsKey(name.substring(0, name.length() - 4))) {
						templateList.put(name.substring(0, name.length() - 4), template + "/" + name);
					}
				}
			}
			template = null;
		} catch (Exception e) {
			NCaseUI.trace("LTM", "listServerTemplates failed:" + e, 3);
		}
	}

	/**
	 * Runs on a background thread, so the listener is called on that thread and not on the Swing
	 * event thread.
	 */
	public void run() {
		listServerTemplates();
		if (templatesLoadedListener != null) {
			templatesLoadedListener.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "LTM.templatesLoaded"));
		}
	}

	public void loadServerTemplates(ActionListener listener) {
		templatesLoadedListener = listener;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Tries to read data from a given location, this could be a file or a
	 * remote location.
	 * 
	 * @param location
	 *            The location of the file to read from.
	 * @return The String representing the contents of the file or url.
	 * @throws IOException
	 */
	private String readFile(String location) throws IOException {
		if (location.startsWith("http")) {
			try {
				InputStream inFileStream = new BufferedInputStream(new URL(location).
						openConnection().getInputStream());
				byte[] buffer = null;
				byte[] sliceData = null;
				int read;
				// Reads one byte at a time into 4096-byte blocks. A short block ends the loop, and
				// a read error counts as end of data.
				do {
					sliceData = new byte[4096];
					read = 0;
					for (int i = 0; i < sliceData.length; i++) {
						try {
							if (inFileStream.read(sliceData, i, 1) < 1) {
								break;
							} else {
								read++;
							}
						} catch (Exception e) {
							break;
						}
					}
					if (read == 0) {
						break;
					} else if (buffer == null) {
						buffer = sliceData;
						if (read < sliceData.length) {
							byte[] temp = new byte[read];
							System.arraycopy(buffer, 0, temp, 0, temp.length);
							buffer = temp;
						}
					} else {
						byte[] tempData = new byte[buffer.length + read];
						System.arraycopy(buffer, 0, tempData, 0, buffer.length);
						System.arraycopy(sliceData, 0, tempData, buffer.length,
								read);
						buffer = tempData;
					}
				} while (read >= sliceData.length);
				inFileStream.close();
				if (buffer == null) {
					return "";
				} else {
					return new String(buffer);
				}
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new IOException("LTM.readFile(" + location +
						") Failed:" + e);
			}
		} else {
			FileReader fileReader = new FileReader(location);
			BufferedReader buffer = new BufferedReader(fileReader);
			StringBuffer data = new StringBuffer();
			// readLine drops the line breaks, so lines from local files are joined with no
			// separator.
			while (buffer.ready()) {
				data.append(buffer.readLine());
			}
			buffer.close();
			fileReader.close();
			buffer = null;
			fileReader = null;
			return data.toString();
		}
	}

	private void copyFile(File target, File src) throws IOException {
		if (target.exists()) {
			throw new IOException("Template already exists:" + target);
		}
		FileInputStream fis = new FileInputStream(src);
		// Copies as many bytes as available() reports, which for a local file is normally its
		// whole length.
		byte[] buffer = new byte[fis.available()];
		fis.read(buffer);
		fis.close();
		fis = null;
		FileOutputStream fos = new FileOutputStream(target);
		fos.write(buffer);
		fos.close();
		fos = null;
		target = null;
		buffer = null;
		fis = null;
	}

	/**
	 * Gets the list of templates
	 * 
	 * @return String array of template names, NULL if no templates exist.
	 */
	public String[] getTemplateList() {
		if (templateList == null) {
			return null;
		}
		String[] templates = new String[templateList.size()];
		Iterator it = templateList.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			String name = (String) it.next();
			templates[i++] = name;
		}
		it = null;
		return templates;
	}

	/**
	 * Adds a local <code>File</code> object as a template
	 * 
	 * @param file :
	 *            File, object representing the template file
	 * @return String, the name of the added template
	 * @throws IOException
	 */
	public String addLocalTemplate(File file) throws IOException {
		if (templateList == null) {
			templateList = new HashMap();
		}
		String templateName = file.getName();
		if (templateName.endsWith(".ltx")) {
			templateName = templateName.substring(0, (templateName.length() - 4));
		}
		File filePath = new File(NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + "templates");
		File target = new File(filePath, templateName + ".ltx");
		copyFile(target, file);
		templateList.put(templateName, target.getPath());
		file = null;
		target = null;
		return templateName;
	}

	/**
	 * Deletes a local template
	 * 
	 * @param templateName :
	 *            The template name that will be used to identify the template.
	 * @return boolean : true if it worked otherwise false.
	 */
	public boolean deleteLocalTemplate(String templateName) {
		File filePath = new File(NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + "templates");
		File target = new File(filePath, templateName + ".ltx");
		if (!target.exists()) {
			// already does not exist
			return true;
		}
		boolean deleted = target.delete();
		if (deleted && templateList != null) {
			templateList.remove(templateName);
		}
		return deleted;
	}

	/**
	 * Loads the templates and creates the template letter form
	 * 
	 * @param templateName :
	 *            Template name to identify the template and used to get the
	 *            right document
	 * @return LetterPanel, the template letter panel, null on failure
	 */
	public LetterPanel loadTemplate(String templateName) {
		try {
			// An unknown name gives a null location, and readFile then throws. The catch turns
			// that into a trace and a null result.
			String templateData = readFile((String) templateList.get(templateName));
			LetterPanel templateForm = LetterPanel.newPanel();
			templateForm.loadLetter(templateData);
			return templateForm;
		} catch (Exception e) {
			NCaseUI.trace("LTM", "Template load failed for " + templateName +
					":" + e, 2);
		}
		return null;
	}

	/**
	 * Checks to see if this is a template we are serving off the website.
	 * 
	 * @param type :
	 *            the template name
	 * @return boolean : true if this is a template file off the website
	 */
	public boolean isServedTemplate(String type) {
		// Throws if no template list exists yet, which happens when no templates were found.
		String type2 = (String) templateList.get(type);
		if (type2 != null && type2.startsWith("http")) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a new empty template
	 * 
	 * @return a new empty LetterPanel
	 */
	public LetterPanel createTemplate() {
		return LetterPanel.newPanel();
	}

	/**
	 * Creates a new LTM instance
	 * 
	 * @return LTM instance
	 */
	public static LTM newInstance() {
		return new LTM();
	}
}
