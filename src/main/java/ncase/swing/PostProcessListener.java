package ncase.swing;

import ncase.util.Hdr;

/**
 * Interface PostProcessListener
 *
 */
public interface PostProcessListener {

	/**
	 * Post process the data described by the header
	 */
	void postProcess(Object src, Hdr header);
}
