/*
 * Keyed value store for one sequence item, also Dicomizable.
 */
package ncase.util;

public interface SequenceItem extends Dicomizable
	{
	public void put( String key, Object value );
	public Object get( String key );
	public int size();
	}
