package reporting.swing;

import com.jaltetia.client.report.swing.ReportSection;

import java.awt.Dimension;

import ncase.swing.SplashPage;

/**
 * This is a ReportSection containing nothing but a splash page.
 * <p>
 * Use this like :<br>
 * <code> SplashPageReportSection splash = new SplashPageReportSection();
 * <br>JTabbedPane jt = new JTabbedPane(); jt.add(-some section-, splash);
 * <br>SplashPage sp = splash.getSplash();
 * <br>sp.setMessage("There is no mammogram available for this series.");
 * </code>
 */

public class SplashPageReportSection extends ReportSection
{

	// fields
	private SplashPage mSplash;


	// constructors
	public SplashPageReportSection()
	{
		super();

		mSplash = new SplashPage();
		// The splash page is this section's only child.
		add(mSplash);
	}


	public void doLayout()
	{
		// The splash always fills the whole section, whatever layout the superclass sets.
		mSplash.setSize(getSize());
	}


	public Dimension getMinimumSize()
	{
		// may shrink to nothing
		return new Dimension(0,0);
	}
	

	public SplashPage getSplash()
	{
		return mSplash;
	}

}
