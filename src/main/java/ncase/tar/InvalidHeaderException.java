package ncase.tar;

import java.io.IOException;

/**
 * Signals an invalid archive header.
 */
public class InvalidHeaderException
    extends IOException
{
    /**
     * Constructor.
     */
    public InvalidHeaderException()
    {
        super();
    }
    

    /**
     * Constructor.
     *
     * @param s A description of the error.
     */
    public InvalidHeaderException(String s)
    {
        super(s);
    }

}
