package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class GalliumProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "GalliumProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; matching is inherited.
	 */
	public String getTitle() {
		return "Show Gallium";
	}
}
