/*
 * Positions a splash screen's parts: a banner across the top, scaled to keep its aspect ratio, and
 * a report strip across the bottom, sized from a configured share of the height. Between them sit
 * a demographics column on the left and the remaining content on the right. layoutContainer first
 * finds each known part with the private finders, then works out the band sizes, then walks every
 * child and places it by type. The preferred and minimum sizes just echo the container's current
 * size.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import ncase.util.NCaseUI;

/**
 * Specialized layout for layout out components in NCase Splash Screens.
 * 
 */

public class SplashLayout implements LayoutManager {
	/**
	 * Bounds for textPercent; the constructor clamps the configured value into this range.
	 */
	public static final int MINIMUM_TEXT_PERCENT = 0;
	public static final int MAXIMUM_TEXT_PERCENT = 100;

	// attributes
	private int textPercent;

	/**
	 * Creates a new Splash Layout.
	 */

	public SplashLayout(String key) {
		super();
		// The percent comes from the setting named by key, or the shared setting when key is
		// null, and is clamped to 0..100 below.
		textPercent = NCaseUI.getInteger(key != null ? key : "Report.pagePercent");
		if (textPercent < MINIMUM_TEXT_PERCENT) {
			textPercent = MINIMUM_TEXT_PERCENT;
		} else if (textPercent > MAXIMUM_TEXT_PERCENT) {
			textPercent = MAXIMUM_TEXT_PERCENT;
		}
	}

	public SplashLayout() {
		this(null);
	}

	/**
	 * Lays out the container.
	 */

	public void layoutContainer(Container target) {
		Dimension dim = target.getSize();
		Banner banner = getBanner(target);
		ReportArea report = getReportArea(target);
		Demographics patient = getDemographicArea(target);
		int bx, bh;
		int tx, tw, th;
		bx = bh = 0;
		tx = 0;
		th = dim.height;
		tw = dim.width;
		if (banner != null) {
			Dimension min = banner.getPreferredSize();
			try {
				// The height follows the banner's preferred aspect: a width of 600 with a
				// preferred 300x50 gives 600*50/300 = 100. A zero preferred width throws here, and
				// the catch leaves bh at 0, so the banner gets no height.
				bh = (dim.width * min.height) / min.width;
				th -= bh;
			} catch (Exception e) {
			}
		}
		if (report != null) {
			Dimension min = report.getPreferredSize();
			// Reserves the larger of the percentage share and the preferred height. Height 400 at
			// 25 percent gives 100, so a strip preferring 80 still gets 100, and th becomes
			// whatever is left between banner and strip.
			int max = (dim.height * textPercent) / 100;
			if (max > min.height) {
				th -= max;
			} else {
				th -= min.height;
			}
		}
		if (patient != null) {
			// The content keeps 70 percent of the width on the right, and tx, the leftover 30
			// percent, becomes the demographics column width: 600 wide gives tw 420 and tx 180.
			tw = tw * 7 / 10;
			tx = dim.width - tw;
		}
		int row = 0;
		Component c;
		try {
			do {
				// Asking for a child past the last one throws, and the outer catch is what ends
				// this loop.
				c = target.getComponent(row++);
				if (c == null) {
					break;
				}
				if (c instanceof Banner) {
					c.setBounds(bx, 0, dim.width, bh);
				} else if (c instanceof ReportArea) {
					c.setBounds(bx, bh + th, dim.width, dim.height - (bh + th));
				} else if (c instanceof Demographics) {
					c.setBounds(bx, bh, tx, th);
				} else {
					// Any child of another type takes the content cell, so several such children
					// would share the same bounds.
					c.setBounds(tx, bh, tw, th);
				}
				c.doLayout();
			} while (true);
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the preferred layout size.
	 */

	public Dimension preferredLayoutSize(Container target) {
		return target.getSize();
	}

	/**
	 * Gets the minimum layout size.
	 */

	public Dimension minimumLayoutSize(Container target) {
		return target.getSize();
	}

	public void addLayoutComponent(String name, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	// --- Convenience Methods ---

	private Banner getBanner(Container target) {
		// Scans children in order and returns the first Banner; running past the last child throws
		// and yields null. The two finders below work the same way for their own types.
		int row = 0;
		Component c;
		try {
			do {
				c = target.getComponent(row++);
			} while (!(c instanceof Banner));
			return (Banner) c;
		} catch (Exception e) {
		}
		return null;
	}

	private ReportArea getReportArea(Container target) {
		int row = 0;
		Component c;
		try {
			do {
				c = target.getComponent(row++);
			} while (!(c instanceof ReportArea));
			return (ReportArea) c;
		} catch (Exception e) {
		}
		return null;
	}

	private Demographics getDemographicArea(Container target) {
		int row = 0;
		Component c;
		try {
			do {
				c = target.getComponent(row++);
			} while (!(c instanceof Demographics));
			return (Demographics) c;
		} catch (Exception e) {
		}
		return null;
	}

}
