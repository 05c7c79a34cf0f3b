package ncase.pop;

import java.util.EventObject;

/**

This event describes any status messages.
*/
public class MailStatusEvent extends java.util.EventObject
{
   /**
    * Mail command
    */
    public static final int COMMAND=0;
   /**
    * Response
    */
   public static final int RESPONSE=1;
   
   /**
    * Bytes sent progress on mail send
    */
   public static final int PROGRESS=2; // Bytes sent progress on mail send
   
    /**
     * Start mail send
     */
   public static final int START=3; // Starting the mail dump
   
   /**
    * Mail send done
    */
   public static final int DONE=4;  // Done with email dump
   
    /**
     * Exception sending mail
     */
   public static final int EXCEPTION=5;
   
   /** 
    * Event type
    */
   protected int _type=COMMAND;   // COMMAND,RESPONSE,PROGRESS,START,DONE
   /** 
    * Bytes
    */
   protected int _total = -1;  // Total bytes or -1=undefined
   /**
    * Both -1 values mean unknown; only the four-argument progress constructor sets the size.
    */
   protected int _size = -1;   // Message size or -1 if not known 
   protected int _this_chunk = -1; // Current byte count
   protected String _message=null; // Status response
   /**
    * MailStatusEvent ctor e.g. Contains a status message
    * @param source
    * @param type 
    * @param message
    */
   public MailStatusEvent(
      Object source,
      int type,
      String message)
   {
      super(source);
      _type=type;
      // Counters stay at -1 for command, response and other message events.
      _message=message;
   }
   /**
    * MailStatusEvent ctor
    * @param source
    * @param current
    * @param total
    * @param size
    */
   public MailStatusEvent(
      Object source,
      int current,
      int total,
      int size) // Progress msg
   {
      super(source);
      _type=PROGRESS;
      _size = size;
      _total = total;
      _this_chunk = current;
   }
   /**
    * MailStatusEvent ctor, used for mail progress
    * @param source
    * @param current
    * @param total
    */
   public MailStatusEvent(
      Object source,
      int current,
      int total) // Progress msg
   {
      super(source);
      // Type is always PROGRESS here and the message stays null.
      _type=PROGRESS;
      _total = total;
      _this_chunk = current;
   }
   /**
    * getMessage
    * @return String
    */
   public String getMessage()
   {
      return _message;
   }
   /**
    * getType
    * @return int
    */
   public int getType()
   {
      return _type;
   }
   /**
    * getTotalBytes
    * @return int
    */
   public int getTotalBytes()
   {
      return _total;
   }
   /**
    * getMessageSize
    * @return int
    */
   public int getMessageSize()
   {
      return _size;
   }
   /**
    * getBytes
    * @return int
    */
   public int getBytes()
   {
      return _this_chunk;
   }
   /**
    * toString
    */
   public String toString()
   {
      return "MailStatusEvent["+_type+
             ","+_total+
             ","+_size+
             ","+_this_chunk+
             ","+_message+"]";
   }
}
