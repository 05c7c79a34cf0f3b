package com.zalrovia;

/**MsgCheckerListener - to broadcast the message found*/
public interface MsgCheckerListener
{
	/**Fire if any message qualify the find*/
	public void messageFound(String filename, String filepath);

	/**Fire if all scan job is done*/
	public void searchDone();
}
