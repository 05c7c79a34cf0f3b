package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class LacrimalProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "LacrimalProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; matching is inherited.
	 */
	public String getTitle() {
		return "Show Lacrimal";
	}
}
