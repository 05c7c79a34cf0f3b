package ncase.util;

/**
 * <b>QueryException</b> implements the basic exception class for queries.
 */
public class QueryException extends Exception {

	private Exception failure=null;

	public QueryException( String s, Exception failure ) {
		super( s );
		this.failure = failure;
	}

	public QueryException( String s ) {
		super( s );
	}

	/**
	 * Only the first line of the message is kept, and only the first line of the wrapped failure,
	 * if one was given. A null message is shown as "CRASH".
	 */
	public String toString() {
		String out = getMessage( );
		if( out == null ) {
			out = "CRASH";
		} else {
			int i;
			i = out.indexOf( "\n" );
			// A newline at index 0 is not trimmed, so the whole text is kept.
			if( i > 0 ) {
				// remove tail if present
				out = out.substring( 0, i );
			}
		}
		if( failure == null ) {
			return( "QueryException:"+out );
		}
		String in = failure.toString();
		int i = in.indexOf( "\n" );
		if( i > 0 ) {
			// remove tail if present
			in = in.substring( 0, i );
		}
		return( "QueryException:"+out+" <<"+in );
	}
}
