package ncase.util;

/**
 * <p>
 * Describes an HL7 node as consisting of:
 * <ol>
 * <li>a local part, the facility and application, joined by a +</li>
 * <li>the host and port</li>
 * <li>optionally, an SSL suffix</li>
 * </ol>
 * e.g. FAC+APP/203.0.113.10/2575/ssl-on
 * <p>
 * The <tt>ssl-on</tt> / <tt>ssl-off</tt> suffix tells over SSL/not over SSL.
 */
public class HL7Node {

    private String host = null;
    private String port = null;

    private String app = null;
    private String fac = null;

    private boolean overSSL = false;

    public HL7Node(String spec) throws NullPointerException, IllegalArgumentException {
        if (spec == null) {
            throw new NullPointerException("HL7Node: init null");
        }
        String spec2 = spec;
        if (spec.endsWith("/ssl-on") || spec.endsWith("/ssl-off")) {
            // The SSL suffix is cut off before splitting, so it is not mistaken for the port.
            spec2 = spec.substring(0, spec.lastIndexOf("/ssl-"));
            // Only the suffix decides; without one, overSSL stays false.
            overSSL = spec.endsWith("-on");
        }
        int i = spec2.lastIndexOf("/");
	// Index 0 is rejected too, so some text must come before the port.
	if (i <= 0) {
            throw new IllegalArgumentException("HL7Node: bad node:" + spec);
	}
        port = spec2.substring(i + 1);

        spec2 = spec2.substring(0, i);
        i = spec2.lastIndexOf("/");
	if (i <= 0) {
            throw new IllegalArgumentException("HL7Node: Missing IP:" + spec);
	}
        // Splitting from the right lets the local part contain slashes without upsetting host and
        // port.
        host = spec2.substring(i + 1);

	//
	// Now for the local portion ...
	//
        spec2 = spec2.substring(0, i);
        // The first plus splits facility from application, so an application name may contain
        // further plus signs.
        i = spec2.indexOf("+");
	if (i < 0) {
            throw new IllegalArgumentException("HL7Node: Missing fac+app:" + spec);
	}
	// An empty facility or application becomes "" rather than null.
	if (i > 0) {
	    fac = spec2.substring(0, i);
        } else {
	    fac = "";
        }
	if (i < spec2.length() - 1) {
	    app = spec2.substring(i + 1);
        } else {
	    app = "";
        }
    }

    public boolean isOverSSL() {
        return this.overSSL;
    }

    public String getApp() {
        return app;
    }

    public String getFac() {
        return fac;
    }

    public String getFacApp() {
        return fac + "+" + app;
    }

    public String getSpec() {
        // Always writes an SSL suffix, so a node parsed without one comes back with ssl-off.
        String result = host + "/" + port + "/";
	if (overSSL) {
            result += "ssl-on";
        } else {
            result += "ssl-off";
        }
	return result;
    }

    public String getServer() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String toString() {
        return getFacApp() + "/" + getSpec();
    }
}
