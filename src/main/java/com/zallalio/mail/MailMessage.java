/*
 * Holds one outgoing mail: envelope addresses, header texts, subject, body, a date line and
 * optional login credentials, which newMail fills in and PostMan reads back through the getters.
 */
package com.zallalio.mail;

public class MailMessage{
	private String msgFrom = null;
	private String msgTo = null;
	/**
	 * dataFrom and dataTo are the From: and To: header texts, kept apart from the envelope
	 * addresses msgFrom and msgTo.
	 */
	private String dataFrom = null;
	private String dataTo = null;
	private String subject = null;
	private String letter = null;
	private String date = null;
	private String user = null;
	private String password = null;
	
	/**
	 * Returns null if any of the seven message fields is null; user and pwd may be null, and
	 * PostMan then skips login.
	 */
	public static MailMessage newMail(String fromAddr, String toAddr, String fromData, String toData,  String subject,
			                    String letter, String date, String user, String pwd){
		MailMessage mail = null;
		if(fromAddr == null || toAddr == null || fromData == null || 
		   toData == null || subject ==null || letter ==null || date == null) return mail;
		mail = new MailMessage();
		mail.msgFrom = fromAddr;
		mail.msgTo = toAddr;
		mail.dataFrom = fromData;
		mail.dataTo = toData;
		mail.subject = subject;
		mail.letter = letter;
		mail.date = date;
		mail.user = user;
		mail.password = pwd;
		return mail;
	}
	
	public String getMsgFrom(){ return msgFrom; }
	public String getMsgTo(){ return msgTo; }
	public String getMsgFromData(){ return dataFrom; }
	public String getMsgToData(){ return dataTo; }
	public String getSubject(){ return subject; }
	public String getLetter(){ return letter; }
	public String getDate(){ return date; }
	public String getUser(){return user; }
	public String getPwd(){ return password; }
}
