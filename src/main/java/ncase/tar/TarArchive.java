package ncase.tar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ImageFile;

/**
 * Reads a tar archive (a CD or tape backup) from a stream, once through. The format is handed on
 * to Apache commons-compress.
 */
public class TarArchive
{
    /**
     * getDataFile and listContents read to the end of the stream, so a later lookup on the same
     * archive finds nothing.
     */
    protected TarArchiveInputStream tarIn;
    protected TarProgressDisplay progressDisplay;

    public TarArchive(InputStream inStream)
    {
        tarIn = new TarArchiveInputStream(inStream);
    }

    public void setTarProgressDisplay(TarProgressDisplay display)
    {
        progressDisplay = display;
    }

    /**
     * The next entry, or null at the end of the archive.
     * @throws InvalidHeaderException when the next header is not a tar header
     */
    public TarArchiveEntry getNextEntry() throws IOException
    {
        try
        {
            return tarIn.getNextEntry();
        }
        catch (IOException e)
        {
            // Every read failure is reported as InvalidHeaderException, keeping only the message.
            throw new InvalidHeaderException(e.getMessage());
        }
    }

    /**
     * Tells the progress display the name of every entry.
     */
    public void listContents() throws IOException
    {
        TarArchiveEntry entry;
        while ((entry = getNextEntry()) != null)
        {
            if (progressDisplay != null)
                progressDisplay.showTarProgressMessage(entry.getName());
        }
    }

    public void closeArchive() throws IOException
    {
        tarIn.close();
    }

    /**
     * The image of an entry: a DICOM file (gzipped or not), or an image whose header is in the
     * entry name or name.hd and whose pixels are in name.dt. Such a pair is copied to a
     * temporary folder and read from there as a local file.
     */
    public DataFile getDataFile(String name) throws Exception
    {
        byte[] single = null;
        byte[] header = null;
        byte[] data = null;
        String headerName = name;
        TarArchiveEntry entry;
        // The whole archive is read, since the .hd and .dt entries can come in any order. A later
        // entry with the same name replaces an earlier one.
        while ((entry = getNextEntry()) != null)
        {
            String n = entry.getName();
            if (n.equals(name))
                single = readEntry();
            else if (n.equals(name + ".hd"))
            {
                header = readEntry();
                headerName = n;
            }
            else if (n.equals(name + ".dt"))
                data = readEntry();
        }
        // A .dt entry without a header falls through to the DICOM path, which throws unless the
        // entry itself was found.
        if (data != null && (header != null || single != null))
        {
            // createTempFile reserves a unique name; deleting that file and making a directory of
            // the same name gives a fresh folder.
            File dir = File.createTempFile("tar", "");
            dir.delete();
            dir.mkdirs();
            // Registered before the files, and deleteOnExit deletes in reverse order, so the files
            // go before the folder.
            dir.deleteOnExit();
            // The header is written under its .hd name when found, else under the entry name, and
            // the image is opened through it.
            File hd = write(dir, headerName, (header != null) ? header : single);
            write(dir, name + ".dt", data);
            return new ImageFile("file:" + hd.getAbsolutePath());
        }
        if (single == null)
            throw new FileNotFoundException("TarArchive: no entry " + name);
        return new DicomFile(single, true);
    }

    /**
     * An ADAC image entry; a name ending in ".z" is gunzipped.
     */
    public DataFile getAdacDataFile(String name) throws IOException
    {
        TarArchiveEntry entry;
        while ((entry = getNextEntry()) != null)
        {
            if (entry.getName().equals(name))
            {
                byte[] bytes = readEntry();
                // Only names ending in ".z" are gunzipped; other entries are passed on as read.
                if (name.endsWith(".z"))
                    bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
                return new AdacFile(name, bytes);
            }
        }
        throw new FileNotFoundException("TarArchive: no entry " + name);
    }

    private byte[] readEntry() throws IOException
    {
        // TarArchiveInputStream ends the read at the end of the current entry.
        return tarIn.readAllBytes();
    }

    private File write(File dir, String name, byte[] bytes) throws IOException
    {
        // Only the last path element is kept, so entries from subfolders land directly in dir.
        File f = new File(dir, new File(name).getName());
        FileOutputStream out = new FileOutputStream(f);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
        f.deleteOnExit();
        return f;
    }
}
