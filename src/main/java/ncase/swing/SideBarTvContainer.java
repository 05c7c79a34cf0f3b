/*
 * Shows a scrollable column of thumbnail panes, one per image series, each with a list of images,
 * a placeholder icon grid and two selection buttons, and reports selection changes to a single
 * listener. Series arrive through addSeries and updateSeries. The series uid from the first item,
 * plus instance uids, is matched against each pane's identifier pairs to find the pane that
 * receives the data; if none matches, a free pane is reused or a new one is appended. Button
 * clicks in every pane come back to actionPerformed, which updates the highlight and add states
 * across all panes, then passes the selected identifier pairs to the listener. Each scroll makes
 * every pane start or stop its 40 ms cine timer, depending on whether the pane lies wholly inside
 * the viewport.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.swing.colour.ColorBarContainer;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class SideBarTvContainer extends LabelledComponent
			implements ActionListener, AdjustmentListener
{
	/**
	 * Cap on placeholder thumbnails kept by each IconPanel; when a tenth arrives, the oldest is
	 * dropped and disposed.
	 */
	private static int MAX_ICON_COUNT = 9;
	private static Color CREAM = new Color( 255, 248, 232 );
	private static Color REDISH = new Color( 255, 140, 140 );

	/**
	 * Copied into each TvController's visibility; when false, panes lay out with no button bar
	 * (barHeight 0).
	 */
	private boolean tvToolsEnabled;
	/**
	 * Placeholder icons for EmptyDataFile items, picked in turn by data size modulo the 11
	 * entries.
	 */
	private static Icon[] iconList = {
		NCaseUI.getIcon("pointmode.gif"),
		NCaseUI.getIcon("reminder.gif"),
		NCaseUI.getIcon("reportcpd.gif"),
		NCaseUI.getIcon("reportverified.gif"),
		NCaseUI.getIcon("pharmacy.gif"),
		NCaseUI.getIcon("patient.gif"),
		NCaseUI.getIcon("Pan.gif"),
		NCaseUI.getIcon("Panro.gif"),
		NCaseUI.getIcon("otherreferrer.gif"),
		NCaseUI.getIcon("modality.gif"),
		NCaseUI.getIcon("nmqr.gif")
	};
	/**
	 * Holds only SideBarTv children, and every loop in this class casts them as such; it is laid
	 * out by hand as a vertical stack.
	 */
	private SeriesContainer allSeries;
	private JScrollPane scroller;
	/**
	 * Only one listener is kept; a later addSideBarTvListener call replaces the earlier one.
	 */
	private SideBarTvListener listener;

	// lazily looked up classes used for ancestor searches
	static Class scrollPaneClass;
	/**
	 * Filled on first use by loadClass and then reused for ancestor lookups.
	 */
	static Class sideBarTvClass;

	public SideBarTvContainer( DataFile[] files )
	{
		this( files, false );
	}

	public SideBarTvContainer( DataFile[] files, boolean enableTvTools )
	{
		// Starts with the label "Loading"; setTitle below replaces it once the files have been
		// read.
		super( "Loading", null );

		tvToolsEnabled = enableTvTools;

		String	 title = null;
		allSeries = new SeriesContainer( this );
		scroller = new JScrollPane( allSeries );
		scroller.setBorder( null );
		// Every scroll step is reported, so panes moving into or out of view can start or stop
		// their cine timers.
		scroller.getVerticalScrollBar().addAdjustmentListener( this );
		add( scroller );

		if ( files != null )
		{ // add initial sidebar panes
			// title takes the [0x0008][0x1030] value of the first file that has one; later files
			// are only read while it is still null.
			for ( int i=0; i<files.length; i++ )
			{ if ( title == null )
				title = files[i].getString( "[0x0008][0x1030]" );
			}

			addSeries( files );
		}

		// A blank value is treated as no title, so "   " becomes null.
		if ( title != null && title.trim().length() < 1 )
			title = null;
		setTitle( title );
		setBgColor( CREAM );
	}

	/**
	 * Runs on each vertical scroll adjustment and lets every pane check its own visibility, so
	 * only panes wholly in view animate.
	 */
	public void adjustmentValueChanged( AdjustmentEvent e )
	{
		int count = allSeries.getComponentCount();
		for ( int i = 0; i < count; i++ )
		{ SideBarTv sbtv = (SideBarTv) allSeries.getComponent(i);
			sbtv.checkCineRequired();
		}
	}

	public Dimension getPreferredSize()
	{
		// Fixed size, whatever the number of series; the inner scroll pane handles overflow.
		return new Dimension( 200, 400 );
	}

	/**
	 * Wraps the array in a Vector and loads it as one complete data set.
	 */
	public void addSeries( DataFile[] files )
	{ // add initial sidebar panes
		Vector different = new Vector();
		for ( int i=0; i<files.length; i++ )
			different.addElement( files[i] );
		addSeries( different, true, different.size() );
	}

	public void addSeries( Vector different )
	{
		addSeries( different, true, different.size() );
	}

	/**
	 * The series uid is read from the first element only. If that element is neither a DataFile
	 * nor a MessageItem, or has no uid, the call does nothing. An empty or null Vector also
	 * returns at once.
	 */
	public void addSeries( Vector different, boolean full, int upTo )
	{ if ( different == null || different.size() < 1 )
		return;

		String uid = null;
		Object item = different.elementAt(0);

		if ( item instanceof DataFile )
		{
			uid = ((DataFile) item).getString( "[0x0020][0x000e]" );
		}
		else if ( item instanceof MessageItem )
		{
			uid = ((MessageItem) item).getString( "[0x0020][0x000e]" );
		}

		if ( uid != null )
			addSeries( uid.trim(), different, full, upTo );
	}

	/**
	 * When a single complete item arrives for a series that already has a pane, the old pane may
	 * be dropped so the new data gets a fresh one. A plain item removes a pane that still holds
	 * MessageDataFile or EmptyDataFile entries. A MessageDataFile removes it only when it has more
	 * than one frame and contains a multi-frame image.
	 */
	public void addSeries( String uid, Vector different, boolean full, int upTo )
	{
		if ( full && different.size() == 1 )
		{
			SideBarTv existing = findTvFor( uid, different, false );
			if ( existing != null )
			{
				Object item = different.elementAt(0);
				if ( !(item instanceof MessageDataFile) )
				{
					Vector data = existing.getDataSet();
					for ( int count = 0; count < data.size(); count++ )
					{
						item = data.elementAt( count );
						if ( item instanceof MessageDataFile
						||   item instanceof EmptyDataFile )
						{
							removeTv( existing );
							break;
						}
					}
				}
				else
				{
					MessageDataFile mdf = (MessageDataFile) item;
					if ( mdf.dimension[2] > 1 && mdf.containsMultiFrame() )
						removeTv( existing );
				}
			}
		}

		// Always yields a pane, because doAdd is true; full data replaces the list, while partial
		// data only adds a placeholder icon for the last item.
		SideBarTv sbtv = findTvFor( uid, different );
		if ( full )
			sbtv.setDataSet( different, true );
		else
			sbtv.setPartialDataSet( different, upTo );
	}

	/**
	 * Pre-creates panes marked free; findTvFor skips them when matching and hands them out in
	 * order before creating new ones.
	 */
	public void setNumTvs( int num )
	{
		for ( int loop=0; loop<num; loop++ )
		{
			SideBarTv sidebar = new SideBarTv( this, this );
			sidebar.setFree( true );
			allSeries.add( sidebar );
		}
	}

	/**
	 * Finds the pane holding this exact Vector, or claims a free or new pane. A pane with no data
	 * yet takes the whole set; a pane already bound to the Vector only refreshes the image at
	 * index atState.
	 */
	public void updateSeries( Vector different, int atState )
	{
		SideBarTv sbtv = findTvFor( null, different );

		if ( sbtv.getDataSet() == null )
		{ // if there's another one with the same series number, remove it
			// and the new data will replace it

			try
			{
				// The claimed pane has no data, so its identifier list is empty and this search
				// cannot return the pane itself; any other pane showing the same series is removed
				// before the new data takes over.
				Object item = different.elementAt(0);
				String uid = null;
				if ( item instanceof DataFile )
					uid = ((DataFile) item).getString( "[0x0020][0x000e]" );
				else if ( item instanceof MessageItem )
					uid = ((MessageItem) item).getString( "[0x0020][0x000e]" );
				if ( uid != null )
				{
					SideBarTv sidebar = findTvFor( uid.trim(), different, false );
					if ( sidebar != null )
						removeTv( sidebar );
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}

			sbtv.setDataSet( different, true );
		}
		else
		{
			sbtv.updateImageAt( atState );
		}
	}

	private SideBarTv findTvFor( String uid, Vector different )
	{
		return findTvFor( uid, different, true );
	}

	/**
	 * The timer is stopped after removal so the detached pane no longer repaints; the pane itself
	 * is not disposed.
	 */
	private void removeTv( SideBarTv sbtv )
	{
		allSeries.remove( sbtv );
		if ( sbtv.cineTimer != null )
			sbtv.cineTimer.stop();
	}

	/**
	 * Free panes are never matched. With a null uid, a pane matches only when it holds this very
	 * Vector object. With a uid, a pane matches when its series uid equals it and either the pane
	 * has no instance uid or some item in different has the pane's instance uid.
	 */
	private SideBarTv findTvFor( String uid, Vector different, boolean doAdd )
	{
		if ( different == null )
			return null;

		int count = allSeries.getComponentCount();
		SideBarTv loop = null;

		for ( int i = 0; i < count; i++ )
		{
			loop = (SideBarTv) allSeries.getComponent(i);

			if ( loop.getFree() )
				continue;

			if ( uid == null )
			{
				if ( loop.getDataSet() == different )
					return loop;
			}
			else
			{
				Vector v = loop.getSeriesAndImageUIDs();
				if ( v != null )
				{
					for ( int j = 0; j < v.size(); j++ )
					{
						String[] ids = (String[]) v.elementAt(j);

						if ( uid.trim().equals(ids[0].trim() ) )
						{ // series uid matches

							// A pane whose data spans several items reports a null instance uid,
							// so any item of the same series maps to it.
							if ( ids[1] == null ) // no instance uid
								return loop;

							for ( int z=0; z < different.size(); z++ )
							{
								Object item = different.elementAt(z);
								String dupUid = null;

								if ( item instanceof DataFile )
								{
									DataFile df = (DataFile) item;
									// For a DataFile, [0x0008][0x1155] is the fallback when
									// [0x0008][0x0018] is absent.
									dupUid = df.getString(
												"[0x0008][0x0018]",
												df.getString("[0x0008][0x1155]") );
								}
								else if ( item instanceof MessageItem )
								{
									MessageItem mi = (MessageItem) item;
									dupUid = mi.getString("[0x0008][0x0018]");
								}

								if ( dupUid != null && ids[1].trim().equals(
										dupUid.trim() ) )
									return loop;
							}
						}
					}
				}
			}
		}

		// With doAdd false the caller only wants to know whether a pane exists, so nothing is
		// claimed or created.
		if ( !doAdd )
			return null;

		// Reuses the first free pane in stacking order, clearing its flag so later searches can
		// match it; otherwise it appends a new pane at the bottom.
		for ( int i = 0; i < count; i++ )
		{
			loop = (SideBarTv) allSeries.getComponent(i);
			if ( loop.getFree() )
			{
				loop.setFree( false );
				return loop;
			}
		}

		loop = new SideBarTv( this, this );
		allSeries.add( loop );
		return loop;
	}

	public void actionPerformed( ActionEvent ae )
	{
		String cmd = ae.getActionCommand();
		final Object source = ae.getSource();

		// Comes from a TvContainer rather than a pane button. Its first Tv is set to a single-cell
		// matrix without a colour bar, and then stepped to frame 0. The "HasSetMatrix" client
		// property makes this happen only once per Tv, and any exception is ignored.
		if ( "selectdata".equals(cmd) )
		{
			try
			{
				Tv singletv = ((TvContainer) source).getTv(0);

				if ( singletv.getClientProperty("HasSetMatrix" ) == null )
				{
					singletv.setMatrix( 1 );
					singletv.showColorBar( false );
					singletv.revalidate();
					TvSet set = ((TvContainer) source).getTvSet();
					set.getTvLayer(1).doLayout();
					singletv.stepCineFrame( 0 );
					set.repaint();
					singletv.putClientProperty( "HasSetMatrix", new Boolean(true) );
				}
			}
			catch ( Exception e )
			{
			}

			return;
		}
		else if ( !cmd.startsWith("sbtv.") )
			return;

		// The pressed button's enclosing SideBarTv identifies the series; a source outside any
		// pane returns quietly.
		SideBarTv currentExample = (SideBarTv)
			SwingUtilities.getAncestorOfClass( sideBarTvClass == null ?
											   sideBarTvClass = loadClass( "ncase.swing.SideBarTvContainer$SideBarTv" ) : sideBarTvClass,
										        (Component) source );
		if ( currentExample == null )
			return;

		int count = allSeries.getComponentCount();

		// Two-button scheme: the highlight button ("sbtv.select") selects one series alone, while
		// the plus button ("sbtv.add") toggles a pane in a multi-selection.
		if ( "sbtv.add".equals(cmd) )
		{
			if ( currentExample.isSelected() )
			{ // toggle selection state
				currentExample.setSelected( false, false );

				// After removing a pane from the selection, count how many others remain; if
				// exactly one does, it is promoted to a full series selection, as in single-select
				// mode.
				int sum = 0, location = -1;
				for ( int i = 0; i < count; i++ )
				{
					SideBarTv loop = (SideBarTv) allSeries.getComponent(i);

					if ( loop != currentExample && loop.isSelected() )
					{
						sum++;
						location = i;
					}
				}

				if ( sum == 1 )
				{
					SideBarTv loop = (SideBarTv) allSeries.getComponent(
								location );
					loop.setSelected( true, false );
				}
			}
			else
			{ // add to the selection, others keep only their image selection
				// Every other pane that was selected in any way is turned into an add-pressed
				// pane, so for example a highlighted pane becomes one member of a two-pane
				// selection.
				currentExample.setSelected( false, true );

				for ( int i = 0; i < count; i++ )
				{
					SideBarTv loop = (SideBarTv) allSeries.getComponent(i);

					if ( loop != currentExample )
						loop.setSelected( false, loop.isSelected() );
				}
			}
		}
		else
		{ // select this series alone
			currentExample.setSelected( true, false );

			for ( int i = 0; i < count; i++ )
			{
				SideBarTv loop = (SideBarTv) allSeries.getComponent(i);
				if ( loop != currentExample )
					loop.setSelected( false, false );
			}
		}

		if ( listener != null )
		{
			// The wait cursor is shown only for the duration of the listener call, which runs on
			// the calling thread.
			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			listener.sideBarTvSelectionChanged( this, getSelectedSeriesAndImages() );
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
		}
	}

	/**
	 * Concatenates the identifier pairs of every selected pane in stacking order; each pane
	 * contributes at most one [series, instance] pair.
	 */
	public Vector getSelectedSeriesAndImages()
	{
		Vector v = new Vector();
		int count = allSeries.getComponentCount();

		for ( int i = 0; i < count; i++ )
		{
			SideBarTv current = (SideBarTv) allSeries.getComponent(i);

			if ( current.isSelected() )
			{
				Vector cVect = current.getSeriesAndImageUIDs();

				for ( int j = 0; j < cVect.size(); j++ )
					v.addElement( cVect.elementAt(j) );
			}
		}

		return v;
	}

	/**
	 * Panes overlapping uids become add-pressed and all others are cleared; when exactly one pane
	 * matches, it is shown as a single highlighted selection instead.
	 */
	public void setSelectedSeries( Vector uids )
	{ // uids are nested pair[2] string arrays
		int count = allSeries.getComponentCount();
		int sum = 0, location = -1;

		for ( int i = 0; i < count; i++ )
		{
			SideBarTv loop = (SideBarTv) allSeries.getComponent(i);

			if ( vectorOverlap(uids,loop.getSeriesAndImageUIDs()) )
			{
				sum++;
				location = i;
				loop.setSelected( false, true );
			}
			else
			{
				loop.setSelected( false, false );
			}
		}

		if ( sum == 1 )
		{
			SideBarTv loop = (SideBarTv) allSeries.getComponent( location );
			loop.setSelected( true, false );
		}
	}

	/**
	 * Returns true at the first entry of b whose series uid matches some entry of a. It is a match
	 * if both instance ids are the same object or both null, if the selected one is null, or if
	 * b's is null. Otherwise the result is whether the two instance strings are equal, and later
	 * entries of b are not tried.
	 */
	private boolean vectorOverlap( Vector a, Vector b )
	{
		String selectedSeriesUid;
		String selectedInstanceUid;

		for ( int i = 0; i < a.size(); i++ )
		{
			String[] ids = (String[]) a.elementAt(i);

			selectedSeriesUid = ids[0];
			selectedInstanceUid = ids[1];

			for ( int j = 0; j < b.size(); j++ )
			{
				ids = (String[]) b.elementAt(j);

				if ( ids[0].equals(selectedSeriesUid) )
				{ // series uid matches

					if ( ids[1] == selectedInstanceUid )
						return true;

					if ( selectedInstanceUid != null )
					{
						if ( ids[1] == null )
							return true;
						return selectedInstanceUid.equals( ids[1] );
					}

					return true;
				}
			}
		}

		return false;
	}

	public void addSideBarTvListener( SideBarTvListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Panes are disposed before the references are dropped; any failure there is ignored so the
	 * remaining cleanup still runs.
	 */
	public void dispose()
	{
		listener = null;

		try
		{
			allSeries.dispose();
		}
		catch ( Exception _ex ) { }
		allSeries = null;

		scroller = null;
		removeAll();
	}

	/**
	 * Turns a missing class into an error rather than a checked exception, so the inline lazy
	 * lookups need no try block.
	 */
	static Class loadClass( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	@SuppressWarnings("serial")
	private static class SeriesContainer extends JPanel
	{
		private final SideBarTvContainer owner;
		public SeriesContainer( SideBarTvContainer owner)
		{ super();
			setLayout( null );
			setBackground( CREAM );
			this.owner = owner;
		}

		/**
		 * Each child gets an equal share of the current height. For example, 885 px and 3 panes
		 * gives 295 px each; a remainder of fewer pixels than the count is left empty at the
		 * bottom.
		 */
		public void doLayout()
		{
			int count = getComponentCount();
			if ( count < 1 )
				return;

			Dimension size = getSize();
			int singleHeight = size.height / count;
			int yLocation = 0;

			for ( int i=0; i<count; i++ )
			{
				Container child = (Container) getComponent(i);
				child.setBounds( 0, yLocation, size.width, singleHeight );
				child.doLayout();
				yLocation += singleHeight;
			}
		}

		/**
		 * Each pane is made about as tall as it is wide, plus 20 px for the button bar. With a 300
		 * px scroll pane, width is 275 and each pane takes 295, so 3 panes ask for 885. Without a
		 * visible scroll pane, width is 148 and each pane takes 168, with 168 as the overall
		 * minimum.
		 */
		public Dimension getPreferredSize()
		{
			JScrollPane container = (JScrollPane)
				SwingUtilities.getAncestorOfClass(
							scrollPaneClass == null ?
								scrollPaneClass = loadClass( "javax.swing.JScrollPane" ) :
									scrollPaneClass, this );

			if ( container == null || !container.isVisible() )
			{
				int width = 168 - 20;
				int height = getComponentCount() * (width+20);
				if ( height < 168 )
					height = 168;
				return new Dimension( width, height );
			}

			Dimension size = container.getSize();
			int width = size.width - 25;
			if ( width < 168-20 )
				width = 168 - 20;
			int height = getComponentCount() * (width+20);
			if ( height < 168 )
				height = 168;
			return new Dimension( width, height );
		}

		public void dispose()
		{
			int count = getComponentCount();
			if ( count < 1 )
				return;

			for ( int i=0; i<count; i++ )
				((SideBarTv) getComponent(i)).dispose();

			removeAll();
		}
	}

	/**
	 * One series pane, in three layers. The image list, in a scroll pane, sits at the bottom; the
	 * LightRays glow is at layer 5; the placeholder icon grid, shown while loading, is at layer
	 * 10. The button bar lies across the top.
	 */
	@SuppressWarnings("serial")
	private static class SideBarTv extends JLayeredPane
		implements MouseListener, ActionListener
	{
		private JList tv;
		private JScrollPane stv;
		private TvController controls;
		private IconPanel tmpTv;
		private Vector data;
		private boolean complete;
		private LightRays light;
		private TvCellRenderer cellR;
		private boolean free;
		private Timer cineTimer;
		private boolean isCine;
		private final SideBarTvContainer owner;

		public SideBarTv( SideBarTvContainer owner
		, ActionListener toolkit )
		{ super();
			this.owner = owner;
			setBackground( CREAM );
			setLayout(null);

			controls = new TvController( owner, toolkit );
			controls.setVisible(owner.tvToolsEnabled);
			controls.addLightListener( this );
			add( controls );

			tv = new JList();
			cellR = new TvCellRenderer( owner );
			cellR.setPreferredSize( new Dimension(64,64) );
			tv.setCellRenderer( cellR );
			tv.setModel( new DefaultListModel() );

			stv = new JScrollPane( tv );
			stv.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			putLayer( tv, 0 );
			add( stv );

			tmpTv = new IconPanel( owner );
			tmpTv.setOpaque( true );
			tmpTv.setBackground( Color.pink );
			putLayer( tmpTv, 10 );
			add( tmpTv );

			light = new LightRays( owner );
			light.setVisible( false );
			putLayer( light, 5 );
			add( light );
		}

		public void setFree( boolean free )
		{
			this.free = free;
		}

		public boolean getFree()
		{
			return free;
		}

		/**
		 * series drives the highlight button and image the plus button; the list is repainted so
		 * cells reflect the new state.
		 */
		public void setSelected( boolean series, boolean image )
		{
			controls.setSelected( series, image );
			tv.repaint();
		}

		/**
		 * Cine timer tick: repainting the list makes the renderer advance its frame counter, so
		 * off-screen panes are not redrawn.
		 */
		public void actionPerformed( ActionEvent ae )
		{
			if ( fullyVisible() )
				tv.repaint();
		}

		/**
		 * Yields an empty Vector when there is no data or no series uid, and otherwise a single
		 * [series uid, instance uid] pair. The instance uid is set only for single-item data and
		 * is null for a multi-frame DataFile whose frame 1 has its own instance uid, so such a
		 * pane stands for the whole series.
		 */
		public Vector getSeriesAndImageUIDs()
		{
			Vector v = data;
			Vector strings = new Vector();

			if ( v == null || v.size() < 1 )
				return strings;

			Object ob = v.elementAt(0);
			String uid = null;

			if ( ob instanceof DataFile )
			{
				uid = ((DataFile) ob).getString( "[0x0020][0x000e]" );
			}
			else if ( ob instanceof MessageItem )
			{
				uid = ((MessageItem) ob).getString( "[0x0020][0x000e]" );
			}

			if ( uid != null )
			{
				String[] ids = new String[2];
				ids[0] = uid.trim();
				ids[1] = null;

				if ( v.size() == 1 )
				{
					if ( ob instanceof MessageDataFile )
					{
						MessageDataFile mdf = (MessageDataFile) ob;
						if ( mdf.dimension[2] == 1 )
							ids[1] = mdf.getString("[0x0008][0x0018]", mdf.getString("[0x0008][0x0018]", 0 ));
					}
					else if ( ob instanceof DataFile )
					{
						DataFile df = (DataFile) ob;
						ids[1] = ((DataFile) ob).getString("[0x0008][0x0018]");
						if ( df.dimension[2] > 1 && df.getString( "[0x0008][0x0018]", 1 ) != null )
							ids[1] = null;
					}
					else if ( ob instanceof MessageItem )
					{
						ids[1] = ((MessageItem) ob).getString("[0x0008][0x0018]");
					}
				}

				strings.addElement( ids );
			}

			return strings;
		}

		public boolean isSelected()
		{
			return controls.isSelected();
		}

		/**
		 * Skipped when the renderer already has this size, which avoids relaying out the cell on
		 * every pane layout.
		 */
		public void setCellSize( Dimension size )
		{
			if ( cellR.getSize().equals(size) )
				return;

			cellR.setPreferredSize( size );
			cellR.setSize( size );
			cellR.doLayout();
			tv.setFixedCellWidth( size.width );
			tv.setFixedCellHeight( size.height );
		}

		public Dimension getPreferredSize()
		{
			Dimension size = cellR.getPreferredSize();
			size.height += 20;
			return size;
		}

		/**
		 * Panes shorter than 20 px are left unlaid out. Cells are made 25 px narrower than the
		 * pane to leave room for the always-shown vertical scrollbar, and the glow covers only the
		 * viewport, shifted down past the bar.
		 */
		public void doLayout()
		{
			int barHeight = 0;
			Dimension size = getSize();

			if ( size.height < 20 )
				return;

			if ( controls.isVisible() )
				barHeight = 20;

			if ( tmpTv != null )
				tmpTv.setBounds( 0, barHeight, size.width, size.height - barHeight );

			if ( controls != null )
				controls.setBounds( 0, 0, size.width, barHeight );

			if ( stv != null )
			{
				setCellSize( new Dimension(size.width - 25, size.height - barHeight) );
				stv.setBounds( 0, barHeight, size.width, size.height - barHeight );

				if ( light != null )
				{
					Rectangle size2 = stv.getViewport().getBounds();
					size2.y += barHeight;
					light.setBounds( size2 );
				}
			}
		}

		public void setTvFormat( int format )
		{
		}

		public Vector getDataSet()
		{
			return data;
		}

		/**
		 * MessageItems are wrapped as DicomFile using their containing syntax; if wrapping fails,
		 * the raw item stays in the model. isCine becomes true if any item is cineable. The
		 * placeholder grid is hidden because real thumbnails now replace it.
		 */
		public void setDataSet( Vector data, boolean finished )
		{
			this.data = data;
			this.complete = true;
			this.isCine = false;

			DefaultListModel model = new DefaultListModel();

			for ( int i=0, j=data.size(); i<j; i++ )
			{
				Object item = data.elementAt(i);
				boolean cineable = objectIsCineable(item);

				if ( item instanceof MessageItem )
				{
					try
					{
						item = new DicomFile( (MessageItem) item,
									((MessageItem) item).getContainingSyntax() );
					}
					catch ( Exception ee )
					{
						ee.printStackTrace();
					}
				}

				isCine |= cineable;
				model.addElement( item );
			}

			tv.setModel( model );

			// A single image fills the pane with no scrollbar, while two or more always show one,
			// which matches the fixed 25 px margin in doLayout.
			if ( data.size() < 2 )
				stv.setVerticalScrollBarPolicy(
						JScrollPane.VERTICAL_SCROLLBAR_NEVER );
			else
				stv.setVerticalScrollBarPolicy(
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

			tmpTv.setVisible( false );
			checkCineRequired();
		}

		/**
		 * The timer is created once and then restarted or stopped. It fires every 40 ms, about 25
		 * repaints a second, only while the data is cineable and the pane is wholly in view.
		 */
		public void checkCineRequired()
		{
			if ( isCine && fullyVisible() )
			{
				if ( cineTimer == null )
				{
					cineTimer = new Timer( 40, this );
					cineTimer.setRepeats( true );
					cineTimer.start();
				}
				else
					cineTimer.restart();
			}
			else if ( cineTimer != null && cineTimer.isRunning() )
				cineTimer.stop();
		}

		public void mousePressed( MouseEvent e ) { }
		public void mouseReleased( MouseEvent e ) { }
		public void mouseClicked( MouseEvent e ) { }

		/**
		 * Called by TvController when the pointer enters the highlight button while nothing is
		 * selected, turning on the glow overlay.
		 */
		public void mouseEntered( MouseEvent e )
		{
			light.setVisible(true);
		}

		public void mouseExited( MouseEvent e )
		{
			light.setVisible(false);
		}

		/**
		 * Only the last element is looked at, so each call adds one placeholder. An EmptyDataFile
		 * gets a stock icon, for example the icon at index 1 when the size is 12. A DataFile with
		 * short[] pixels gets a grey thumbnail of its pixels, using dimension[0] as the row width,
		 * and any other pixel type gets an error icon.
		 */
		public void setPartialDataSet( Vector data, int upTo )
		{
			this.data = data;
			if ( data != null )
			{
				if ( data.size() > 0 )
				{
					Object type = data.elementAt(data.size()-1);
					if ( type instanceof EmptyDataFile )
					{
						Icon faked = iconList[data.size() % iconList.length];

						Thumbnail glyph = new Thumbnail( faked );
						glyph.setPreferredSize( new Dimension(64,64) );
						tmpTv.addIcon( glyph );
					}
					else if ( type instanceof DataFile )
					{
						DataFile glyphFile = ((DataFile) type);
						Object pixels = glyphFile.getData();
						if ( pixels instanceof short[] )
						{
							Thumbnail glyph = new Thumbnail();
							glyph.setColorScale( 0 );
							glyph.setPixels(
								(short[]) pixels,
								glyphFile.dimension[0] );
							tmpTv.addIcon( glyph );
						}
						else
						{
							Thumbnail glyph = new Thumbnail( NCaseUI.getIcon(
										"NetworkError.gif" ) );
							tmpTv.addIcon( glyph );
						}
					}
				}
			}
		}

		private boolean objectIsCineable( Object type )
		{
			boolean cineable = false;
			if ( type instanceof MessageDataFile )
			{
				cineable = ((MessageDataFile) type).prefersCine(0);
			}
			else if ( type instanceof DataFile )
			{
				cineable = ((DataFile) type).prefersCine();
			}
			else if ( type instanceof MessageItem )
			{
				MessageItem item = (MessageItem) type;

				// A missing or unparsable frame count leaves sum at 0, so any item with fewer than
				// two frames is never animated.
				String frames = item.getString("[0x0028][0x0008]"); // number of frames
				int sum = 0;
				try { sum = Integer.parseInt(frames.trim()); }
				catch ( Exception e ) {}
				if ( sum < 2 )
					return false;

				String source1 = item.getString("[0x0008][0x0008]");
				if ( source1 == null )
					source1 = item.getString("[0x0008][0x0041]");

				// Upper-cased with the system locale, so a value such as "original\primary\gated"
				// also matches on "GATED".
				if ( source1 != null )
				{
					source1 = source1.trim().toUpperCase(
								NCaseUI.getSystemLocale() );
					cineable =
						source1.indexOf( "DYNAMIC" ) >= 0 ||
						source1.indexOf( "RECON GATED TOMO" ) >= 0 ||
						source1.indexOf( "GATED RECON TOMO" ) >= 0 ||
						source1.indexOf( "SINGLE PLANE" ) >= 0 ||
						source1.indexOf( "GATED" ) >= 0;
				}

				if ( !cineable )
				{
					// Second test: the item needs a [0x0018][0x1063] value and a [0x0008][0x0060]
					// value of exactly "US" or "USM" after trimming.
					source1 = item.getString("[0x0018][0x1063]");
					String source2 = item.getString("[0x0008][0x0060]");

					if ( source1 != null && source2 != null )
					{
						source2 = source2.trim();
						cineable =
							"US".equals(source2) ||
							"USM".equals(source2);
					}
				}

				if ( !cineable )
				{
					// Last test: the mere presence of a [0x0018][0x2001] value makes the item
					// cineable.
					if ( item.getValue("[0x0018][0x2001]") != null )
					{
						cineable = true;
					}
				}
			}

			return cineable;
		}

		/**
		 * Indices outside the current model are logged and skipped. isCine is reset from this one
		 * item, and a cineable MessageItem is wrapped as a DicomFile. On indices 0, 10, 20 and so
		 * on, a visible pane scrolls its list to the new image so loading progress shows.
		 */
		public void updateImageAt( int item )
		{
			try
			{
				DefaultListModel model = (DefaultListModel) tv.getModel();

				if ( item >= 0 && item < model.size() )
				{
					Object aData = data.elementAt(item);
					isCine = objectIsCineable( aData );
					if ( isCine && aData instanceof MessageItem )
					{
						aData = new DicomFile( (MessageItem) aData,
										((MessageItem) aData).getContainingSyntax() );
					}
					model.setElementAt( aData, item );

					if ( item % 10 == 0 && fullyVisible() )
						tv.setSelectedValue( aData, true );

					checkCineRequired();
				}
				else
					System.out.println( "Sidebar tv update image at "+item+">"+model.size() );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		/**
		 * Converts the pane's bounds into the outer scroll pane's coordinates. A pane starting at
		 * y = -10, or ending below the scroller's height, counts as not fully visible, and with no
		 * scroll-pane ancestor the result is false.
		 */
		private boolean fullyVisible()
		{
			JScrollPane scroller = (JScrollPane)
				SwingUtilities.getAncestorOfClass(
							scrollPaneClass == null ?
								scrollPaneClass = loadClass( "javax.swing.JScrollPane" ) :
									scrollPaneClass, this );

			if ( scroller != null )
			{
				Rectangle here = SwingUtilities.convertRectangle(
							getParent(),
								getBounds(),
									scroller );
				Dimension viewerSize = scroller.getSize();

				return here.y >= 0 && here.y + here.height <= viewerSize.height;
			}

			return false;
		}

		/**
		 * Each step is wrapped in its own try, so a never-created timer or an already cleared
		 * field does not stop the remaining cleanup.
		 */
		public void dispose()
		{
			try { cineTimer.stop(); }
			catch ( Exception _ex ) { }
			cineTimer = null;

			try { controls.dispose(); }
			catch ( Exception _ex ) { }
			controls = null;

			tv = null;
			stv = null;

			try { tmpTv.dispose(); }
			catch ( Exception _ex ) { }
			tmpTv = null;

			try { data.clear(); }
			catch ( Exception _ex ) { }
			data = null;

			light = null;
			removeAll();
		}
	}

	/**
	 * One renderer per pane, reused for every cell: it loads the cell's data into a TvPane with
	 * its own colour bar and returns itself.
	 */
	@SuppressWarnings("serial")
	private static class TvCellRenderer extends JPanel
		implements ListCellRenderer
	{
		private TvPane pane;
		private ColorBarContainer cbc;
		private Thumbnail reportThumb;
		private int frame;
		private final SideBarTvContainer owner;
		public TvCellRenderer( SideBarTvContainer owner)
		{ super();
			this.owner = owner;
			reportThumb = new Thumbnail( NCaseUI.getIcon("report.gif") );
			frame = 0;
			setLayout( null );

			pane = new TvPane();
			cbc = new ColorBarContainer();
			pane.setParentColorBar( cbc );
			add( pane );
		}

		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus )
		{
			cbc.setDefaultWindowInstalled( false );

			// frame is shared by all cells of the list and advances on every render call; each
			// cell wraps it to 0 once it reaches its own frame count. For 3 frames the cell shows
			// 1, 2, 0, 1, and so on, which animates on each cine repaint.
			frame++;
			if ( value instanceof MessageItem )
			{
				try
				{
					MessageDataFile mdf = new MessageDataFile(
											(MessageItem) value );
					if ( frame >= mdf.dimension[2] )
						frame = 0;
					pane.setData( mdf, frame );
				}
				catch ( Exception e ) { e.printStackTrace(); }
			}
			else if ( value instanceof DataFile )
			{
				// Files whose [0x0008][0x0016] value starts with this prefix are drawn as the
				// stock report thumbnail's image rather than as their own pixels.
				if ( ((DataFile) value).getString("[0x0008][0x0016]","")
						.startsWith("1.2.840.10008.5.1.4.1.1.88") )
					value = reportThumb.getDicomImage();

				try
				{
					if ( frame >= ((DataFile) value).dimension[2] )
						frame = 0;
					pane.setData( (DataFile) value, frame );
				}
				catch ( Exception e ) { e.printStackTrace(); }
			}

			pane.setMVC( true );
			return this;
		}

		public void doLayout()
		{
			Dimension size = getSize();
			pane.setBounds( 0, 0, size.width, size.height );
		}
	}

	@SuppressWarnings("serial")
	private static class LightRays extends JComponent
	{
		private final SideBarTvContainer owner;
		public LightRays( SideBarTvContainer owner)
		{
			super();
			this.owner = owner;
		}

		/**
		 * A cyclic diagonal gradient runs from half-transparent pink at the top right to fully
		 * transparent at the bottom left.
		 */
		public void paint( Graphics g )
		{
			Graphics2D g2 = (Graphics2D) g;
			Dimension size = getSize();

			GradientPaint lin = new GradientPaint(
					/* top right */
					size.width-1, 0f,
					new Color(255,128,128,128),

					/* to bottom left edge */
					0,size.height,
					new Color(255,128,0,0), /*clear*/

					true );
			((Graphics2D) g).setPaint( lin );
			g.fillRect( 0, 0, size.width, size.height );
		}
	}

	@SuppressWarnings("serial")
	private static class TvController extends JPanel implements MouseListener
	{
		ControllerButton addButton, highlight;
		private boolean lightOn;
		private MouseListener lightListener;
		private final SideBarTvContainer owner;
		public TvController( SideBarTvContainer owner
		, ActionListener toolkit )
		{ super();
			this.owner = owner;
			setLayout( null );
			setOpaque( false );

			highlight = new ControllerButton( owner, "sbtv.select", "highlight.gif", toolkit );
			highlight.addMouseListener( this );
			add( highlight );

			addButton = new ControllerButton( owner, "sbtv.add", "plus.gif", toolkit );
			add( addButton );
		}

		/**
		 * A highlighted series forces the plus button up and disabled, so a pane is never both
		 * highlighted and add-pressed through this call.
		 */
		public void setSelected( boolean series, boolean image )
		{
			highlight.setPressed( series );
			addButton.setPressed( image && series == false );
			addButton.setEnabled( series == false );
		}

		public boolean isSelected()
		{
			return highlight.isPressed() || addButton.isPressed();
		}

		/**
		 * The buttons are right-aligned squares 2 px shorter than the bar. In a 20 px bar each is
		 * 18 px, with the highlight button at width-20 and the plus button at width-40.
		 */
		public void doLayout()
		{
			Dimension size = getSize();
			int square = size.height - 2;
			int xLocation = size.width - (square + 2);

			for ( int i=0; i<getComponentCount(); i++ )
			{
				getComponent( i ).setBounds( xLocation, 1, square, square );
				xLocation -= (square + 2);
			}
		}

		public void addLightListener( MouseListener ml )
		{
			lightListener = ml;
		}

		public void mousePressed( MouseEvent e ) { }
		public void mouseReleased( MouseEvent e ) { }
		public void mouseClicked( MouseEvent e ) { }

		/**
		 * No glow while the pane is selected; otherwise the event is passed on so the pane shows
		 * its overlay too.
		 */
		public void mouseEntered( MouseEvent e )
		{
			if ( isSelected() )
				return;

			lightOn = true;
			repaint();
			if ( lightListener != null )
				lightListener.mouseEntered( e );
		}

		public void mouseExited( MouseEvent e )
		{
			lightOn = false;
			repaint();
			if ( lightListener != null )
				lightListener.mouseExited( e );
		}

		/**
		 * The glow oval is filled before super.paint so the buttons draw over it.
		 */
		public void paint( Graphics g )
		{
			if ( lightOn )
			{
				Rectangle bounded = highlight.getBounds();

				GradientPaint lin = new GradientPaint(
						0,0, new Color(255,128,128), //top left
						0, bounded.height, // to bottom edge
						new Color(255,128,0,128), //large transparent orange
						true );

				((Graphics2D) g).setPaint( lin );
				g.fillOval( bounded.x - 5, bounded.y+10, bounded.width + 10, bounded.height );
			}

			super.paint( g );
		}

		public void dispose()
		{
			try { highlight.removeMouseListener( this ); }
			catch ( Exception _ex ) { }
			highlight = null;
			addButton = null;
			lightListener = null;
			removeAll();
		}
	}

	@SuppressWarnings("serial")
	private static class ControllerButton extends JButton
	{
		private final SideBarTvContainer owner;

		public ControllerButton( SideBarTvContainer owner, String cmd, String f,
			ActionListener list )
		{
			super();
			this.owner = owner;
			setContentAreaFilled( false );
			setFocusPainted( false );
			setOpaque( false );
			setBorder( null );
			Thumbnail icon = new Thumbnail( NCaseUI.getIcon(f) );
			icon.setPreferredSize( new Dimension(16,16) );
			setIcon( icon );

			Thumbnail disabled = new Thumbnail( NCaseUI.getIcon(f) );
			disabled.setEnabled( false );
			disabled.setPreferredSize( new Dimension(16,16) );
			setDisabledIcon( disabled );

			setActionCommand( cmd );

			if ( list != null )
				addActionListener( list );
		}

		/**
		 * Pressed state is kept only as the presence of a border, so isPressed reads it back from
		 * getBorder.
		 */
		public void setPressed( boolean pressed )
		{
			if ( pressed )
				setBorder( BorderFactory.createLoweredBevelBorder() );
			else
				setBorder( null );
		}

		public boolean isPressed()
		{
			return getBorder() != null;
		}
	}

	@SuppressWarnings("serial")
	private static class IconPanel extends JPanel
	{
		private Vector icons;
		private final SideBarTvContainer owner;
		public IconPanel( SideBarTvContainer owner )
		{
			super();
			this.owner=owner;
			icons = new Vector();
		}

		/**
		 * Icons are laid out on a near-square grid with len rows of num columns. For 5 icons, len
		 * = 2 and num = 3, giving 2 rows of 3 cells, each width/3 by height/2, with the sixth cell
		 * left empty. Nothing is drawn when the list is empty, so len is never 0.
		 */
		public void paint( Graphics g )
		{
			if ( icons.size() < 1 )
				return;

			Dimension size = getSize();
			int len = (int) Math.sqrt( icons.size() );
			int num = (icons.size() + (len-1)) / len;
			int w = size.width / num;
			int h = size.height / len;
			Dimension dim = new Dimension( w, h );
			int c = 0;

			for ( int i=0; i<len; i++ )
			{
				for ( int j=0; j<num; j++ )
				{
					if ( c >= icons.size() )
						return;

					Thumbnail ii = (Thumbnail) icons.elementAt(c++);
					ii.setPreferredSize( dim );

					try
					{
						ii.paintIcon( this, g, j*w, i*h );
					}
					catch ( Exception e ) { }
				}
			}
		}

		/**
		 * Keeps at most nine placeholders by dropping and disposing the oldest first, so the grid
		 * shows the most recent arrivals.
		 */
		public void addIcon( Thumbnail icon )
		{
			if ( icons.size() == MAX_ICON_COUNT )
			{
				Thumbnail ii = (Thumbnail) icons.elementAt(0);
				icons.removeElementAt(0);
				ii.dispose();
			}

			icons.addElement( icon );
			repaint();
		}

		public void dispose()
		{
			try { icons.clear(); }
			catch ( Exception _ex ) { }
			icons = null;
		}
	}
}
