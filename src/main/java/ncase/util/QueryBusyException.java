package ncase.util;

/**
 * <b>QueryBusyException</b> is thrown when a query connection is already in use.
 */
public class QueryBusyException extends QueryException {

	public QueryBusyException() {
		// The message is fixed, so every instance reads "Connection in use".
		super( "Connection in use" );
	}

	public String toString() {
		return( "QueryBusyException:"+getMessage() );
	}
}
