/*
 * Holds HL7 code values as public static strings: acknowledgment codes, acknowledgment-condition
 * codes, order-control codes, and two labels naming the MSH-15.1 and MSH-16.1 fields. Values
 * repeat across groups, for example ACCEPT_SUCCESS and ORDER_CANCEL_RQ both hold "CA", so a code
 * only has meaning together with the field it was read from.
 */
package ncase.hl7;

/**
* Represents known HL7 input parameters and references.
*/

public class Hl7Dict
{
	public static String	APPLICATION_SUCCESS="AA";
	public static String	APPLICATION_ERROR="AE";
	public static String	APPLICATION_REJECT="AR";
	public static String	ACCEPT_SUCCESS="CA";
	public static String	ACCEPT_ERROR="CE";
	public static String	ACCEPT_REJECT="CR";
	public static String	DEFFERED_ACK="D";
	public static String	AFTER_PROCESS_ACK="F";
	/**
	 * These four codes are the values the acknowledgment-type fields labelled by ACCEPT_ACK_TYPE
	 * and APP_ACK_TYPE take.
	 */
	public static String	ACK_ALWAYS="AL";
	public static String	ACK_NEVER="NE";
	public static String	ACK_ON_ERROR_OR_REJECT="ER";
	public static String	ACK_ON_SUCCESS="SU";
	
	public static String	ORDER_NEW="NW";
	public static String	ORDER_CANCEL_RQ="CA";
	public static String	ORDER_CANCELED="OC";
	public static String	ORDER_STATUS_CHANGED="SC";
	public static String	REPLACEMENT_ORDER="RO";
	public static String	EXCHANGE_ORDER="XO";
	public static String	HOLD_ORDER="HD";
	public static String	DISCONTINUE_ORDER="DC";
	public static String	ORDER_OK="OK";
	public static String	ORDER_NOT_ACCEPTED="UA";
	public static String	ORDER_ACCEPTED="NA";
	public static String	ACCEPT_ACK_TYPE="MSH-15.1-Accept acknowlegment type";
	public static String	APP_ACK_TYPE="MSH-16.1-Application acknowlegment type";
}
