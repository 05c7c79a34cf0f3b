// Stand-in for the disc robot client API (not served): only the members the disc publishing system
// calls; the robot itself is OrderManager.
package com.rimage.util;

/** Only looked up by name, as the sign that the client API is installed. */
public class OSUtil {
}
