package ncase.protocols;

/**
 * Make a copy of this class, and change the returned value.
 */
public class LungPerfusionProtocol extends DefaultShowProtocol{
	
	private final static String protocolID = "LungPerfusionProtocol V1.0";
	/**
	 * Only the title differs from DefaultShowProtocol; matching is inherited.
	 */
	public String getTitle() {
		return "Show Lung Perfusion";
	}
}
