/*
 * Reuses DefaultShowProtocol unchanged except for its displayed title, "Show Bones".
 */
package ncase.protocols;

public class BoneProtocol extends DefaultShowProtocol
{
	private static final String protocolID = "BoneProtocol V1.0";

	public String getTitle()
	{
		return "Show Bones";
	}

}
