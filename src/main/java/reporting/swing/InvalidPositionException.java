/*
 * IllegalArgumentException for a rejected position; the int constructor stores the position in mP
 * and leaves the message null.
 */
package reporting.swing;

public class InvalidPositionException extends IllegalArgumentException {
	
	private int mP;


	public InvalidPositionException()
	{
		super();
	}

	
	public InvalidPositionException(String description)
	{
		super(description);
	}


	public InvalidPositionException(int pos)
	{
		super();
		mP = pos;
	}

}
