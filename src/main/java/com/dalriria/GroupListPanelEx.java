/*
 * Shows the groups as selectable labels in a scrolling grid, with New, Edit, Delete, Publish and
 * Cancel buttons below it. The panel is the mouse listener of every button, the grid and each
 * label. mouseClicked turns each click into a GroupListPanelListener callback. Selection is kept
 * in each label's selected flag, which GLPanel reads to find or remove the selected group. Labels
 * are added through loadGroup or loadGroups and changed through updateGroup, which matches a label
 * by its code text.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.NCaseUI;

public class GroupListPanelEx extends TitledPanelEx implements MouseListener{

	/**
	 * Grid of group labels; every child must be a GLabel, because GLPanel casts each one.
	 */
	private GLPanel glPanel = null;
	private JScrollPane glScrollPane = null;

	private TitledPanelEx.LabelButton newBut = null;
	private TitledPanelEx.LabelButton editBut = null;
	private TitledPanelEx.LabelButton publishBut = null;
	private TitledPanelEx.LabelButton canBut = null;
	private TitledPanelEx.LabelButton deleteBut = null;

	/**
	 * Null until the first addListener call; holds the listeners in the order they were
	 * registered.
	 */
	private Vector listeners = null;
	
	public GroupListPanelEx( String title) {
		super(title);
		
		glPanel = new GLPanel(this);
		glPanel.addMouseListener( this);
		
		glScrollPane = new JScrollPane(glPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		glScrollPane.setBorder( null);
		glScrollPane.setBackground( Color.WHITE);
		add( glScrollPane);

		newBut = new TitledPanelEx.LabelButton( this, NCaseUI.getTranslation("New"), new Dimension( 40, 24));
		newBut.addMouseListener( this);
		add( newBut);

		editBut = new TitledPanelEx.LabelButton( this, NCaseUI.getTranslation("Edit"), new Dimension( 40, 24));
		editBut.addMouseListener( this);
		add( editBut);

		deleteBut = new TitledPanelEx.LabelButton( this, NCaseUI.getTranslation("Delete"), new Dimension( 50, 24));
		deleteBut.addMouseListener( this);
		add( deleteBut);

		publishBut = new TitledPanelEx.LabelButton( this, NCaseUI.getTranslation("Publish"), new Dimension( 50, 24));
		publishBut.addMouseListener( this);
		add( publishBut);
		
		canBut = new TitledPanelEx.LabelButton( this, NCaseUI.getTranslation("Cancel"), new Dimension( 50, 24));
		canBut.addMouseListener( this);
		add( canBut);
	}

	public void doLayout(){
		super.doLayout();

		Dimension size = getSize();
		// Leaves 30 pixels above the scroll pane for the title and 30 below it for the button row.
		glScrollPane.setBounds( 2, 30, size.width-4, size.height-60);

		newBut.setBounds( 5, size.height-27, 40, 24);
		editBut.setBounds( 50, size.height-27, 40, 24);

		// Below 120 pixels wide, delete, publish and cancel are placed past the right edge (x=155
		// for width 100), so only New and Edit can be seen. Otherwise cancel and publish are
		// right-aligned, at x=245 and x=190 for width 300.
		if( size.width < 120){
			deleteBut.setBounds( size.width+55, size.height-27, 50, 24);
			publishBut.setBounds( size.width+55, size.height-27, 50, 24);
			canBut.setBounds( size.width+55, size.height-27, 50, 24);
		}else{
			deleteBut.setBounds( 95, size.height-27, 50, 24);
			canBut.setBounds( size.width-55, size.height-27, 50, 24);
			publishBut.setBounds( size.width-110, size.height-27, 50, 24);
		}
	}

	/**
	 * Calls each registered listener in registration order and does nothing if none is registered;
	 * the other fire methods work the same way.
	 */
	private void fireNewEvent(){
		if( listeners != null){
			GroupListPanelListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListPanelListener)(listeners.get( lc));
				listener.newGroup();
			}
		}
	}

	private void fireEditEvent( String code){
		if( listeners != null){
			GroupListPanelListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListPanelListener)(listeners.get( lc));
				listener.editGroup( code);
			}
		}
	}

	private void fireDeleteEvent( String code){
		if( listeners != null){
			GroupListPanelListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListPanelListener)(listeners.get( lc));
				listener.deleteGroup( code);
			}
		}
	}

	private void firePublishEvent(){
		if( listeners != null){
			GroupListPanelListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListPanelListener)(listeners.get( lc));
				listener.publish();
			}
		}
	}

	private void fireCancelEvent(){
		if( listeners != null){
			GroupListPanelListener listener;
			for( int lc=0; lc < listeners.size(); lc++){
				listener = (GroupListPanelListener)(listeners.get( lc));
				listener.cancel();
			}
		}
	}

	/**
	 * Rejects null. Vector.add always adds, so a listener added twice is notified twice, and
	 * removeListener drops only one copy.
	 */
	public boolean addListener( GroupListPanelListener glpl){
		if( glpl == null) return false;
		if( listeners == null){
			listeners = new Vector();
		}
		return listeners.add( glpl);
	}

	public boolean removeListener( GroupListPanelListener glpl){
		if( glpl == null) return false;
		if( listeners == null) return false;
		return listeners.remove( glpl);
	}

	public void loadGroup( GroupBlock gb){
		if( gb == null) return;
		// Each block becomes one GLabel with this panel as its mouse listener, so clicks on it
		// reach mouseClicked.
		GLabel glabel = new GLabel( gb.code, gb.name, gb.icon);
		glabel.addMouseListener( this);
		glPanel.add( glabel);
	}

	public void updateGroup( String oldCode, GroupBlock gb){
		if( gb == null) return;
		// Matches the label by its old code, so a renamed group keeps its place in the grid.
		glPanel.updateGroupNode( oldCode, gb.code, gb.name, gb.icon);
	}

	public void loadGroups( Vector v){
		if( v == null) return;
		for( int lc=0; lc < v.size(); lc++){
			loadGroup( (GroupBlock)(v.get( lc)));
		}
	}

	public void mouseClicked(MouseEvent e){
		// The buttons, the grid and the labels all share this handler, which dispatches on the
		// event source; clicks are ignored while the panel is disabled.
		if( !isEnabled()) return;

		Object obj = e.getSource();
		if( obj == newBut){
			glPanel.deselect();
			fireNewEvent();
		}else if( obj == editBut){
			// getSelected gives null when nothing is selected, and that null is passed on to the
			// listeners.
			fireEditEvent( glPanel.getSelected());
		}else if( obj == publishBut){
			// Shows a wait cursor and disables the panel and its buttons while the listeners run,
			// then restores both.
			publishBut.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
			setEnabled( false);
			firePublishEvent();
			publishBut.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
			setEnabled( true);
		}else if( obj == canBut){
			fireCancelEvent();
		}else if( obj == deleteBut){
			// A result of 0 is the yes option. The label is removed before listeners get its code,
			// and a null code means no label was selected.
			if( JOptionPane.showConfirmDialog( this, NCaseUI.getTranslation("Would you like to delete selected group?")) == 0){
				String code = glPanel.deleteSelected();
				if( code != null){
					fireDeleteEvent( code);
				}else{
					JOptionPane.showMessageDialog( this, NCaseUI.getTranslation("No group has been deleted."));
				}
			}
		}else if( obj == glPanel){
			glPanel.deselect();
			repaint();
		}else if( obj instanceof GLabel){
			// Clearing every label first keeps at most one selected. Because the toggle runs after
			// that, a single click always selects this label, and a double click also opens it for
			// editing.
			glPanel.deselect();
			GLabel glabel = (GLabel)obj;
			if( e.getClickCount() > 1){
				glabel.selected = true;
				fireEditEvent( glPanel.getSelected());
			}else{
				glabel.selected = ( !glabel.selected);
			}
			repaint();
		}
	}
	public void mouseEntered(MouseEvent e){
	}
	public void mouseExited(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){
	}
	public void mouseReleased(MouseEvent e){
	}

	public void setEnabled( boolean b){
		super.setEnabled(b);
		// Reaches only the direct children: the scroll pane and the five buttons.
		for( int lc=0; lc < getComponentCount(); lc++){
			getComponent( lc).setEnabled( b);
		}
	}

	/**
	 * Null-layout container of GLabels; each lookup returns the first selected or matching label
	 * in child order.
	 */
	private static class GLPanel extends JPanel{

		private final GroupListPanelEx groupListPanel;
		public GLPanel( GroupListPanelEx groupListPanel){
			this.groupListPanel = groupListPanel;
			setLayout( null);
			setBackground( Color.white);
		}
		public void updateGroupNode( String oldCode, String newCode, String newName, String iconName){
			GLabel glabel;
			for( int lc=0; lc < getComponentCount(); lc++){
				glabel = (GLabel)(getComponent( lc));
				if( glabel.codeLabel.getText().equals( oldCode)){
					glabel.codeLabel.setText( newCode);
					glabel.nameLabel.setText( newName);
					glabel.iconLabel.setIcon( NCaseUI.getIcon( iconName));
					break;
				}
			}
		}
		public void doLayout(){
			// Places the labels in 96-pixel cells. For width 300 that gives 3 per row, so the
			// fourth label goes to (23, 106). Below 96 pixels, rowItems is 0, the column never
			// wraps, and all labels stay on one row.
			int rowItems = getSize().width / 96;
			int currCol = 0;
			int currRow = 0;

			Component comp;
			Dimension d;

			for( int lc=0; lc < getComponentCount(); lc++){
				comp = getComponent( lc);
				d = comp.getPreferredSize();
				comp.setBounds( (currCol*96)+23, (currRow*96)+10, d.width, d.height);

				currCol++;
				if( currCol == rowItems){
					currCol = 0;
					currRow++;
				}
			}
		}
		public void deselect(){
			for( int lc=0; lc < getComponentCount(); lc++){
				((GLabel)( getComponent( lc))).selected = false;
			}
		}
		public String getSelected(){
			GLabel glabel;

			for( int lc=0; lc < getComponentCount(); lc++){
				glabel = (GLabel)(getComponent( lc));
				if( glabel.selected){
					return glabel.codeLabel.getText();
				}
			}
			return null;
		}
		/**
		 * Removes only the first selected label and returns its code, or null if none is selected.
		 */
		public String deleteSelected(){
			GLabel glabel;

			for( int lc=0; lc < getComponentCount(); lc++){
				glabel = (GLabel)(getComponent( lc));
				if( glabel.selected){
					String code = glabel.codeLabel.getText();
					remove( glabel);
					return code;
				}
			}
			return null;
		}
	}
}
