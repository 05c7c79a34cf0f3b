/*
 * Holds the shared look-and-feel settings for the order panels: colours, a hand cursor, caption
 * strings and fixed option lists. Each colour and string is looked up through NCaseUI when the
 * class is first initialised, passing a key together with a fallback value, and the result is kept
 * in a public static field that other classes read directly. The option arrays are plain literals.
 */
package ncase.forms.order;

import java.awt.Color;
import java.awt.Cursor;

import ncase.util.NCaseUI;

public class OrderPanelDataBag
{
	/**
	 * These initialisers run once, on first use of the class, so a value is fixed from then on.
	 * The fields are public and non-final, so any class may reassign one, and every later reader
	 * then sees the new value.
	 */
	public static Color CR_BORDER = NCaseUI.getColor("CR.ORDERPANEL.BORDER", 
		Color.GRAY);
	public static Color CR_TIT_TEXT = NCaseUI.getColor("CR.ORDERPANEL.TITLE.TEXT", 
		Color.WHITE);
	
	public static Color CR_CON_TEXT = NCaseUI.getColor("CR.ORDERPANEL.CONSTANT.TEXT", 
		Color.DARK_GRAY);
	public static Color CR_CON_TXT = NCaseUI.getColor("CR.ORDERPANEL.VALUE.TEXT", 
		Color.GRAY);

	/**
	 * Background for the patient-related text, in the same green family as the patient panel
	 * background below.
	 */
	public static Color CR_CON_PTBG = NCaseUI.getColor("CR.ORDERPANEL.PATIENT.TEXT.BG", 
		new Color(188,238,104));
	public static Color CR_CON_OTBG = NCaseUI.getColor("CR.ORDERPANEL.OTHER.TEXT.BG", 
		new Color(202,202,254));

	public static Color CR_OP_BG = NCaseUI.getColor("CR.ORDERPANEL.BG", 
		new Color(202,202,254));
	public static Color CR_PP_BG = NCaseUI.getColor("CR.ORDERPANEL.PATIENTP.BG", 
		new Color(231,255,179));
	public static Color CR_RP_BG = NCaseUI.getColor("CR.ORDERPANEL.REQUESTP.BG", 
		new Color(232,233,254));
	public static Color CR_CP_BG = NCaseUI.getColor("CR.ORDERPANEL.HISTORYP.BG", 
		new Color(232,233,254));
	public static Color CR_SP_BG = NCaseUI.getColor("CR.ORDERPANEL.STUDYP.BG", 
		new Color(232,233,254));
	
	public static Color CR_BT_BG1 = NCaseUI.getColor("CR.ORDERPANEL.BUTTON.BG.01", 
		new Color(100,139,100));	
	public static Color CR_BT_BG2 = NCaseUI.getColor("CR.ORDERPANEL.BUTTON.BG.01", 
		new Color(139,100,100));	

	/**
	 * One Cursor instance shared by every component that uses it.
	 */
	public static Cursor CU_HAND = new Cursor(Cursor.HAND_CURSOR);
	
	//	*****	STRINGS			*****
	public static String HEAD_SP = NCaseUI.getString("ST.ORDERPANEL.HEADER", "    ");
	public static String ST_PI = NCaseUI.getString("ST.ORDERPANEL.PANEL.TITLE.PI", "Patient Information");
	public static String ST_RI = NCaseUI.getString("ST.ORDERPANEL.PANEL.TITLE.RI", "Request Information");
	public static String ST_CH = NCaseUI.getString("ST.ORDERPANEL.PANEL.TITLE.CH", "Relevant Clinical Documents");
	public static String ST_SI = NCaseUI.getString("ST.ORDERPANEL.PANEL.TITLE.SI", "Study Information");
	
	public static String ST_PID   = NCaseUI.getString("ST.ORDERPANEL.TITLE.PID", "Patient ID");
	public static String ST_PNM   = NCaseUI.getString("ST.ORDERPANEL.TITLE.PNM", "Patient Name");
	public static String ST_PDOB  = NCaseUI.getString("ST.ORDERPANEL.TITLE.PDOB", "Patient DOB");
	public static String ST_PADR  = NCaseUI.getString("ST.ORDERPANEL.TITLE.PADR", "Patient Address");
	public static String ST_PTEL  = NCaseUI.getString("ST.ORDERPANEL.TITLE.PTEL", "Phone");
	public static String ST_RCALC = NCaseUI.getString("ST.ORDERPANEL.CALENDAR", "...");
	public static String ST_RDATE = NCaseUI.getString("ST.ORDERPANEL.DATE", "Request Date");
	public static String ST_REDAT= NCaseUI.getString("ST.ORDERPANEL.DATE.RECEICED", "Received Date");
	public static String ST_RURGT= NCaseUI.getString("ST.ORDERPANEL.REQUEST.URGENCY", "Request Type");
	public static String ST_RAUTH= NCaseUI.getString("ST.ORDERPANEL.AUTHORISATION", "Authorisation");
	public static String ST_RSEAC= NCaseUI.getString("ST.ORDERPANEL.SEARCH", "Search");
	public static String ST_SAVE= NCaseUI.getString("ST.ORDERPANEL.SAVE", "Save");
	
	/**
	 * These arrays are shared and mutable. Changing an element changes it for every panel that
	 * reads the field.
	 */
	public static String[] SA_ONHOLD = {"Accepted", "Rejected", "On Hold"};
	public static String[] SA_AUTHO = {"Accepted", "Rejected", "Unconfirmed"};
	public static String[] SA_SAVE = {"Unconfirmed", "Rejected"};
	public static String[] SA_RESAVE = {"On Hold", "Rejected"};
	public static String[] SA_REJECT = {"Rejected (NHS Number)"};
	
	/**
	 * Referral source choices, kept in display order.
	 */
	public static String[] SA_TYPE = {"GP", "Choose & Book", "A&E", "Other Referral"};
}
