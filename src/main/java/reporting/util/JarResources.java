package reporting.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries out of a jar file. The jar may be given as a file path or as a
 * "file:" URL path; an entry may be given by its name or by the whole "...jar!/entry" path.
 */
public class JarResources
{
    private String jarFileName;

    public JarResources(String jarFileName)
    {
        // A "file:" URL is turned into a path; "+" is escaped first so it stays a plus instead of
        // being decoded to a space, e.g. "file:/a%20b/c+d.jar" gives "/a b/c+d.jar".
        if (jarFileName.startsWith("file:")) {
            jarFileName = jarFileName.substring(5);
            jarFileName = URLDecoder.decode(jarFileName.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        this.jarFileName = jarFileName;
    }

    /**
     * @return the bytes of the entry, or null if the jar has no such entry
     */
    public byte[] getResource(String name) throws IOException
    {
        // Only what follows the last "!/" is the entry, e.g. "file:/x.jar!/img/a.gif" reads
        // "img/a.gif".
        int bang = name.lastIndexOf("!/");
        if (bang >= 0)
            name = name.substring(bang+2);
        ZipFile zf = new ZipFile(jarFileName);
        try {
            ZipEntry ze = zf.getEntry(name);
            if (ze == null)
                return null;
            InputStream in = zf.getInputStream(ze);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        finally {
            // The jar is closed on every path, a missing entry included.
            zf.close();
        }
    }
}
