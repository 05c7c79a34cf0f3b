package ncase.protocols;

import javax.swing.JComponent;

import ncase.util.DataFile;

/**
 * Cardiac tutorial protocol with a presenting information page
 * and a clinical QC page.
 */
public class CardiacTutorialProtocol extends BasicProtocol
{
	/**
	 * This hides the parent's field, but the parent's getTitle() and protocolID() still read the
	 * parent's value.
	 */
	protected static String protocolID = "CardiacTutorialProtocol V1.0";

	/**
	 * Pages are built lazily on the first call; later calls return the same array. After
	 * dispose(), calling this builds them again.
	 */
	public JComponent[] getPages()
	{
		if (pages != null)
			return pages;

		addPage(new PresentingInformation(this));
		addPage(new ClinicalQC(this));
		return pages;
	}

	public void setDataFiles(DataFile files[])
	{}

	/** Gives the pages fixed titles.
	 */
	public String[] getPageTitles()
	{
		// The order must match the order of the addPage calls in getPages().
		return pageTitles;
	}

	/** This one always gives the pages the same titles.
	 */
	protected static String[] pageTitles = {
		"Presenting Information",
		"Clinical QC"
		};

	/**
	 * Empty placeholder page that keeps a reference to its protocol.
	 */
	private static class PresentingInformation extends JComponent
	{
		private final CardiacTutorialProtocol protocol;

		private PresentingInformation(CardiacTutorialProtocol ptcl)
		{
			this.protocol = ptcl;
		}
	}

	/**
	 * Empty placeholder page that keeps a reference to its protocol.
	 */
	private static class ClinicalQC extends JComponent
	{
		private final CardiacTutorialProtocol protocol;

		private ClinicalQC(CardiacTutorialProtocol protocol)
		{
			this.protocol = protocol;
		}
	}
}
