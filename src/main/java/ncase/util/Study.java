/*
 * Manages a study held as a directory of header files: files.hd with the image counters,
 * patient_details.hd, and one imageN.hd per image, plus an HTML list of entries. initStudy must
 * run before the counters are read or images are added, since it loads the files.hd and
 * patient-details headers. addDataFile either writes a new numbered image or queues a single frame
 * onto an existing series. Queued frames stay on the cached DataFile until combineDfl merges them
 * by slice location, which flush and getCurrentDataFile trigger. The static helpers group
 * DataFiles into studies by a UID, building one from patient and study fields when none is stored.
 */
package ncase.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

public class Study {
	private String path=null;
	private Hdr filesHdr,patientDetailsHdr;
	/**
	 * The cache fields hold one entry each. cachedFile and cachedHdr remember the last header read
	 * by getStudyHdrFile. cachedData and cachedDfl hold the "file:" path and object of the image
	 * last added or appended to.
	 */
	private String cachedFile;
	private Hdr cachedHdr;
	private String cachedData;
	private DataFile cachedDfl;

	public Study(String pathToStudy) {
		path=pathToStudy;
	}

	/**
	 * Get a study identifier (Doesn't matter what it looks like as long as it is unique)
	 * @param dfl a DataFile to check
	 */
	static public String getStudyUID(DataFile dfl) {
		// Uses the stored study UID if present. Otherwise it joins the low 24 bits of the hashes
		// of patient id, name, study id and date, each looked up by tag and then by a plain key
		// with a default, so equal inputs give an equal UID.
		String uid=dfl.getString("[0x0020][0x000d]");
		if(uid==null) {
			uid=DicomDict.COMPANY
				+"."+
				(dfl.getString("[0x0010][0x0020]",dfl.getString("patient id","0")).hashCode()&0xffffff)
				+"."+
				(dfl.getString("[0x0010][0x0010]",dfl.getString("name","N")).hashCode()&0xffffff)
				+"."+
				(dfl.getString("[0x0020][0x0010]",dfl.getString("study","S")).hashCode()&0xffffff)
				+"."+
				(dfl.getString("[0x0008][0x0020]",dfl.getString("date","0")).hashCode()&0xffffff);
			}
		return uid;
		}

	static public boolean isOneStudy(DataFile[] dfls) {
		try {
			String uid0=getStudyUID(dfls[0]);
			if(uid0==null) return dfls.length==1;
			// Returns false at the first file whose UID differs. When every UID matches, elementAt
			// or the array index runs past the end and throws, and the catch turns that into true.
			// An empty input or a single file also ends in true.
			int i=1; while(uid0.equals(getStudyUID(dfls[i++])));
			return false;
			}
		catch(Exception e) { return true; }
		}
	static public boolean isOneStudy(Vector vfls) {
		try {
			String uid0=getStudyUID((DataFile)vfls.elementAt(0));
			if(uid0==null) return vfls.size()==1;
			int i=1; while(uid0.equals(getStudyUID((DataFile)vfls.elementAt(i++))));
			return false;
			}
		catch(Exception e) { return true; }
		}
	/**
	 * check if the DataFiles are likely to be a CT "axial" or "helical" scan
	 */
	static public boolean isAxialData(Vector dfls) {
		if(dfls==null || dfls.size()<1) return false;
		int it=0;
		try {
			do {
				DataFile dfl=(DataFile)dfls.elementAt(it++);
				int imgtyp=dfl.getInteger("image type");
				// Types 5, 9 and 15 keep the scan going. Any other type returns false, and running
				// past the last element throws, which the catch reports as true.
				if(imgtyp==5 || imgtyp==9 || imgtyp==15) continue; // Axial, Gated Axial, Dynamic Axial
				return false;
				}
			while(true);
			}
		catch(Exception e) { return true; }
		}

	public boolean initStudy() throws IOException {
		return initStudy(null,null);
		}
	public boolean initStudy(String listEntry) throws IOException {
		return initStudy(null,listEntry);
		}
	public boolean initStudy(Hdr dfl) throws IOException {
		return initStudy(dfl,null);
		}
	public boolean initStudy(Hdr dfl,String listEntry) throws IOException {
		if(path==null) throw new IOException("Study: null path");
		String pt; if(path.startsWith("file:")) pt=path.substring(5); else pt=path;
		boolean created=false;
		File std=new File(pt);
		// Don't create new studies unless specified
		if(!std.isDirectory() && dfl==null && listEntry==null)
			throw new FileNotFoundException("No such study "+pt);
		if(std.mkdir()) created=true;
		// A new files.hd starts every counter at 0. getNumImages and addDataFile parse "number of
		// images" from it.
		String pf=pt+"/files.hd"; File fspf=new File(pf);
		if(!fspf.exists()) {
			FileWriter fspfWriter=new FileWriter(pf);
			BufferedWriter fspfOut=new BufferedWriter(fspfWriter);
			fspfOut.write("current curve:=0"); fspfOut.newLine();
			fspfOut.write("current filetype:=0"); fspfOut.newLine();
			fspfOut.write("current image:=0"); fspfOut.newLine();
			fspfOut.write("current list:=0"); fspfOut.newLine();
			fspfOut.write("current roi:=0"); fspfOut.newLine();
			fspfOut.write("current text:=0"); fspfOut.newLine();
			fspfOut.write("number of curves:=0"); fspfOut.newLine();
			fspfOut.write("number of images:=0"); fspfOut.newLine();
			fspfOut.write("number of lists:=0"); fspfOut.newLine();
			fspfOut.write("number of rois:=0"); fspfOut.newLine();
			fspfOut.write("number of texts:=0"); fspfOut.newLine();
			fspfOut.flush();
			fspfOut.close();
			created=true;
			}
		filesHdr=new Hdr(pf);
		// Study details
		pf=pt+"/patient_details.hd"; fspf=new File(pf);
		String name="anonymous";
		String identifier="anonymous";
		String date="00000000";
		String study_uid="";
		if(dfl!=null) {
			name=dfl.getString("name",name);
			identifier=dfl.getString("patient id",identifier);
			date=dfl.getString("date",date);
			study_uid=dfl.getString("study uid",study_uid);
			}
		if(!fspf.exists()) {
			// Patient details are written as UTF-8 and only when the file is absent, so an
			// existing file keeps its values. The header's fields are still copied into the
			// in-memory Hdr below.
			OutputStreamWriter fspfWriter=new OutputStreamWriter(new FileOutputStream(pf),"utf-8");
			BufferedWriter fspfOut=new BufferedWriter(fspfWriter);
			fspfOut.write("name:="+name); fspfOut.newLine();
			fspfOut.write("patient id:="+identifier); fspfOut.newLine();
			fspfOut.write("date:="+date); fspfOut.newLine();
			fspfOut.write("study uid:="+study_uid); fspfOut.newLine();
			fspfOut.flush();
			fspfOut.close();
			created=true;
			}
		patientDetailsHdr=new Hdr(pf);
		if(dfl!=null) patientDetailsHdr.copy(dfl);
		// study list
		String fs=fs();
		if(fs.startsWith("file:")) fs=fs.substring(5);
		// The study-list entry is written only when the directory or one of the header files was
		// just made, so calling this on an existing study adds no duplicate line.
		if(created) {
			RandomAccessFile raf=new RandomAccessFile(fs+"/list.html","rw");
			if(raf.length()==0) {
				raf.writeBytes("Content-type: text/html\n\n<HTML>\n");
				raf.writeBytes("<HEAD><TITLE>Acme Server</TITLE></HEAD>\n");
				raf.writeBytes("<BODY bgcolor=\"#FFFFFF\">\n");
				raf.writeBytes("<H1>Studies in "+fs()+"</H1>\n<HR>\n");
				}
			else {
				long pos=0L;
				// Scans lines and leaves the pointer at the start of the closing line, so the new
				// entry overwrites it and the closing line is written again after it. If no
				// closing line exists, readLine returns null at the end, the NPE is caught, and
				// the entry is appended at the end.
				try { while(!raf.readLine().equals("</BODY></HTML>")) pos=raf.getFilePointer(); raf.seek(pos); }
				catch(Exception e) { }
				}
			String url="<a href=\"/cgi-bin/j-maps?"+dfs()+"\"><h1>";
			// A default entry is built from fixed-width padded fields: study name, an empty field
			// of 7, name, patient id, date and study UID.
			if(listEntry==null) listEntry=ListFields.padField(study(),15)+
				ListFields.makeEmptyField(7)+
				ListFields.padField(name,23)+
				ListFields.padField(identifier,20)+
				ListFields.padField(date,15)+
				ListFields.padField(study_uid,64);
			String text=url+escapeHtml(listEntry)+" </h1></a>\n";
			raf.writeBytes(text+"<br><br>\n");
			raf.writeBytes("</BODY></HTML>\n");
			raf.close();
			}
		return(created);
		}

	public boolean isEmpty() {
		if(getNumImages()==0) return true;
		return false;
		}

	public Hdr getStudyHdrFile(String file)
		throws IOException {
		// A cache hit needs the same name as the previous call. Any other name reloads the header
		// and replaces the single cached entry.
		if(cachedFile!=null && cachedFile.equals(file)) return cachedHdr;
		String pt; if(path.startsWith("file:")) pt=path.substring(5); else pt=path;
		cachedHdr=new Hdr(pt+"/"+file+".hd");
		cachedFile=file;
		return cachedHdr;
		}

	/**
	 * Find a file that matches first two key parameters.
	 * Note: Must only be used if it is intended to be a unique id such as ("[0x0020][0x000d]","[0x0008][0x0018]"
	 * or it might be better to use the last parameter as a name and leave the first two blank.
	 * Returns the image number or 0 if not found.
	 * @param key1 is the first key (e.g. "[0x0020][0x000d]"="1.2.3.4")
	 * @param key2 is the second key (e.g. "name","[0x0008][0x0033]")
	 * @param value a string variable containing the target of the key1 and key2 value pairs
	 */
	public int findImageFile(String key1,String key2,String value) {
		// The cached DataFile is checked first, so a burst of frames for the same series skips
		// rescanning the image headers.
		if(cachedDfl!=null) {
			String v1=cachedDfl.getString(key1);
			// A missing key1 value is replaced by the key string itself, which matches the key
			// that addDataFile builds for data without a series UID.
			if(v1==null) v1=key1;
			String v2=cachedDfl.getString(key2);
			String xx=v1.trim();
			if(v2!=null) xx+="+"+v2.trim();
			if(xx.equals(value)) return cachedDfl.getImageNumber();
			}
		int iim=1;
		try {
			do {
				// Reads image1, image2 and so on until loading or reading a header throws, which
				// the catch treats as the end of the images and leads to a return of 0.
				Hdr dfl=getStudyHdrFile("image"+iim);
				String v1=dfl.getString(key1);
				if(v1==null) v1=key1;
				String v2=dfl.getString(key2);
				String xx=v1.trim();
				if(v2!=null) xx+="+"+v2.trim();
				if(xx.equals(value)) return iim;
				iim++;
				}
				while(true);
			}
		catch(Exception e) { }
		return 0;
		}

	public String study() throws IOException {
		String study=null;
		try {
			// The last path segment. A path without "/" returns the whole path, and a null path
			// becomes an IOException.
			int sstart=path.lastIndexOf("/");
			study=path.substring(sstart+1);
			}
		catch(Exception e) {
			throw new IOException("Study: no path");
			}
		return study;
		}
	public String getPath() {
		return path;
		}
	public String fs() throws IOException {
		String fs=null;
		try {
			int sstart=path.lastIndexOf("/");
			fs=path.substring(0,sstart);
			}
		catch(Exception e) {
			throw new IOException("Study: no filestore");
			}
		return(fs);
		}
	public String disc() throws IOException {
		String disc=null;
		try {
			String dfs=dfs();
			// For the path "/data/d1/fs1/st7", dfs gives "d1/fs1/st7", so disc is "d1" and
			// filestore below is "fs1".
			disc=dfs.substring(0,dfs.indexOf("/"));
			}
		catch(Exception e) {
			throw new IOException("Study: no disc");
			}
		return disc;
		}
	public String filestore() throws IOException {
		String fs=null;
		try {
			String dfs=dfs();
			fs=dfs.substring(dfs.indexOf("/")+1,dfs.lastIndexOf("/"));
			}
		catch(Exception e) {
			throw new IOException("Study: no disc");
			}
		return(fs);
		}
	public String dfs() throws IOException {
		String dfs=null;
		try {
			// Keeps the last three segments of the path. A path with fewer than three "/" throws
			// from substring, and that is reported as an IOException.
			String parent=path.substring(0,path.lastIndexOf("/"));
			String dparent=parent.substring(0,parent.lastIndexOf("/"));
			dfs=path.substring(dparent.lastIndexOf("/")+1);
			}
		catch(Exception e) {
			throw new IOException("Study: no disc/fs parent");
			}
		return dfs;
		}
	public Hdr getPatientDetails() {
		return patientDetailsHdr;
		}
	/**
	 * The number of normal images
	 */
	public int getNumImages() {
		int number=0;
		try {
			// Gives 0 when initStudy has not run, the key is absent, or the value is not a number.
			number=Integer.parseInt((String)filesHdr.get("number of images"));
			}
		catch(Exception ignore) { }
		return number;
		}

	public DataFile addDataFile(DataFile df) throws IOException {
		int ncases;
		String index1=df.getString("[0x0020][0x000e]");
		// With a series UID, both keys are the series tag, giving "uid+uid". Without one, the key
		// becomes the literal tag string plus the SOP instance UID, so findImageFile matches
		// headers that also lack a series UID.
		String key2=(index1==null)?"[0x0008][0x0018]":"[0x0020][0x000e]";
		if(index1==null) index1="[0x0020][0x000e]";
		String index2=df.getString(key2);
		String xx=index1; if(index2!=null) xx+="+"+index2;
		int iim;
		// append single frames to an existing series
		if(df.dimension[2]==1 && (iim=findImageFile("[0x0020][0x000e]",key2,xx))>0)
			return addImageToSeries(df,iim);
		switch(df.type) {
			case 0:
				// handle standard image
				try { ncases=Integer.parseInt((String)filesHdr.get("number of images"))+1; }
				catch(Exception e) { throw new IOException("Study.addDataFile: files.hd"); }
				// create file.hd
				try {
					df.setHdrPath("file:"+path+"/image"+ncases+".hd");
					int num=df.getInteger("[0x0020][0x0013]");
					// Instance numbers below 1 are stored as 1.
					if(num<=0) num=1;
					df.putInteger("[0x0020][0x0013]",num);
					df.flush();
					// update files.hd
					filesHdr.put("number of images", ""+ncases);
					filesHdr.put("current image", ""+ncases);
					filesHdr.flush();
					}
				catch(Exception e) { throw new IOException("Study.addDataFile: write file:"+e.toString()); }
				// update list.html
				RandomAccessFile raf=new RandomAccessFile(path+"/list.html","rw");
				// The first image writes the 7-line page header. Later images skip 7 header lines
				// plus ncases-1 entries (ncases+6 in all), which leaves the pointer on the closing
				// line so the new entry overwrites it.
				if(ncases==1) {
					raf.writeBytes("Content-type: text/html\n\n<HTML>\n");
					raf.writeBytes("<HEAD><TITLE>Acme Server</TITLE></HEAD>\n");
					raf.writeBytes("<BODY bgcolor=\"#FFFFFF\">\n");
					raf.writeBytes("<H1>Data in "+path+"</H1>\n<HR>\n");
					}
				else { for(int ie=0;ie<(ncases+6);ie++) raf.readLine(); }
				String id="image";
				String said="   "+ncases;
				// Right-aligns the number in 3 characters. For 12, "   12" becomes " 12", giving
				// "image 12".
				id+=said.substring(said.length()-3);
				String line=id+"    ";
				String mode=df.getString("element interpretation");
				// A value starting with "RGB" is shown as it is. Otherwise the image type code is
				// mapped to a name.
				if(mode==null || !mode.startsWith("RGB")) {
					mode="";
					switch(df.getInteger("image type")) {
						case	0: mode="Static"; break;
						case	1: mode="Dynamic"; break;
						case	2: mode="Mask"; break;
						case	3: mode="Gated"; break;
						case	4: mode="Planar"; break;
						case	5: mode="Axial"; break;
						case	6: mode="Sinogram"; break;
						case	7: mode="Uniformity"; break;
						case	8: mode="Gated Planar"; break;
						case	9: mode="Gated Axial"; break;
						case	10: mode="Gated Sinogram"; break;
						case	11: mode="Whole body"; break;
						case	12: mode="Report"; break;
						case	13: mode="Dynamic Planar"; break;
						case	14: mode="Dynamic Sinogram"; break;
						case	15: mode="Dynamic Axial"; break;
						default: mode="Unknown";
						}
					}
				mode+="              ";
				line+=mode.substring(0,14);
				mode="     "+df.dimension[0]; line+=mode.substring(mode.length()-5);
				mode="     "+df.dimension[1]; line+=mode.substring(mode.length()-5);
				mode="     "+df.dimension[2]; line+=mode.substring(mode.length()-5);
				// The label is right-aligned in 16 characters, and a longer label keeps only its
				// last 16.
				id=df.getString("label"); if(id==null) id="                 "; else id="                 "+id;
				line+=" "+escapeHtml(id.substring(id.length()-16))+" ";
				id=df.getString("process"); if(id==null) id="DICOM Import";
				line+=escapeHtml(id)+"<br>";
				raf.writeBytes(line+"\n");
				raf.writeBytes("</BODY></HTML>\n");
				raf.close();
				// update cached vars
				flush();
				cachedDfl=df;
				cachedData=df.path;
				return df;
			default: throw new IOException("Study.addDataFile: unsupported type");
			}
		}

	protected DataFile addImageToSeries(DataFile dfl,int iim) throws IOException {
		String cn=new String("file:"+path+"/image"+iim+".hd");
		if(dfl.dimension[2]!=1) throw new IOException("Study: Cannot merge multi frame data");
		DataFile ir=null;
		if(cn.equals(cachedData)) ir=cachedDfl;
		else {
			// Switching targets first writes out the previous cached image with its pending frames
			// merged.
			flush();
			try { ir=new ImageFile(cn); }
			catch(Exception e) { throw new IOException("Study.addImageToSeries:"+e.getMessage()); }
			cachedData=cn;
			cachedDfl=ir;
			}
		// Appending needs a single-frame target, because axial-frame slot 0 is its only own frame
		// and slot k≥1 belongs to queued frame k-1.
		if(ir.dimension[2]!=1) throw new IOException("Study: Cannot append to multi frame data");
		int nfl=ir.getInteger("ifl.pending");
		// When no frames are pending yet, the target's own slice location is recorded in slot 0.
		if(nfl==0) {
			float azf=getSliceLocation(ir);
			// Store first slice location only
			ir.putFloat("axial frame", azf, 0);
			}
		float af=getSliceLocation(dfl);
		boolean dup=false;
		try {
			// check if already present
			int ie=0;
 			// Loops until a stored location equals af, which marks a duplication; running out of
 			// stored frames throws, and the catch ends the search so only a new location is
 			// added.
 			while(Double.valueOf(ir.getString("axial frame",ie++)).doubleValue()!=af) {
				continue;
				}
			dup=true;
			}
		catch(Exception en) { }
		if(dup) throw new IOException("Study: insert frame duplication");
		// The frame's location goes into slot nfl+1 and its pixels into addframe[nfl], which is
		// the pairing combineDfl relies on through nn-1.
		ir.putFloat("axial frame", af, nfl+1);
		ir.put("ifl.addframe["+nfl+"]", dfl.getData());
		nfl++;
		ir.putInteger("ifl.pending",nfl);
		return ir;
		}

	public DataFile getCurrentDataFile() {
		// Merge errors are ignored, so the returned file may still hold unmerged frames.
		try { combineDfl(); }
		catch(Exception ignore) { }
		return cachedDfl;
		}

	public void combineDfl() throws IOException {
		if(cachedDfl==null) return;
		// Synchronizing on the cached object serializes merges that run on it.
		synchronized(cachedDfl) {
			int nfl=cachedDfl.getInteger("ifl.pending");
			if(nfl<=0) return;
			// The data must be short[]. Other arrays fail the cast with a ClassCastException, not
			// an IOException.
			short[] val0=(short[])cachedDfl.getData();
			int nv=0;
			if(val0!=null) nv+=val0.length;
			int nf=cachedDfl.dimension[2]+nfl;
			for(int ie=0;ie<nfl;ie++) {
				short[] val=(short[])cachedDfl.get("ifl.addframe["+ie+"]");
				nv+=val.length;
				}
			short[] val=new short[nv];
			int np=cachedDfl.dimension[0]*cachedDfl.dimension[1];
			boolean af[]=new boolean[nf];
			float azf[]=new float[nf];
			// number of frames held in the original data
			int nd=cachedDfl.dimension[2];
			int ioff=0;
			int ie=0;
			// A selection sort in which each pass takes the unused slot with the lowest location.
			// For example, the original at 5.0 with added frames at 2.0 and 8.0 gives the order
			// addframe[0], original, addframe[1] and locations 2, 5, 8.
			while(ie<nf) {
				float min=Float.MAX_VALUE;
				int nn=-1;
				for(int ik=0;ik<nf;ik++) {
					if(af[ik]) continue;
					float tloc=cachedDfl.getFloat("axial frame",ik);
					if(tloc<min) { min=tloc; nn=ik; }
					}
				// This is reached only if no unused slot has a location below Float.MAX_VALUE.
				if(nn<0) throw new IOException("Study: merge ifl frames: bad sequence");
				af[nn]=true;
				azf[ie]=min;
				short[] slice=null;
				if(nn<nd) slice=val0;
				else {
					// Each added frame is removed once it is copied, and dimension[2] grows by
					// one, ending at nf.
					slice=(short[])cachedDfl.get("ifl.addframe["+(nn-1)+"]");
					cachedDfl.remove("ifl.addframe["+(nn-1)+"]");
					cachedDfl.dimension[2]++;
					}
				try {
					System.arraycopy(slice,0,val,ioff,np);
					ioff+=np;
					ie++;
					}
				catch(Exception e) { throw new IOException("Study: merge ifl frames: copy failed:"+e.toString()); }
				continue;
				}
			cachedDfl.setData(val);
			cachedDfl.putInteger("dimension[2]",cachedDfl.dimension[2]);
			cachedDfl.remove("ifl.pending");
			// The locations are rewritten in sorted order so that they match the merged frame
			// order.
			for(ie=0;ie<nf;ie++) cachedDfl.putFloat("axial frame", azf[ie], ie);
			}
		}

	public void flush() throws IOException {
		if(cachedDfl!=null) {
			combineDfl();
			cachedDfl.flush();
			}
		}

	private static String escapeHtml(String s) {
		if(s==null) return null;
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++) {
			char c=s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
				}
			}
		return sb.toString();
		}

	private float getSliceLocation(DataFile dfl) {
		// Dicom tag 0x0020, 0x0013
		float azf=dfl.getFloat("[0x0020][0x0013]");
		// Dicom tag 0x0020, 0x0032, only reliable source of slice_loc!!!
		String position=dfl.getString("[0x0020][0x0032]");
		try {
			// The position is split on backslashes, and its third component is negated.
			// "10\20\-35.5" gives 35.5. A missing or malformed position leaves the instance
			// number.
			StringTokenizer st=new StringTokenizer(position,"\\");
			st.nextToken();
			st.nextToken();
			String val3=st.nextToken();
			// - for HL->NL
			azf=-(float)Double.valueOf(val3).doubleValue();
			}
		catch(Exception e) { }
		return azf;
		}
	}
