/*
 * Callback contract for a referrer dialog: parallel arrays report updated or deleted entries, and
 * separate strings report one chosen entry.
 */
package ncase.forms.referrer;

public interface ReferrerListener
{
	void dataUpdated(String[] xnIds, String[] kceIds, String[] labCodes, String[] labNames, String[] TXDs);
	void dataDeleted(String[] xnIds, String[] kceIds, String[] labCodes, String[] labNames, String[] TXDs);
	void dataSelected(String xnName, String xnIdCode, String labCode, String labName, String labRef);
	public void dataImported();
}
