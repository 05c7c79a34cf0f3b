/*
 * Hosts the grouping screen, which places an exam list, a list of fixed extra procedures, the
 * group editor and the group list by hand. When the editor is hidden, the group list fills the
 * panel. New and edit show the editor and both lists; save and cancel hide them again. The panel
 * keeps its own list of GroupBlocks in step with the group list panel's labels and reports each
 * change to its GroupListeners. Publish reads the server config through a PACS service
 * association, replaces its grouped procedure entries and sends it back.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.dicom.DicomServiceManager;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.util.Hdr;
import ncase.util.MemoryInputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class GroupingPanel extends JPanel implements ExamListListener, GroupPanelListener, GroupListPanelListener, Runnable{

	private GroupPanelEx gpe = null;
	private GroupListPanelEx glpe = null;
	private ExamListPanel examListPanel = null, otherListPanel = null;
	/**
	 * Created by the first loadGroup or loadGroups call; the code lookups below expect it to
	 * exist.
	 */
	private Vector groupList = null;
	private Vector listeners = null;

	public GroupingPanel(){
		this( null);
	}
	public GroupingPanel( GroupListener groupListener){
		super();
		setPreferredSize( new Dimension( 850, 600));
		setLayout( null);
		setBackground( new Color( 0, 78, 152));

		examListPanel = new ExamListPanel( NCaseUI.getTranslation("Exams"));
		examListPanel.addListener( this);
		add( examListPanel);

		otherListPanel = new ExamListPanel( NCaseUI.getTranslation("Other"));
		otherListPanel.addListener( this);
		add( otherListPanel);

		gpe = new GroupPanelEx( NCaseUI.getTranslation("New Group"));
		gpe.addListener( this);
		add( gpe);

		glpe = new GroupListPanelEx( NCaseUI.getTranslation("Group List"));
		glpe.addListener( this);
		add( glpe);

		// The fixed list is filled once here. The editor panes start hidden, so doLayout gives the
		// whole area to the group list.
		loadOtherProcedures();
		examListPanel.setVisible( false);
		otherListPanel.setVisible( false);
		gpe.setVisible( false);

		if( groupListener != null){
			addListener( groupListener);
		}
	}

	public void doLayout(){
		Dimension size = getSize();
		if( examListPanel.isVisible()){
			// For a size of 850x600: the exam list is 250x350 at (5,5), the other list 250x235 at
			// y=360, the editor 480 wide at x=260 and the group list 100 wide at x=745.
			examListPanel.setBounds( 5, 5, 250, size.height-250);
			otherListPanel.setBounds( 5, size.height-240, 250, 235);
			gpe.setBounds( 260, 5, size.width-370, size.height-10);
			glpe.setBounds( size.width-105, 5, 100, size.height-10);
		}else{
			glpe.setBounds( 5, 5, size.width-10, size.height-10);
		}
	}

	public void loadExamTable(){
		try{
			// Queues run() on the event dispatch thread, so the procedure query and list filling
			// happen there.
			SwingUtilities.invokeLater( this);
		}catch( Exception e){
			e.printStackTrace();
		}
	}
	
	public void run(){
		// A missing connection or a null result leaves the exam list untouched. Each row passes
		// its columns 0, 2, 1 and 3 in that order, and finishAdding runs only after a non-null
		// result.
		RisListModel connection = QueryFactory.getRisConnection();
		if( connection != null){
			try{
				String procedures[][] = connection.listKnownProcedures( true);
				if( procedures != null){
					for( int lc=0; lc < procedures.length; lc++){
						examListPanel.addExamElement(
							procedures[ lc][ 0],
							procedures[ lc][ 2],
							procedures[ lc][ 1],
							procedures[ lc][ 3]
						);
					}
					examListPanel.finishAdding();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadOtherProcedures(){
		// The time gap values are in minutes, matching their descriptions (120 for 2 hours, 4320
		// for 3 days), followed by a lower and an upper value around them. Injections pass null
		// for those two.
		otherListPanel.addProcdureElement( "$TGP-M1", "Editable Time Gap", "30 minutes time gap", "Minute Gap", "30", "20", "40");
		otherListPanel.addProcdureElement( "$TGP-H1", "Editable Time Gap", "2 hours time gap", "Hour Gap", "120", "100", "140");
		otherListPanel.addProcdureElement( "$TGP-D1", "Editable Time Gap", "3 days time gap", "Day Gap", "4320", "4200", "4440");
		otherListPanel.addProcdureElement( "INJ-1", "Injection", "Dobutamine or Adenosine", "Stress Agent", "10", null, null);
		otherListPanel.addProcdureElement( "INJ-2", "Injection", "500MBq Tc-99M + MyoView", "Tracer (2 Day Protocol)", "5", null, null);
		otherListPanel.addProcdureElement( "INJ-3", "Injection", "250MBq Tc-99M + MyoView", "Tracer (Rest/1 Day Protocol)", "5", null, null);
		otherListPanel.addProcdureElement( "INJ-4", "Injection", "750MBq Tc-99M + MyoView", "Tracer (Stress/1 Day Protocol)", "5", null, null);
		
		otherListPanel.finishAdding();
	}

	/**
	 * Linear search for the first block whose code equals the given one; gives null if there is
	 * none.
	 */
	private GroupBlock getGroup( String code){
		if( code == null) return null;
		GroupBlock block = null;
		for( int lc=0; lc < groupList.size(); lc++){
			block = (GroupBlock)(groupList.get( lc));
			if( block.code.equals( code)) return block;
			block = null;
		}
		return null;
	}

	private int getGroupIndex( String code){
		if( code == null) return -1;
		GroupBlock block = null;
		for( int lc=0; lc < groupList.size(); lc++){
			block = (GroupBlock)(groupList.get( lc));
			if( block.code.equals( code)) return lc;
			block = null;
		}
		return -1;
	}

	private void fireNewGroupEvent( GroupBlock gb){
		if( gb == null) return;
		if( listeners != null){
			GroupListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListener)(listeners.get( lc));
				listener.newGroup( gb);
			}
		}
	}

	public void fireDoneEvent(){
		if( listeners != null){
			GroupListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListener)(listeners.get( lc));
				listener.doneGrouping();
			}
		}
	}

	private void fireDeleteGroupEvent( GroupBlock gb){
		if( gb == null) return;
		if( listeners != null){
			GroupListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListener)(listeners.get( lc));
				listener.deleteGroup( gb);
			}
		}
	}

	private void fireUpdateGroupEvent( String oldcode, GroupBlock gb){
		if( gb == null) return;
		if( listeners != null){
			GroupListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListener)(listeners.get( lc));
				listener.updateGroup( oldcode, gb);
			}
		}
	}

	private void updateGroup( String oldcode, GroupBlock gb){
		if( gb == null) return;
		// Replaces the block at the old code's position, so the order is kept even when the code
		// changes. An unknown old code changes neither the list nor the panel.
		int index = getGroupIndex( oldcode);
		if( index > -1){
			groupList.set( index, gb);
			glpe.updateGroup( oldcode, gb);
		}
	}

	public void loadGroup( GroupBlock gb){
		if( gb == null) return;
		if( groupList == null) groupList = new Vector();
		groupList.add( gb);
		glpe.loadGroup( gb);
  }

  public void loadGroups( Vector v){
  	if( v == null) return;
  	// An empty vector returns before groupList is created.
  	if( v.size() < 1) return;
  	if( groupList == null) groupList = new Vector();
  	for( int lc=0; lc < v.size(); lc++){
  		groupList.add( v.get( lc));
  	}
  	glpe.loadGroups( groupList);
  }

	public boolean addListener( GroupListener groupListener){
		if( groupListener == null) return false;

		if( listeners == null){
			listeners = new Vector();
		}
		return listeners.add( groupListener);
	}
	public boolean removeListener( GroupListener groupListener){
		if( groupListener == null) return false;

    if( listeners == null){
    	return false;
    }
		return listeners.remove( groupListener);
	}

	public void addExam( Object source, Object exam){
		// Items from the exam list go into the editor as exams, and items from the fixed list as
		// other procedures; other sources are ignored.
		if( source.equals( examListPanel)){
			gpe.addExam( exam);
		}else if( source.equals( otherListPanel)){
			gpe.addOtherProcedure( exam);
		}
	}

	// GroupListPanelListener
	/**
	* Delete the group called code,
	*/

	public void deleteGroup( String code){
		// GroupListPanelEx has already removed the label when this runs, so only the stored block
		// is removed here; listeners get the whole block, not just its code.
		if( code == null) return;
		GroupBlock gb;
		for( int lc=0; lc < groupList.size(); lc++){
			gb = (GroupBlock)(groupList.get( lc));
  		if( gb.code.equals( code)){
  			groupList.remove( lc);
  			fireDeleteGroupEvent( gb);
  			repaint();
  			break;
  		}
		}
	}

	public void editGroup( String code){
		if( code == null) return;

		if( examListPanel.isVisible()){
			if( gpe.wasEdited()){
				// A result of 0 is yes; any other answer keeps the open editor and its changes.
				if( JOptionPane.showConfirmDialog( this, NCaseUI.getTranslation("Discard changes?")) != 0) return;
			}
		}

		examListPanel.setVisible( true, true);
		otherListPanel.setVisible( true, true);
		gpe.setVisible( true, true);

		// An unknown code still shows the editor panes but loads nothing into them.
		GroupBlock gb = getGroup( code);
		if( gb != null) gpe.editGroup( code, gb);
	}

	public void cancel(){
		// The list's Cancel button ends grouping by firing doneGrouping.
		fireDoneEvent();
	}

	public void publish(){
		String password = NCaseUI.getPassword();
		// A missing or blank password stops here, before the cursor or the editor is changed.
		if( (password == null) || ( password.trim().length() < 1)){
			NCaseUI.trace( "GroupingPanel", "Load server config failed:No password", 3);
			return;
		}

		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
		gpe.setEnabled( false);

		Hdr hdr = null;
		DicomServiceManager dicomServiceManager = null;

		try{
			// The first association reads the server's service objects. Each item with a config
			// string under this key is parsed as Properties into a new Hdr, so the last such item
			// wins.
			DicomStudyRootList svr = QueryFactory.getPacsConnection();
			svr.setServiceOption( "digested", "true");
			dicomServiceManager = svr.openAssociation( "1.2.826.0.1.3680043.2.526.5.1.4.1", false, false);
			dicomServiceManager.queryConfig( NCaseUI.getUser(), password.toCharArray());
			Vector v = dicomServiceManager.readServiceObject();
			dicomServiceManager.release(); dicomServiceManager.dispose();

			// fetch config
			String config = null;
			MessageItem mi;
			for( int dc=0; dc < v.size(); dc++){
				mi = (MessageItem)(v.elementAt( dc));
				config = mi.getString( "[0x0009][0x1000]");
				if( config != null){
					Properties cfg = new Properties();
					MemoryInputStream is = new MemoryInputStream( config.getBytes());
					cfg.load( is);
					hdr = new Hdr();
					hdr.copy( cfg);
					is.close(); is = null;
				}
			}
		}catch( Exception e){
			NCaseUI.trace( "GroupingPanel", "Load server config failed:" + e, 2);
		}
		// Publishing stops when no config was read; the wait cursor and disabled editor set above
		// are restored first.
		if( hdr == null){
			setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
			gpe.setEnabled( true);
			return;
		}

		// Removing every groupedproc[ key first leaves only the grouped procedures that NCaseUI
		// currently returns.
		hdr.removeAllKeysStartingWith( "groupedproc[");
		hdr.copy( NCaseUI.getAllGroupedProcedures());

		try{
			// The second association sends the merged config and reads the reply. doneGrouping
			// fires only if no exception occurred; otherwise the failure is logged and the panel
			// stays open.
			DicomStudyRootList svr = QueryFactory.getPacsConnection();
			svr.setServiceOption( "digested", "true");
			dicomServiceManager = svr.openAssociation( "1.2.826.0.1.3680043.2.526.5.1.4.1", false, false);
			dicomServiceManager.sendConfig( NCaseUI.getUser(), password.toCharArray(), hdr);

			dicomServiceManager.readServiceObject();
			dicomServiceManager.release();
			fireDoneEvent();
		}catch( Exception e){
			NCaseUI.trace( "GroupingPanel", "publish failed:" + e, 2);
		}
		try{
			dicomServiceManager.dispose();
		}catch( Exception e){
			// ignore
		}



		// The cursor and the editor are reset whether or not sending succeeded.
		setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
		gpe.setEnabled( true);
	}

	// GroupListPanelListener
	public void newGroup(){
		if( examListPanel.isVisible()){
			if( gpe.wasEdited()){
				if( JOptionPane.showConfirmDialog( this, NCaseUI.getTranslation("Discard changes?")) != 0) return;
			}
		}
		examListPanel.setVisible( true, true);
		otherListPanel.setVisible( true, true);
		gpe.setVisible( true, true);
	}

	public boolean cancelGroup(){
		// Returns false, leaving the editor open, if the user declines to drop the changes;
		// returns true once the panes are hidden.
		if( gpe.wasEdited()){
			if( JOptionPane.showConfirmDialog( this, NCaseUI.getTranslation("Cancel changes?")) != 0) return false;
		}
		examListPanel.setVisible( false, true);
		otherListPanel.setVisible( false, true);
		gpe.setVisible( false, true);
		return true; // done
	}

	public void saveGroup( String oldCode, GroupBlock gb, boolean isEdit){
		// The list and panel are updated and the editor hidden before listeners are told, so a
		// listener that calls flushGroups sees the saved group.
		if( isEdit){
			updateGroup( oldCode, gb);
		}else{
			loadGroup( gb);
		}

		examListPanel.setVisible( false, true);
		otherListPanel.setVisible( false, true);
		gpe.setVisible( false, true);

		if( isEdit){
			fireUpdateGroupEvent( oldCode, gb);
		}else{
			fireNewGroupEvent( gb);
		}
	}

	public Hdr flushGroups(){
		Hdr hdr = new Hdr();
		// Each block is written with its current list index, so numbering follows the list order:
		// the third group gets index 2. With no groups, the Hdr is empty.
		for( int lc=0; groupList != null && lc < groupList.size(); lc++){
			hdr.copy( ((GroupBlock)(groupList.get( lc))).toHeader( lc));
		}
		return hdr;
	}
	public Vector getGroups(){
		Vector vec = new Vector();
		for( int lc=0; groupList != null && lc < groupList.size(); lc++){
			vec.addElement( ((GroupBlock)(groupList.get( lc))).toHeader( lc));
		}
		return vec;
	}
}
