package ncase.util;

/**
 *	Image ordering preference.
 * 
 */
public class OrderPreference {
    /**
     *	Unordered images.
     */
    public static final int UNORDERED = 0;

    /**
     *	Order by Instance Number.
     *	Eg, [0x0020],[0x0013]
     */
    public static final int INSTANCE_NUMBER = 1;

    /**
     *	Order by Instance Time.
     *	Eg, [0x0008],[0x0032]	for SCImages
     */
    public static final int INSTANCE_TIME = 2;

    /**
     *	Order by Image Index.
     *	Eg, [0x0054],[0x1330]
     */
    public static final int IMAGE_INDEX = 3;

    /**
     *	Order by Image Position.
     *	Eg, [0x0020],[0x0032]
     */
    public static final int IMAGE_POSITION = 4;

    /**
     *	Order by Slice Location.
     *	Eg, [0x0020],[0x1041]
     */
    public static final int SLICE_LOCATION = 5;

    /**
     * The type of order requested
     */
    public int preference = UNORDERED;

// ----------------------------------------
	/**
	 *	Create an default OrderPreference with UNORDERED value
	 */
	public OrderPreference() {
		// preference is not checked against the constants, so any int can be stored and toString
		// prints it as a number.
		preference = UNORDERED;
	}

// ----------------------------------------
	/**
	 *	Create an OrderPreference with a specific preference type.
	 */
	public OrderPreference(int preference) {
		this.preference = preference;
	}

// ----------------------------------------
	/**
	 *	Set the preference type to a specific value
	 */
	public void setPreference(int preference) {
		this.preference = preference;
	}

// ----------------------------------------
	/**
	 *	Get the preference type
	 */
	public int getPreference() {
		return preference;
	}

// ----------------------------------------
	/**
	 *	Print out a string to describe this preference
	 */
	public String toString() {
		return "OrderPreference[" + preference + "]";
	}

// ----------------------------------------
}
