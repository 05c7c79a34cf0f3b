/*
 * Reuses DefaultShowProtocol unchanged except for its displayed title, "Show DMSA".
 */
package ncase.protocols;

public class DMSAProtocol extends DefaultShowProtocol
{
	private static final String protocolID = "DMSAProtocol V1.0";

	public String getTitle()
	{
		return "Show DMSA";
	}

}
