// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

public interface ServerEventListener {
	void onServerAlert(String xml);

	void onServerDialogAcknowledged(String sender, String serverId);

	void onServerPause(String sender);

	void onServerPausePending(String sender);

	void onServerResume(String sender);

	void onServerShutdownPending(String serverName);

	void onServerShutdown(String serverName);

	void onServerActive(String serverId);

	void onServerStartPending(String serverName);

	void onServerStartupMessage(String serverId, String message);
}
