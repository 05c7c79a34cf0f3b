package ncase.dicom;

import com.hl7.util.HL7Factory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.MemoryOutputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;
import ncase.util.SimpleLockManager;

public
class DicomCacheService
  extends DicomService
  implements FilenameFilter, DataFileListener
{
  /**
   * Database connector; null when no database is configured
   */
  protected SQLListModel sqlConnector;



  /**
   * Returns the comma separated modalities of a study, PT and NM first.
   * Falls back to reading the image files when the database yields nothing.
   */
  public
  String getModalitiesInStudy(String studyUID)
  {
    if(studyUID==null || studyUID.trim().length()<1)
      {
        NCaseUI.trace("DicomCacheService","getModalitiesInStudy: No study UID",3);
        return null;
      }
    Vector modalities=new Vector();
    Connection con=null;
    String modality=null;
    boolean gotData=false;
    if(sqlConnector!=null)
      {
        try
          {
            con=sqlConnector.openConnection();
            if(con!=null)
              {
                String qry="SELECT Modality FROM SeriesLevel WHERE StuParent=?";
                PreparedStatement stm=con.prepareStatement(qry);
                stm.setString(1,studyUID.trim());
                if(stm.execute())
                  {
                    gotData=true;
                    ResultSet rs=stm.getResultSet();
                    while(rs.next())
                      {
                        modality=rs.getString(1);
                        if(!modalities.contains(modality)) modalities.addElement(modality);
                      }
                    try{rs.close();}catch(Exception ioex){}
                  }
                try{stm.close();}catch(Exception ioex){}
              }
          }
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getModalitiesInStudy: DB Query failed:"+ex,3);
          }
        try{con.close();}catch(Exception ioex){}
      }
    if(!gotData && modalities.size()==0)
      {
       String[] studyPaths=findStudyPaths(studyUID);
       if(studyPaths==null || studyPaths.length<1)
         {
           NCaseUI.trace("DicomCacheService","getModalitiesInStudy: No study Paths for "+studyUID,3);
           return null;
         }
       for(int studyIx=0;studyIx<studyPaths.length;studyIx++)
         {
           try
             {
               File studyFl=new File(studyPaths[studyIx]);
               File[] serFls=studyFl.listFiles();
               if(serFls==null) continue;
               for(int serIx=0;serIx<serFls.length;serIx++)
                 {
                   if(serFls[serIx].isDirectory())
                     {
                       File[] dcmFls=serFls[serIx].listFiles();
                       if(dcmFls!=null)
                         {
                           for(int fIx=0;fIx<dcmFls.length;fIx++)
                             {
                               String dcmPath=dcmFls[fIx].getPath();
                               if(dcmPath.endsWith(".dcm.gz")||
                                  dcmPath.endsWith(".dcm"))
                                 {
                                   try
                                     {
                                       DicomHdr hdr=new DicomHdr(dcmPath);
                                       modality=hdr.getString("[0x0008][0x0060]");
                                       if(modality!=null && modality.length()>1)
                                         {
                                           if(!modalities.contains(modality)) modalities.addElement(modality);
                                           break;
                                         }
                                     }
                                   catch(Exception e)
                                     {
                                       NCaseUI.trace("DicomCacheService","getModalitiesInStudy: "+studyUID+" Unreadable dicom["+dcmPath+"]:"+e,2);
                                     }
                                 }
                             }
                         }
                     }
                 }
             }
           catch(Exception ex)
             {
               NCaseUI.trace("DicomCacheService","getModalitiesInStudy: "+studyUID+" Listing failed:"+ex,2);
             }
         }
      }
    String ret="";
    for(int bIx=0;bIx<modalities.size();bIx++)
      {
        modality=(String)modalities.elementAt(bIx);
        if(bIx==0) ret=modality;
        else
          {
            if("PT".equals(modality)||"NM".equals(modality)) ret=modality+","+ret;
            else ret=ret+","+modality;
          }
      }
    return ret;
  }



  protected
  Sequence getImageIconSequence(String uid,String serUid,String sopUid,int width,boolean estimatePixels)
  {
    String seriesPath=null;
    if(!DicomDict.isUID(serUid))
      {
        NCaseUI.trace("DicomCacheService","getImageIconSequence - Does not support study level:"+uid,3);
        return null;
      }
    seriesPath=getPathToSeries(serUid);
    if(seriesPath==null)
      {
        NCaseUI.trace("DicomCacheService","getImageIconSequence - Not a Series:"+uid+"/"+serUid,3);
        return null;
      }
    Sequence seq=new Sequence("[0x0088][0x0200]");
    if(DicomDict.isUID(sopUid))
      {
        SequenceItem itm=createThumbnailSqItem(seriesPath,sopUid,width,estimatePixels);
        if(itm!=null) seq.addItem(itm);
        return seq;
      }
    // Whole series thumbnails are cached in the series directory
    String fn="thumbs"+width+".sq";
    if(estimatePixels) fn="gz"+fn;
    File sqFl=new File(seriesPath,fn);
    if(sqFl.exists())
      {
        try
          {
            FileInputStream fis=new FileInputStream(sqFl);
            byte[] data=new byte[fis.available()];
            fis.read(data);
            fis.close();
            return new Sequence("[0x0088][0x0200]",data);
          }
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getImageIconSequence - failed to read prebuilt:"+ex,3);
          }
      }
    String[] imageNames=getImagesInSeries(serUid);
    if(imageNames==null || imageNames.length<1) return null;
    for(int iIx=0;iIx<imageNames.length;iIx++)
      {
        SequenceItem sqItm=createThumbnailSqItem(seriesPath,imageNames[iIx],width,estimatePixels);
        if(sqItm!=null) seq.addItem(sqItm);
      }
    try
      {
        FileOutputStream fos=new FileOutputStream(sqFl);
        fos.write(seq.getBytes());
        fos.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","failed to cache thumbs "+sqFl+":"+ex,3);
      }
    return seq;
  }



  private
  SequenceItem createThumbnailSqItem(String seriesPath,String uid,int maxEdge,boolean estimatePixels)
  {
    SequenceItem ret=Sequence.createItem();
    Object data=null;
    MessageItem msret=null;
    if(estimatePixels) msret=new MessageItem();
    int width=maxEdge;
    int height=maxEdge;
    int frameCount=1;
    double slope=1.0;
    double intercept=0;
    int spp=1;
    String vr="OW";
    String phint="MONOCHROME2";
    String transferSyntax=null;
    try
      {
        String imgPath=seriesPath+NCaseUI.getFileSeparator()+NCaseUI.uidToFilename(uid);
        if(new File(imgPath+".gz").exists()) imgPath=imgPath+".gz";
        DicomFile df=new DicomFile(imgPath);
        for(int i=0;i<THUMB_TAGS.length;i++)
          {
            String s=df.getString(THUMB_TAGS[i]);
            if(s==null) continue;
            if(msret!=null) msret.addString(THUMB_TAGS[i],s);
            else ret.put(THUMB_TAGS[i],s.getBytes());
          }
        df.getString("[0x0008][0x0060]","");
        phint=df.getString("[0x0028][0x0004]","MONOCHROME2");
        if(df.getData()!=null)
          {
            df.setPreferredWidth(maxEdge,true);
            width=df.dimension[0];
            height=df.dimension[1];
            frameCount=df.dimension[2];
            int max=df.getMaximum();
            int min=df.getMinimum();
            data=df.getData();
            if(data instanceof short[])
              {
                // Scale to 8 bits, keeping slope and intercept to restore the values
                slope=255.0 / (max-min);
                int len=((short[])data).length;
                byte[] bite=new byte[len];
                int val=0;
                for(int i=0;i<bite.length;i++)
                  {
                    val=(((short[])data)[i] & 0x0000FFFF)-min;
                    bite[i]=(byte)((double)val*slope);
                  }
                slope=1.0/slope;
                intercept=df.getIntercept() + (double)min;
                data=bite;
                if(maxEdge>64 && JPegDataFile.writesWavelet())
                  {
                    try
                      {
                        BufferedImage bfr=new BufferedImage(df.dimension[0]
                          ,df.dimension[1],BufferedImage.TYPE_BYTE_GRAY);
                        DataBuffer dbf=bfr.getRaster().getDataBuffer();
                        System.arraycopy(bite,0,((DataBufferByte)dbf).getData(),0,bite.length);
                        byte[] jpg2000=JPegDataFile.createJPeg2000(bfr,false,0.8);
                        byte[][] rawJpg=new byte[1][];
                        rawJpg[0]=jpg2000;
                        data=DicomFile.makeFragmentedStream(rawJpg,false);
                        transferSyntax="1.2.840.10008.1.2.4.91";
                      }
                    catch(Exception ex)
                      {
                        ex.printStackTrace();
                      }
                  }
              }
            else if(data instanceof byte[]) vr="OB";
            else if(data instanceof int[])
              {
                spp=3;
                vr="OB";
                // Split packed RGB pixels into three bytes
                int len=((int[])data).length;
                byte[] bite=new byte[len*3];
                int bix=0;
                for(int i=0;i<len;i++)
                  {
                    bite[bix++]=(byte)(((int[])data)[i] >> 16 & 0xFF);
                    bite[bix++]=(byte)(((int[])data)[i] >> 8 & 0xFF);
                    bite[bix++]=(byte)(((int[])data)[i] & 0xFF);
                  }
                data=bite;
              }
            else NCaseUI.trace("DicomCacheService","createThumbnailSqItem unexpected data type:"+data,3);
          }
        df.dispose();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","createThumbnailSqItem failed:"+ex,2);
      }
    if(data==null) data=new byte[width*height];
    // Raw elements are put into the item unless the gzipped message item was stored
    boolean lightPack=true;
    if(msret!=null)
    {
      msret.addIdentifier("[0x0008][0x1155]",uid);
      msret.addShort("[0x0028][0x0011]",width);
      msret.addShort("[0x0028][0x0010]",height);
      msret.addShort("[0x0028][0x0100]",8);
      msret.addShort("[0x0028][0x0101]",8);
      msret.addShort("[0x0028][0x0102]",7);
      msret.addShort("[0x0028][0x0002]",spp);
      msret.addShort("[0x0028][0x0006]",0);
      msret.putValue("[0x7fe0][0x0010]",data,vr);
      if(intercept!=0) msret.addString("[0x0028][0x1052]",intercept+"");
      if(frameCount>1) msret.addString("[0x0028][0x0008]",frameCount+"");
      msret.addString("[0x0028][0x0004]",phint);
      if(transferSyntax!=null)
        {
          msret.addString("[0x0009][0x3101]",transferSyntax);
          msret.addString("[0x0009][0x3100]",slope+"");
        }
      try
        {
          MemoryOutputStream mos=new MemoryOutputStream();
          GZIPOutputStream gzos=new GZIPOutputStream(mos);
          byte[] msBytes=msret.toStream();
          gzos.write(msBytes);
          gzos.flush();
          gzos.close();
          ret.put("[0x0009][0x3000]",mos.getOutput());
          lightPack=false;
        }
      catch(Exception ex)
        {
          ex.printStackTrace();
          lightPack=true;
        }
      }
      if(lightPack)
        {
          ret.put("[0x0008][0x1155]",uid);
          ret.put("[0x0028][0x0011]",new byte[]{(byte)(width & 0xFF),(byte)((width >> 8) & 0xFF)});
          ret.put("[0x0028][0x0010]",new byte[]{(byte)(height & 0xFF),(byte)((height >> 8) & 0xFF)});
          ret.put("[0x0028][0x0100]","\08\0".getBytes());
          ret.put("[0x0028][0x0101]","\08\0".getBytes());
          ret.put("[0x0028][0x0102]","\u0007\0".getBytes());
          ret.put("[0x0028][0x0006]","\0\0".getBytes());
          ret.put("[0x0028][0x0002]",new byte[]{(byte)spp,0});
          ret.put("[0x0028][0x0004]",phint.getBytes());
          if(intercept!=0) ret.put("[0x0028][0x1052]",(intercept+"").getBytes());
          if(transferSyntax!=null)
            {
              ret.put("[0x0009][0x3101]",transferSyntax.getBytes());
              ret.put("[0x0009][0x3100]",(slope+"").getBytes());
            }
          ret.put("[0x7fe0][0x0010]",data);
        }
    return ret;
  }



  /**
   * Prefers an image of the same series as dcm, else the first image of the study;
   * falls back to the first file under the study path.
   */
  private
  DicomHdr getClosestImageInStudy(String studyPath,MessageItem dcm)
  {
    if(sqlConnector==null)
      {
        try{return getFirstDCMUnderPath(studyPath);}
        catch(Exception ex){ex.printStackTrace();return null;}
      }
    Connection con=null;
    String imgPath=null;
    String serUid=dcm.getString("[0x0020][0x000e]");
    if(serUid!=null) serUid=serUid.trim();
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT SeriesLevel.SerInsUID,InstanceTable.Medium,InstanceTable.Path"+
                  " FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable"+
                  " WHERE StudyLevel.StuInsUID=? AND SeriesLevel.StuParent=StudyLevel.StuInsUID AND "+
                  "ImageLevel.SerParent=SeriesLevel.SerInsUID AND "+
                  "InstanceTable.ImageUID=ImageLevel.SopInsUID";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,dcm.getString("[0x0020][0x000d]").trim());
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            while(rs.next())
              {
                if(rs.getString(1).equals(serUid))
                  {
                    imgPath=rs.getString(3);
                    break;
                  }
                if(imgPath==null) imgPath=rs.getString(3);
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","getClosestImageInStudy failed:"+ex,2);
      }
    try{con.close();}
      catch(Exception ioe){}
    if(imgPath!=null)
      {
        try{return new DicomHdr(imgPath);}
        catch(Exception ex)
          {
            NCaseUI.trace("DicomCacheService","getClosestImageInStudy failed to read hdr:"+ex,2);
          }
      }
    try{return getFirstDCMUnderPath(studyPath);}
    catch(Exception ex){ex.printStackTrace();return null;}
  }



  /**
   * Reads patient and study description of a study from the database
   */
  protected
  Hdr getStudyDetails(String studyUID)
  {
    Connection con=null;
    Hdr ret=null;
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.OtherIDs,PatientLevel.PatSex"+
                  ",PatientLevel.PatBirDat,PatientLevel.PatAddr,StudyLevel.StuDes"+
                  " FROM StudyLevel,PatientLevel"+
                  " WHERE PatientLevel.PatID=StudyLevel.PatParent AND StudyLevel.StuInsUID=?";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,studyUID);
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            if(rs.next())
              {
                ret=new Hdr();
                ret.put("[0x0010][0x0010]",NCaseUI.fromUnicode(rs.getString(1)));
                ret.put("[0x0010][0x0020]",rs.getString(2));
                ret.put("[0x0010][0x1000]",rs.getString(3));
                ret.put("[0x0010][0x0040]",rs.getString(4));
                ret.put("[0x0010][0x0030]",rs.getString(5));
                ret.put("[0x0010][0x1040]",NCaseUI.fromUnicode(rs.getString(6)));
                ret.put("[0x0008][0x1030]",NCaseUI.fromUnicode(rs.getString(7)));
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        NCaseUI.trace("DicomCacheService","getStudyDetails failed:"+ex,2);
      }
    try{con.close();}
      catch(Exception ioe){}
    return ret;
  }



	private class DbReport
	{
		public String path;
		public boolean compressed,uncompressed,pathExtended;
		public boolean copied,existed,recover,indexingFailed;
		public int errors,conflicts,duplicates,missing;
		public int allocatedPIDs,allocatedUIDs;
		public int newFiles,newPatients,newStudies,newSeries,newImages,newInstances;
		public int updateFiles,updatePatients,updateStudies,updateSeries,updateImages,updateInstances;
		public int deletedFiles,deletedPatients,deletedStudies,deletedSeries,deletedImages,deletedInstances;
		public double startSize,size;
		public DbReport(){}
	}



	private class StudyCounter
	{
		private Hashtable counters=new Hashtable();
		public StudyCounter(){}
		public void setNumImages(String uid,int numImages)
    {
			counters.put(uid,new Integer(numImages));
		}
		public int getNumImages(String uid)
    {
			try{return ((Integer)counters.get(uid)).intValue();}
			catch(Exception ex){return 0;}
		}
		public int getNumSeries()
    {
      return counters.size();
    }
		public int getTotalImages()
    {
			int ret=0;
			for(Enumeration e=counters.elements();e.hasMoreElements();)
      {
				ret+=((Integer)e.nextElement()).intValue();
			}
			return ret;
		}
	}



  private
  Hl7Message convertSRToORU(MessageItem msg,String sendApp,String sendFac,String rcvApp, String rcvFac)
    throws Hl7Exception
  {
    return new Hl7Message(HL7Factory.createORUMessage(msg.getSet(),rcvApp,rcvFac,sendApp,sendFac).toString(),false);
  }



  /**
   * Writes the stored study date and time into every image file of the studies
   * matching the patient ID and study ID. Returns the number of files updated.
   * @throws DicomException
   */
  public
  int updateStudiesForPlacer(String pid,String an)
    throws DicomException
  {
    if(sqlConnector==null) throw new DicomException("DicomCacheService:updateStudiesForPlacer:No DB!");
    Connection con=null;
    int ct=0;
    try
      {
        con=sqlConnector.openConnection();
        String qry="SELECT StudyLevel.StuDat,StudyLevel.StuTim,InstanceTable.Path"+
                  ",StudyLevel.StuInsUID,SeriesLevel.SerInsUID,ImageLevel.SopInsUID"+
                  " FROM StudyLevel,SeriesLevel,ImageLevel,InstanceTable"+
                  " WHERE StudyLevel.PatParent=? AND StudyLevel.StuID=?"+
                  " AND StudyLevel.StuInsUID=SeriesLevel.StuParent AND SeriesLevel.SerInsUID=ImageLevel.SerParent"+
                  " AND ImageLevel.SopInsUID=InstanceTable.ImageUID";
        PreparedStatement stm=con.prepareStatement(qry);
        stm.setString(1,pid);
        stm.setString(2,an);
        if(stm.execute())
          {
            ResultSet rs=stm.getResultSet();
            while(rs.next())
              {
                String sdat=rs.getString(1);
                String stim=rs.getString(2);
                String path=rs.getString(3);
                String suid=rs.getString(4);
                String euid=rs.getString(5);
                String iuid=rs.getString(6);
                System.out.println("DicomCacheService updateStudiesForPlacer["+pid+","+an+","+sdat+","+stim+"] @ "+path);
                Object sLock=null;try{sLock=SimpleLockManager.getLock(0,suid,euid,iuid);}
                  catch(Exception lErr){NCaseUI.trace("DicomCacheService","updateStudiesForPlacer["+pid+","+an+"]:No lock:"+lErr,2);}
                DicomFile df=new DicomFile(path);
                df.put("[0x0008][0x0020]",sdat);
                df.put("[0x0008][0x0030]",stim);
                df.flush();
                if(sLock!=null) SimpleLockManager.releaseLock(sLock);
                ct++;
              }
            rs.close();
          }
        stm.close();
      }
    catch(Exception ex)
      {
        try{con.close();}
          catch(Exception ioe){}
        throw new DicomException("DicomCacheService:updateStudiesForPlacer:"+ex);
      }
    try{con.close();}
      catch(Exception ioe){}
    return ct;
}



}
