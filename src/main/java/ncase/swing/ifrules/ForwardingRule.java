package ncase.swing.ifrules;

import java.util.StringTokenizer;

import ncase.query.ServerOptions;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * A rule for forwarding "FROM" (out) or "TO" (in)
 */

public class ForwardingRule
{
	private String rule;
	private String ae;
	private String sendAsAe;
	private String destAe;
	private String sendIf;
	private String dontSendIf;
	/**
	 * flushRules writes "ASAP" as "-", and initRule keeps "-" as it was read, so either form can
	 * appear here.
	 */
	private String sendAt = "ASAP";
	private String compress = "1:1";
	private Boolean active = Boolean.TRUE;

	public ForwardingRule()
	{
	}

	/**
	 * Joins the destination, the sending AE (the alias, or ae when there is no alias) and ae with
	 * '+'. Example: destAe PACS, alias null and ae CT1 give "PACS+CT1+CT1".
	 */
	public String getKey() {
		String ret = ae;
		if(sendAsAe!=null)
			ret = sendAsAe;
		ret = destAe+"+"+ret+"+"+ae;
		return ret;
	}

	public String toString() {
		return getKey()+"="+rule+"/"+sendAsAe+"/"+destAe+"/"+sendAt+
						"/"+compress+"/"+active+"/"+sendIf+
						"/"+dontSendIf;
	}

	/**
     * remove a rule from a ServerOptions Hdr
     */
    public static void remove(Hdr hdr, int pos) {
        hdr.remove("dicomcache.forwardfrom["+pos+"]");
        hdr.remove("dicomcache.forwardto["+pos+"]");
        hdr.remove("dicomcache.forwardif["+pos+"]");
        hdr.remove("dicomcache.dontforwardif["+pos+"]");
        hdr.remove("dicomcache.forwardat["+pos+"]");
        hdr.remove("dicomcache.forwardz["+pos+"]");
        hdr.remove("dicomcache.forwardon["+pos+"]");
	}

    /**
     * Saves this rule in a ServerOptions Hdr, one entry per destination AE.
     * @return the number of entries written
     */
    public int flushRules(Hdr hdr, int pos, ServerOptions options) {
    	String from = rule.equals("FROM")?ae+"/*":"*/"+ae;
    	// ASAP is actually stored as '-'
    	String at = sendAt.startsWith("A")?"-":sendAt;
    	String z = compress;
    	String on = active.toString();
    	String sif = sendIf;
    	String notsif = dontSendIf;
    	StringTokenizer st = new StringTokenizer(destAe, ",");
    	int count = 0;
    	// Each pass clears the seven keys at pos and then writes one complete entry for one
    	// destination, so no stale key from an earlier save survives. Example: destAe "PACS,ARCH"
    	// at pos 3 writes entries 3 and 4 and returns 2, and the caller continues at pos plus the
    	// count.
    	while(st.hasMoreTokens()) {
            hdr.remove("dicomcache.forwardfrom["+pos+"]");
            hdr.remove("dicomcache.forwardto["+pos+"]");
    		hdr.remove("dicomcache.forwardat["+pos+"]");
    		hdr.remove("dicomcache.forwardz["+pos+"]");
    		hdr.remove("dicomcache.forwardon["+pos+"]");
            hdr.remove("dicomcache.forwardif["+pos+"]");
            hdr.remove("dicomcache.dontforwardif["+pos+"]");
    	String dest = st.nextToken();
    	dest = options.getURLForAE(hdr,dest,sendAsAe);

            hdr.putString("dicomcache.forwardto",pos,dest);
            hdr.putString("dicomcache.forwardfrom",pos,from);
    		hdr.putString("dicomcache.forwardat",pos,at);
    		hdr.putString("dicomcache.forwardz",pos,z);
    		hdr.putString("dicomcache.forwardon",pos,on);

            // A null or blank condition is stored as an empty string, so the key exists at every
            // index written.
            if(sif!=null && sif.trim().length()>0)
                hdr.putString("dicomcache.forwardif",pos,sif);
            else
                hdr.putString("dicomcache.forwardif",pos,"");

            if(notsif!=null && notsif.trim().length()>0)
                hdr.putString("dicomcache.dontforwardif",pos,notsif);
            else
                hdr.putString("dicomcache.dontforwardif",pos,"");
            count++;
            pos++;
    	}
    	return count;
	}

    /**
     * Extracts a ForwardingRule from a ServerOptions Hdr
     * @return the rule, or null if the entry is incomplete
     */
    public static ForwardingRule initRule(Hdr hdr, int pos) {
    	ForwardingRule r = new ForwardingRule();
        String frm0 = hdr.getString("dicomcache.forwardfrom",pos);
        String to0  = hdr.getString("dicomcache.forwardto",pos);
        if(to0 == null) {
			NCaseUI.trace("ServerOptions", "FowardingRule.init: no destination for "+frm0,3);
			return null;
		}
        String ifif = hdr.getString("dicomcache.forwardif",pos);
        String notif = hdr.getString("dicomcache.dontforwardif",pos);
        String at   = hdr.getString("dicomcache.forwardat",pos);
        // A missing forwardat or forwardz falls back to "-" or "1:1", matching the field defaults.
        if(at==null) at = "-";
    	String z    = hdr.getString("dicomcache.forwardz",pos);
        if(z==null) z = "1:1";
    	// forwardon is looked up by its bracketed key and defaults to true.
    	boolean on  = hdr.getBoolean("dicomcache.forwardon["+pos+"]",true);
        int dh = to0.indexOf("//");
        if(dh < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination IP for "+frm0,3);
			return null;
		}
        int pt = to0.indexOf(":",dh);
        if(pt < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination Port for "+frm0,3);
			return null;
		}
        String ip = to0.substring(dh+2,pt);
		while(ip.endsWith("\\"))
			ip = ip.substring(0,ip.length()-1);
        // The search starts at the port colon, so the slashes of the "//" part are never taken as
        // AE separators.
        int sl = to0.indexOf("/",pt);
        if(sl < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination AE for "+frm0,3);
			return null;
		}
        int es = to0.indexOf("/",sl+1);
        if(es < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no alias AE for "+frm0,3);
			return null;
		}
        String dest = to0.substring(sl+1,es);
        String alias = to0.substring(es+1);
        int slash = frm0.indexOf("/");
        String forAe = frm0.substring(0,slash);
        String toAe  = frm0.substring(slash+1);
		if(!"*".equals(forAe)) {
        	r.rule = "FROM";
        	r.ae = forAe;
        	r.sendAsAe = alias;
        	r.destAe = dest;
        	r.sendIf = ifif;
        	r.dontSendIf = notif;
        	r.sendAt = at;
        	r.compress = z;
        	r.active = Boolean.valueOf(on);
		} else if(!"*".equals(toAe)) {
        	r.rule = "TO";
        	r.ae = toAe;
			r.sendAsAe = alias;
        	r.destAe = dest;
        	r.sendIf = ifif;
        	r.dontSendIf = notif;
        	r.sendAt = at;
        	r.compress = z;
        	r.active = Boolean.valueOf(on);
		} else return null;
        return r;
    }

	/**
	 * Rules can be combined if they have the same key.
	 */
	public boolean canCombine(ForwardingRule r) {
		return getKey().equals(r.getKey());
	}

	/**
	 * combines destination AE addresses and use other data from the source rule of other rule
	 * if they "canCombine".
	 */
	public void combineRules(ForwardingRule r) {
		// Only the destination lists are merged; sendAt, compress and active come from r, while
		// rule, ae, alias and both conditions stay those of this rule.
		if(canCombine(r)) {
			destAe += ","+r.getDestinationAe();
			sendAt = r.getSendAt();
			compress = r.getCompress();
			active = r.getActive();
		} else
			throw new IllegalArgumentException("Cannot combine rules with different keys.");
	}

	/**
	 * Returns true when any destination in destAe equals ae, ignoring case. A destination starting
	 * with "RIS." is skipped when a non-blank alias does not start with "RIS.". Example: ae and
	 * destAe "RIS.A" give false with alias "B" and true with no alias. A null destAe throws inside
	 * the try and gives false.
	 */
	public boolean srcEqualsDest() {
        try {
            StringTokenizer stDest;
			stDest = new StringTokenizer(destAe,",");
			while(stDest.hasMoreTokens())
			{
				String t = stDest.nextToken();
				if(t.equalsIgnoreCase(ae))
				{
					if(!(sendAsAe==null || sendAsAe.trim().length()<1))
					{
						if(t.startsWith("RIS.") && !sendAsAe.startsWith("RIS."))
							continue;
					}
					return true;
				}
			}
		}
		catch(Exception e) {
		}
		return false;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public String getAe()
	{
		return ae;
	}

	public void setAe(String ae)
	{
		this.ae = ae;
	}

	public String getAlias()
	{
		return sendAsAe;
	}

	public void setAlias(String alias)
	{
		this.sendAsAe = alias;
	}

	public String getSendAt()
	{
		return sendAt;
	}

	public void setSendAt(String sendAt)
	{
		this.sendAt = sendAt;
	}

	public String getCompress()
	{
		return compress;
	}

	public void setCompress(String compress)
	{
		this.compress = compress;
	}

	public String getDontSendIf()
	{
		return dontSendIf;
	}

	public void setDontSendIf(String dontSendIf)
	{
		this.dontSendIf = dontSendIf;
	}

	public String getRule()
	{
		return rule;
	}

	public void setRule(String rule)
	{
		this.rule = rule;
	}

	public String getSendIf()
	{
		return sendIf;
	}
	public void setSendIf(String sendIf)
	{
		this.sendIf = sendIf;
	}
	public String getDestinationAe()
	{
		return destAe;
	}
	public void setDestinationAe(String destAe)
	{
		this.destAe = destAe;
	}
}
