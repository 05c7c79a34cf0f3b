package ncase.swing.colour;

/**
 * ColorBarEventListener is used for the communication
 * between ColorBarLimit and its listeners.<br>
 * Note that <b>source</b> contains the source of the event
 */
public interface ColorBarEventListener

{

	/** Event when colorbar with specified colormap changed */
        public void colorBarChange(ColorBarEvent evt);

	
}
