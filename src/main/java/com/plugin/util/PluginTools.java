/*
 * Static helpers for installing plug-ins into the folder named by PluginDataBag.JREDIR.
 * checkSystem probes whether files can be created there, and on Windows 6.0 or later also under
 * PluginDataBag.PRODIR on the same drive, by writing and deleting a one-byte file. retrieveLicence
 * copies licence entries from a plug-in jar into temporary files. unpackJar copies the jar's bin
 * and ext entries into the target folder, routing each path through entryTarget. Failures are
 * shown in JOptionPane error dialogs and also reported through the return value.
 */
package com.plugin.util;

import com.plugin.PluginDataBag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public class PluginTools {
	
	/**
	 * Check the system of user
	 * 
	 * @return	boolean
	 * 
	 *  */
	public static boolean checkSystem(){
		//result:
		boolean result = true;
		
		//Check if the OS is Microsoft OS
		if( "windows".equals(System.getProperty("sun.desktop")) ){
			String t = null;
			//on Windows 6.0 or later, check that the program folder is writable under user account control
			if( (t=System.getProperty("os.version"))!=null )
				try{
					// os.version must parse as a plain number: "6.1" gives 6.1 and takes the
					// check, while "6.1.7601" throws NumberFormatException and counts as a failed
					// check.
					double d = Double.parseDouble(t);
					if( d >= 6.0 ){
						// substring(0,2) keeps the drive prefix of JREDIR, for example "C:" from
						// "C:\Java\jre", so the probe file goes at the drive root joined with
						// PRODIR.
						String path = PluginDataBag.JREDIR.substring(0,2) + PluginDataBag.SEPART
						                            + PluginDataBag.PRODIR + PluginDataBag.SEPART 
						                            + "UAC" + ".uac";
				        FileOutputStream fos = new FileOutputStream(path);
				        fos.write(1);
				        fos.close();
				        fos = null;
				        File file = new File(path);
				        // The file must exist after the write; if it does not, the folder is
				        // treated as not writable.
				        if(file.exists())
					       file.delete();
				        else 
					       result = false;
				        file = null;
				       
				        if( result == false )
				    	   JOptionPane.showMessageDialog(null,
				    			   PluginDataBag.VAL_ERRO_VISUAC,
				    			   PluginDataBag.TIT_INFO_AUTHOR,
				    			   JOptionPane.ERROR_MESSAGE);
					}
				}catch(Exception e){
					result = false;
					JOptionPane.showMessageDialog(null,
							PluginDataBag.VAL_ERRO_VISUAC,
			    			PluginDataBag.TIT_INFO_AUTHOR,
			    			JOptionPane.ERROR_MESSAGE);
				}
			t = null;
		}
		
		// The second probe runs only if the Windows check passed or was skipped.
		if( result == true ){
			try{
		        // The probe file sits directly in JREDIR, where unpackJar later writes.
		        String path = PluginDataBag.JREDIR + PluginDataBag.SEPART + "Author" + ".chk";
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(1);
			    fos.close();
			    fos = null;
			    File file = new File(path);
			    if(file.exists())
				   file.delete();
			    else{
			       result = false;
			       JOptionPane.showMessageDialog(null,
				    			PluginDataBag.VAL_ERRO_PERMWT,
				    			PluginDataBag.TIT_INFO_AUTHOR,
				    			JOptionPane.ERROR_MESSAGE);
			    }
			    file = null;
			}catch(Exception e){
				result = false;
				JOptionPane.showMessageDialog(null,
		    			PluginDataBag.VAL_ERRO_PERMWT,
		    			PluginDataBag.TIT_INFO_AUTHOR,
		    			JOptionPane.ERROR_MESSAGE);
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieve licence information from given plug-in archive
	 * 
	 * @param	File
	 * 
	 * @return	File
	 * 
	 * */
	public static File retrieveLicence(File archive){
		// Stays null if no entry matches or if opening or reading the jar fails, so callers must
		// check for null.
		File licence = null;
		try{
			JarFile j = new JarFile(archive);
			Enumeration enumer = j.entries();
			JarEntry jentry = null;
			InputStream is = null;
			FileOutputStream fos = null;
			while( enumer.hasMoreElements() ){
				jentry = (JarEntry)enumer.nextElement();
				is = j.getInputStream(jentry);
				String name = jentry.getName();
				// A case-sensitive substring test on the full entry path: "META-INF/licence.txt"
				// matches but "LICENCE" does not. If several entries match, each goes to its own
				// temp file and only the last one is returned.
				if( name.indexOf("licence") > -1){
					// The suffix "lic" has no leading dot, so it is appended directly to the
					// generated name.
					licence = File.createTempFile("licence", "lic");
					name = name.replace("/", PluginDataBag.SEPART);
					fos = new FileOutputStream(licence);
					byte[] data = new byte[1024];
					int read = -1;
					while((read=is.read(data, 0, 1024))>-1){
						fos.write(data, 0, read);
					}
					fos.close();
					data = null;
				}
				is.close();
				name = null;
				is = null;
				jentry = null;
				fos = null;
				name = null;
			}
			j.close();
			enumer = null;
			j = null;
		}catch(IOException e){
			JOptionPane.showMessageDialog(null,
	    			PluginDataBag.VAL_ERRO_LLCIOE,
	    			PluginDataBag.TIT_INFO_LDLICE,
	    			JOptionPane.ERROR_MESSAGE);
		}catch(Exception u){
			JOptionPane.showMessageDialog(null,
	    			PluginDataBag.VAL_ERRO_LLCUNE,
	    			PluginDataBag.TIT_INFO_LDLICE,
	    			JOptionPane.ERROR_MESSAGE);
			}
		return licence;
	}
	
	/**
	 * Construct plug-in package with the given jar source
	 * 
	 * @param File
	 * 
	 * @return int
	 * */
	public static int unpackJar(File source){
		try{
			JarFile j = new JarFile(source);
			Enumeration enumer = j.entries();
			JarEntry jentry = null;
			InputStream is = null;
			FileOutputStream fos = null;
			while( enumer.hasMoreElements() ){
				jentry = (JarEntry)enumer.nextElement();
				is = j.getInputStream(jentry);
				String name = jentry.getName();
				// bin is tested first, so "ext/bin.jar" goes to the JREDIR branch. For example,
				// "bin/x.dll" becomes JREDIR/bin/x.dll and "ext/a.jar" becomes
				// JREDIR/lib/ext/a.jar. Directory entries and entries matching neither name are
				// skipped, because entryTarget creates the parent folders.
				if( !jentry.isDirectory() && name.indexOf("bin") > -1){
					name = name.replace("/", PluginDataBag.SEPART);
					fos = new FileOutputStream(entryTarget(PluginDataBag.JREDIR + PluginDataBag.SEPART, name));
					byte[] data = new byte[1024];
					int read = -1;
					while((read=is.read(data, 0, 1024))>-1){
						fos.write(data, 0, read);
					}
					fos.close();
					data = null;
				}else if( !jentry.isDirectory() && name.indexOf("ext") > -1){
					name = name.replace("/", PluginDataBag.SEPART);
					fos = new FileOutputStream(entryTarget(PluginDataBag.JREDIR + PluginDataBag.SEPART + "lib" + PluginDataBag.SEPART, name));
					byte[] data = new byte[1024];
					int read = -1;
					while((read=is.read(data, 0, 1024))>-1){
						fos.write(data, 0, read);
					}
					fos.close();
					data = null;
				}
				is.close();
				name = null;
				is = null;
				jentry = null;
				fos = null;
				name = null;
			}
			j.close();
			enumer = null;
			j = null;
			// Reached only when every entry was handled; files written before a failure stay on
			// disk.
			return 0;
		}catch(IOException e){
			JOptionPane.showMessageDialog(null,
	    			PluginDataBag.VAL_ERRO_UNJIOE,
	    			PluginDataBag.TIT_INFO_JARINS,
	    			JOptionPane.ERROR_MESSAGE);
			return -2;
		}catch(Exception u){
			JOptionPane.showMessageDialog(null,
	    			PluginDataBag.VAL_ERRO_UNJUNE,
	    			PluginDataBag.TIT_INFO_JARINS,
	    			JOptionPane.ERROR_MESSAGE);
		}
		// Reached after a non-I/O exception.
		return -1;
	}
	
	/**
	 * Resolves name against base and refuses any result outside base. For example, "bin/../../x"
	 * canonicalizes above base and throws IOException, which unpackJar reports as -2. Adding the
	 * trailing separator stops a sibling folder such as "jre2" from passing a prefix test against
	 * "jre". Missing parent folders are created.
	 */
	private static File entryTarget(String base, String name) throws IOException{
		String dir = new File(base).getCanonicalPath();
		if( !dir.endsWith(File.separator) )
			dir = dir + File.separator;
		File target = new File(base + name).getCanonicalFile();
		if( !target.getPath().startsWith(dir) )
			throw new IOException("Jar entry outside target folder: " + name);
		target.getParentFile().mkdirs();
		return target;
	}
	
}
