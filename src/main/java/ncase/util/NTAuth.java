/*
 * Checks Windows domain credentials by building a jcifs SmbFile for a server path with NTLM
 * authentication and calling exists(). Success means no exception was thrown. Failure text goes
 * into static state that getErrString returns once and then clears.
 */
package ncase.util;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

class NTAuth {
   private static String errString = "";
   
   /**
    * Returns the last failure text and resets it, so a second call gets an empty string.
    */
   public static String getErrString() {
		String temp = new String (errString);
		errString = "";
		return temp;
   }

   public static boolean isValidUser(String domain, String userID, String password, String server, String share, String path) {
		SmbFile f;
		errString = "";

		try {
			f = new SmbFile("smb://" + server + "/" 
					+ share + "/" + path,
					new NtlmPasswordAuthentication(domain, userID, password));
			// The result is ignored. Only the authentication that the call triggers matters.
			f.exists();
			return true;
		} catch(SmbAuthException ex) {
			errString = ex.getMessage();
			return false;
		} catch(SmbException ex) {
			errString = ex.getMessage();
		} catch(MalformedURLException ex) {
			errString = "A file used for authentication was not available.";
		}

		return false;
	}
}
