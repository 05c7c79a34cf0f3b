package ncase.pop;

import ncase.util.Hdr;

/**
This is designed to handle email attachments.
*/
public class MessagePart
{
   /**
    * Text string for the parm
    */
   protected String _text = null;
   /**
    * Name for the parm
    */
   protected String _name = null;
   /**
    * non UI program use
    */
   protected String _filename = null;
   /**
    * text/plain etc..
    */
   protected String _content_type = null;
   /**
    * Text encoding used
    */
   protected String _encoding = null;
   /**
    * Character set
    */
   protected String _charset = null;

   /**
    * MessagePart stuff
    */
   protected Hdr partHdr = null;
   /**
    * StringBuffer
    */
   protected StringBuffer _buf = new StringBuffer();

   /**
    * Internal usage
    */
   protected MessagePart()
   {
   }
   /**
    * Construct a message part from a string.
    * @param msg Message payload string
    */
   public MessagePart(String msg)
   {
      super();

      append(msg);
      _content_type = "text/plain";
      _charset = "us-ascii";
   }
   /**
    * MessagePart ctor 
    * @param msg - Message
    * @param content_type - Mime type of this message
    * @param hdr  - Hdr contains extended information
    */
   public MessagePart(
      String msg, 
      String content_type,
      Hdr hdr )
   {
      super();

      partHdr = hdr;
      append(msg);
      
      // Content type and charset come from the string given; charset stays null if none is named.
      parseContentType(content_type,"charset");
   }

   /**
    * MessagePart ctor 
    * @param msg - Message
    * @param content_type - Mime type, e.g. text/html
    * @param hdr  - For extended header parm
    * @param encoding  - e.g. base64
    */
   public MessagePart(
      String msg, 
      String content_type,
      Hdr hdr,
      String encoding )
   {
      super();

      partHdr = hdr;
      _encoding = encoding;
      append(msg);
      
      parseContentType(content_type,"charset");
   }
   
   /**
    * Hdr 
    * @return Hdr
    */
   public Hdr getHdr()
   {
      return( partHdr );
   }
   
   /**
    * append - Append text to the MimePart
    *
    * The allows us to stringbuffer the text rather than creating
    * strings which immediately get throsn on the heap.
    *
    * @param msg
    */
   public void append(String msg)
   {
      // Each later append is joined with a newline; the first adds none.
      if (_buf.length() > 0)
         _buf.append('\n');
      _buf.append(msg);
      // Clears the cached text so that getText rebuilds it from the buffer.
      _text = null;
   }
   /**
    * getEncoding - Getter functions
    * @return String
    */
   public String getEncoding()
   {
      return(_encoding);
   }
   /**
    * getText - Getter functions
    * @return String
    */
   public String getText()
   {
      if (_text == null)
      {
         _text = _buf.toString();
      }
      return(_text);
   }
   /**
    * getContentType 
    * @return String
    */
   public String getContentType()
   {
      return(_content_type);
   }
   /**
    * getName - getter functions
    * @return String
    */
   public String getName()
   {
      return(_name);
   }
   /**
    * getCharset
    * @return String
    */
   public String getCharset()
   {
      return(_charset);
   }
   
   /**
    * parseContentType - 
    * 
    * @param content_type
    * @param findThis
    */
   protected void parseContentType(
      String content_type,
      String findThis)
   {      
      if ( content_type == null )
      {
         // A null type defaults to "text/plain", as in the one-argument constructor.
         _content_type = "text/plain";
         return;
      }
   
      int index = content_type.indexOf(";");
      if (index < 0)
      {
         _content_type = content_type.trim();
         return;
      }

      String attr_str = content_type.substring(index+1);
      if (attr_str != null)
         attr_str = attr_str.trim();

       _content_type = content_type.substring(0,index).trim();
      if (attr_str == null || attr_str.length()==0 )
         return;
      

      // A plain substring search, so a longer attribute name that contains findThis also matches,
      // and the character after the name is skipped as if it were '='.
      index = attr_str.indexOf(findThis);
      if (index < 0)
         return;

      // Takes the value up to the next ';', so later attributes are left out; e.g. "charset=x;
      // name=y" gives "x".
      String str = attr_str.substring(index+ findThis.length() + 1); 
      int end = str.indexOf(';');
      if (end >= 0)
         str = str.substring(0, end);

      if (str != null)
         str = Utilities.removeQuotes(str.trim());

      if (str != null && str.length()!=0 )
      {
         // Set the cached flags
         if (findThis.equals("charset"))
            _charset = str;
         else if (findThis.equals("name"))
            _name = str;
      }
   }
}
