// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.client.api;

import com.rimage.client.api.exception.SystemException;

public interface SystemListener {
	void onSystemException(SystemException e);

	void onClusterCreated(String clusterName, int numberOfServers);

	void onClusterDeleted(String clusterName, int numberOfServers);

	void onSystemStatus(String status);
}
