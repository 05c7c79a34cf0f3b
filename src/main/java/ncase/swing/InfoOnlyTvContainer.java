package ncase.swing;

import javax.swing.JComponent;

import ncase.util.Hdr;
import ncase.util.ProtocolUI;

/**
 * The InfoOnlyTvContainer class is a container suited for use with a frame.
 * This container is used to display details of a data set in detail.
 */
public class InfoOnlyTvContainer extends TvContainer {

	/**
	 * Constructs an InfoOnlyTvContainer instance.
	 */
	public InfoOnlyTvContainer() {
		this(false);
	}


	
	/**
	 * Constructs an InfoOnlyTvContainer instance. The container is never
	 * bordered; the argument is ignored.
	 *
	 * @param iBordered ignored.
	 */	
	public InfoOnlyTvContainer(boolean iBordered) {
		super(false);
	}
	
	/**
	 * A null array still resets the format to a single Tv but adds no panes. Each Tv is added to
	 * layer 2 with its index as the constraint, so element order sets the position.
	 */
	public void setDetails(Hdr[] details) {
		if (details == null) {
			setTvFormat(1);
			return;
		}
		setTvFormat(details.length);
		JComponent tvLayer = getTvSet().getTvLayer(2);
		for (int i = 0; i < details.length; i++) {
			InfoOnlyTv tv = new InfoOnlyTv();
			tv.setDetails(details[i]);
			tvLayer.add(tv, new Integer(i));
		}
	}

	/**
	 * The overlay, flags and protocol are ignored; every Tv made here is an info-only one.
	 */
	protected Tv makeTv(TvOverlay overlay, boolean flag1, boolean flag2,
		ProtocolUI protocolUI) {
		return new InfoOnlyTv();	
	}

	/**
	 *	The method simply returns false for this subclass of TvContainer.
	 */
	public boolean isShowingData() {
	 	return false;
	}
	
	public void showColorBar(boolean foo) {
		// do nothing
	}

	public String toString() {
		return "InfoOnlyTvContainer["+getBounds()+"]";
	}	


}//End InfoOnlyContainer
