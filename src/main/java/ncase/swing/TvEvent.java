package ncase.swing;

import java.util.EventObject;

/**
* Event sent by a TvObject to its TvListeners: 1 scrolled to the frame index
* given, 2 window changed (the ColorBarEvent given), 3 a MIP angle done (the
* Mip given), 4 its colour bar panel was used (the ColorBarEvent given),
* 5 zoomed (the zoom given),
* 6 panned (the pan given).
*/
public class TvEvent extends EventObject {

	private int type;
	private Object params;

	/**
	 * The type is one of the six codes above, and params holds what that type carries, so a
	 * listener casts params according to getType.
	 */
	public TvEvent (int type, Object src, Object params) {
		super(src);
		this.type = type;
		this.params = params;
	}

	public int getType () {
		return type;
	}

	public Object getParams () {
		return params;
	}
}
