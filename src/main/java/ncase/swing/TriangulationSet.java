/*
 * Shows several series side by side, one TriangulationTv per series, and keeps them in step.
 * setDataSet builds the children inside layer 2 of the container's TvSet, and most public
 * operations (zoom, rotate, mirror, window preset, drag mode, listeners) are forwarded to every
 * child in turn. Crosshair moves from one child are passed to the others while the set is linked.
 * The popup menu routes through makeTTvMenu, which offers link, triangulate and fuse items whose
 * action commands come back to actionPerformed. Fusion overlays one child's image data on
 * another's views, and tvActionPerformed and crosshairUpdate rebuild those overlays as MIP angles
 * arrive or the crosshair moves.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DataFileSorter;
import ncase.util.Hdr;
import ncase.util.Mip;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * TriangulationSet presents a multiple set of triangulated views
 */
public class TriangulationSet
	extends
		TvContainer
	implements
		TvMenuGenerator,
		ActionListener,
		CrosshairListener,
		TvListener
{
	/**
	 * Only stored by setDataSet and reported by getIsOneStudy.
	 */
	private boolean oneStudy;
	/**
	 * Starts true, so crosshair moves spread to all children until the user picks the unlink menu
	 * item.
	 */
	private boolean linked = true;
	/**
	 * Current drag mode; makeTTvMenu adds the Triangulate item only when this is not 6.
	 */
	private int dragMode;
	private String dragType;
	/**
	 * Optional outside menu generator; when set, makeMenu uses it instead of building the
	 * triangulation menu.
	 */
	private TvMenuGenerator tvmg = null;

	/**
	 * Sets the series shown, one TriangulationTv per series
	 */
	public void setDataSet(Vector set,boolean oneStudy,Vector params)
	{
		// The child list is cleared and rebuilt, so calling this again replaces the previous
		// children.
		this.set = set;		
		JComponent ttvs = getTtvs();
		ttvs.removeAll();
		this.oneStudy = oneStudy;
		ColorBarContainer ccb = getColorBar();
		// With more than one series each child keeps its own colour bar, so the shared bar is
		// hidden; a single series shows the shared bar and its child is wired to it.
		boolean independant = set.size() > 1;
		showColorBar(! independant);
		setTvFormat(set.size());
		setDragMode(6,"point");
		// Pixel sizes across the series are reconciled before any child view is created from them.
		DataFileSorter.rationalizePixelSizes(set);
		for (int i = 0;i < set.size();i++)
			{
				TriangulationTv t = new TriangulationTv(independant);
				t.addCrosshairListener(this);
				t.addTvListener(this);
				if (listener != null)
					t.addActionListener(listener);
				if (! independant)
					t.setParentColorBar(ccb);
				Vector v = new Vector();
				v.addElement(set.elementAt(i));
				// Each child gets a one-element vector holding only its own series, plus the
				// shared params.
				t.setDataSet(v,true,params);
				t.setDragMode(6,"point");
				// Popup requests from the child's TvSet are sent to this object, so the
				// triangulation menu items get added.
				t.getTvSet().setMenuGenerator(this);
				ttvs.add(t);
			}
		// Layout reformatting on the outer TvSet is turned off, and its menus also come back here.
		getTvSet().setReformatEnabled(false);
		getTvSet().setMenuGenerator(this);
		setDragAction(6);
	}

	public void screenFormat(String formatSpec)
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).screenFormat(formatSpec);
	}
	
	/**
	 * Joins the non-empty selections of all children in child order; returns null when no child
	 * has a selection.
	 */
	public TvObject [] getSelection()
	{
		TvObject o [] = null;
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			{
				TvObject oo [] = getMPR(i).getSelection();
				if ((oo == null) || (oo.length < 1))
					continue;
				if (o == null)
					o = oo;
				else
					{
						// Grows the result by copying both arrays into a new one sized to their
						// combined length.
						TvObject nu [] = new TvObject[o.length + oo.length];
						System.arraycopy(o,0,nu,0,o.length);
						System.arraycopy(oo,0,nu,o.length,oo.length);
						o = nu;
					}
			}
		return o;
	}
	
	public void addActionListener(ActionListener listener)
	{
		// Kept so that children created by a later setDataSet also get this listener.
		this.listener = listener;
		int n = getNumMPRs();
		for (int i = 0; i < n;i++)
			getMPR(i).addActionListener(listener);
	}

	/**
	 * Determine if this set contains 1 study
	 * @return true if this set includes 1 study, false otherwise
	 */
	public boolean getIsOneStudy()
	{
		return oneStudy;
	}

	/**
	 * True as soon as any one child reports that it is showing data.
	 */
	public boolean isShowingData()
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			{
				if (getMPR(i).isShowingData())
					return true;
			}
		return false;
	}

	public void setDragMode(int mode,String s)
	{
		// Mode and type are kept here so makeTTvMenu can tell whether to offer the Triangulate
		// item.
		dragMode = mode;
		dragType = s;
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).setDragMode(mode,s);
	}

	public void doZoom(double x)
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).doZoom(x);
	}

	public void doRotate(double angle)
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).doRotate(angle);
	}
	
	public void doMirror(int axis)
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).doMirror(axis);
	}

	public void setWindowPreset(WindowPreset wp)
	{
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).setWindowPreset(wp);
	}

	public int getNumSeries() { return getNumMPRs(); }

	/**
	 * All or nothing: every child counts as visible if any one shows data, otherwise zero.
	 */
	public int getNumVisibleSeries()
	{
		if (isShowingData())
			return getNumMPRs();
		else
			return 0;
	}

	public Hdr getPageHeader(int ordinal)
	{
		return getMPR(ordinal).getStudyDetails();
	}
	
	public DataFile getTvDataFile(int seriesOrdinal)
	{
		return getMPR(seriesOrdinal).getTvDataFile(0);
	}

	/**
	 * Children are the components of the layer 2 panel, so an index past the child count throws
	 * from getComponent.
	 */
	public TriangulationTv getMPR(int which)
	{
		return (TriangulationTv)getTtvs().getComponent(which);
	}
	
	public int getNumMPRs() { return getTtvs().getComponentCount(); }

	public int getScrollableCount() { return getNumMPRs(); }
	
	/**
	 * Uses the child's view whose ID is "Reference=Axial", not a view picked by position.
	 */
	public Tv getTv(int index)
	{
		return getMPR(index).getTv("Reference=Axial");
	}

	public JPopupMenu makeMenu(TvObject parent,int x,int y)
	{
		if (tvmg != null)
			{
				return tvmg.makeMenu(parent,x,y);
			}
		return makeTTvMenu(parent,x,y);
	}
	
	/**
	 * Finds the child under the click by converting (x,y) from the clicked view's coordinates into
	 * the child panel's coordinates; clicks outside any child fall back to the enclosing TvSet's
	 * menu.
	 */
	public JPopupMenu makeTTvMenu(TvObject parent,int x,int y)
	{
		JComponent ttvs = getTtvs();
		Component c = ttvs.getComponentAt(SwingUtilities.convertPoint(parent,new Point(x,y),ttvs));
		if (c instanceof TriangulationTv)
			{
				JPopupMenu menu = ((TriangulationTv)c).makeMenu(parent,x,y);
				if (dragMode != 6)
					{
						JMenuItem item;
						Thumbnail icon = new Thumbnail(NCaseUI.getIcon("pointmode.gif"));
						icon.setPreferredSize(TvMenu.getPreferredIconSize());
						item = new JMenuItem("      "+NCaseUI.getTranslation("Triangulate..."),icon);
						item.addActionListener(this);
						item.setBackground(NCaseUI.getColor("TvMenu.color",Color.white));
						item.setActionCommand("triangulate");
						menu.add(item);
					}
				// Link and fuse items only make sense with two or more children, so a single child
				// gets just its own menu.
				int n = getNumMPRs();
				if (n < 2) return menu;
				JMenuItem item;
				if (linked)
					{
						Thumbnail icon = new Thumbnail(NCaseUI.getIcon("unlink.gif"));
						icon.setPreferredSize(TvMenu.getPreferredIconSize());
						item = new JMenuItem("      "+NCaseUI.getTranslation("UnLink MPRs"),icon);
						item.setActionCommand("unlink");
					}
				else
					{
						Thumbnail icon = new Thumbnail(NCaseUI.getIcon("link.gif"));
						icon.setPreferredSize(TvMenu.getPreferredIconSize());
						item = new JMenuItem("      "+NCaseUI.getTranslation("Link MPRs"),icon);
						item.setActionCommand("link");
					}
				item.addActionListener(this);
				item.setBackground(NCaseUI.getColor("TvMenu.color",Color.white));
				menu.add(item);
				//check for same dimensions
				TriangulationTv firstOne = getMPR(0);
				int firstX = firstOne.getTvDataFile(0).dimension[0];
				int firstY = firstOne.getTvDataFile(0).dimension[1];
				int firstZ = firstOne.getTvDataFile(0).dimension[2];
				
				// Fusion is offered only when every child's first two dimensions match child 0's;
				// a mismatch returns the menu without fuse items.
				for (int i = 1;i < n;i++)
					{
						TriangulationTv ttvxc = getMPR(i);
						int ttvx = ttvxc.getTvDataFile(0).dimension[0];
						int ttvy = ttvxc.getTvDataFile(0).dimension[1];
						if ((firstX != ttvx) || (firstY != ttvy))
							return menu;
					}
				//find background and foreground
				int backIndex = 0;
				// The clicked child becomes the background; the foreground is child 1, or child 0
				// when the click was on any other child. Example: a click on child 2 gives back 2
				// and front 0, a click on child 0 gives back 0 and front 1.
				for (int i = 0; i < n;i++)
					if (c == getMPR(i))
						{
							backIndex = i;
							break;
						}
				int frontIndex = 1;
				if (backIndex != 0) frontIndex = 0;
				//get actionCommand
				JMenuItem fuser;
				// The clicked view decides the item: one that already carries overlay data offers
				// "unfuse<back>", otherwise "fuse<back>,<front>", such as "fuse2,0".
				Tv back = (Tv)parent;
				if (back.getOverlayedData() != null)
					{
						Thumbnail icon = new Thumbnail(NCaseUI.getIcon("fusionoff.gif"));
						icon.setPreferredSize(TvMenu.getPreferredIconSize());
						fuser = new JMenuItem("      "+NCaseUI.getTranslation("UnFuse MPRs"),icon);
						fuser.setActionCommand("unfuse"+backIndex);
					}
				else
					{
						Thumbnail icon = new Thumbnail(NCaseUI.getIcon("fusionon.gif"));
						icon.setPreferredSize(TvMenu.getPreferredIconSize());
						fuser = new JMenuItem("      "+NCaseUI.getTranslation("Fuse MPRs"),icon);
						fuser.setActionCommand("fuse"+backIndex+","+frontIndex);
					}
				fuser.addActionListener(this);
				fuser.setBackground(NCaseUI.getColor("TvMenu.color",Color.white));				
				menu.add(fuser);
				return menu;
			}
		else
			{
				return getTvSetFor(parent).makeMenu(parent,x,y,true);
			}
	}
	
	public void collapseMenu()
	{
		TvSet tvSet = getTvSet();
		tvSet.collapseMenu();
	}
	
	/**
	 * Implementation of the ActionListener interface
	 * @param event the ActionEvent to process
	 */
	public void actionPerformed(ActionEvent event)
	{
		// The "fuse" test comes before "unfuse", which does not clash since "unfuse..." does not
		// start with "fuse".
		String command = event.getActionCommand();
		if (command.equals("link"))
			linked = true;
		else
		if (command.equals("unlink"))
			linked = false;
		else
		if (command.equals("triangulate"))
			{
				this.setDragMode(6,"point");
			}
		else
		if (command.startsWith("fuse"))
			{
				// Parses "fuseB,F": the digits between offset 4 and the comma are B, the rest is
				// F. Example: "fuse2,0" gives from 2 and to 0.
				int n = command.indexOf(",");
				int from = Integer.parseInt(command.substring(4,n));
				int to = Integer.parseInt(command.substring(n + 1));
				doFusion(from,to,false);
				repaint();
			}
		else
		if (command.startsWith("unfuse"))
			{
				int n = Integer.parseInt(command.substring(6));
				undoFusion(n);
				repaint();
			}
	}
	
	/**
	 * Overlays the views of child "to" on the matching views of child "from", under a wait cursor.
	 * A first pass turns on fusion mode for each qualifying view; a second pass builds the
	 * overlays. Cross-section and planar views are never fused, and MIP views are fused only on a
	 * menu request, not on automatic refusion.
	 */
	private void doFusion(int from,int to,boolean autoFusion)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		TriangulationTv fromTTV = getMPR(from);
		TriangulationTv toTTV = getMPR(to);
		int m = fromTTV.getScrollableCount();
		for (int j = 0;j < m;j++)
			{
				Tv t = fromTTV.getTv(j);
				String id = t.getID();
				if ((id == null) || (! id.equals("Reference=XSECTION") && ! id.equals("Reference=PLANAR") && (! id.equals("Reference=MIP") || ! autoFusion)))
					t.setFusionMode(true);
			}
		for (int j = 0; j < m;j++)
			{
				Tv t = fromTTV.getTv(j);
				String id0 = t.getID();
				if ((id0 == null) || (! id0.equals("Reference=XSECTION") && ! id0.equals("Reference=PLANAR") && (! id0.equals("Reference=MIP") || ! autoFusion)))
					{
						ColorBarContainer colorbarcontainer = t.getColorBar();
						if (colorbarcontainer != null)
							{
								ColorBar colorbar;
								// A view with fewer than two colour bars gets a second one, with
								// its scale read from Triangulation.overlayScale (5 if unset); bar
								// 1 then colours the overlay.
								if (colorbarcontainer.getNumBars() < 2)
									{
										colorbarcontainer.setNumBars(2);
										colorbar = colorbarcontainer.getBar(1);
										colorbar.setScale(NCaseUI.getInteger("Triangulation.overlayScale",5));
									}
								else
									colorbar = colorbarcontainer.getBar(1);
								// The overlay source is the view in the other child with the same
								// ID, so the two children are matched view by view.
								Tv o = toTTV.getTv(id0);
								DataFile overlayed = o.getDataFile();
								t.setOverlayedData(overlayed);
								int numPanes = t.getNumPanes();
								//a MIP only has panes for the angles calculated so far
								DataFile dff = t.getDataFile();
								// The pane limit is cut to the angles computed so far when either
								// side is a MIP. Example: a MIP view with 10 angles fused with a
								// MIP holding 8 gives 8 panes.
								int overNumPanes = numPanes;
								if (dff instanceof Mip)
									overNumPanes = ((Mip)dff).getAnglesCalculated();
								if (overlayed instanceof Mip)
									{
										int tempNumPanes = ((Mip)overlayed).getAnglesCalculated();
										if (tempNumPanes < overNumPanes)
											overNumPanes = tempNumPanes;
									}
								for (int i = 0; i < overNumPanes; i++)
									{
										TvPane tvpane = (TvPane)t.getTvComponent().getComponent(i);
										if (tvpane == null)
											{
												NCaseUI.trace("TriangulationSet","doFusion["+j+","+i+"]>> null fixed TvPane",2);
												break;
											}
										// On a menu request, panes that already carry an overlay
										// are left alone; automatic refusion rebuilds every pane.
										if (! autoFusion && (tvpane.getOverlayedImage() != null))
											continue;
										TvPane togglePane = (TvPane)o.getTvComponent().getComponent(i);
										ImageData idata = togglePane.getOverlayableImage(colorbar,tvpane);
										if ((id0 != null) && id0.equals("Reference=MIP"))
											{
												Mip mip0 = fromTTV.getMip();
												Mip mip1 = toTTV.getMip();
												// For MIP views a depth mask from the other MIP is
												// attached both to the new image and as a dependent
												// mask of the pane's image before the overlay is
												// set.
												byte zmask0[] = mip1.getFrontMask(mip0,i);
												idata.setZMask(zmask0);
												tvpane.getTvImage().addDependentZMask(zmask0,idata);
												mip0.setOverlayedMip(mip1);
												tvpane.setOverlayImage(idata);
											}
										else
											{
												togglePane.getDataFile();
												tvpane.setOverlayImage(idata);
											}
										// Each pane is refreshed inside the child as soon as its
										// overlay is set.
										fromTTV.updatePane(t,tvpane);
									}
							}
					}
			}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Clears overlay data, every pane overlay and fusion mode on each view of child n. Containers
	 * with extra bars are gathered once each, since several views may share one, and are cut back
	 * to one bar only after all views are cleared.
	 */
	private void undoFusion(int n)
	{
		TriangulationTv mpr = getMPR(n);
		int m = mpr.getScrollableCount();
		Vector vec = new Vector();
		for (int j = 0; j < m; j++)
			{
				Tv t = mpr.getTv(j);
				ColorBarContainer ccb = t.getColorBar();
				if ((ccb != null) && (ccb.getNumBars() > 1) && ! vec.contains(ccb))
					vec.addElement(ccb);
				t.setOverlayedData(null);
				int k = t.getNumPanes();
				for (int i = 0; i < k;i++)
					((TvPane)t.getTvComponent().getComponent(i)).setOverlayImage(null);
				t.setFusionMode(false);
			}
		int i1 = vec.size();
		for (int i = 0; i < i1;i++)
			((ColorBarContainer)vec.elementAt(i)).setNumBars(1);
	}

	public void tvActionPerformed(TvEvent event)
	{
		switch (event.getType())
			{
				default:
					break;
					
				// Sent with a Mip as params; the newest pane index is angles computed minus one.
				// Example: 5 angles gives pane 4.
				case 3:
					{
						TriangulationTv c = (TriangulationTv)event.getSource();
						Tv frontTV =  c.getReferenceTv();
						Mip mip = (Mip)event.getParams();
						int frontPane = mip.getAnglesCalculated() - 1;
						int n = getNumMPRs();
						
						for (int i = 0;i < n;i++)
							{
								TriangulationTv ttvx = getMPR(i);
								if (ttvx == c)
									continue;
								Tv backTV = ttvx.getReferenceTv();
								if (frontTV.getFusionMode() || backTV.getFusionMode())
									{
										Mip mip2 = ttvx.getMip();
										// The other child's MIP must already have computed that
										// angle before the pane can be overlaid.
										if (mip2.getAnglesCalculated() > frontPane)
											{
												if (frontTV.getFusionMode() && "Reference=MIP".equals(frontTV.getID()))
													 {
														TvPane backPane = (TvPane)frontTV.getTvComponent().getComponent(frontPane);
														TvPane modelPane = (TvPane)backTV.getTvComponent().getComponent(frontPane);
														// If the other child's pane is not rendered yet, the
														// whole event is dropped, including any later
														// children.
														if (! modelPane.isRendered())
															return;
														ColorBarContainer ccb = backPane.getColorBar();
														// The overlay uses the second colour bar when the
														// pane has one, otherwise the first.
														ColorBar bar0 = (ccb.getNumBars() > 1) ? ccb.getBar(1) : ccb.getBar(0);
														ImageData newImageData = modelPane.getOverlayableImage(bar0,backPane);
														byte [] zmask0 = mip2.getFrontMask(mip,frontPane);
														newImageData.setZMask(zmask0);
														backPane.getTvImage().addDependentZMask(zmask0,newImageData);
														mip.setOverlayedMip(mip2);
														backPane.setOverlayImage(newImageData);
														backPane.colorBarChange(new ColorBarEvent(bar0,2));
														// Once the newest pane reaches the last index of the
														// MIP's third dimension the cine timer starts;
														// before that the view is moved to the new frame and
														// repainted.
														if (frontPane >= mip.dimension[2] - 1)
															c.getTvSet().startCineTimer();
														else
															{
																frontTV.setCineFrame(frontPane);
																frontTV.notifyShapeChange();
																frontTV.repaint();
															}
													}
												// The same steps as above with the roles swapped,
												// used when the other child's view is the fused MIP.
												if (backTV.getFusionMode() && "Reference=MIP".equals(backTV.getID()))
													{
														TvPane modelPane = (TvPane)backTV.getTvComponent().getComponent(frontPane);
														TvPane backPane = (TvPane)frontTV.getTvComponent().getComponent(frontPane);
														if (! modelPane.isRendered())
															return;
														ColorBarContainer ccb = modelPane.getColorBar();
														ColorBar bar0 = (ccb.getNumBars() > 1) ? ccb.getBar(1) : ccb.getBar(0);
														ImageData newImageData = backPane.getOverlayableImage(bar0,modelPane);
														byte[] zmask0 = mip.getFrontMask(mip2,frontPane);
														newImageData.setZMask(zmask0);
														modelPane.getTvImage().addDependentZMask(zmask0,newImageData);
														mip2.setOverlayedMip(mip);
														modelPane.setOverlayImage(newImageData);
														modelPane.colorBarChange(new ColorBarEvent(bar0,2));
														if (frontPane >= mip2.dimension[2] - 1)
															ttvx.getTvSet().startCineTimer();
														else
															{
																backTV.setCineFrame(frontPane);
																backTV.notifyShapeChange();
																backTV.repaint();
															}
													}
											}
									}
							}
					}
					break;
			}
	}
	
	public void setVisibleCellCount(int count)
	{
		super.setVisibleCellCount(count);
	}
		
	/**
	 * Runs only with two or more children. When linked, the event goes to every child but its
	 * owner, so the owner does not get its own move back.
	 */
	public void crosshairUpdate(CrosshairEvent event)
	{
		int n = getNumMPRs();
		if (n > 1)
			{
				if (linked)
					{
						for (int j = 0; j < n;j++)
							{
								TriangulationTv mpr = getMPR(j);
								if (mpr != event.getOwner())
									{
										mpr.crosshairUpdate(event);
									}
							}
					}
				// Any child with an overlaid view is refused automatically: child 0 takes child
				// 1's data, any other child takes child 0's, and the first overlaid view found is
				// enough.
				for (int i = 0;i < n;i++)
					{
						TriangulationTv mpr = getMPR(i);
						int m = mpr.getScrollableCount();
						for (int j = 0;j < m;j++)
							{
								if (mpr.getTv(j).getOverlayedData() != null)
									{
										if (i > 0)
											doFusion(i,0,true);
										else
											doFusion(0,1,true);
										break;
									}
							}
					}
			}
	}

	public void dispose()
	{
		// Children are disposed before the container itself.
		dragType = null;
		int n = getNumMPRs();
		for (int i = 0;i < n;i++)
			getMPR(i).dispose();
		super.dispose();
	}

	/**
	 * The children live in layer 2 of the TvSet that serves as this container's component.
	 */
	private JComponent getTtvs()
	{
		return ((TvSet)getTvComponent()).getTvLayer(2);
	}

	private TvSet getTvSetFor(TvObject c)
	{
		// The TvSet class object is looked up once and cached in tvSetClass for later calls.
		return (TvSet)SwingUtilities.getAncestorOfClass((tvSetClass != null) ? tvSetClass : (tvSetClass = classForName("ncase.swing.TvSet")),c);
	}

	/**
	 * Joins each child's layout spec with "+" in child order; returns null when there are no
	 * children.
	 */
	public String getLayoutSpec()
	{
		int n = getNumMPRs();
		String spec = null;
		for (int i = 0;i < n;i++)
			{
				TriangulationTv ttv = getMPR(i);
				if (spec == null)
					spec = ttv.getLayoutSpec();
				else
					spec += "+"+ttv.getLayoutSpec();
			}
		return spec;
	}
	
	/**
	 * Splits on "+" and hands the tokens to the children in order. Any exception, such as more
	 * tokens than children or a null layout, is caught and ends the loop quietly, leaving the
	 * children already set as they are.
	 */
	public void setLayoutSpec(String layout)
	{
		try
			{
				StringTokenizer tokens = new StringTokenizer(layout,"+");
				int i = 0;
				while (tokens.hasMoreTokens())
					{
						getMPR(i++).setLayoutSpec(tokens.nextToken());
					}
			}
		catch (Exception e)
			{					
			}
	}
	
	public void setTvMenuGenerator(TvMenuGenerator tvmg)
	{
		this.tvmg = tvmg;
	}
	
	static Class tvSetClass;

	/**
	 * A ClassNotFoundException is rethrown as NoClassDefFoundError, so callers need not handle a
	 * checked exception.
	 */
	static Class classForName(String className)
	{
		try
			{
				return Class.forName(className);
			}
		catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
	}

}
