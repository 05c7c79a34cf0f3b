package com.renvolix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The registration view's licence check stays in force: without the native library it cannot pass.
 */
public class LicenceTest {

	@Test
	public void noLibraryNoRegistrationView() {
		assertFalse(RenvolixLink.isAvailable());
		// Without the library the native call throws UnsatisfiedLinkError, which is the pass;
		// returning normally fails.
		try {
			RenvolixLoader.isValidateLicense();
			fail("the licence check passed without its library");
		}
		catch (UnsatisfiedLinkError e) {
		}
	}
}
