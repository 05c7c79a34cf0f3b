package ncase.util;

/** An interface for a message broker */
public interface MessageBroker {

    /** 
     * Sends a message via the broker.
     * @param message the message object.
     * @param content the content to send.
     * @return the response.
     */
    public String sendMessage(Object message, String content);

    /**
     * Signal the resource of an arrival.
     * The event may not be relevant so any objects passed as a result are optional.
     * @param type the event type
     * @return boolean if the event was interpreted
     */
    public boolean arrivalEvent(Object caller, String type, String content, String id);

}
