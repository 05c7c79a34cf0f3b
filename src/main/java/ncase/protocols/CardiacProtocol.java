/*
 * Reuses DefaultShowProtocol unchanged except for its displayed title, "Show Cardiac".
 */
package ncase.protocols;

public class CardiacProtocol extends DefaultShowProtocol
{
	private static final String protocolID = "CardiacProtocol V1.0";

	@Override
	public String getTitle()
	{
		return "Show Cardiac";
	}

}
