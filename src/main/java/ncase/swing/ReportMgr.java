package ncase.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Manages the report display for both protocols and reports.
 */
public class ReportMgr
extends JPanel {

  private ReportArea report;

  public ReportMgr(){
    setOpaque( true );
    setBackground( NCaseUI.getColor( "Report.backgroundColor" ));
    setForeground( NCaseUI.getColor( "Report.textColor" ));
    setFont( NCaseUI.getFont( "Report.font" ));

    //  the report area fills the whole panel
    GridBagLayout layout= new GridBagLayout();
    setLayout( layout );
    GridBagConstraints c= new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;

    //  only add the report area if reports are to be shown
    if( NCaseUI.getBoolean( "Protocol.showReport" )){
      // The minimum line count defaults to 5 when the property is absent.
      report = new ReportArea( NCaseUI.getInteger( "Protocol.minimumReportLines", 5 ));
      layout.setConstraints( report, c );
      add( report );
      //  maybe it should be editable
      boolean editReport = NCaseUI.getBoolean("Protocol.editReport");
      report.setEditable( editReport );
    }
    setVisible( true );
  }

  /**
   * The minimum is tied to the preferred size so the panel is not squeezed below the report
   * height.
   */
  public Dimension getMinimumSize(){
    return getPreferredSize();
  }

  public Dimension getPreferredSize(){
    //  use the report's size if there is one, otherwise the panel's own
    if( report != null )
      return report.getPreferredSize();
    else
      return super.getPreferredSize();
  }

  public ReportArea getReportArea(){
    // Null when Protocol.showReport is false.
    return report;
  }
}
