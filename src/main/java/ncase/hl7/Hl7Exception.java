package ncase.hl7;

/**
* Represents exceptions associated with HL7 messaging.
*/

public class Hl7Exception extends Exception
{

/**
* Constructs a Hl7Exception with the given message.
*	
* @param	message	A message to be displayed to the user.
*/
	
	public Hl7Exception(String message)
	{
		super(message);
	}

	/**
	 * The class-name prefix marks where text came from when it is concatenated into a log, e.g.
	 * "Hl7Exception:bad field".
	 */
	public String toString()
	{
		return new StringBuffer().append("Hl7Exception:")
		.append(getMessage()).toString();
	}
}
