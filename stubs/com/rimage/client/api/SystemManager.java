// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

import com.rimage.client.api.exception.SystemException;
import com.rimage.msg.exception.MsgConnectFailedException;
import com.rimage.msg.exception.MsgNotConnectedException;

/** The robot is in this process: connecting only names the client. */
public class SystemManager {
	private static final SystemManager INSTANCE = new SystemManager();
	static volatile String clientId;
	private SystemListener listener;

	public static SystemManager getInstance() {
		return INSTANCE;
	}

	public void connect(String clientId, String host, String port) throws MsgConnectFailedException,
			MsgNotConnectedException, SystemException {
		SystemManager.clientId = clientId;
	}

	public void listenForSystemStatus(SystemListener listener) throws MsgNotConnectedException, SystemException {
		if (clientId == null)
			throw new MsgNotConnectedException("not connected");
		this.listener = listener;
	}

	public void removeSystemListener() throws SystemException {
		listener = null;
	}
}
