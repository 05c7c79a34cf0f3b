package ncase.tar;

/**
 * Hears the name of each entry as a TarArchive lists its contents.
 */
public interface TarProgressDisplay
{
    /**
     * Called with the name of each entry in turn while an archive is listed.
     */
    public void showTarProgressMessage(String message);
}
