/*
 * Swing file-chooser filter that shows every directory, plus any file whose lower-cased name ends
 * with one of the given suffixes.
 */
package ncase.util.csv;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtFilter extends FileFilter{
	
	String[] extensions;
	String description;
	
	public FileExtFilter(String filter){
		this(new String[]{filter}, null);
	}
	
	public FileExtFilter(String[] filter, String description){
		extensions = new String[filter.length];
		for (int i = filter.length - 1; i >= 0; i--)
			extensions[i] = filter[i].toLowerCase();
		// No dot is added, so "csv" also accepts "datacsv". Without a description, one is made
		// from the first suffix, e.g. "*.csv".
		this.description = description==null ? "*." + filter[0] : description;
	}
	
	public boolean accept(File file){
		if (file.isDirectory())
			return true;
		String current = file.getName().toLowerCase();
		for(int i = extensions.length - 1; i >= 0; i--){
			if (current.endsWith(extensions[i]))
				return true;
		}
		return false;
	}
	
	public String getDescription(){
		return description;
	}
}
