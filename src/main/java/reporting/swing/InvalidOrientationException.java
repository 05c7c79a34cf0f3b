/*
 * IllegalArgumentException for a rejected orientation; the int constructor stores the value in mP
 * and leaves the message null.
 */
package reporting.swing;

public class InvalidOrientationException extends IllegalArgumentException {
	
	private int mP;


	public InvalidOrientationException()
	{
		super();
	}

	
	public InvalidOrientationException(String description)
	{
		super(description);
	}


	public InvalidOrientationException(int orientation)
	{
		super();
		mP = orientation;
	}

}
