/*
 * Shows a plugin list as a fixed-size Swing tree, with a root labelled by the tree title, one
 * child per plugin and detail nodes under each, beside New, Update and Remove buttons, and opens
 * its own window when constructed. Selecting any node below the root is resolved upward to its
 * top-level plugin node, whose path and name are stored in selectedPath and selectedName and which
 * enables Update and Remove. Button clicks are passed on to registered PluginInstallerGUIIntf
 * listeners. The public tree methods build detail nodes from a PluginElement and call dtm.reload()
 * to refresh the view; updatePluginList and removeValue act on the stored selection.
 */
package com.dorvevan.gui;

import com.dorvevan.PluginIDataBag;
import com.dorvevan.util.PluginElement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registers itself as the action listener of all three buttons and as the tree's selection
 * listener, so actionPerformed and valueChanged handle all user input.
 */
public
	class PluginInstallerGUI
			extends JPanel
			implements ActionListener, TreeSelectionListener {

	private static final long	serialVersionUID	= -2484266785702798946L;

	//-----------------------------------------------------------------------------

	private DefaultMutableTreeNode	root	= null;
	/**
	 * Nodes are changed directly on the DefaultMutableTreeNode objects rather than through this
	 * model, so each edit ends with dtm.reload() so that the JTree shows the new structure.
	 */
	private DefaultTreeModel		dtm		= null;

	private JButton			newButton		= null;
	private JButton			updateButton	= null;
	private JButton			removeButton	= null;

	private JFileChooser	fileChooser		= null;
	private JFrame			frame			= null;
	private JTree			tree			= null;
	private JScrollPane		scrollPane		= null;

	/**
	 * Text of the top-level plugin node, not of the clicked node; null whenever nothing or only
	 * the root is selected.
	 */
	private String			selectedName	= null;
	/**
	 * Path from the root to the selected plugin node, trimmed up from the clicked node by
	 * valueChanged.
	 */
	private TreePath		selectedPath	= null;

	/**
	 * Created on the first addListener call; holds PluginInstallerGUIIntf objects, cast back on
	 * each notification.
	 */
	private Vector			listener		= null;

	//-----------------------------------------------------------------------------

	/**
	 * Creates a new <code>PluginInstallerGUI</code> instance.
	 *
	 */
	public
		PluginInstallerGUI() {
		// One fixed size for the panel; with the null layout below, every child is placed at
		// coordinates derived from it: the tree area is 480 - 155 = 325 wide and 630 high, and the
		// buttons start at x = 480 - 140 = 340 and are 130 wide.
		Dimension	dimension	= new Dimension( 480, 640 );

		setSize( dimension );
		setPreferredSize( dimension );
		setMaximumSize( dimension );
		setMinimumSize( dimension );
		// With no layout manager, each child must get an explicit size and location, otherwise it
		// has zero size and does not appear.
		setLayout( null );

		// Creates and initializes the tree.
		root	= new DefaultMutableTreeNode( PluginIDataBag.LAB_LABL_TRETIT );
		dtm		= new DefaultTreeModel( root );
		tree	= new JTree( dtm );
		tree.setSize( dimension.width - 155, dimension.height - 10 );
		tree.setEditable( false );
		// Single selection lets valueChanged read only the first entry of getSelectionRows().
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		tree.addTreeSelectionListener( this );

		// Creates and initializes the scroll pane.
		scrollPane	= new JScrollPane( tree,
									   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
									   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		scrollPane.setSize( dimension.width - 155, dimension.height - 10 );
		scrollPane.setLocation( 5, 5 );
		add( scrollPane, 0 );

		// Creates and initializes the new button.
		newButton	= new JButton( PluginIDataBag.LAB_BUTN_NEWPLG );
		newButton.setSize( 130, 30 );
		newButton.setLocation( dimension.width - 140, 5 );
		newButton.addActionListener( this );
		add( newButton, 1 );

		// Creates and initializes the update button.
		updateButton	= new JButton( PluginIDataBag.LAB_BUTN_UPDPLG );
		updateButton.setSize( 130, 30 );
		updateButton.setLocation( dimension.width - 140, 40 );
		// Update and Remove stay disabled until valueChanged sees a plugin selected.
		updateButton.setEnabled( false );
		updateButton.addActionListener( this );
		add( updateButton, 2 );

		// Creates and initializes the remove button.
		removeButton	= new JButton( PluginIDataBag.LAB_BUTN_REMPLG );
		removeButton.setSize( 130, 30 );
		removeButton.setLocation( dimension.width - 140, 75 );
		removeButton.setEnabled( false );
		removeButton.addActionListener( this );
		add( removeButton, 3 );

		// Creates and initializes the frame.
		frame	= new JFrame( PluginIDataBag.TIT_INFO_JFRAME );
		// Closing the window ends the whole JVM.
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.setResizable( false );
		frame.getContentPane().add( this );
		// pack sizes the frame around the panel's 480 x 640 preferred size; the frame is not
		// resizable, so the absolute layout is never stretched.
		frame.pack();
		frame.setVisible( true );

		dimension	= null;
	}

	//-----------------------------------------------------------------------------

	private
		void	fireAddPluginEvent() {
		// Listeners are called in registration order; with none registered this does nothing.
		if ( listener != null ) {
			for ( int i = 0; i < listener.size(); i++ )
				( ( PluginInstallerGUIIntf ) listener.get( i ) ).insertNewPlugin();
		}
	}

	//-----------------------------------------------------------------------------

	private
		void	fireUpdatePluginEvent() {
		if ( listener != null ) {
			for ( int i = 0; i < listener.size(); i++ )
				( ( PluginInstallerGUIIntf ) listener.get( i ) ).updateExistPlugin( selectedName );
		}
	}

	//-----------------------------------------------------------------------------

	private
		void	fireRemovePluginEvent() {
		if ( listener != null ) {
			for ( int i = 0; i < listener.size(); i++ )
				( ( PluginInstallerGUIIntf ) listener.get( i ) ).deleteExistPlugin( selectedName );
		}
	}

	//-----------------------------------------------------------------------------

	public
		boolean	addListener( PluginInstallerGUIIntf	event ) {
		if ( listener == null )
			listener	= new Vector();
		// Duplicates are not checked, so a listener added twice is notified twice per click.
		return listener.add( event );
	}

	//-----------------------------------------------------------------------------

	public
		boolean removeListener( PluginInstallerGUIIntf	event ) {
		if ( listener == null )
			return false;
		// Vector.remove drops only the first matching entry; false when no listener was ever
		// added.
		return listener.remove( event );
	}

	//-----------------------------------------------------------------------------

	public
		boolean choosePluginDirectory() {
		// The chooser is built once and reused, so later dialogs keep the last directory shown.
		if ( fileChooser == null ) {
			fileChooser	= new JFileChooser();
			fileChooser.setDialogTitle( PluginIDataBag.LAB_LABL_LODTIT );
			fileChooser.setMultiSelectionEnabled( false );
			fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		}
		if ( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
			// On approval, stores the absolute path of the chosen directory followed by PROP_SPET
			// in the static DIR_INFO_PJHOME, shared state read elsewhere; on cancel the field is
			// left unchanged and false is returned.
			PluginIDataBag.DIR_INFO_PJHOME	= new StringBuffer()
					.append( fileChooser.getSelectedFile().getAbsolutePath() )
					.append( PluginIDataBag.PROP_SPET )
					.toString();
			return true;
		}
		else
			return false;
	}

	//-----------------------------------------------------------------------------

	public
		void	loadPluginList( Vector	val ) {
		// Appends to the existing root children without clearing them; a null list only triggers
		// the reload.
		if ( val != null ) {
			PluginElement			elem;
			DefaultMutableTreeNode	node, childNode;
			String					text;
			Vector					list;

			for ( int i = 0; i < val.size(); i++ ) {
				elem	= ( PluginElement ) val.get( i );
				// The plugin's name becomes the node text, which valueChanged later reads back as
				// selectedName.
				node	= new DefaultMutableTreeNode( elem.getName() );
				root.add( node );

				// Appends plugin descriptions.
				text	= new StringBuffer()
						.append( PluginIDataBag.VAL_INFO_DESCRP )
						.append( elem.getDescription() )
						.toString();
				if ( text != null ) {
					node.add( new DefaultMutableTreeNode( text ) );
					text	= null;
				}

				// Appends plugin version.
				text	= new StringBuffer()
						.append( PluginIDataBag.VAL_INFO_VERCRP )
						.append( elem.getVersion() )
						.toString();
				if ( text != null ) {
					node.add( new DefaultMutableTreeNode( text ) );
					text	= null;
				}

				// Appends plugin update-able flag.
				text	= new StringBuffer()
						.append( PluginIDataBag.VAL_INFO_UPDCRP )
						.append( elem.getUpdate() )
						.toString();
				if ( text != null ) {
					node.add( new DefaultMutableTreeNode( text ) );
					text	= null;
				}

				// Appends plugin execution files.
				list	= elem.getBin();
				if ( list != null ) {
					childNode	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_BINCRP );
					node.add( childNode );
					for ( int j = 0; j < list.size(); j++ ) {
						childNode.add( new DefaultMutableTreeNode( list.get( j ) ) );
					}
					childNode	= null;
				}

				// Appends plugin library files.
				list	= elem.getLibrary();
				if ( list != null ) {
					childNode	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_LIBCRP );
					node.add( childNode );
					for ( int j = 0; j < list.size(); j++ ) {
						childNode.add( new DefaultMutableTreeNode( list.get( j ) ) );
					}
					list		= null;
					childNode	= null;
				}

				// Appends plugin licence flag.
				text	= new StringBuffer()
						.append( PluginIDataBag.VAL_INFO_LICCRP )
						.append( elem.getLicence() )
						.toString();
				if ( text != null ) {
					node.add( new DefaultMutableTreeNode( text ) );
					text	= null;
				}

				elem		= null;
				node		= null;
				childNode	= null;
			}
		}
		// One reload after all plugins are added refreshes the view once.
		dtm.reload();
	}

	//-----------------------------------------------------------------------------

	public
		void	insertPluginList( PluginElement val ) {
		DefaultMutableTreeNode	node, childNode;
		Vector					list;
		String					text;

		// Builds the same six-part layout as loadPluginList (description, version, update flag,
		// executable group, library group, licence) for one element, appended as the last child of
		// root; val must not be null.
		node	= new DefaultMutableTreeNode( val.getName() );
		root.add( node );

		// Appends plugin descriptions.
		text	= new StringBuffer()
				.append( PluginIDataBag.VAL_INFO_DESCRP )
				.append( val.getDescription() )
				.toString();
		if ( text != null ) {
			node.add( new DefaultMutableTreeNode( text ) );
			text	= null;
		}

		// Appends plugin version.
		text	= new StringBuffer()
				.append( PluginIDataBag.VAL_INFO_VERCRP )
				.append( val.getVersion() )
				.toString();
		if ( text != null ) {
			node.add( new DefaultMutableTreeNode( text ) );
			text	= null;
		}

		// Appends plugin update-able flag.
		text	= new StringBuffer()
				.append( PluginIDataBag.VAL_INFO_UPDCRP )
				.append( val.getUpdate() )
				.toString();
		if ( text != null ) {
			node.add( new DefaultMutableTreeNode( text ) );
			text	= null;
		}

		// Appends plugin execution files.
		list	= val.getBin();
		if ( list != null ) {
			childNode	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_BINCRP );
			node.add( childNode );
			for ( int i = 0; i < list.size(); i++ ) {
				childNode.add( new DefaultMutableTreeNode( list.get( i ) ) );
			}
			childNode	= null;
		}

		// Appends plugin library files.
		list	= val.getLibrary();
		if ( list != null ) {
			childNode	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_LIBCRP );
			node.add( childNode );
			for ( int i = 0; i < list.size(); i++ ) {
				childNode.add( new DefaultMutableTreeNode( list.get( i ) ) );
			}
			list		= null;
			childNode	= null;
		}

		// Appends plugin licence flag.
		text	= new StringBuffer()
				.append( PluginIDataBag.VAL_INFO_LICCRP )
				.append( val.getLicence() )
				.toString();
		if ( text != null ) {
			node.add( new DefaultMutableTreeNode( text ) );
			text	= null;
		}

		node	= null;
		dtm.reload();
	}

	//-----------------------------------------------------------------------------

	public
		void	updatePluginList( PluginElement	val ) {
		// Rebuilds the details of the currently selected plugin node in place; does nothing when
		// no plugin is selected.
		if ( selectedPath != null ) {
			DefaultMutableTreeNode	targetNode	= ( DefaultMutableTreeNode ) selectedPath.getLastPathComponent();
			DefaultMutableTreeNode	node;
			// Clearing the old children first keeps earlier detail leaves from staying beside the
			// new ones; the node's own text is kept and val.getName() is not read.
			targetNode.removeAllChildren();
			String		text;
			Vector		list;

			// Appends plugin descriptions.
			text	= new StringBuffer()
					.append( PluginIDataBag.VAL_INFO_DESCRP )
					.append( val.getDescription() )
					.toString();
			if ( text != null ) {
				targetNode.add( new DefaultMutableTreeNode( text ) );
				text	= null;
			}

			// Appends plugin version.
			text	= new StringBuffer()
					.append( PluginIDataBag.VAL_INFO_VERCRP )
					.append( val.getVersion() )
					.toString();
			if ( text != null ) {
				targetNode.add( new DefaultMutableTreeNode( text ) );
				text	= null;
			}

			// Appends plugin update-able flag.
			text	= new StringBuffer()
					.append( PluginIDataBag.VAL_INFO_UPDCRP )
					.append( val.getUpdate() )
					.toString();
			if ( text != null ) {
				targetNode.add( new DefaultMutableTreeNode( text ) );
				text	= null;
			}

			// Appends plugin execution files.
			list	= val.getBin();
			if ( list != null ) {
				node	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_BINCRP );
				targetNode.add( node );
				for ( int i = 0; i < list.size(); i++ ) {
					node.add( new DefaultMutableTreeNode( list.get( i ) ) );
				}
				node	= null;
			}

			// Appends plugin library files.
			list	= val.getLibrary();
			if ( list != null ) {
				node	= new DefaultMutableTreeNode( PluginIDataBag.VAL_INFO_LIBCRP );
				targetNode.add( node );
				for ( int i = 0; i < list.size(); i++ ) {
					node.add( new DefaultMutableTreeNode( list.get( i ) ) );
				}
				list	= null;
				node	= null;
			}

			// Appends plugin licence flag.
			text	= new StringBuffer()
					.append( PluginIDataBag.VAL_INFO_LICCRP )
					.append( val.getLicence() )
					.toString();
			if ( text != null ) {
				targetNode.add( new DefaultMutableTreeNode( text ) );
				text	= null;
			}

			targetNode	= null;
			dtm.reload();
		}
	}

	//-----------------------------------------------------------------------------

	public
		void	enableFrame( boolean	val ) {
		// Enables or disables input to the whole window.
		frame.setEnabled( val );
	}

	//-----------------------------------------------------------------------------

	public
		boolean	removeValue( PluginElement	val ) {
		// Removes the node in selectedPath after confirmation; the prompt is DELCNM, a space and
		// the selected name, and only the dialog's first (Yes) option, equal to OK_OPTION, removes
		// it.
		if ( selectedPath != null ) {
			if ( JOptionPane.showConfirmDialog( this,
						new StringBuffer()
							.append( PluginIDataBag.VAL_INFO_DELCNM )
							.append( " " )
							.append( selectedName )
							.toString() ) == JOptionPane.OK_OPTION ) {
				DefaultMutableTreeNode	node	= ( DefaultMutableTreeNode )
						selectedPath.getLastPathComponent();
				node.removeAllChildren();
				node.removeFromParent();
				node	= null;
				dtm.reload();
				// The node is gone, so the stored selection is cleared to keep later update or
				// remove calls off a detached path.
				selectedPath	= null;
				selectedName	= null;
				return true;
			}
		}
		return false;
	}

	//-----------------------------------------------------------------------------

	public
		void	actionPerformed( ActionEvent	e ) {
		Object	source	= e.getSource();

		// JButton does not override equals, so these checks compare the source with each button by
		// identity.
		if ( source.equals( newButton ) ) {
			fireAddPluginEvent();
		}
		else if ( source.equals( updateButton ) ) {
			// Ignores the click if no plugin is currently selected.
			if ( selectedName != null )
				fireUpdatePluginEvent();
		}
		else if ( source.equals( removeButton ) ) {
			if ( selectedName != null )
				fireRemovePluginEvent();
		}

		source	= null;
	}

	//-----------------------------------------------------------------------------

	public
		void	valueChanged( TreeSelectionEvent	e ) {
		// Null when nothing is selected; row 0 is the root, so indices[0] > 0 excludes a root-only
		// selection.
		int[]	indices	= tree.getSelectionRows();

		if ( ( indices != null ) && ( indices[0] > 0 ) ) {

			// Writes out the plugin name that was selected.
			selectedPath	= tree.getSelectionPath();
			// Walks up until the path ends at a direct child of the root, matched by the root's
			// text; for root/P/LIB/file the path becomes root/P/LIB, then root/P, whose parent is
			// the root, so the name is P.
			while ( true ) {
				if ( selectedPath.getParentPath().getLastPathComponent().toString()
						.equals( PluginIDataBag.LAB_LABL_TRETIT ) )
					break;
				selectedPath	= selectedPath.getParentPath();
			}
			selectedName	= selectedPath.getLastPathComponent().toString();

			updateButton.setEnabled( true );
			removeButton.setEnabled( true );
		}
		else {
			// Root or empty selection: no plugin is targeted, so Update and Remove are disabled.
			selectedPath	= null;
			selectedName	= null;

			updateButton.setEnabled( false );
			removeButton.setEnabled( false );
		}

		indices	= null;
	}
}
