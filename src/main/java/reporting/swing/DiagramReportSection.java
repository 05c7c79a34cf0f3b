/*
 * Extends a data-input report section: setting the name also titles its border, and diagram images
 * are looked up by filename under the icon cache's diagrams folder.
 */
package reporting.swing;

import com.jaltetia.client.report.swing.DataInputReportSection;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.border.TitledBorder;

import ncase.util.NCaseUI;

public class DiagramReportSection extends DataInputReportSection {


	public void setName(String name)
	{
		super.setName(name);

		setBorder(new TitledBorder(name));
	}

	protected Image getImage(String filename)
	{
		ImageIcon icon = NCaseUI.getIcon("diagrams/"+filename);

		if (null != icon)
			return icon.getImage();

		NCaseUI.trace(getClass().getName(), "Diagram not found in iconcache: "+filename, 3);
		// A null return tells the caller that no image was found.
		return null;
	}


}
