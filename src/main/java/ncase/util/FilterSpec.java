package ncase.util;

/**
 * Represents a filter description.<br>
 * <table>
 * <tr><th>Variable</th><th>What</th><th>Data type and meaning</th></tr>
 * <tr><th>name</th><th>description</th><td>{@link java.lang.String String}: text</td></tr>
 * <tr><th>group</th><th>used for grouping</th><td>{@link java.lang.String String}: group code</td></tr>
 * <tr><th>icon</th><th>a describing icon</th><td>{@link java.lang.String String}: url to icon image</td></tr>
 * </table>
 */
public class FilterSpec {

	/**
	 * A description (text) of the filter encoded by this {@link FilterSpec} instance.
	 */
	public String name;
	/**
	 * A group code that can be used to group {@link FilterSpec}s together under a common
	 * header.
	 */
	public String group;
	/**
	 * An URL to an image that can be used to describe the {@link FilterSpec}.
	 */
	public String icon;

	/**
	 * Constructs a filter spec.
	 * 
	 * @param name description of filter
	 * @param icon url to an icon, may be <tt>null</tt>
	 * @param group a group identifier
	 */
	public FilterSpec(String name, String icon, String group) {
		// The icon may be null; toString then prints the word "null" in its place.
		this.name = name;
		this.icon = icon;
		this.group = group;
	}

	public String toString() {
		// Order here is group, name, icon, which differs from the constructor's argument order of
		// name, icon, group.
		return "FilterSpec<"+group+","+name+","+icon+">";
	}
}
