/*
 * Callback through which a scan delivers its raw result list and map.
 */
package com.zallalio.rc.scanner;

import java.util.ArrayList;
import java.util.HashMap;

public interface ScanListener {
	
	void scanResult(ArrayList ips, HashMap cids);
}
