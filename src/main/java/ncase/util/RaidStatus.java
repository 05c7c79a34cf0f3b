/*
 * Runs "tw_cli info c<unit>" once at construction, keeps each line of its output, and addToProps
 * later copies those lines into a Hdr.
 */
package ncase.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Captures the output of "tw_cli info c&lt;unit&gt;" as the RAID controller status.
 */
public class RaidStatus {

	private int unit;
	private String status[];

	public RaidStatus() {
		this( 0 );
	}

	public RaidStatus( int unit ) {
		this.unit = unit;

		String cmd[] = {
			"tw_cli",
			"info",
			"c"+unit
		};
		BufferedReader d;
		String s;
		Vector v = new Vector();
		Process p;
		try {
			// If the command cannot start, the caught exception leaves the vector empty, so status
			// becomes a zero-length array and addToProps adds nothing.
			p = Runtime.getRuntime().exec( cmd );
			if( p != null ) {
				d = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
				while( (s = d.readLine()) != null ) {
					v.addElement( s );
				}
				p.destroy();
			}
		} catch( Exception E ) {
			// status stays empty
		}
		status = new String[v.size()];
		for( int i=0; i<status.length; i++ ) {
			status[i] = (String)v.elementAt(i);
		}
	}

	public void addToProps( Hdr hdr ) {
		for( int i=0; i<status.length; i++ ) {
			// Each line gets its own indexed key; for unit 0, the third line is stored under
			// "Raid[0].status[2]".
			hdr.put( "Raid["+unit+"].status["+i+"]", status[i] );
		}
	}
}
