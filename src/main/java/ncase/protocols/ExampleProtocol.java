package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class ExampleProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "ExampleProtocol V1.0";
	/**
	 * Only the title is overridden; all behaviour comes from DefaultShowProtocol.
	 */
	public String getTitle() {
		return "Show something";
	}
}
