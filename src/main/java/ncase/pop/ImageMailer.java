/*
 * Turns a set of image files into one mail payload and sends it over SMTP. The public send methods
 * wrap each item as a DicomFile, optionally recode it to JPEG baseline or JPEG 2000 according to
 * the destination, then serialize and gzip it. All images go into a single MailedImageContent as
 * one type 4 entry. The private send opens the SMTP session, optionally splits that content into
 * chunks, and sends each chunk as its own message with pj-* header fields and base64 attachments.
 * The destination held in mDest is the only state and supplies host, addresses, credentials, codec
 * and chunking settings.
 */
package ncase.pop;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import ncase.query.MailedImageContent;
import ncase.util.ByteSubArray;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.EmailDataDestination;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
This takes a set of image files and mails them.
*/	
public class ImageMailer
{
   /**
    * Read on every send for connection, addressing, compression and chunking settings; it is set
    * only in the constructor.
    */
   private EmailDataDestination mDest;
	
   public ImageMailer(
      EmailDataDestination dest )
   {
      mDest = dest;
   }

   /**
    * 
    * @param file
    * @param dicomuid
    * @throws Exception
    */
   public void send(
      DataFile file,
      String dicomuid )
   throws Exception
   {
      // Puts the single file in a one-element Vector so it gets the same subject, compression and
      // headers as a batch.
      Vector files = new Vector();
      files.add( file );
      send( files, dicomuid );
   }
    
   /**
    * @param v
    * @param dicomuid
    * @throws Exception
    */
   public void send(
      Vector v,
      String dicomuid )
   throws Exception
   {
      MailedImageContent content;
      int size;
      byte[][] images;
      ByteArrayOutputStream baos;
      GZIPOutputStream gzos;
      
      content = new MailedImageContent();
      content.setEncryptAll();
      size = v.size();
      images = new byte[ size ][];
        
      baos = new ByteArrayOutputStream();
      gzos = new GZIPOutputStream( baos );
      String subj;
        
      // Compression ratio used only for JPEG 2000. A positive ratio argument r gives 16/r, e.g.
      // r=8 gives 2.0. Otherwise quality ≤0.95 gives 0.8, quality ≤0.975 gives 1.6, and higher
      // quality keeps Double.MAX_VALUE.
      double kompressionRatio = Double.MAX_VALUE;
      double kompressionRatioArg = mDest.getRatio();
      double quality = mDest.getQuality();
     
      if ( kompressionRatioArg > 0 )
      {
         kompressionRatio = 16.00 / kompressionRatioArg;
      }
      else if ( quality <= 0.950 )
      {
         kompressionRatio =    0.8000;
      }
      else if ( quality <= 0.975 )
      {
         kompressionRatio =    1.6000;
      } 
      // The subject gets two tag values of the first image, joined by a space, with "" passed as
      // the default for each.
      subj = "Fwd:";  
      
      // Items must be DicomFile or DataFile; anything else fails on the cast.
      for (int ii=0; ii<size; ii++)
      {
         DicomFile dicomfile;
         
         if ( v.get(ii) instanceof DicomFile )
            dicomfile = (DicomFile)v.get(ii);
         else
            dicomfile = new DicomFile( (DataFile)v.get(ii) );
            
         if ( ii==0 )
         {

            subj = subj + dicomfile.getString("[0x0010][0x0020]",  "") + 
               " " + dicomfile.getString("[0x0008][0x0020]","") ;
         }
            
         // Transfer type 2 recodes with the destination quality, and type 3 uses a fixed 0.99 with
         // the ratio computed above. Any other type leaves the file's transfer syntax as it is.
         if ( mDest.getTransferType()==2 )
         {
            // JPEG baseline
            dicomfile.setTransferSyntax(
               "1.2.840.10008.1.2.4.50", quality);
         }
         else if ( mDest.getTransferType()==3 )
         {
            // JPEG 2000
            dicomfile.setTransferSyntax(
               "1.2.840.10008.1.2.4.90", 
               // Q, KR
               0.99, kompressionRatio);
          }
         

         // Compress the big fers..
         byte[] data = dicomfile.serializeIOD(true);
         // Each image is gzipped in its own fresh stream, so images[ii] holds exactly the
         // compressed bytes of item ii, in input order.
         baos = new ByteArrayOutputStream();
         gzos = new GZIPOutputStream( baos );
         gzos.write( data, 0, data.length );
         gzos.close();
         images[ii] = baos.toByteArray();
      }

      // A null or empty id is replaced by a generated one, which becomes the base of every part's
      // pj-mid and Message-Id.
      if ( null==dicomuid || dicomuid.equals("") )
         dicomuid = DicomDict.uniqueInstanceID( this ); // Message MID
      
      // Negative identity hashes lose their minus sign, e.g. -123 becomes "0123", so the accession
      // is digits only.
      content.setAccession( Integer.toString( System.identityHashCode(dicomuid)).replace('-','0'));
      // Type 4 with a byte[][] value reaches the array branch of the private send, giving one
      // attachment per image.
      content.addContent("images", 
                         images, 
                         4, 
                         0, 
                         0
                         );
      
      send( subj, content, dicomuid );
      NCaseUI.gc();
   }
    

   /*******************
    Send an image via mail.
    @param subj Message subject
    @param content
    @param mid 
    @throws Exception
    *******************/
   private void send(
      String subj,
      MailedImageContent content,
      String mid )
   throws Exception
   {
      SMTP smtp;
      // Passed into each smtp.send and replaced by its result, so state carries from part to part;
      // it is also passed to close when a failure occurs.
      Object stat=null;
      byte[] b;

      smtp = null;
      try{
         // Create an SMTP object
         smtp = new SMTP(
            mDest.getHost(),
            mDest.getPort() );

         // Important, so a stalled mail server can't hang the send.
         smtp.setTimeout( mDest.getTimeOut() );

         // Add all the recipient
         String[] toAddrs = mDest.getToAddresses();            
         for ( int ii=0; ii<toAddrs.length; ii++ )
         {
            smtp.addTo( null, toAddrs[ ii ] );
         }

         // User name and password
         smtp.setUser( 
            mDest.getUser(), 
            mDest.getPassword());

         // Change the From: item
         smtp.setFrom(
            null,
            mDest.getFromAddress() );

         smtp.setSubject( subj );

         MailedImageContent[] contentParts = null;
         // With chunking on, separateImages splits the images by chunk size into several contents,
         // each sent as a separate message; otherwise the whole content is one part.
         if ( mDest.isChunking() )
         {
            contentParts = content.separateImages( true,
                                                   mDest.getChunkSize() );
         }
         else
         {
            contentParts = new MailedImageContent[1];
            contentParts[0] = content;
         }
         for (int contentPartIndex=0; contentPartIndex<contentParts.length;
              contentPartIndex++ )
         {
            String accession;
            
            accession = contentParts[contentPartIndex].getAccession();

            // A missing accession is generated from the sender address; an existing one gets an
            // "R" prefix once, e.g. "0123" becomes "R0123".
            if ( accession == null )
            {
               accession = DicomDict.uniqueAccessionNumber( mDest.getFromAddress() );
            }
            else if ( ! accession.startsWith("R") )
            {
               accession = "R"+accession;
            }
            smtp.addHeaderField("pj-uid", accession );
            
            // Numbers each part against the total, e.g. id "abc" for part 0 of 3 gives "abc-0-3";
            // it is later wrapped as "<abc-0-3@host>" for Message-Id.
            String mid1 = mid+"-"+contentPartIndex+"-"+contentParts.length;
            smtp.addHeaderField("pj-mid", mid1 );
            
            if ( mDest.isAutoAging() ) {
              
               // Age units 0 means days, anything else hours
               boolean daily = true;
               if ( mDest.getAgeUnits() != 0 ) {
                  daily = false;
               }
               
               try {
                  // Converts the maximum age to milliseconds, e.g. "2" days gives 172800000 and
                  // "1.5" hours gives 5400000. A value that fails to parse silently leaves out
                  // pj-maxage.
                  double varage = new Double( 
                     mDest.getMaxAge() ).doubleValue();
                  long millis = 0;
               
                  if ( daily ) 
                     millis = (long) (varage*24*60*60*1000);
                  else
                     millis = (long) (varage*60*60*1000);
                  
                  smtp.addHeaderField("pj-maxage",""+millis );
               } catch (Exception eex ){}
               
            }
            
            mid1 =
               "<"+mid1+"@"+getSourceHost()+">";
            smtp.addHeaderField("Message-Id", mid1 );
            int pages = contentParts[contentPartIndex].getPages();
            
            smtp.addHeaderField("pj-pages", pages+""); // 1..n
            for (int pdx=0; pdx<pages; pdx++)
            {
               Object obj2;
               // Walks the entries of each page until getContent returns null.
               for (int idx=0; (null!=(obj2=contentParts[contentPartIndex].getContent(pdx,idx))); idx++)
               {
                  Hdr hdr = new Hdr();
                  int imageId = contentParts[contentPartIndex].getContentType(pdx, idx);
                  String contentTitle = contentParts[contentPartIndex].getContentName(pdx, idx);
                  boolean encrypted = contentParts[contentPartIndex].getEncryptionPreference(imageId);
                  hdr.put("pj-type",imageId+"");
                  hdr.put("pj-title", contentTitle);
                  String encPrefix = "";
                  if ( encrypted ) encPrefix = "encrypted-";
                  String newdata = null;
                  String content_type = null;
                  String transfer_encoding = "7bit";
                  // Types 0 and 1 are text, 2 is JPEG, 3 is DICOM, and 4 adds its own attachments
                  // and skips the shared tail. Any other type aborts the whole send.
                  switch (imageId)
                  {
                     case 0:
                     case 1:
                        // Just plain text payloads.
                        newdata = (String) obj2;
                        content_type = encPrefix+"text/html";
                        break;
                     case 2:
                        newdata = new String(Encoding.encode((byte[]) obj2));
                        content_type = encPrefix+"image/jpeg";
                        transfer_encoding = "base64" ;
                        break;
                     case 3:
                        newdata = new String(Encoding.encode( (byte[])obj2));
                        content_type = encPrefix+"image/dicom";
                        transfer_encoding = "base64" ;
                        break;
                     case 4:
                     {
                        transfer_encoding = "base64" ;
                        // A ByteSubArray becomes a single attachment. A byte[][] gives one
                        // attachment per image, all sharing the same hdr.
                        if (obj2 instanceof ByteSubArray)
                        {
                           content_type = encPrefix+"image/pdcm";
                           b = ((ByteSubArray)obj2).toByteArray();
                           newdata=new String(Encoding.encode(b));
                           if ( encrypted )
                           {
                              // Encode!
                              newdata = new String( Encoding.encode(newdata.getBytes() ));
                           }
                           MessagePart pp = new MessagePart(newdata, content_type, hdr,transfer_encoding);
                           smtp.addAttachment( pp ); 
                        }
                        // Here if an array of images
                        else
                        {
                           content_type = encPrefix+"image/dcm";
                           byte[][] arrayOfImage = (byte[][])obj2;
                           for (int k=0; k<arrayOfImage.length; k++ )
                           {
                              newdata=new String( Encoding.encode( arrayOfImage[k]));
                              if ( encrypted ) {
                                 newdata = new String( Encoding.encode(newdata.getBytes() ));
                              }
                              smtp.addAttachment( new MessagePart( newdata, content_type, hdr, transfer_encoding) );
                           }
                        }
                     }
                     // Attachments already added
                     continue;
                     default:
                        throw new SMTPException("MailServer.send: type="+imageId);
                  }
                  // Encrypted parts get a second base64 pass over the text, and even text parts
                  // are then sent as base64 instead of 7bit.
                  if ( encrypted )
                  {
                     // Encode!
                     newdata = new String( Encoding.encode(newdata.getBytes() ));
                     transfer_encoding = "base64";
                  }

                  MessagePart pp = new MessagePart(newdata, content_type, hdr,transfer_encoding );
                  smtp.addAttachment( pp );
               }
            }

            // The second argument is true for every part except the last.
            stat = smtp.send(stat,contentPartIndex<(contentParts.length-1));
            // Clears this part's header fields and attachments so they are not carried into the
            // next part's message.
            smtp.clearHeaders();
            smtp.clearAttachments();
         }
      }
      catch (Exception ee)
      {
         // smtp may still be null if the constructor failed; that error, like any close error, is
         // swallowed so the original failure is the one rethrown with the host.
         try{smtp.close(stat);}catch(Exception eee){}
         throw new QueryException("ImageMailer<"+mDest.getHost()+">.send", ee );
      }
    }

    /**
    * @return String
     */
    private static String getSourceHost() {
	    // Falls back to "localhost" when the local host name cannot be resolved, so a Message-Id
	    // is still built.
	    try{
		    return ( InetAddress.getLocalHost().getHostName());
	    } catch (Exception ee) {}
	    return "localhost";
    }    
}
