/*
 * Serves a slice of a log file as bytes, driven by a query string. loadLog parses the from, size
 * and top parameters after the '?', after first calling setLogPath, which locates and caches the
 * log file path. It then hands them to loadLogInBytes, which reads the file in 2048-byte blocks,
 * either forward from the start or backward from the end. It keeps the lines whose index falls
 * between from and from+size-1 and wraps them in marker lines. Every failure path returns the same
 * single marker line instead of throwing.
 */
package com.zalrovia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ncase.util.NCaseUI;

public class LogInfo {

    private static final String SEPARATOR = System.getProperty("file.separator");
    /**
     * Set only once a candidate file has been found, so a failed search is repeated on the next
     * setLogPath call.
     */
    private static boolean INITIAL = false;
    /**
     * Absolute path of the chosen log file; it stays null until setLogPath succeeds, and
     * loadLogInBytes returns the empty-result marker while it is null.
     */
    private static String LOGPATH = null;

    /**
     * Returns the index of the first newline byte (10) in buff from start up to but not including
     * end, or -1 if that range holds none.
     */
    private static int nextReturn(byte buff[], int start, int end)
    {
        for(int i = start; i < end; i++)
            if(buff[i] == 10)
                return i;

        return -1;
    }

    /**
     * Scans backward from end down to index 0 inclusive for a newline byte; an end of -1 returns
     * -1 at once.
     */
    private static int lastReturn(byte buff[], int end)
    {
        for(int i = end; i >= 0; i--)
            if(buff[i] == 10)
                return i;

        return -1;
    }

    /**
     * Tries each candidate in order and keeps the first that is an existing regular file; relative
     * names resolve against the process working directory. Once one is found, later calls return
     * true without touching the file system.
     */
    private static boolean setLogPath()
    {
        if(!INITIAL)
        {
            // The first candidate is whatever NCaseUI.getString yields for the errorlog key, with
            // server.log passed as its second argument.
            File f = new File(NCaseUI.getString("errorlog", "server.log"));
            if(f.isFile())
            {
                LOGPATH = f.getAbsolutePath();
                INITIAL = true;
                return true;
            }
            f = new File("wrapper.log");
            if(f.isFile())
            {
                LOGPATH = f.getAbsolutePath();
                INITIAL = true;
                return true;
            }
            f = new File("logs/server.log");
            if(f.isFile())
            {
                LOGPATH = f.getAbsolutePath();
                INITIAL = true;
                return true;
            }
            f = new File("/opt/jaltetia/server.log");
            if(f.isFile())
            {
                LOGPATH = f.getAbsolutePath();
                INITIAL = true;
                return true;
            }
            f = new File("/opt/jaltetia/logs/server.log");
            if(f.isFile())
            {
                LOGPATH = f.getAbsolutePath();
                INITIAL = true;
                return true;
            } else
            {
                System.out.println("LogInfo cannot find a log file");
                // INITIAL is still false here, so the result is false and the search runs again on
                // the next call.
                return INITIAL;
            }
        } else
        {
            return INITIAL;
        }
    }

    /**
     * Lines are numbered from the start of the file when totail is true, and from the end (0 is
     * the last line) when it is false; either way they are returned in file order. Empty lines are
     * counted but not emitted, and a trailing carriage return is stripped from each line.
     */
    public static byte[] loadLogInBytes(int fromline, int offset, boolean totail)
    {
        if(LOGPATH != null)
            try
            {
                RandomAccessFile rf = new RandomAccessFile(LOGPATH, "r");
                StringBuffer sb = null;
                int bufsize = 2048;
                if(!totail)
                {
                    // read the file backwards, block by block, from the end
                    ArrayList alllines = new ArrayList();
                    // len is the file offset of the block about to be read; it moves back one
                    // block per pass.
                    long len = rf.length();
                    byte buff[] = null;
                    int totalline = 0;
                    int totoffset = fromline + offset;
                    int linestart = 0;
                    int lineend = 0;
                    int totalbufread = 0;
                    String oldline = "";
                    do
                    {
                        len -= bufsize;
                        // The last pass reads only what is left before the file start. Example:
                        // for a 3000-byte file the first pass reads bytes 952..2999; then len
                        // becomes -1096, so bufsize shrinks to 952 and bytes 0..951 are read.
                        if(len < 0L)
                        {
                            bufsize += len;
                            len = 0L;
                        }
                        buff = new byte[bufsize];
                        rf.seek(len);
                        long read = 0L;
                        if((read = rf.read(buff)) > -1L)
                        {
                            // totalbufread is the index of the last byte read; each line is found
                            // by searching back from linestart for the newline before it.
                            totalbufread = (int)read - 1;
                            // the newline that ends the file starts no line of its own
                            if(len + read == rf.length() && buff[totalbufread] == '\n')
                                totalbufread--;
                            lineend = 0;
                            for(linestart = totalbufread; (lineend = lastReturn(buff, linestart)) > -1 && totalline < totoffset; totalline++)
                            {
                                if(totalline >= fromline && (lineend != linestart || oldline.length() > 0))
                                {
                                    // Bytes lineend+1..linestart form the front of the line, and
                                    // oldline, carried from the block after this one, forms its
                                    // end.
                                    String line = (new StringBuffer()).append(new String(buff, lineend + 1, linestart - lineend)).append(oldline).toString();
                                    if(line.endsWith("\r"))
                                        line = line.substring(0, line.length() - 1);
                                    alllines.add(line);
                                }
                                oldline = "";
                                // The next search starts just before this newline so that it is
                                // not found again.
                                linestart = lineend - 1;
                            }

                            // At the file start, the bytes before the first newline form the first
                            // line, which has no newline in front of it.
                            if(len == 0L && linestart > -1 && totalline < totoffset)
                            {
                                if(totalline >= fromline)
                                {
                                    String line = (new StringBuffer()).append(new String(buff, 0, linestart + 1)).append(oldline).toString();
                                    if(line.endsWith("\r"))
                                        line = line.substring(0, line.length() - 1);
                                    alllines.add(line);
                                }
                                totalline++;
                            }

                            // Bytes before the earliest newline in this block belong to a line
                            // that starts in an earlier block, so they are carried into the next
                            // pass.
                            if(linestart > -1)
                                oldline = new String(buff, 0, linestart + 1);
                            else
                                oldline = "";
                        }
                        // Reaching the file start before enough lines were counted adds a marker;
                        // because the list is reversed on output, that marker comes out first.
                        if(len == 0L && totalline < totoffset)
                            alllines.add("$TI$");
                    } while(len > 0L && totalline < totoffset);
                    sb = new StringBuffer();
                    // A list that is empty or holds only that marker yields just the empty-result
                    // marker line.
                    if(alllines.isEmpty() || alllines.size() == 1 && alllines.get(0).toString().equals("$TI$"))
                    {
                        sb.append("$REQUESTISOUTOFDATESETKONG$\n");
                    } else
                    {
                        totalbufread = alllines.size() - 1;
                        if(fromline == 0)
                            sb.append("$HD$\n");
                        // Lines were collected last-first, so walking the list backward restores
                        // file order.
                        for(int i = totalbufread; i >= 0; i--)
                            sb.append((new StringBuffer()).append(alllines.get(i).toString()).append("\n").toString());

                        sb.append("$WAN$\n");
                    }
                    alllines = null;
                } else
                {
                    byte buff[] = new byte[bufsize];
                    int totalline = 0;
                    int totoffset = fromline + offset;
                    String line = "";
                    String oldline = "";
                    ArrayList alllines = new ArrayList();
                    int totalbufread = 0;
                    int linestart = 0;
                    int lineend = 0;
                    // The read happens before the line-count test, so when the loop stops because
                    // enough lines were counted, totalbufread holds a byte count rather than -1.
                    while((totalbufread = rf.read(buff)) > -1 && totalline < totoffset) 
                    {
                        lineend = 0;
                        for(linestart = 0; (lineend = nextReturn(buff, linestart, totalbufread)) > -1 && totalline < totoffset; totalline++)
                        {
                            if(totalline >= fromline && (lineend != linestart || oldline.length() > 0))
                            {
                                // oldline holds the tail of the previous block, which is the start
                                // of this line.
                                line = (new StringBuffer()).append(oldline).append(new String(buff, linestart, lineend - linestart)).toString();
                                if(line.endsWith("\r"))
                                    line = line.substring(0, line.length() - 1);
                                alllines.add(line);
                            }
                            oldline = "";
                            linestart = lineend + 1;
                        }

                        // Bytes after the last newline in the block are carried forward as the
                        // start of the next line.
                        if(linestart < totalbufread)
                            oldline = new String(buff, linestart, totalbufread - linestart);
                        else
                            oldline = "";
                    }
                    sb = new StringBuffer();
                    if(alllines.isEmpty())
                        sb.append("$REQUESTISOUTOFDATESETKONG$\n");
                    else
                    {
                        // Reaching end of file short of the requested count puts a marker ahead of
                        // the header marker.
                        if(totalbufread == -1 && totalline < totoffset)
                            sb.append("$TI$\n");
                        totalbufread = alllines.size();
                        if(fromline == 0)
                            sb.append("$HD$\n");
                        for(int i = 0; i < totalbufread; i++)
                            sb.append((new StringBuffer()).append(alllines.get(i).toString()).append("\n").toString());

                        sb.append("$WAN$\n");
                    }
                    alllines = null;
                    line = null;
                    oldline = null;
                }
                rf.close();
                rf = null;
                // getBytes with no argument uses the platform default charset, as do the
                // byte-to-String conversions above.
                return sb.toString().getBytes();
            }
            catch(FileNotFoundException fe) { }
            catch(IOException e) { }
            catch(Exception e) { }
        // Reached when LOGPATH is null or any exception is thrown while reading.
        return (new String("$REQUESTISOUTOFDATESETKONG$\n")).getBytes();
    }

    /**
     * The url must contain a '?'; the parameters after it are split on '&' and then on '='. Keys
     * are compared in lower case, a non-numeric from or size value makes the method return null,
     * and parameters that are absent stay at -1. A top parameter with any value other than true
     * switches to reading from the end.
     */
    public static byte[] loadLog(String url)
    {
        if(url != null && url.length() > 0)
        {
            // The result is not checked; if no file was found, LOGPATH stays null and
            // loadLogInBytes returns the marker.
            setLogPath();
            String query = null;
            // A trailing '&' lets the loop below pick up the last pair too, since each pair is cut
            // at the next '&'.
            if(!url.endsWith("&"))
                query = (new StringBuffer()).append(url).append("&").toString();
            else
                query = url;
            String pair = null;
            int linestart = -1;
            int offset = -1;
            boolean totail = true;
            int qlen = -1;
            if((qlen = query.indexOf("?")) > -1)
            {
                for(query = query.substring(qlen + 1); (qlen = query.indexOf("&")) > -1;)
                {
                    pair = query.substring(0, qlen);
                    query = query.substring(qlen + 1);
                    // Pairs without '=' are dropped.
                    if((qlen = pair.indexOf("=")) > -1)
                    {
                        String key = pair.substring(0, qlen).toLowerCase();
                        String value = pair.substring(qlen + 1);
                        if(key.equals("from"))
                        {
                            try
                            {
                                linestart = Integer.parseInt(value);
                            }
                            catch(Exception ex)
                            {
                                return null;
                            }
                        } else
                        if(key.equals("size"))
                        {
                            try
                            {
                                offset = Integer.parseInt(value);
                            }
                            catch(Exception ex)
                            {
                                return null;
                            }
                        } else
                        if(key.equals("top") && !value.equals("true"))
                        {
                            totail = false;
                        }
                    }
                    pair = null;
                }

                // Example: log?from=0&size=50 leaves from=0&size=50& after the '?' and calls
                // loadLogInBytes(0, 50, true).
                return loadLogInBytes(linestart, offset, totail);
            }
        }
        // A null or empty url, or one with no '?', returns the empty-result marker.
        return (new String("$REQUESTISOUTOFDATESETKONG$\n")).getBytes();
    }
}
