package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class IndiumLeucocyteProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "IndiumLeucocyteProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; all matching is inherited.
	 */
	public String getTitle() {
		return "Show Indium Leucocyte";
	}
}
