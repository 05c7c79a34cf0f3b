package ncase.hl7;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import ncase.util.NCaseUI;

/** This class implements a socket-to-stream interface using two
 * classes BufferedInputStream and BufferedOutputStream.
 */
public class Hl7Stream {
    /** input stream from host (we check for pending messages)
     */
    private BufferedInputStream in;

    /** output stream to host
     */
    private OutputStream out;

    /** socket connecting us to the host
     */
    private Socket sock;

    /** pending bytes
     */
    private byte[] pushback=null;

    /** Constructs a stream using the given socket.
     * <BR>Pre none
     * <BR>Post a stream ready to send and receive
     * @param sock a connected, unchecked socket
     */
    public Hl7Stream(Socket sock) throws Hl7Exception {
        this.sock=sock;

        // The value is in seconds and defaults to 120; zero or a negative value leaves reads
        // blocking with no timeout.
        int timeout=NCaseUI.getInteger("hl7service.timeout",120);
        if (timeout>0) {
            try {
                // A failure to set the timeout is only printed, so the stream is still built and
                // reads may block.
                sock.setSoTimeout(timeout*1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {

            try {
                sock.setSoTimeout(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        try {
            // Both buffers are 256 KB, so a write reaches the host only when flush is called.
            in=new BufferedInputStream(sock.getInputStream(),1024*256);
            out=new BufferedOutputStream(sock.getOutputStream(),1024*256);
        } catch (IOException ex) {
            throw new Hl7Exception("Hl7Stream.init:"+ex.getMessage());
        }
    }

    /** Sends bytes. Can throw an exception and trigger a disconnect if the
     * pipe breaks.
     * <BR>Pre we are connected, the pipe works
     * @param bytes to send (can be ignored if zero length)
     */
    public void write(byte[] bytes) throws Hl7Exception {
        // pending incoming data is checked for, but any exception raised by
        // the check is ignored
        try{
            // This throw is caught by the empty handler below, so pending input never stops the
            // write.
            if(this.in.available()>0){
                throw new Hl7Exception("Hl7Stream.write: Pending Message");
            }
        }catch(Exception ex){}

        // An empty array returns before flush, so no earlier buffered bytes are pushed out by it.
        if (bytes.length==0) return;

        try {
            out.write(bytes);
            // Flushing on every write sends each message at once instead of waiting for the 256 KB
            // buffer to fill.
            out.flush();
        } catch (Exception ex) {
            throw new Hl7Exception("Hl7Stream.write:"+ex.getMessage());
        }
    }

    /** Returns the number of bytes available.
     * <BR>Pre none
     * <BR>Post number available, including pushed back bytes
     * @return number available, -1 if unknown
     */
    public int getBytesAvailable() {
        // A value of -1 means there is no pushback; it is returned only when the socket count is
        // also unknown.
        int pbd=-1;
        int scd;
        if (pushback!=null) pbd=pushback.length;
        try {
            scd=in.available();
        } catch (Exception ex) {
            return pbd;
        }
        // With pushback of 10 bytes and 5 bytes on the socket the result is 15; if only one is
        // known, that one is returned.
        if (scd<0) return pbd;
        if (pbd<0) return scd;
        return pbd+scd;
    }

    /** push back data
     */
    public void pushBack(byte[] buf,int off,int len) {
        // Any earlier pushback is replaced, not added to, so only the last pushed bytes are kept.
        pushback=new byte[len];
        System.arraycopy(buf,off,pushback,0,len);
    }

    /** Read bytes.
     * <BR>Pre we are connected, the pipe works
     * <BR>Post bytes read
     * @param bytes array filled with bytes (bytes.length set)
     */
    public int read(byte[] bytes) throws Hl7Exception {
        int totDone=0;
        int reqd,done;
        int avail;

        if (pushback!=null) {
            // if the request can be met using the pushback, then read it

            if (bytes.length<=pushback.length) {
                System.arraycopy(pushback,0,bytes,0,bytes.length);
                // The tail beyond the request stays as pushback; for 10 pushed bytes and a 4 byte
                // request, 6 remain.
                done=pushback.length-bytes.length;
                if (done>0) {
                    byte[] pb=new byte[done];
                    System.arraycopy(pushback,bytes.length,pb,0,done);
                    pushback=pb;
                } else {
                    pushback=null;
                }
                return bytes.length;
            }

            // otherwise, unload it and do the requested read
            System.arraycopy(pushback,0,bytes,0,pushback.length);
            totDone=pushback.length;
            pushback=null;

        }

        // This blocks until the whole array is filled, subject to the socket timeout, so callers
        // must size the array exactly.
        while (totDone<bytes.length) {
            try {
                avail=in.available();
            } catch (IOException ex) {
                throw new Hl7Exception("Hl7Stream.read: check size:"+ex);
            }

            reqd=bytes.length-totDone;
            // The read is capped at the bytes already available so it takes what has arrived, but
            // it still blocks when none are available.
            if ((avail>0)&&(avail<reqd)) reqd=avail;

            done=0;
            try {
                done=in.read(bytes,totDone,reqd);
            } catch (IOException ex) {
                throw new Hl7Exception("Hl7Stream.read: failed:"+ex);
            }

            // An end of stream before the array is full is an error, and the bytes already read
            // are lost to the caller.
            if (done<0) {
                throw new Hl7Exception("Hl7Stream.read: eof");
            }

            totDone+=done;
        }
        return bytes.length;
    }

    /** Closes the stream
     * <BR>Pre none
     * <BR>Post stream closed
     */
    public void close() {
        pushback=null;
        try {
            // Flushing before close sends buffered output; errors from it and from close are
            // ignored so close never throws.
            out.flush();
        } catch (Exception ex) {
        }
        try {
            in.close();
            out.close();
        } catch (Exception ex) {
        }

        // Clearing the socket marks the stream closed in toString; the socket itself is not closed
        // here.
        sock=null;
    }

    /** describes the stream
     */
    public String toString() {
        if (sock!=null) {
            return "Hl7Stream["+sock.getInetAddress()+";"+out+"]";
        } else {
            return "Hl7Stream[closed;"+out+"]";
        }
    }

}
