package ncase.swing.colour;

/**
 * <qh1>Description:</qh1>
 * Class for communication between ColorBarLimit and its listeners.
 */
public class ColorBarEvent 
	{
	/**
	 * Null event
	 */
	public final static int NULL_EVENT             = 0;
	/**
	 * The color bar changed
	 */
	public final static int COLOR_BAR_CHANGE = 1;
	/**
	 * A new ColorModel was set
	 */
	public final static int COLOR_MODEL_CHANGE = 2;
	/**
	 * Set when levels changed
	 */
        public final static int WINDOW_LEVEL_CHANGE  = 3;
	/**
	 * Set when selected bar changes
	 */
        public final static int SELECTED_BAR_CHANGE  = 4;
	/**
	 * Set when window was selected
	 */
        public final static int WINDOW_SELECTION     = 5;
	/**
	 * Set when menu was selected
	 */
        public final static int MENU_SELECTED        = 6;
	/*
	 * Use absolute levels
	 */
        public final static int ABSOLUTE_LEVELS        = 7;
	/*
	 * Use percentages
	 */
        public final static int PERCENTAGE        = 8;
	/**
	 * Set when the number of bars changes
	 */
        public final static int NUMBER_OF_BARS       = 9;

        /** This event type */
        public int    eventType;
        /** The object who called the event */
        public Object eventSource;
        /** If bars were selected */
        public boolean windowSelected;

        /** x coordinate of the mouse, for a right mouse button press */
        public int x;
        /** y coordinate of the mouse, for a right mouse button press */
        public int y;

        /**
         * Used for right-click menu events that need the mouse position; windowSelected stays
         * false.
         */
        public ColorBarEvent(Object src, int type, int x, int y)
                {
                eventSource = src;
                eventType   = type;
		this.x = x;
		this.y = y;
                }

        /**
         * Used when the selection flag matters; x and y stay 0.
         */
        public ColorBarEvent(Object src, int type, boolean selectSet)
                {
                eventSource    = src;
                eventType      = type;
                windowSelected = selectSet;
                }

        public ColorBarEvent(Object src, int type)
                {
                // Plain event with no selection and no position.
                this(src, type, false);
                }

        public String toString()
                {
                // Types without a case below keep only the numeric tag, for example
                // "ColorBarEvent[1]".
                String desc = "ColorBarEvent["+eventType+"]";
                switch (eventType)
                        {
                        case COLOR_MODEL_CHANGE:
                                desc += ".ColorModelChange";
                                break;
                        case WINDOW_LEVEL_CHANGE:
                                desc += ".WindowLevelChange";
                                break;
                        case SELECTED_BAR_CHANGE:
                                // eventSource must be non-null for this type and WINDOW_SELECTION,
                                // or toString throws.
                                desc += ".SelectedBarChange to " + eventSource.toString();
                                break;
                        case WINDOW_SELECTION:
                                desc += ".SelectedWindow on " + eventSource.toString();
                                break;
                        default:
                                // do nothing
			}
                return desc;
                }
        }
