package ncase.query;

import com.mysql.jdbc.Driver;

import ncase.util.NCaseUI;

/**
 * Loads the MySQL JDBC driver on its own thread.
 */
public class MysqlSacrifice extends Thread
{
	public MysqlSacrifice()
	{
		super("Mysql Driver Loader Thread");
	}
	
	public void run()
	{
		// Constructing the driver class loads and registers it with JDBC; doing so here keeps that
		// load off the caller's thread.
		try {
			new Driver();
		} catch (Exception e) {
			NCaseUI.trace("SQLListModel","mysql JDBC driver not loaded",2);
		}
	}
}
