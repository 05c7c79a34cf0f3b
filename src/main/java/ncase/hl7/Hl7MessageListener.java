package ncase.hl7;

/**
* Implemented by classes that want messages.
*/

public interface Hl7MessageListener
{

/**
* Called by the Hl7ServiceManager when acting as a server (service waits
* for client to connect).
*
* @param	hl7Msg	The Hl7message incoming.
*
* @return	Either null or a message to be sent to the client as
* a response to the incoming message.
*/

	Hl7Message processMessage(Hl7Message hl7Msg)
	throws Hl7Exception;
}
