package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class LungProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "LungProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; matching is inherited.
	 */
	public String getTitle() {
		return "Show Lungs";
	}
}
