package ncase.util;

/**
 *	Validates users against an NT domain through {@link NTAuth}, reporting
 *	when the classes it depends on are not installed.
 */

public class NTAuthenticator {
	private static boolean jcifsInstalled = true;

	// ----------------------------------------
	/**
	 *	Returns the last error reported by {@link NTAuth}, or a notice that the
	 *	required program files are missing (which also resets that state).
	 *
	 */
	public static String getErrString()	{
		// jcifsInstalled is only cleared by a failed class load in isValidUser, so the
		// missing-files notice is returned once per failure and later calls ask NTAuth again.
		if (jcifsInstalled)
			return NTAuth.getErrString();
		else {
			jcifsInstalled = true;
			return "Required program files are not installed";
		}
	}

	/**
	 *	Determines if the given credentials are valid.
	 *	Returns false when the {@link NTAuth} classes cannot be loaded.
	 *	
	 */

	public static boolean isValidUser(String domainController, String domain, 
			String username, String password,
			String serverName, String serviceName) {
		
		// NoClassDefFoundError is thrown when NTAuth or a class it needs cannot be loaded;
		// catching it here makes a missing library give false rather than end the caller's thread.
		try {
			return NTAuth.isValidUser(domainController, domain, 
					username, password,
					serverName, serviceName);
		} catch (NoClassDefFoundError noA) {
			jcifsInstalled = false;
			return false;
		}
	}
	// ----------------------------------------
	public static void main(String[] args) {
		// The result goes through getErrString so that a missing library shows up as the
		// not-installed notice instead of NTAuth's last error.
		System.out.println(isValidUser("", "test", "password", "sampleco", 
				"JCIFSAUTH$", "de.txt"));
		System.out.println(getErrString());
	}
}
