/*
 * Pairs a printer's display name with its URL in public fields.
 */
package ncase.util;

public class DicomPrinterDef {
	public String name;
	public String url;
	
	public DicomPrinterDef(String name_, String url_) {
		name = name_;
		url = url_;
	}
}
