package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.HdrKeys;
import ncase.util.ImageFile;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.SecondaryCaptureFile;
import ncase.util.SendToListener;
import ncase.util.Study;
import ncase.util.TextFile;
import ncase.util.WindowPreset;

/** Renders a set of images and/or series one per display cell. Used for 'normal' or simple image display.
	Cell layout is managed by TvGridLayout.
	A layout spec looks like this "showBar|format@start|id|colourBarSpec|count|tvSpec|..."

	Including optional colour bar followed by format, container ID, colour bar spec, series count and each Tv's spec
*/

public class TvContainer extends TvWindow
											 implements TvSetListener,ImageDisplay,TvListener,Runnable{

	protected int cscale=-1; // an invalid preset/scale value
	protected boolean showcbar=false, // if true show a local colour colorBar
												doCine=false;
	protected boolean oneStudy=false;

	// per-modality/subtype UI values
	private static final Hashtable modalityUIS=new Hashtable();

	protected Vector set;

	protected transient ActionListener listener;
	protected Thread loaderThread=null;
	protected String[] ignoreSeries=null;
	protected String[][] ignoreImages=null;

	protected boolean prefersAutoScroll=true;

	public TvContainer(boolean hasColourBar){
		super(hasColourBar);

		JComponent tvs=null;
		try{
			tvs=(JComponent)Class.forName("ncase.swing.TvSet").newInstance();
			((TvSet)tvs).addSetListener(this); // listen to changes in the TvSet
			((TvSet)tvs).setLayoutManager(this);
			addTvComponent(tvs);
		}catch(Exception e){
			System.out.println("TvContainer - no display:"+e);
		}

		setColorBarOrientation(NCaseUI.getAlignment("Tv.colorBarAlignment","BOTTOM"));

		if(hasColourBar&&getLocalColorBar()==null){
			// make a colour colorBar container
			ColorBarContainer cbc=new ColorBarContainer();

			// Events from this bar drive background and preset changes in colorBarChange.
			cbc.addColorBarListener(this); // listen to any colorBar events, for change of preset etc.

			cbc.setAlignment(colorBarAnchor);
			addTvComponent(cbc);
			initColors(cbc);
		}
		if(tvs!=null){
			// Tv layer colour - paints if no Tv's cover it
			((TvSet)tvs).getTvLayer(2).setBackground(NCaseUI.getColor("Tv.backgroundColor"));
		}
	}

	public TvContainer(){
		this(true);
	}

	private void initColors(ColorBarContainer cbc){
		if(cbc==null) return;
		// Layer 1 and layer 0 are both TvOverlay and get the bar's overlay colours.
		TvSet tvs=getTvSet();
		setBackground(cbc.getBar().getBackgroundColor());
		if(tvs!=null){
			tvs.setColorBar(cbc);
			((TvOverlay)tvs.getTvLayer(1)).setOverlayColors(cbc.getOverlayColors());
			((TvOverlay)tvs.getTvLayer(0)).setOverlayColors(cbc.getOverlayColors());
		}
	}

	public void addActionListener(ActionListener x){
		listener=x;
	}
	public void removeActionListener(ActionListener x){
		if(listener==x) listener=null;
	}

	public void addWheelListener(ScrollWheelListener swl){
		getTvSet().addWheelListener(swl); // simply propagate
	}

	public void removeWheelListener(ScrollWheelListener swl){
		getTvSet().removeWheelListener(swl);
	}

	public void tvActionPerformed(TvEvent e){
		// type 1 is reported as a scroll, type 4 selects the source Tv
		if(e.getType()==1){
			informListeners(this,"scrolled");
		}else if(e.getType()==4){
			getTvSet().setSelection((TvObject)e.getSource(),null);
		}
	}

	// ************************************ the public API

	public void setVisibleCellCount(int nv){
		int nt=getScrollableCount();
		if(nt>nv){
			setScrollbarEnabled(true);
			// Scrollbar maximum is nt-nv+1 with extent 1; e.g. 10 Tv's showing 4 allows start
			// indices 0 to 6.
			getScrollBar().setValues(getScrollableIndex(),1,0,(nt-nv)+1);
		}else setScrollbarEnabled(false);
		selectionChanged();
	}

	public void setVisibleImageCount(int nv){
		selectionChanged();
	}

	public void cineChanged(){
		selectionChanged();
	}

	// Propagate selection changes via events to whomever cares
	protected void informListeners(Object src,String s){
		if(listener==null) return;
		try{
			listener.actionPerformed(new ActionEvent(src,ActionEvent.ACTION_PERFORMED,s));
		}catch(Exception e){NCaseUI.trace("TvContainer","informListeners "+s+":"+e,2);e.printStackTrace();}
	}

	public void setDragAction(int dm){
		// propagate our notion of dragMode via an ActionEvent
		informListeners(this,"dragmode="+dm);
	}

	public void selectionChanged(){
		informListeners(this,"selectdata");
	}

	public void goFullScreen(JComponent tv){
		informListeners(tv,"fullscreen");
	}

	public int getNumTvs(){
		int n=0;
		// Any failure, e.g. no TvSet, counts as zero Tv's.
		try{n=getTvSet().getTvLayer(2).getComponentCount();}catch(Exception x){}
		return n;
	}

	public int getScrollableCount(){
		return getNumTvs();
	}

	public int getVisibleTvCount(){
		int n=0;
		try{n=((TvGridLayout)getTvSet().getTvLayer(2).getLayout()).getCellCount();}catch(Exception x){}
		return n;
	}

	public int getNumVisibleSeries(){
		int n=0,idx=getScrollableIndex(), ntv=getVisibleTvCount();
		for(int i=0;i<ntv;i++){
			DataFile df=getTvDataFile(idx+i);
			if(df==null||df instanceof TextFile) continue;
			n++;
		}
		return n;
	}

	public int getNumSeries(){
		int n=0,ntvs=getScrollableCount();
		for(int i=0;i<ntvs;i++){
			DataFile df=getTvDataFile(i);
			if(df==null||df instanceof TextFile) continue;
			n++;
		}
		return n;
	}

	public int getVisibleImageCount(){
		TvObject[] tvs=getSelection();
		if(tvs==null||tvs.length!=1) return 0;
		Tv tv=null;
		if(tvs[0] instanceof Tv) tv=(Tv)tvs[0];
		else return 0;

		JComponent o=tv.getTvComponent();
		if(o==null) return 0;
		TvRasterLayout rl=(TvRasterLayout)o.getLayout();
		if(rl==null) return 0;

		return rl.getCells();
	}

	public void setScrollableIndex(int si,boolean force){
		// The scroll is always applied here, so force is not passed on to the parent.
		super.setScrollableIndex(si,false);
		TvGridLayout tvgl=null;
		try{
			JComponent tvl=getTvSet().getTvLayer(2);
			tvgl=(TvGridLayout)tvl.getLayout();
			tvgl.setStartComponent(si);
			tvgl.layoutContainer(tvl);
			// re-layout the overlays to follow the scroll
			((TvOverlay)getTvSet().getTvLayer(1)).doLayout();
			((TvOverlay)getTvSet().getTvLayer(0)).doLayout();
			repaint();
		}catch(Exception e){}
		selectionChanged();
	}

	public void setParentColorBar(ColorBarContainer cbc){
		super.setParentColorBar(cbc);

		initColors(cbc);
		if(cbc!=null) cbc.addColorBarListener(this); // listen to any colorBar events, for change of preset etc.
	}

	public void colorBarChange(ColorBarEvent e){
		if(e.eventSource instanceof ColorBar&&e.eventType==2){
			setBackground(((ColorBar)e.eventSource).getBackgroundColor());
		}
	}

	public TvObject[] getSelection(){
		return getTvSet().getSelection();
	}

	// Set X-ref stuff on currently selected Tv's
	public void setXrefVisible(boolean vis){
		setXrefVisible(vis,"series",this);
	}

	public void setXrefVisible(boolean vis,String xc){
		setXrefVisible(vis,xc,this);
	}

	public void setRearrangeManager(RearrangeManager rm){
		getTvSet().setRearrangeManager(rm);
	}

	public void setXrefVisible(boolean vis,TvContainer xr){
		setXrefVisible(vis,"series",xr);
	}

	public void setXrefVisible(boolean vis,String xc,TvContainer xr){
		TvObject[] tva=getSelection(); // selected Tv(s) i.e. 'src' series
		if(tva==null||tva.length<1) return;
		if(vis==false){
			for(int i=0;i<tva.length;i++) ((Tv)tva[i]).clearXReferenceData();
			return;
		}
		// setXRef - add each other Tv of xr as a reference to the selected source Tv
		int ntv=xr.getScrollableCount();
		for(int i=0;i<tva.length;i++){
			for(int j=0;j<ntv;j++){
				Tv tr=xr.getTv(j);
				// A Tv is never added as a reference to itself.
				if(tr!=tva[i]){
					((Tv)tva[i]).addXReferenceData(tr,xc);
				}
			}
		}
	}

	// determine if any selected Tv is xreferenced
	public boolean isXrefed(){
		TvObject[] tva=getSelection(); // selected Tv(s) i.e. 'src' series
		if(tva==null||tva.length<1) return false;
		for(int i=0;i<tva.length;i++){ // any one is OK
			try{
				if(((Tv)tva[i]).getPane(0).isXrefed()) return true;
			}catch(Exception e){} // ignored
		}
		return false;
	}

	public boolean couldBeXRefed(){
		if(getScrollableCount()<1) return false; // nothing displayed
		if(isXrefed()) return true;
		// if not Xrefed, then check series selection seems OK to use
		TvObject[] tva=getSelection(); // selected Tv(s) i.e. 'src' series
		if(tva==null||tva.length<1) return false;
		for(int i=0;i<tva.length;i++){ // any with spatial tags will do
			try{
				DataFile df=((Tv)tva[i]).getDataFile();
				String ips=df.getString("[0x0020][0x0032]",0),ios=df.getString("[0x0020][0x0037]",0);
				if(ips==null||ios==null){
					// Without spatial tags at frame 0 only single-frame files get a plain tag
					// lookup; multi-frame files are skipped.
					if(df.dimension[2]!=1) continue; // only single frame files get the plain tag check
					ips=df.getString("[0x0020][0x0032]");
					ios=df.getString("[0x0020][0x0037]");
					if(ips==null||ios==null)
						continue;
				}
				return true; // only the existence of tags like this
			}catch(Exception e){} // ignored
		}
		return false;
	}

	public TvObject[] getAllTvs(){
		int ntv=getScrollableCount();
		if(ntv<1) return null;
		TvObject[] tvs=new TvObject[ntv];
		for(int i=0;i<ntv;i++) tvs[i]=getTv(i);
		return tvs;
	}

	// TvWindow API
	public void screenFormat(String s){getTvSet().screenFormat(s);}
	public String getScreenFormat(){return getTvSet().getScreenFormat();}

	// more or less useful TvObject API calls
	public TvSet getTvSet(){
		for(int i=0;i<getComponentCount();i++){
			Component c=getComponent(i);
			if(c instanceof TvSet) return (TvSet)c;
		}
		return null;
	}
	public JComponent getTvLayer(int l){
		return getTvSet().getTvLayer(l);
	}

	public void setAutoAnnotate(boolean onoff){
		autoAnnotate=onoff;
	}

	protected void resetTvs(){
		ColorBarContainer cbc=getColorBar();
		getTvSet().stopCineTimer();
		getTvSet().clearCursors(); // clear old data...
		if(cbc!=null){
			// Remove then add so this container listens to the bar exactly once.
			cbc.removeAllColorBarListeners(this);
			cbc.addColorBarListener(this);
		}
		TvOverlay tol=(TvOverlay)getTvSet().getTvLayer(1);
		disposeData();
		dispose((JComponent)tol); // clear any still unhandled overlay objects
	}

//************ The heart of the thing - how to show different data sets using a controllers UI
//************ and the displays & controller subsystems

	public LayoutManager getLayout(){
		TvSet tvs=getTvSet();
		if(tvs==null) return null;
		JComponent tvl=tvs.getTvLayer(2);
		if(tvl!=null) return tvl.getLayout();
		return null;
	}
	public void setTvFormat(int n){
		LayoutManager lm=getLayout();
		if(lm instanceof TvGridLayout) ((TvGridLayout)lm).setFormat(n);
		setVisibleCellCount(n); // adjusts scrollability as needed
	}

	public void setDataSet(Vector v,boolean oneStudy){
		setDataSet(v,oneStudy,null,true);
	}

	public void setDataSet(Vector v,boolean oneStudy,Vector prefs){
		setDataSet(v,oneStudy,prefs,true);
	}

	public void setDataSet(Vector datav,boolean oneStudy,Vector uiprefs,boolean doColourBar){
		TvOverlay tol=(TvOverlay)getTvSet().getTvLayer(1);
		// clean anything already there
		resetTvs();
		this.oneStudy=oneStudy;
		// make sure new start
		set=null;
		if(datav!=null){
			// keep a copy of this set separately, may get modified by parents
			// or internally via Tv's
			set=new Vector();
			for(int i=0;i<datav.size();i++) set.addElement(datav.elementAt(i));
		}

		JComponent tvl=getTvSet().getTvLayer(2); // tvl is the component all the Tv's get added to

		// Tv's of the previous set are disposed and removed before new ones are made.
		dispose(tvl); // gc Tv objects, kill any lingering mem/graphics/image pointers

		tol.clearOverlay();

		if(set==null||set.size()<1){
			// An empty or null set still shows one empty cell with the colour bar.
			setTvFormat(1); // single empty display
			tvInit(null,0,false,uiprefs,tol,tvl,false,false,false);
			showColorBar(true);
			try{getColorBar().reset();}
			catch(Exception e){}
			return;
		}
		setTvFormat(set.size());
		// Split into those series which are scaled per-series and those which share the common colour bar scale

		boolean showColourBar=doColourBar==false?true:false;
		int windowLevel=NCaseUI.getInteger("Splash.colorScale");
		boolean perSeriesScale[]=null,
		dis[]=null;
		String[] photometric=null;
		boolean initialColorBarScale=false;
		// sort out what data wants to use color & bar
		if(doColourBar){
			try{ // The .equalsIgnoreCase("MONOCHROME1") test propagates a flip of the colour bar
				int idx=0;
				perSeriesScale=new boolean[set.size()];
				dis=new boolean[set.size()];
				photometric=new String[set.size()];
				String modality=null,
				phot0=null;
				int subtype=-1;
				// This do-while reads set.elementAt(0) before checking the length, which is safe
				// only because the empty set returned earlier.
				do{ // Check for non-monochrome
					DataFile df=(DataFile)set.elementAt(idx);
					boolean isColour=false;
					if(df instanceof ImageFile){
						isColour=((ImageFile)df).getPreserveColors()||df.isMovie();
						dis[idx]=isColour;
					}
					photometric[idx]=df.getString("[0x0028][0x0004]","MONOCHROME2");

					int cscaleDscSeries=installFileScale(df);

					if(isColour==false){
						String dfmod=df.getModalityName();
						// The first monochrome file fixes the reference modality, photometric
						// value and window level; every later monochrome file is compared against
						// it to decide whether it needs its own scale.
						if(modality==null){ // the first monochrome file sets the common scale
							showColourBar=true;
							initialColorBarScale=("MONOCHROME1".equalsIgnoreCase(photometric[idx]));
							modality=dfmod;
							phot0=photometric[idx];
							if(cscaleDscSeries>=0) windowLevel=cscaleDscSeries;
							else windowLevel=(new ProtocolUI(modality,df.subtype)).getIntegerValue("colorScale",windowLevel);
						}else{
							// MR files after the first are not compared by modality at all; the
							// Splash.windowAll.MR setting alone decides whether they scale per
							// series.
							if("MR".equalsIgnoreCase(dfmod)){
								perSeriesScale[idx]=NCaseUI.getBoolean("Splash.windowAll.MR",true);
							}else if(modality.equalsIgnoreCase(dfmod)==false){
								perSeriesScale[idx]=true;
							}else{
								if((new ProtocolUI(dfmod,df.subtype)).getIntegerValue("colorScale",windowLevel)!=windowLevel){
									perSeriesScale[idx]=true;
								}
								// A photometric value differing from the first file, or one that
								// is not MONOCHROME at all, forces a per-series scale so the
								// shared bar is never inverted wrongly for it.
								if(photometric[idx].equalsIgnoreCase(phot0)==false||photometric[idx].indexOf("MONOCHROME")<0){
									perSeriesScale[idx]=true;
								}
								if(cscaleDscSeries>=0){
									perSeriesScale[idx]=true;
								}
							}
						}
					}
				}while(++idx<perSeriesScale.length);
			}catch(Exception e){}
		}

		// a lone commonly scaled plain image among per-series scaled ones gets its own scale too
		if(doColourBar&&showColourBar){
			// none counts plain (non-colour-preserving) images still on the shared scale, yes
			// counts per-series ones; e.g. none=1, yes=3 means the shared bar would serve a single
			// image, so that image is moved to its own scale instead.
			int none=0,yes=0;
			for(int i=0;i<perSeriesScale.length;i++){
				if(perSeriesScale[i]){yes++;continue;}
				DataFile df=(DataFile)set.elementAt(i);
				if(df instanceof ImageFile&&((ImageFile)df).getPreserveColors()==false) none++;
			}
			if(none==1&&yes>0){
				for(int i=0;i<perSeriesScale.length;i++){
					if(perSeriesScale[i]) continue;
					DataFile df=(DataFile)set.elementAt(i);
					if(df instanceof ImageFile&&((ImageFile)df).getPreserveColors()==false){
						perSeriesScale[i]=true;
						break;
					}
				}
			}
		}

		// The loop has no bound check on purpose: it ends when elementAt throws past the last
		// entry, and the catch block then does the colour bar and data loading; any other
		// exception inside tvInit also lands there and skips the remaining Tv's.
		try{ // do the actual initial Tv setup based on decisions above; the loop ends when elementAt runs past the last entry
			int idx=0;
			while(true){
				DataFile df=(DataFile)set.elementAt(idx);
				// perSeriesScale and photometric are indexed here, so they must have been filled
				// for every entry when doColourBar is true; if the earlier pass threw, a null
				// array makes this throw at once and falls into the finishing block.
				if(doColourBar) tvInit(df,idx,oneStudy,uiprefs,tol,tvl,perSeriesScale[idx],true,"MONOCHROME1".equalsIgnoreCase(photometric[idx]));
				else tvInit(df,idx,oneStudy,uiprefs,tol,tvl,false,false,false);
				idx++;
			}
		}catch(Exception sx){
			// reached once all entries have been initialised
			ColorBarContainer cbc=getColorBar();
			try{getTvSet().setColorBar(cbc);}
			catch(Exception e2){}

			// now do the showColourBar thinking
			boolean sarr=false,
			diar=false;
			if(doColourBar){
				if(cbc!=null){
					cbc.setInverted(initialColorBarScale);
					cbc.setScale(windowLevel);
				}
				sarr=diar=true;
				// sarr ends true only if every entry is per-series scaled or colour, so the shared
				// bar has nothing to drive; diar ends true only if every entry is colour.
				for(int i=0;i<perSeriesScale.length;i++){
					if(perSeriesScale[i]==false&&(dis[i]==false)) sarr=false;
					if(dis[i]==false) diar=false;
				}
			}
			// With no shared-scale entries the bar is left as it is, and only an all-colour set
			// hides it outright.
			if(showColourBar&&sarr==false){
				showColorBar(true);
				if(cbc!=null) cbc.setSeriesScalingAllowed(true);
			}
			else if(diar) showColorBar(false); // nothing shows colour

			// run() touches Swing components, so it is called directly on the event dispatch
			// thread and otherwise queued there with invokeLater on this Runnable.
			if(SwingUtilities.isEventDispatchThread()){
				try{
					run();
				}catch(Exception x){NCaseUI.trace("TvContainer","setDataSet(Dispatch) Exception:"+x,2);}
			}
			else{ // run on event dispatch thread
				try{SwingUtilities.invokeLater(this);}
				catch(Exception x){NCaseUI.trace("TvContainer","setDataSet Exception:"+x,2);}
			}
		}
	}

	public boolean isRenderingData(){
		if(loaderThread!=null&&loaderThread.isAlive()) return true;
		return false;
	}

	// Copy new data into existing Tv's without changing sizes/budging images around etc.
	public void setPartialDataSet(Vector datav){
		// A partial update is refused while a load is running, since run() would overwrite the
		// Tv's being updated.
		if(isRenderingData()) return;
		// Anything not matching the current set, or with more entries than there are Tv's, falls
		// back to a full rebuild; otherwise only existing Tv's get new data.
		if(set==null||setsAreTheSame(set,datav)==false){
			setDataSet(datav,Study.isOneStudy(datav),null);
			return;
		}
		int tvs=datav.size();
		if(tvs>getScrollableCount()){
			setDataSet(datav,Study.isOneStudy(datav),null);
			return;
		}
		// Data updates of pre-existing Tv's
		for(int i=0;i<tvs;i++){
			DataFile df=(DataFile)datav.elementAt(i);
			Tv tv=getTv(i);
			int npa=1;
			// Movies occupy one pane; other data needs one pane per frame in dimension[2], and
			// panes are only ever added here, never removed.
			if(df.isMovie()==false)
				npa=df.dimension[2];
			if(tv.getNumPanes()<npa){
				tv.setPaneCount(npa,false);
				tv.setVisibleCellCount(tv.getVisiblePanes());
			}
			tv.updateDataFile(df);
		}
		// Unlike setDataSet, the caller's Vector is kept itself rather than copied.
		set=datav;
	}

	public void clearSubset(){
		getTvSet().clearSubset();
	}

	public void deselectAll(){
		getTvSet().deSelectAll();
	}

	// Add a single data object to the rendered set at the next free cell, add needed constructs to the set/vector map
	public Tv addDataFile(DataFile df){
		// A message file wrapping multi-frame data is unwrapped to its first item; only a
		// single-entry one is accepted.
		if(df instanceof MessageDataFile&&((MessageDataFile)df).containsMultiFrame()){
			if(df.dimension[2]!=1){
				NCaseUI.trace("TvContainer","addDataFile does not supported exotic data",2);
				return null;
			}
			Object hdr0=((MessageDataFile)df).getDataAt(0);
			if(hdr0 instanceof MessageItem){
				try{
					MessageItem mi=(MessageItem)hdr0;
					df=new DicomFile(mi,mi.getContainingSyntax());
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(!(hdr0 instanceof EmptyDataFile)) df=(DataFile)hdr0;
		}
		getTvSet().clearSubset();
		getTvSet().deSelectAll();
		if(set==null) set=new Vector();
		else if(set.contains(df)){
			NCaseUI.trace("TvContainer","addDataFile data is already added",3);
			return null;
		}
		int ntv=getScrollableCount();
		for(int i=0;i<ntv;i++){
			Tv tv=getTv(i);
			DataFile tdf=tv.getDataFile();
			// An empty or placeholder Tv is reused before a new cell is added; the placeholder's
			// data is swapped out of set so set stays in step with the Tv's.
			if(tdf==null||tdf instanceof EmptyDataFile){
				if(tdf!=null) set.removeElement(tdf);
				set.addElement(df);
				tv.setDataFile(df);
				// Remember any non-default zoom etc. grid changes
				if(df.getBoolean("Runtime.display.set")){
					double zoom=df.getFloat("Runtime.display.zoom");
					// Stored zoom is clamped to at least 1.0 so restored data is never shown
					// smaller than fit.
					if(zoom<1.0) zoom=1.0;
					tv.setZoom(zoom,new Point(df.getInteger("Runtime.display.panx",0),df.getInteger("Runtime.display.pany",0)));
					tv.showColorBar(df.getBoolean("Runtime.display.cb"));
				}else tv.setZoom();
				((TvOverlay)getTvSet().getTvLayer(1)).addObjectGenerator(tv); // get TvObject results on UI
				tv.addPaneOverlayObjects();
				if(SwingUtilities.isEventDispatchThread()){
					Dimension d=tv.getSize();
					tv.paintImmediately(new Rectangle(0,0,d.width,d.height));
				}
				if(tv.getCineable()) getTvSet().startCineTimer();
				return tv;
			}
		}
		set.addElement(df);
		setTvFormat(set.size());
		JComponent tvl=getTvSet().getTvLayer(2);
		TvOverlay tol=(TvOverlay)getTvSet().getTvLayer(1);
		Tv newTv=tvInit(df,set.size()-1,Study.isOneStudy(set),null,tol,tvl,true,false,"MONOCHROME1".equalsIgnoreCase(df.getString("[0x0028][0x0004]")));
		newTv.setDataFile(df);
		if(newTv.getCineable()) getTvSet().startCineTimer();
		informListeners(this,"selectdata"); // propagate selection to parent UI
		return newTv;
	}

	// Remove every data object that doesn't belong to the given study
	public void removeDataFilesNotIn(String studyUID){
		getTvSet().clearSubset();
		getTvSet().deSelectAll();
		int ntv=getScrollableCount();
		JComponent tvl=getTvSet().getTvLayer(2);
		boolean doLay=false;
		// remove dataFiles from Tv's
		for(int i=ntv-1;i>=0;i--){
			Tv tv=getTv(i);
			DataFile tdf=tv.getDataFile();
			// A Tv without data is removed too, since a null study never equals studyUID; studyUID
			// itself must not be null.
			if(tdf==null||studyUID.equals(tdf.getString("[0x0020][0x000d]"))==false){
				tv.setDataFile(null);
				set.remove(tdf);
				tvl.remove(tv);
				doLay=true;
			}
		}
		// remove dataFiles from set
		for(int i=set.size()-1;i>=0;i--){
			DataFile df=(DataFile)set.elementAt(i);
			if(studyUID.equals(df.getString("[0x0020][0x000d]"))==false){
				set.remove(df);
				doLay=true;
			}
		}
		if(doLay) setTvFormat(set.size());
	}

	public void setPrefersAutoscroll(boolean pas){
		prefersAutoScroll=pas;
		int ntv=getScrollableCount();
		for(int i=0;i<ntv;i++){
			Tv tv=getTv(i);
			tv.setPrefersAutoscroll(pas);
		}
	}

	public void setOverlayMixMode(int odm) {
		super.setOverlayMixMode(odm);
		// and also propagate to running Tv's
		int nt=getScrollableCount();
		for(int i=0;i<nt;i++){
			Tv tv=getTv(i);
			tv.setOverlayMixMode(odm);
		}

	}
	public void setBorderColor(Color color){
		borderColor=color;
		int nt=getScrollableCount();
		for(int i=0;i<nt;i++){
			Tv tv=getTv(i);
			tv.setBorderColor(color);
		}
	}
	
	// Remove a data object from the rendered set, optionally removing its Tv and re-laying out
	public void removeDataFile(DataFile df){
		removeDataFile(df,false);
	}
	public void removeDataFile(DataFile df,boolean layout){
		getTvSet().clearSubset();
		getTvSet().deSelectAll();
		int ntv=getScrollableCount();
		for(int i=0;i<ntv;i++){
			Tv tv=getTv(i);
			if(tv.getDataFile()==df){
				tv.setDataFile(null);
				set.remove(df);
				if(layout){
					getTvSet().getTvLayer(2).remove(tv);
					setTvFormat(set.size());
				}
				return;
			}
		}
	}

	public Tv getTv(int i){
		try{
			return (Tv)getTvSet().getTvLayer(2).getComponent(i);
		}catch(Exception e){return null;}
	}

	public Tv getTv(String id){
		try{
			JComponent tvc=getTvSet().getTvLayer(2);
			int nc=tvc.getComponentCount();
			for(int i=0;i<nc;i++){
				Component c=tvc.getComponent(i);
				if(c instanceof Tv){
					Tv tv=(Tv)c;
					String tid=tv.getID();
					if(id.equals(tid)) return tv;
				}
			}
			return null;
		}catch(Exception e){return null;}
	}

	public Tv getParentTvOfDataFile(DataFile df){
		try{
			JComponent tvc=getTvSet().getTvLayer(2);
			int nc=tvc.getComponentCount();
			for(int i=0;i<nc;i++){
				Component c=tvc.getComponent(i);
				if(c instanceof Tv){
					Tv tv=(Tv)c;
					if(df==tv.getDataFile()) return tv;
				}
			}
			return null;
		}catch(Exception e){return null;}
	}

	public void setTvCount(int ntv){
		setTvCount(ntv,null);
	}
	public void setTvCount(int ntv,ProtocolUI prefs){
		JComponent tvl=getTvSet().getTvLayer(2);
		TvOverlay tol=(TvOverlay)getTvSet().getTvLayer(1);
		tvl.setBackground(getBackground());
		dispose(tvl);
		Tv tv;
		for(int i=0;i<ntv;i++){
			 tv=new Tv(tol,false,false,prefs); // no annotation
			 tv.setBorderColor(borderColor);
			 tv.setBackground(getBackground());
			 tv.addTvListener(this);
			 tv.setFusionMixLevel(fusionMixLevel);
			 tv.setOverlayMixMode(overlayDrawMode);
			 tvl.add(tv);
		}
	}

	public Tv getVisibleTv(int i){
		JComponent tvc=getTvSet().getTvLayer(2);
		int c=0,vc=0;
		// Keeps stepping until getComponent throws past the end; c stays positive, so the loop
		// never exits by its condition.
		do{
			Tv tv=(Tv)tvc.getComponent(c++);
			if(tv.isVisible()){
				if(vc==i) return tv;
				else vc++;
			}
		}while(c>0);
		return null;
	}

	// Data of the Tv at this index, else fall back to the set entry
	public DataFile getTvDataFile(int tix){
		try{
			DataFile df=getTv(tix).getDataFile();
			if(df==null&&set!=null) df=(DataFile)set.elementAt(tix);
			return df;
		}catch(Exception e){return null;}
	}

	public Vector getDataSet(){ // get the whole dataset
		return set;
	}

	public Vector getDataSubset(){
		return getDataSubset(false);
	}

	public Vector getDataSubset(boolean all){// returns null if no subset
		Vector sub=new Vector();
		for(int c=0;c<getNumTvs();c++){
			Tv tv=getTv(c);
			int nft=tv.getNumPanes();
			for(int t=0;t<nft;t++){
				if(all||tv.getIncludedInSubset(t)){
					DataFile df=tv.getPane(t).getDataFile();
					if(df!=null){
						// A multi-frame stack of data type 0 is split per pane into its own
						// one-frame ImageFile with a fresh instance UID.
						if(df.getDataType()==0&&df.dimension[2]>1){ // flatten stack
							df=new ImageFile(df,t,1);
							df.put("[0x0008][0x0018]",DicomDict.uniqueInstanceID(df));
						}
						sub.addElement(df);
					}
				}
			}
		}
		if(sub.size()==0) return null;
		return sub;
	}

	public boolean isShowingSubsetSelection() {
		JComponent tvc=getTvSet().getTvLayer(2);
		for(int i=0;i<tvc.getComponentCount();++i) {
			Component c=tvc.getComponent(i);
			if(c instanceof Tv) {
				Tv tv=(Tv)c;
				if(tv.hasSubset())
					return true;
			}
		}
		return false;
	}
	
	public boolean getIsOneStudy(){
		return oneStudy;
	}

/******************** SET UP DATA ON EVENT THREAD *********************************/

	// Init the basic creation and starting point of a Tv, sets data, colourBar etc.
	protected Tv tvInit(DataFile df,int dix,boolean os,Vector prefs,TvOverlay tol,JComponent tvl,boolean doSets,boolean scaleAll,boolean flipColourBar){
		int colourBarAnchor=NCaseUI.getAlignment("Tv.colorBarAlignment[0]","RIGHT");
		boolean showGrid=NCaseUI.getBoolean("Tv.showGrid");
		String mod="OT",styp="0";
		if(df!=null){
			styp=""+df.subtype;
			mod=df.getModalityName();
		}
		ProtocolUI pr=null;
		// prefs entry at dix is used if present; a null Vector or short one throws and falls back
		// to a cached ProtocolUI per modality plus subtype, created once and shared by all later
		// Tv's of that kind.
		try{pr=(ProtocolUI)prefs.elementAt(dix);}
		catch(Exception e){
			pr=(ProtocolUI)modalityUIS.get(mod+styp);
			if(pr==null){
				pr=new ProtocolUI(df);
				modalityUIS.put(mod+styp,pr);
			}
		}
		int nfrm=1;
		if(df!=null&&df.isMovie()==false) nfrm=df.numberOfFrames();
		Tv tv=makeTv(tol,autoAnnotate,os,pr);
		tv.setFusionMixLevel(fusionMixLevel);
		tv.setPaneCount(nfrm);
		tv.addTvListener(this);
		tv.setOverlayMixMode(overlayDrawMode);
		ColorBarContainer cbc=getColorBar();
		tv.setParentColorBar(cbc);

		cscale=pr.getIntegerValue("colorScale",NCaseUI.getInteger("Splash.colorScale"));
		showcbar=pr.getBooleanValue("show_cbar",false); // default to NOT use a local colour colorBar
		doCine=pr.getBooleanValue("cine",NCaseUI.getBoolean("Tv.autoCine",true));
		tv.setColorBarOrientation(colourBarAnchor);
		tv.setShowGrid(showGrid);

		// The Tv is added to the layer before any data or colour bar work, which needs it in
		// place; an empty display returns right after.
		tvl.add(tv); // Tv must be all ready before setting dataFile

		if(df==null) return tv;
		// find any requests for ignoring by series description or image comment
		boolean myataMode=false;
		String species=df.getString("[0x0008][0x103e]");

		if(ignoreSeries!=null&&species!=null&&species.trim().length()>0){
			for(int i=0;i<ignoreSeries.length;i++) if(ignoreSeries[i].equalsIgnoreCase(species)){
				myataMode=true;
				tv.setIgnored(true);
				break;
			}
		}

		// Unlike run(), an empty image comment is compared here as an empty string, so a pair with
		// an empty comment value can match.
		if(myataMode==false&&ignoreImages!=null){
			for(int i=0;i<ignoreImages.length;i++){
				String[] fup=ignoreImages[i];
				if((fup[0]).equalsIgnoreCase(species)&&(fup[1]).equalsIgnoreCase(df.getString("[0x0054][0x0400]",""))){
					tv.setIgnored(true);
					break;
				}
			}
		}

		// an intrinsic file scale overrides the UI scale
		int fileScale=installFileScale(df);
		if(fileScale>=0) cscale=fileScale;

		String sopc=df.getString("PID");
		if(sopc!=null&&sopc.equals("Image Unavailable")){ // show no scales on unavailable images
			tv.showColorBar(false);
		}else if(showcbar||doSets){ // local colour bar on this Tv
			tv.showColorBar(true);
			tv.getColorBar().setInverted(flipColourBar);
			tv.getColorBar().setScale(cscale);
		}else{
			if(cbc!=null){
				// A Tv without its own bar must listen to the shared bar or it will not follow
				// preset and scale changes.
				cbc.addColorBarListener(tv); // NOTE very important
				if(scaleAll){
					cbc.setInverted(flipColourBar);
					cbc.setScale(cscale);
				}
			}
		}

		// Set non-default zoom etc. grid changes copied from data
		if(df.getBoolean("Runtime.display.set")){
			double zoom=df.getFloat("Runtime.display.zoom");
			if(zoom<1.0) zoom=1.0;
			tv.setZoom(zoom,new Point(df.getInteger("Runtime.display.panx",0),df.getInteger("Runtime.display.pany",0)));
			// set is dereferenced here, so this path assumes set is non-null, which holds for
			// calls from setDataSet and addDataFile.
			if(set.size()>1&&df.getBoolean("Runtime.display.cb")) tv.showColorBar(true);
			else if(doSets&&(cbc==null)){
				showColorBar(true);
				cbc=getColorBar();
				if(cbc!=null){
					cbc.addColorBarListener(tv);
					cbc.setInverted(flipColourBar);
					cbc.setScale(cscale);
				}
			}

		}

		return tv;
	}

	protected Tv makeTv(TvOverlay tol,boolean annot,boolean os,ProtocolUI pr){
		Tv tv=new Tv(tol,annot,!os,pr);
		tv.setBorderColor(borderColor);
		tv.setBackground(getBackground());
		tv.setPrefersAutoscroll(prefersAutoScroll);
		return tv;
	}

	// Sets the data of the current set into the Tv's
	public void run(){
		// loaderThread marks a load in progress for isRenderingData; every exit path clears it
		// again.
		loaderThread=Thread.currentThread();
		TvOverlay tol=(TvOverlay)getTvSet().getTvLayer(1);
		Vector sl=set;
		if(sl==null){
			loaderThread=null;
			return; // wipe display only
		}
		try{
			int ntv=sl.size();
			for(int i=0;i<ntv;i++){
				// set may be replaced by a newer setDataSet while this queued run is pending or
				// running; comparing the captured reference stops loading stale data into the new
				// Tv's.
				if(sl!=set){
					loaderThread=null;
					return; // the set was replaced meanwhile
				}
				DataFile df=(DataFile)sl.elementAt(i);
				Tv tv=getTv(i);
				if(tv==null){
					NCaseUI.trace("TvContainer","run: no TV @"+i,2);
					loaderThread=null;
 					return;
				}
				tv.setDataFile(df);

				tv.setZoom();

				// find any requests for ignoring by series description or image comment
				boolean myataMode=false;
				if(df!=null&&ignoreSeries!=null){
					String species=df.getString("[0x0008][0x103e]");
					if(species!=null&&species.trim().length()>0){
						for(int j=0;j<ignoreSeries.length;j++) if(ignoreSeries[j].equalsIgnoreCase(species)){
							myataMode=true;
							tv.setIgnored(true);
							break;
						}
					}
				}

				if(df!=null&&myataMode==false&&ignoreImages!=null){
					String species=df.getString("[0x0008][0x103e]"),
					cmt=df.getString("[0x0054][0x0400]");
					if(species!=null&&species.trim().length()>0&&cmt!=null&&cmt.trim().length()>0){
						for(int j=0;j<ignoreImages.length;j++){
							String[] fup=ignoreImages[j];
							if((fup[0]).equalsIgnoreCase(species)&&(fup[1]).equalsIgnoreCase(cmt)){
								myataMode=true;
								tv.setIgnored(true);
								break;
							}
						}
					}
				}

				tol.addObjectGenerator(tv); // get TvObject results on UI
				if(tv.isShowing()){ // try initial paint during render phase
					if(SwingUtilities.isEventDispatchThread()){
						Dimension d=tv.getSize();
						tv.paintImmediately(new Rectangle(0,0,d.width,d.height));
					}
				}
			}
		}catch(Exception e){NCaseUI.trace("TvContainer","run:"+e,2);e.printStackTrace();}
		// Reached even after a caught exception, so selection, repaint, listeners and the cine
		// timer still happen for whatever did load.
		getTvSet().selectTvAt(0);
		repaint();
		informListeners(this,"selectdata"); // propagate selection to parent UI
		if(getAnyCineable()&&doCine) getTvSet().startCineTimer();
		loaderThread=null;
	}

	public void setOverlayObjects(OverlayObject[] oobs){
		super.setOverlayObjects(oobs);
		((TvOverlay)getTvSet().getTvLayer(1)).addObjectGenerator(this);
	}

/******************** IMAGES FROM THE DISPLAY *********************/

	public boolean getAnyCineable(){
		try{
			int i=0;
			// Stops at the first cineable Tv; running past the last Tv throws and means none is
			// cineable. isShowingData uses the same pattern.
			while(getTv(i++).getCineable()==false){}
			return true;
		}catch(Exception e){}
		return false;
	}

	public Image getRendered(boolean col,boolean text,boolean locs,boolean allsel,int w,int h){
		return getRendered(col,true,text,locs,allsel,w,h);
	}

	public Image getRendered(boolean col,boolean showpanes,boolean text,boolean locs,boolean withBackOverlay,int w,int h){
		BufferedImage bi=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		Graphics g=bi.getGraphics();
		Dimension d=getSize(); // original image size
		g.setColor(getBackground());
		g.fillRect(0,0,w,h);
		// Ratios are original size over target size, so every bound is divided by them; e.g. an
		// 800 wide container rendered at 400 halves each x.
		double scaleFactor=(double)d.width/(double)w;
		double hscaleFactor=(double)d.height/(double)h;
		ColorBarContainer cbc=getColorBar();
		// draw col bar if requested

		if(col&&cbc!=null&&cbc.isVisible()){
			Rectangle r=cbc.getBounds();
			cbc.paintScaled(g,(int)(r.x/scaleFactor),(int)(r.y/hscaleFactor),(int)(r.width/scaleFactor),(int)(r.height/hscaleFactor));
		}

		// Account for possible TvSet insets i.e. region bounding Tv's
		Rectangle setpa=getTvSet().getTvLayer(2).getBounds();

		int tvc=getNumTvs();
		for(int c=0;c<tvc;c++){
			Tv tv=getTv(c);
			if(tv.isVisible()){
				Rectangle r=tv.getBounds();
				tv.paintScaled(g,col,(int)((r.x+setpa.x)/scaleFactor),(int)((r.y+setpa.y)/hscaleFactor),
				(int)(r.width/scaleFactor),(int)(r.height/hscaleFactor));
			}
		}

		if(locs){
			((TvOverlay)getTvSet().getTvLayer(1)).paintScaled(g,showpanes,text,(int)(setpa.x/scaleFactor),(int)(setpa.y/hscaleFactor),(int)(setpa.width/scaleFactor),(int)(setpa.height/hscaleFactor));
		}
		if(withBackOverlay){
			((TvOverlay)getTvSet().getTvLayer(0)).paintScaled(g,text,(int)(setpa.x/scaleFactor),(int)(setpa.y/hscaleFactor),(int)(setpa.width/scaleFactor),(int)(setpa.height/hscaleFactor));
		}

		return bi;
	}

	// NB NULL unless selections
	public Vector getSelectedScreens(boolean annot,boolean text,int width,int height){
		return getScreens(annot,text,width,height,true);
	}

	// NB NULL if nothing captured; with all==false visible panes are captured too
	public Vector getScreens(boolean annot,boolean text,int width,int height,boolean all){
		Vector keyobjs=new Vector();
		// Some common stuff shared by all images
		String studyuid=DicomDict.uniqueInstanceID(this),
		series=DicomDict.uniqueInstanceID(studyuid),
		title="Key Objects";
		boolean asStdy=NCaseUI.getBoolean("ChosenSubset.addToStudy",true);
		Date cdate=Calendar.getInstance().getTime();
		String date=NCaseUI.getNormalizedDate(cdate),
		time=NCaseUI.getNormalizedTime(cdate);

		// Set up an overlay to composite markers onto the saved images if desired
		TvOverlay tol=null;
		if(annot||text) tol=((TvOverlay)getTvSet().getTvLayer(1));

		// for each Tv
		JComponent tvl=getTvSet().getTvLayer(2);
		int nct=tvl.getComponentCount();
		for(int ct=0;ct<nct;ct++){
			Tv tv=(Tv)tvl.getComponent(ct);
			JComponent mpl=tv.getTvComponent();
			int np=tv.getNumPanes(); // All panes on each Tv or select a subset...
			for(int i=0;i<np;i++){
				TvPane pane=(TvPane)mpl.getComponent(i);
				// Panes are captured if in the subset, or, when all is false, if merely visible;
				// the subset flag is cleared as each is captured.
				if(tv.getIncludedInSubset(i)||!all&&pane.isVisible()){
					pane.setIncludedInSubset(false);
					DataFile paneDF=pane.getPaneDisplayedDataFile();
					Rectangle zr=pane.getBounds();
					double sx=(double)width/(double)zr.width;
					double sy=(double)height/(double)zr.height;
					// The larger of the two ratios is used so the capture covers at least width by
					// height; e.g. a 200x100 pane asked for 400x400 scales by 4 to 800x400.
					double scaleFactor=sx;
					if(sy>sx) scaleFactor=sy;
					BufferedImage bi=new BufferedImage((int)(zr.width*scaleFactor),(int)(zr.height*scaleFactor),BufferedImage.TYPE_INT_ARGB);
					pane.renderPaneToImage(bi);

					// Now add any overlay objects
					if(tol!=null)
						tol.paintScaled(bi.getGraphics(),text,text,-(int)((zr.x+tv.getLocation().x)*scaleFactor),-(int)((zr.y+tv.getLocation().y)*scaleFactor),(int)(tol.getSize().width*scaleFactor),(int)(tol.getSize().height*scaleFactor));

					Hdr keys=getKeysOfInterest(paneDF);
					SecondaryCaptureFile scf=new SecondaryCaptureFile(bi);
					scf.copy(keys);
					// Use same study UID as original image if requested
					String xser=paneDF.getString("[0x0020][0x000d]",""),
					xstdy=paneDF.getString("[0x0020][0x000e]",""),
					xsclass=paneDF.getString("[0x0008][0x0016]"),
					xsinst=paneDF.getString("[0x0008][0x0018]","");
					if(asStdy){
						// With asStdy the capture joins the source image's study UID when it has
						// one, else the generated one; the series UID is always new and shared by
						// all captures of this call.
						if(xser==null||xser.length()<=0) scf.put("[0x0020][0x000d]",studyuid);
						else scf.put("[0x0020][0x000d]",xser);
					}else scf.put("[0x0020][0x000d]",studyuid);
					scf.put("[0x0020][0x000e]",series);
					scf.put("[0x0008][0x103e]",title);
					scf.put("[0x0008][0x0021]",date);
					scf.put("[0x0008][0x0031]",time);
					if(xsclass!=null){
						scf.addReferencedImageItem(xsclass,xsinst,pane.getIndex()+1);
						scf.addSourceImageItem(xsclass,xsinst);
					}
					keyobjs.addElement(scf);
				}
			}
		}
		if(keyobjs.size()==0) return null;
		return keyobjs;
	}

	// Shared tags for DICOM Secondary Capture copied from the source image
	private Hdr getKeysOfInterest(DataFile df){
		String[] subHdrTags={"[0x0010][0x0010]","[0x0010][0x0020]","[0x0010][0x0040]","[0x0010][0x0030]"},
		mainTags={"[0x0008][0x0060]","[0x0008][0x1030]","[0x0020][0x0010]","[0x0008][0x0050]","[0x0008][0x0020]","[0x0008][0x0030]"};
		// Propagate all patient details & times from source image
		Hdr h=new Hdr();
		int i=0,kl=subHdrTags.length;
		do{
			h.put(subHdrTags[i],df.getString(subHdrTags[i],""));
		}while(++i<kl);
		kl=mainTags.length;i=0;
		do{
			h.put(mainTags[i],df.getString(mainTags[i],""));
		}while(++i<kl);

		return h;
	}

	// UI support - return a subset of important study level tags for display / user info
	public Hdr getStudyDetails(){
		Hdr h=new Hdr();
		int ntv=getScrollableCount();
		// For several studies each key holds one value per Tv with data, each followed by '/', so
		// missing values still keep their slot.
		if(getIsOneStudy()==false){ // Many studies - each key's values joined with '/'
			int ksl=HdrKeys.STUDY_KEYS.length;
			for(int k=0;k<ksl;k++){
				String vs="";
				for(int i=0;i<ntv;i++){
					DataFile df=getTvDataFile(i);
					if(df!=null){
						String v=df.getString(HdrKeys.STUDY_KEYS[k]);
						if(v==null) v="";
						vs+=v+"/";
					}
				}
				h.put(HdrKeys.STUDY_KEYS[k],vs);
			}
			return h;
		}
		// get representative DataFile for one study
		DataFile df=null;
		for(int i=0;i<ntv;i++){
			df=getTvDataFile(i);
			if(df!=null) break;
		}
		if(df==null) return h;

		for(int k=0;k<HdrKeys.STUDY_KEYS.length;k++){
			String v=df.getString(HdrKeys.STUDY_KEYS[k]);
			if(v!=null) h.put(HdrKeys.STUDY_KEYS[k],v);
		}
		// Add anything that might be handy....can be series or image level stuff...
		String[] moreKeys={
			"[0x0008][0x0060]" // modality
			,"[0x0010][0x0010]" // pat name
			,"[0x0008][0x0050]" // acc no.
			,"[0x0008][0x0016]" // sopClass
			,"[0x0020][0x0010]" // study id
			,"[0x0020][0x000d]" // study uid
			,"[0x0010][0x0030]" // pat bd
			,"[0x0010][0x0040]" // pat SEX
			,"[0x0008][0x0080]" // institution
			,"[0x0008][0x0070]" // manufacturer
			,"[0x0008][0x1010]" // stn name
			,"[0x0008][0x0020]" // stdy date
			,"[0x0008][0x0090]" // ph name
			,"[0x0008][0x1030]" // stdy desc
			,"[0x0008][0x0030]" // time
			,"[0x0010][0x0020]" // pat id
		};
		int kl=moreKeys.length;
		for(int i=0;i<kl;i++){
			String v=df.getString(moreKeys[i]);
			if(v!=null) h.put(moreKeys[i],v);
		}

		return h;
	}

	public boolean isShowingData(){
		JComponent tvc=getTvSet().getTvLayer(2);
		try{
			int i=0;
			while(((Tv)tvc.getComponent(i++)).isShowingData()==false){}
			return true;
		}catch(Exception e){}
		return false;
	}

	// dispose the Tv's showing the current data, releasing their images
	protected void disposeData(){
		dispose(getTvSet().getTvLayer(TvSet.IMAGE));
	}

	// gc it all
	private void dispose(JComponent pc){
		try{
			int nc=pc.getComponentCount();
			for(int i=0;i<nc;i++){
				Component c=pc.getComponent(i);
				if(c instanceof TvSet) ((TvSet)c).dispose();
				else if(c instanceof TvOverlay) ((TvOverlay)c).dispose();
				else if(c instanceof ColorBarContainer) ((ColorBarContainer)c).dispose();
				else if(c instanceof TvObject) ((TvObject)c).dispose();
				else if(c instanceof OverlayObject) ((OverlayObject)c).dispose();
				else if(c instanceof JComponent) dispose((JComponent)c);
			}
		}catch(Exception e){}// ignored
		// Children are disposed first, then all are removed so the same container can be refilled.
		if(pc!=null) pc.removeAll(); // clear the lot, re-used over and over
	}

	public void dispose(){
		try{
			getTvSet().stopCineTimer();
		}catch(Exception x){} // no TV - no timer started...
		set=null;
		listener=null;
		loaderThread=null;
		dispose(this);
		try{
			MouseListener[] ml=getListeners(MouseListener.class);
			for(int i=0;i<ml.length;i++) this.removeMouseListener(ml[i]);
		}catch(Exception x){}
		try{
			MouseMotionListener[] mml=getListeners(MouseMotionListener.class);
			for(int i=0;i<mml.length;i++) this.removeMouseMotionListener(mml[i]);
		}catch(Exception x){}
		super.dispose();
	}

/******************** IMAGE TWEAKING FROM TV ACTIONS *****************************/

	public void setScale(int scale){
		try{getColorBar().getBar().setScale(scale);}
		catch(Exception e){}
	}

	public void setDragMode(int dm){
		getTvSet().setDragMode(dm,"Point");
	}
	public void setDragMode(int dm,String id){
		getTvSet().setDragMode(dm,id);
	}
	public int getDragMode(){
		return getTvSet().getDragMode();
	}

	public void doZoom(double factor){
		getTvSet().doZoom(factor);
	}
	public void doRotate(double canvasOrDegrees){
		getTvSet().doRotate(canvasOrDegrees);
	}
	public void doMirror(int hvv){ // flip/reflect horizontally or vertically
		getTvSet().doMirror(hvv);
	}
	public void setWindowPreset(WindowPreset picked){
		getTvSet().setWindowPreset(picked);
	}
	public void startPresetEditor(){
		try{getColorBar().startPresetEditor();}
		catch(Exception e){
			// fall back to the first Tv with its own colour bar
			int i=0,nt=getNumTvs();
			// Reached when the shared colour bar is missing; tries each Tv in turn and stops at
			// the first that opens an editor.
			do{
				try{getTv(i).getColorBar().startPresetEditor(); return;}
				catch(Exception e2){}
			}while(++i<nt);
			System.out.println("TvContainer has no colour bar for preset editing");
		}
	}

	public String toString(){
		return "TvContainer["+super.toString()+"]";
	}

	public void addSendToListener(SendToListener stl){
		TvSet tvs=getTvSet();
		if(tvs!=null) tvs.addSendToListener(stl);
	}

	// crude matching of two data sets, by identity or else by the [0x0009][0x6001] UID
	protected boolean setsAreTheSame(Vector v1,Vector v2){
		// Order is ignored; an entry not present by identity must match some entry of v2 by the
		// [0x0009][0x6001] string, and any entry lacking it makes the sets differ.
		if(v1==v2) return true;
		if(v1==null||v2==null) return false;
		try{
			if(v1.size()!=v2.size()) return false;
			for(int i=0;i<v1.size();i++){
				DataFile df1=(DataFile)v1.elementAt(i);
				if(v2.contains(df1)==false){
					String suid=df1.getString("[0x0009][0x6001]");
					if(suid==null) return false;
					boolean foundIt=false;
					for(int j=0;j<v2.size();j++){
						String suid2=((DataFile)v2.elementAt(j)).getString("[0x0009][0x6001]");
						if(suid2==null) return false;
						if(suid.equals(suid2)){
							foundIt=true;
							break;
						}
					}
					if(foundIt==false) return false;
				}
			}
		}catch(Exception e){return false;}
		return true;
	}

//******************* UI recording

	public String getLayoutSpec(){
		JComponent tvc=getTvSet().getTvLayer(2);
		ColorBarContainer cbc=getLocalColorBar();
		boolean showBar=false;
		if(cbc!=null) showBar=cbc.isVisible();
		String name=getID();
		if(name==null) name="none";
		String bar="false|",
		bs="1/1/false";
		if(showBar){
			bar="true|";
			bs=cbc.getLayoutSpec();
		}
// Layout used
		String layoutSpec=bar+"";
		if(tvc instanceof TvObject){
			if(tvc.getLayout() instanceof TvGridLayout){
				TvGridLayout tvgl=(TvGridLayout)tvc.getLayout(); // format and start cell
				layoutSpec+=tvgl.toString()+"@"+tvgl.getStartComponent();
			}else layoutSpec+=""+tvc.getComponentCount()+"@"+0;
		}else layoutSpec+=""+tvc.getComponentCount();
		layoutSpec+="|"+name; // the TvWindow ID
		layoutSpec+="|"+bs; // the ColorBarContainer spec
		int ntv=getScrollableCount();
		layoutSpec+="|"+ntv; // Tv count, followed by each Tv's spec
		for(int i=0;i<ntv;i++){
			layoutSpec+="|"+getTv(i).getLayoutSpec();
		}
		return layoutSpec;
	}

	public void setLayoutSpec(String layoutSpec){
		JComponent tvc=getTvSet().getTvLayer(2);
		try{
			StringTokenizer stk=new StringTokenizer(layoutSpec,"|");
			boolean showBar=(new Boolean(stk.nextToken())).booleanValue();
			ColorBarContainer cbc=getLocalColorBar();
			boolean doShow=false;
			if(cbc!=null) doShow=cbc.isVisible();
			if(showBar!=doShow){
				showColorBar(showBar);
			}
			LayoutManager lm=tvc.getLayout();
			String fmtStr=stk.nextToken();
			int sc=0;
			int atix=fmtStr.indexOf("@");
			// A start index only counts with a non-empty format before the '@'.
			if(atix>0){
				sc=Integer.parseInt(fmtStr.substring(atix+1));
				fmtStr=fmtStr.substring(0,atix);
			}
			if(lm instanceof TvGridLayout){
				((TvGridLayout)lm).setFormat(fmtStr);
				setScrollableIndex(sc,true);
			}
			stk.nextToken(); // the TvWindow ID, not replayed
			//############################ ColorBarContainer
			String colo=stk.nextToken();
			ColorBarContainer cbcontainer=getLocalColorBar();
			if(cbcontainer!=null&&cbcontainer.isVisible()) cbcontainer.setLayoutSpec(colo);
			//############################ TV's in order...
			int ntchecker=Integer.parseInt(stk.nextToken()),
			ntv=getScrollableCount();
			// On a count mismatch only as many Tv specs as both sides have are replayed; extra
			// specs are left unread.
			if(ntchecker!=ntv){
				System.out.println("TvContainer replay Mismatch:"+ntchecker+"<>"+ntv);
				if(ntv<ntchecker) ntchecker=ntv;
			}
			for(int i=0;i<ntchecker;i++){
				Tv tv=getTv(i);
				tv.setLayoutSpec(stk.nextToken());
			}
		}catch(Exception e){System.out.println("TvContainer could not setLayoutSpec:"+e);}
	}

/////////////////////////// End recording

	/** Report state
		@return string with ID list of ignorable dataFiles suppressed at time of rendering for TV. null or an empty string if none
	*/
	public String listIgnoredData() {
		int ntv=getScrollableCount();
		String retval=null;
		for(int i=0;i<ntv;++i) {
			Tv tv=getTv(i);
			String s=tv.listIgnoredData();
			if(s!=null&&s.length()>0) {
				if(retval!=null) {
					retval+="|"+s;
				}else {
					retval=s;
				}
			}
		}
		return retval;
	}

	/** Add an always-ignore criterion based on the dataFile's series description
		@param	values	String[] with series description values to ignore. if null or empty, it has no effect
	*/
	public void setIgnoredSeries(String[] values){
		if(values==null||values.length<1) return;
		int ntv=getScrollableCount();
		// Stored before the loop so Tv's created later by tvInit or run() are checked too; null or
		// empty input keeps any earlier list.
		ignoreSeries=values;
		for(int i=0;i<ntv;++i) {
			Tv tv=getTv(i);
			if(tv!=null){
				DataFile df=tv.getDataFile();
				if(df!=null) for(int j=0;j<ignoreSeries.length;j++)
					if(ignoreSeries[j].equalsIgnoreCase(df.getString("[0x0008][0x103e]",""))) tv.setIgnored(true);
			}
		}
	}

	/** Add an always-ignore criterion based on the dataFile's series description and image comment values
		@param	values	String[][] with "series description","image comment" value pairs to ignore. if null or empty, it has no effect
	*/
	public void setIgnoredImages(String[][] values){
		if(values==null||values.length<1) return;
		int ntv=getScrollableCount();
		// Each entry must hold a series description at [0] and an image comment at [1].
		ignoreImages=values;
		for(int i=0;i<ntv;++i) {
			Tv tv=getTv(i);
			if(tv!=null){
				DataFile df=tv.getDataFile();
				if(df!=null) for(int j=0;j<ignoreImages.length;j++){
					String[] fup=ignoreImages[j];
					if((fup[0]).equalsIgnoreCase(df.getString("[0x0008][0x103e]",""))
					&&(fup[1]).equalsIgnoreCase(df.getString("[0x0054][0x0400]",""))) {
						tv.setIgnored(true);
						break;
					}
				}
			}
		}
	}

	/** Re-do each Tv's annotation
	 */
	public void updateAnnotation(){
		int nt=getScrollableCount();
		for(int i=0;i<nt;i++){
			Tv tv=getTv(i);
			tv.updateAnnotation();
		}
	}

	public void setDefaultWindowIndex(int val) {
		super.setDefaultWindowIndex(val);
		// propagate to every Tv
		int nt=getScrollableCount();
		for(int i=0;i<nt;i++){
			Tv tv=getTv(i);
			tv.setDefaultWindowIndex(val);
		}
	}


}
