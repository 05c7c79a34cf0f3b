package ncase.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class will output an uncompressed stream from an incoming compressed stream.
 * The class relies on Java Runtime exec() function to call in gunzip (or uncompress).
 */
public class ZCatInputStream extends BufferedInputStream{

	private InputStream inflated = null;
	private boolean closed = false;
	private File unzFile;

	public int read() throws IOException{
		byte[] one=new byte[1];
		int r=read(one,0,1);
		return r<=0 ? -1 : (one[0]&0xff);
	}

	public ZCatInputStream(InputStream s){
		super(s);
		// Wrapping one ZCatInputStream in another only prints a stack trace; construction still
		// goes ahead.
		if(s instanceof ZCatInputStream){
			try{
				//try to make an exception to get a stack trace
				int i=1/0;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On the first call the whole compressed input is written to a temp .Z file,
	 * uncompressed by an external process, and the result is opened for reading.
	 * All reads are then served from the uncompressed file.
	 */
    public int read(byte[] buffer, int offset, int len) throws IOException{
		if(closed) throw new IOException("ZCatStream is closed");
		// The first read does all the work: it copies the input to a temp file, runs the external
		// tool and opens the result. Later reads go straight to that file.
		if(inflated==null){

			//write to a temp stream
			String tmpDir="";
			if("/".equals(NCaseUI.getFileSeparator())) tmpDir="/tmp/";
			else tmpDir="C:\\WINDOWS\\Temp\\";
			String tmpFileName=""+System.currentTimeMillis();
			// The path is capped at about 25 characters by cutting the leading digits off the
			// millisecond timestamp. Two streams opened in the same millisecond would need the same
			// temp file, and the second one fails.
			if(tmpDir.length()+tmpFileName.length()+2>25){
				tmpFileName=tmpFileName.substring(25-(tmpDir.length()+2));
			}
			new File(tmpDir);
			File z=new File(tmpDir+tmpFileName+".Z");
			if(!z.createNewFile()) throw new IOException("Cannot create temp file "+z.getPath());
			BufferedOutputStream bStream=new BufferedOutputStream(new FileOutputStream(z));
			byte b[]=new byte[4096];
			try{
				int size=-1;
				int n=0;
				// A read that returns 0 writes nothing. Only -1 or an EOFException ends the copy.
				while (-1!=(size=in.read(b, 0,b.length))) {
					if(size>0)bStream.write(b, 0,size);
					n+=size;
				}
			}
			catch(EOFException e){
				// end of input reached
			}
			bStream.flush();
			bStream.close();
			//read from an "uncompress" of the temp stream
			Process p=null;
			BufferedInputStream inErr=null;
			BufferedInputStream pin=null;

			String filePath=z.getPath();
			String cmd[] = new String[]{"gunzip",filePath};
			try{
				p=Runtime.getRuntime().exec(cmd);
				inErr= new BufferedInputStream(p.getErrorStream());
				pin=new BufferedInputStream(p.getInputStream());
			}
			catch(Exception e){
				// The tool is switched to uncompress only when the launch error text contains "not
				// found". Any other launch failure becomes an IOException.
				if(e.toString().indexOf("not found")>=0){
							cmd = new String[]{"uncompress",filePath};
					try{
						p=Runtime.getRuntime().exec(cmd);
						inErr= new BufferedInputStream(p.getErrorStream());
						pin=new BufferedInputStream(p.getInputStream());
					}
					catch(Exception f){
						throw new IOException(".Z file needs uncompress=>"+f);
					}
				}
				else throw new IOException(".Z file needs uncompress=>"+e);
			}
			b = new byte[4096];
			int n=0;

			// This drains stderr and stdout while either one reports bytes available, so the child
			// process does not block on a full pipe. Stderr is echoed to the console. The loop can
			// end early if the child has not written anything yet.
			while(inErr!=null && ((inErr.available()>0) || (pin.available()>0))){
				int avail = inErr.available();
				int pavail = pin.available();
				if(avail>0){
					b = new byte[avail];
					inErr.read(b,0,avail);
					System.out.println(new String(b));
				}
				if(pavail>0){
					b = new byte[pavail];
					//drain the process output
					n+= pin.read(b,0,pavail);
				}
			}
			//allow other procs to catch up
			try{
				//wait for error and other streams to catch up
				Thread.sleep(2000);
			}
			catch(Exception e2){}

			// If waitFor is interrupted, the status stays -1 and the check below fails the read.
			int runtimeStatus=-1;
			try{
				runtimeStatus=p.waitFor();
			}
			catch(Exception e){
				NCaseUI.trace("ZCatInputStream","Uncompress exception:"+e,2);
			}
			//an exit status of 2 (warnings) is still accepted
			if(runtimeStatus!=0 && runtimeStatus!=2){
				closed = true;
				throw new IOException("Uncompress failed("+runtimeStatus+")");
			}
			// The tool replaces "name.Z" with "name", so the uncompressed file is the temp path
			// with ".Z" cut off.
			int zIndex=filePath.lastIndexOf(".Z");
			unzFile = new File(filePath.substring(0,zIndex));
			inflated = new BufferedInputStream(new FileInputStream(unzFile));
		}
		return inflated.read(buffer, offset, len);
	}

	/**
	 * This deletes the uncompressed temp file. Each step is wrapped so that close works even if
	 * nothing was ever read and the fields are still null.
	 */
	public void close()throws IOException{
		try{inflated.close();}catch(Exception e){}
		try{unzFile.delete();}catch(Exception e){}
		closed=true;
		unzFile=null;
		inflated=null;
		super.close();
	}

}
