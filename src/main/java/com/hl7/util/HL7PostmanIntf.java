/*
 * Callback contract of four methods, each taking a string id and a long timestamp; three also take
 * message text.
 */
package com.hl7.util;


public interface HL7PostmanIntf
{




	public void acceptRequest(String id, long timestamp);

	public void sendRequest(String id, String msg, long timestamp);

	public void senderReplay(String id, String msg, long timestamp);

	public void errorInformation(String id, String msg, long timestamp);

}
