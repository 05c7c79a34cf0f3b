/*
 * Show protocol variant that reports a fixed Octreoscan title.
 */
package ncase.protocols;

public class OctreoscanProtocol extends DefaultShowProtocol {
	
	private final static String protocolID = "OctreoscanProtocol V1.0";
	
	public String getTitle() {
		return "Show Octreoscan";
	}
}
