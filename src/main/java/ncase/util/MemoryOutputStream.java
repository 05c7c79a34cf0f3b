package ncase.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * MemoryOutputStream is a stream that looks like an in-memory File.
 * This will only do write once the file i sclosed reading it back as a stream
 * is also supported.
*/
public class MemoryOutputStream extends OutputStream {

  /**
   * Data is held in blocks of 512k, so that no single huge byte array
   * has to be allocated.
  */
  public static final int BLOCKSIZE = 512*1024;


  /** The total stream size */
  private int size;

  /** Here we hold the blocks */
  private Vector blocks = new Vector();



  /**
   * Constructor
   */
  public MemoryOutputStream() {
    super();
    size = 0;
  }


  synchronized public void write(int value) throws IOException {
    byte[] newblock;
    // A new block is added when size reaches the end of the last block, for example at size 524288
    // when one block exists.
    if( ((size/BLOCKSIZE)+1) > blocks.size()) {
      newblock = new byte[BLOCKSIZE];
      blocks.addElement(newblock);
    } else {
      newblock = (byte[])blocks.elementAt(size/BLOCKSIZE);
    }
    newblock[size % BLOCKSIZE] = (byte)value;
    size++;
  }

    /** Write an array to the stream */
    public synchronized void write(byte[] buff) throws IOException {
        write(buff,0,buff.length);
    }

  public synchronized void write(byte[] buff, int off, int len) throws IOException {
    int addedLen = 0;
    // Each pass fills the rest of the current block; 600,000 bytes from an empty stream go as
    // 524288 and then 75712.
    while (addedLen<len) {
      byte[] newblock;
      if ( ((size/BLOCKSIZE)+1)  >  blocks.size()) {
        newblock = new byte[BLOCKSIZE];
        blocks.addElement(newblock);
      } else {
        newblock = (byte[])blocks.elementAt(size/BLOCKSIZE);
      }
      int offset = size % BLOCKSIZE;
      int avail = BLOCKSIZE - offset;
      int need = len-addedLen;
      int sz = (avail < need) ? avail : need;
      try {
        System.arraycopy(buff, off+addedLen, newblock, offset, sz);
      } catch(Exception e) {
          break;
      }
      addedLen  += sz;
      size += sz;
    }
  }


  public void flush() throws IOException {
  }

  public void close() throws IOException {
  }

  public byte[] getOutput() {
    // Only size bytes are copied, so the unused tail of the last block is left out.
    byte[] outb = new byte[size];
    int i=0, add=0;
    while (i<blocks.size()) {
        byte[] block = (byte[])blocks.elementAt(i);
        int sz;
        if (add+block.length > size) {
            sz = size-add;
        } else {
            sz = block.length;
        }

        try {
            System.arraycopy(block, 0, outb, add, sz);
            add += sz;
            ++i;
        } catch(Exception e) {
            break;
        }
    }
    return outb;
  }

  /** Copy to a stream */
  public int writeTo(OutputStream out) throws IOException {
      int i=0, added=0;
      while (i<blocks.size()) {
        byte[] block = (byte[])blocks.elementAt(i);
        int sz;
        if (added+block.length > size) {
          sz = size-added;
        } else {
          sz = block.length;
        }
        out.write(block,0,sz);
        added += sz;
        ++i;
      }
      return added;
  }
}
