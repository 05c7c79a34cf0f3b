package ncase.util;

/**
 * Contains the static String for the build identifier, so we know which build
 * we are talking about.
 */

public class BuildID
{
	public final static boolean isBeta()
	{
		// Returns a constant; it does not read the build string.
		return false;//current build == v5.3.5
	}

	public final static String getBuildID()
	{
		return CURRENT_BUILD;
	}

	private BuildID()
	{
	}

	//PLEASE UPDATE THIS EVERY TIME BEFORE A BUILD
	private final static String CURRENT_BUILD = "5.3.5";
}
