package ncase.protocols;

import ncase.maps.ProtocolPeer;

/**
*	Muga overlay on MAPS protocol
*/
public class MugaProtocol extends MapsProtocol {
	private ProtocolPeer peer;

	public MugaProtocol() {
		protocolID = "MugaProtocol V1.0";
	}

	public void startProtocol(String study) {
		study = getLocalStudy(study); // returns local cache path of the study

		try {
			peer = new ProtocolPeer();
			peer.init(dspec.getHandle());
			peer.runProtocol("Muga", study);
		} catch (Exception e) {
			// On any failure peer stays null, so dispose skips it and still disposes the pages.
			peer = null;
		}
	}

	public void dispose() {
		try {
			peer.dispose();
			peer = null;
		} catch (Exception e) {}
		// Runs even when the peer is null or its dispose throws.
		super.dispose();
	}
}
