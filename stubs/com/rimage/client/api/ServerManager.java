// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

import com.rimage.client.api.exception.SystemException;
import com.rimage.msg.exception.MsgNotConnectedException;

/** Server requests go to the robot of OrderManager. */
public class ServerManager {
	private static final ServerManager INSTANCE = new ServerManager();
	private ServerEventListener listener;

	public static ServerManager getInstance() {
		return INSTANCE;
	}

	public void listenForServerEvents(ServerEventListener listener) throws MsgNotConnectedException,
			SystemException {
		if (SystemManager.clientId == null)
			throw new MsgNotConnectedException("not connected");
		this.listener = listener;
	}

	public void removeServerEventListener() throws SystemException {
		listener = null;
	}

	/** Answers the request, as XML. */
	public String executeServerRequest(String serverId, String xml) throws MsgNotConnectedException,
			SystemException {
		if (SystemManager.clientId == null)
			throw new MsgNotConnectedException("not connected");
		try {
			return OrderManager.getInstance().serverRequest(xml);
		}
		catch (Exception e) {
			throw new SystemException(e.toString());
		}
	}
}
