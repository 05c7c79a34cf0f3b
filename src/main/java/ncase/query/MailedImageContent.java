/*
 * Mail content held as a Hashtable whose keys have the form "Content[page][item]" followed by
 * ".name", ".type" or ".content", plus an encryption flag for each content type and an accession
 * string. addContent and the getters build and read those keys. separateImages breaks DICOM items
 * into several objects, each holding one image or image piece together with copies of every other
 * entry, so they can be mailed one by one.
 */
package ncase.query;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.ByteSubArray;
import ncase.util.NCaseUI;

public class MailedImageContent extends Hashtable {

    public static final int TXT = 0;
    public static final int HDR = 1;
    public static final int IMG = 2;
    public static final int CLS = 3;
    public static final int DCM = 4;
    /**
     * One flag for each type constant, indexed by TXT to DCM (0 to 4).
     */
    private boolean[] encryptOptions;
    private String accession;

    /**
     * Piece size in bytes; separateImages overwrites it from its KB argument.
     */
    private int chunksize=2*1024*1024;
    public static final int DEFAULT_CHUNKSIZE=2*1024*1024;

    public MailedImageContent(){
        super();
        encryptOptions=new boolean[5];
    }

    /**
     * Example: page 0, item 2 stores "Content[0][2].name", "Content[0][2].type" as a string such
     * as "1", and "Content[0][2].content". Hashtable rejects null values, so a null name or
     * content throws NullPointerException.
     */
    public void addContent(String name,Object content,int type,int page,int contentNum){
        String pre="Content["+page+"]["+contentNum+"]";
        put(pre+".name",name);
        put(pre+".type",""+type);
        put(pre+".content",content);
    }

    public void setAccession(String acc){
        this.accession=acc;
    }

    public String getAccession(){
        return this.accession;
    }

    /**
     * type must be 0 to 4, otherwise the array access throws.
     */
    public void setEncryptionPreference(int type,boolean encrypt){
        encryptOptions[type]=encrypt;
    }

    /**
     * Copies the first five flags; a shorter array throws.
     */
    public void setEncryptionPreference(boolean[] encrypt){
        for(int i=0;i<encryptOptions.length;i++)
            encryptOptions[i]=encrypt[i];
    }

    public void setEncryptAll(){
        for(int i=0;i<encryptOptions.length;i++)
            encryptOptions[i]=true;
    }

    public boolean getEncryptionPreference(int type){
        return encryptOptions[type];
    }

    public Object getContent(int page,int content){
        String pre="Content["+page+"]["+content+"]";
        return get(pre+".content");
    }

    public String getContentName(int page,int content){
        String pre="Content["+page+"]["+content+"]";
        return (String) get(pre+".name");
    }

    /**
     * A missing or non-numeric type is read as TXT.
     */
    public int getContentType(int page,int content){
        String pre="Content["+page+"]["+content+"]";
        Object type=get(pre+".type");
        if(type==null)
            return TXT;
        try{
            return Integer.parseInt((String)type);
        }catch(Exception e){
            return TXT;
        }
    }

    /**
     * Counts pages from 0 upwards until one has no item 0, so a gap ends the count early.
     */
    public int getPages(){
        int nPage=0;
        Object content=null;
        try{
            while((content=get("Content["+nPage+"][0].content"))!=null)
                nPage++;
        }catch(Exception e){}
        return nPage;
    }

//--------------------------------------------------------------

    public MailedImageContent[] separateImages(){
        return separateImages(false);
    }

   //-- pieceSize is in KB; split DICOM content into separate mailable pieces..
    public MailedImageContent[] separateImages(boolean splittable,int pieceSize){
        // The KB size is clamped and turned into bytes. Example: 1000 gives 1,024,000 bytes, 5000
        // is cut to 4096, and 300 becomes 2048.
        chunksize=pieceSize;
        MailedImageContent nonImages=new MailedImageContent();
        Vector imagePieces=new Vector();
        Enumeration keys=keys();
        Enumeration elements=elements();
        if(chunksize<512)
            chunksize=2048;
        else if(chunksize>4096)
            chunksize=4096;
        chunksize*=1024;
        // The key and element enumerations are advanced together so that each key is paired with
        // its element.
        while(keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            Object element=elements.nextElement();
            if(!key.endsWith(".content")){
                nonImages.put(key,element);
                continue;
            }
            // Removing seven characters keeps the dot, e.g. "Content[0][3].content" gives
            // "Content[0][3]." and then the type key "Content[0][3].type".
            String pre=key.substring(0,key.length()-7);
            String type=pre+"type";
            // Only DCM items are split out; all other entries go unchanged into nonImages.
            if("4".equals((String)get(type))){
                boolean split=false;
                // With splittable true, each DICOM array at least twice the chunk size is cut into
                // pieces; otherwise every array stays whole.
                if(splittable){
                    String canSplit=pre+"splittable";
                    String canValue=(String)get(type);
                    if("true".equals("true"))
                        split=true;
                }
                try{
                    // Each inner array of the byte[][] becomes its own piece; content of another
                    // type prints a stack trace and is left out of the result.
                    byte[][] byteArray=(byte[][])get(pre+"content");
                    for(int i=0;i<byteArray.length;i++){
                        byte[] array=byteArray[i];
                        if((!split)||(array.length<2*chunksize)){
                            byte[][] b={array};
                            MailedImageContent nextImage=new MailedImageContent();
                            nextImage.put(key,b);
                            imagePieces.addElement(nextImage);
                        }
                        else{
                            // Example: 3,000,000 bytes at 1,024,000 gives two pieces, the first
                            // 1,024,000 and the last 1,024,000 + 3,000,000 - 2,048,000 =
                            // 1,976,000, so the offsets cover the whole array.
                            int nsplits=array.length/chunksize;
                            int thischunksize=chunksize;
                            int from=0;
                            for(int j=0;j<nsplits;j++){
                                //-- last piece takes the remainder..
                                if(j==nsplits-1)
                                    thischunksize=chunksize+array.length-nsplits*chunksize;
                                ByteSubArray subArray=new ByteSubArray(array,i,j,from,thischunksize);
                                MailedImageContent nextImage=new MailedImageContent();
                                nextImage.put(key,subArray);
                                imagePieces.addElement(nextImage);
                                from+=thischunksize;
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            else{
                nonImages.put(key,element);
            }
        }
        MailedImageContent[] toReturn=null;
        // With no DICOM pieces, this object itself is returned as the only element.
        if(imagePieces.size()==0){
            toReturn=new MailedImageContent[1];
            toReturn[0]=this;
        }
        else{
            toReturn=new MailedImageContent[imagePieces.size()];
            for(int i=0;i<toReturn.length;i++){
                toReturn[i]=(MailedImageContent) imagePieces.elementAt(i);
                // Each piece gets the encryption flags and a copy of every non-image entry, so
                // every mailed piece carries the names, types and text items.
                toReturn[i].setEncryptionPreference(encryptOptions);
                Enumeration nonNames=nonImages.keys();
                Enumeration nonContents=nonImages.elements();
                while(nonNames.hasMoreElements()){
                    Object nextName=nonNames.nextElement();
                    Object nextContent=nonContents.nextElement();
                    toReturn[i].put(nextName,nextContent);
                }
            }
        }
        return toReturn;
    }

    public MailedImageContent[] separateImages(boolean splittable){
        // The piece size comes from the "Mail.to.chunksize" property, in KB.
        return separateImages(splittable,NCaseUI.getInteger("Mail.to.chunksize"));
    }
}
