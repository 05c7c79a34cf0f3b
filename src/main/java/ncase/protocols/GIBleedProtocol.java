package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class GIBleedProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "GIBleedProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; matching is inherited.
	 */
	public String getTitle() {
		return "Show GI Bleed";
	}
}
