/*
 * Subclass of DefaultShowProtocol whose constructor only passes the patient name up.
 */
package ncase.protocols;

public class VLoadProtocol extends DefaultShowProtocol {

	private static final String protocolID = "VLoadProtocol V1.1";

	public VLoadProtocol(String patientName) {
		super(patientName);

	}

}
