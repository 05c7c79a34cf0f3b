/*
 * Callback for reporting how many bytes have been transferred so far.
 */
package ncase.ftp;

public interface FTPListener {
    
    public abstract void ftpSoFar(int bytesSoFar);
}
