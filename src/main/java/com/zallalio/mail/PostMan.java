/*
 * Sends one mail over a plain SMTP socket session. connectServer opens the socket and keeps the
 * host name, sendMail runs the dialogue on that socket, and disconnectServer closes it; sendMail
 * returns false when no socket is open. The dialogue is greeting 220, HELO 250, optional AUTH
 * LOGIN with Base64 user and password (334, 334, 235), MAIL FROM and RCPT TO 250, DATA 354,
 * headers and body ended by '.' 250, and QUIT 221. Each step throws IOException on any other reply
 * code, and sendMail catches that and returns false.
 */
package com.zallalio.mail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import java.util.Base64;

public class PostMan{
	private static int SMTP_REGU = 334; // Register User Success
	private static int SMTP_REGP = 235; // Register Password Success
	private static int SMTP_DACD = 354; // Data Accepted
	private static int SMTP_QTCD = 221; // Quit Success
	private static int SMTP_CMOK = 220; // Connect Ok
	private static int SMTP_RGOK = 250; // Ok
	// The commands and header parts sent to the server
	private static String SMTP_REGI = "HELO "; // Register Info
	private static String SMTP_LOGI = "AUTH LOGIN"; // Login Info
	private static String SMTP_FRMH = "MAIL FROM:<"; // From Address
	private static String SMTP_FRME = ">"; // From Address Ends
	private static String SMTP_RCTH = "RCPT TO:<"; // To Address
	private static String SMTP_RCTE = ">"; // To Address Ends
	private static String SMTP_DATA = "DATA"; // Tell MAIL the data section starts
	private static String SMTP_FROM = "From: "; // The content part for the from data column
	private static String SMTP_TOCD = "To: "; // The content part for the to data column
	private static String SMTP_SUBJ = "Subject: "; // The content part for the subject column
	private static String SMTP_ENDD = "."; // Data end
	private static String SMTP_QUIT = "QUIT"; // Tell MAIL the session is over
	
	private boolean debug = false;
	private Base64.Encoder coder = null;
	private Socket socket = null;
	/**
	 * Host name from connectServer, used again as the HELO argument.
	 */
	private String server = null;
	
	public PostMan(){
		coder = Base64.getEncoder();
	}
	
	/**
	 * Reads one reply and returns its leading number; for example, '250-host' then '250 OK' gives
	 * 250. Any failure, including a null line at the end of the stream, gives -1, which matches no
	 * expected code, so the calling step fails.
	 */
	private int getMsgCode(BufferedReader bis){
		int code = -1;
		try {
			String info = bis.readLine();
			// a reply of several lines ends with the line whose code is followed by a space
			while(info.length() > 3 && info.charAt(3) == '-') info = bis.readLine();
			if(debug) System.out.println("Return Info: "+info);
			String[] furthur = info.split(" ");
			code = Integer.parseInt(furthur[0]);
		} catch(Exception exc){		
		}
		return code;
	}
	
	/**
	 * Appends CRLF and flushes before it reads, so anything still buffered, such as the message
	 * body, goes out with this command.
	 */
	private int sendMessage(String str, BufferedReader in, BufferedWriter out){
		int code = -1;
		try {
			out.write(str);
			out.write("\r\n");
			out.flush();
			if(debug) System.out.println("Send Info: "+ str);
			code = getMsgCode(in);
		} catch(Exception exc){
		}
		return code;
	}
	
	private void regMailServer(String server, BufferedReader in, BufferedWriter out) throws IOException {
		int code = getMsgCode(in);
		if(code != SMTP_CMOK) throw new IOException("Fail to connect the server");
		code = sendMessage(SMTP_REGI+server, in, out);
		if(code != SMTP_RGOK) throw new IOException("Fail to signing the server");
	}
	
	private void loginServer(String user, String pwd, BufferedReader in, BufferedWriter out) throws IOException {
		int code = sendMessage(SMTP_LOGI, in, out);
		if(code != SMTP_REGU) throw new IOException("Fail to verify user");
		// Each credential is Base64-encoded from its bytes in the platform default charset; the
		// server must answer 334 to the user and 235 to the password.
		code = sendMessage(coder.encodeToString(user.getBytes()), in, out);
		if(code != SMTP_REGU) throw new IOException("Fail to verify user");
		code = sendMessage(coder.encodeToString(pwd.getBytes()), in, out);
		if(code != SMTP_REGP) throw new IOException("Fail to verify password");
	}
	
	private void mailFrom(String from, BufferedReader in, BufferedWriter out) throws IOException {
		int code = sendMessage(SMTP_FRMH+from+SMTP_FRME, in, out);
		if(code != SMTP_RGOK) throw new IOException("Incorrect from address");
	}
	
	private void mailRCPT(String toAddr, BufferedReader in, BufferedWriter out) throws IOException {
		int code = sendMessage(SMTP_RCTH+toAddr+SMTP_RCTE, in, out);
		if(code != SMTP_RGOK) throw new IOException("Incorrect rcpt address");
	}
	
	private void mailData(String fromData, String toData, String subject, String letter, String time_loc, BufferedReader in, BufferedWriter out) throws IOException {
		int code = sendMessage(SMTP_DATA, in, out);
		if(code != SMTP_DACD) throw new IOException("Can not send data");
		// These writes are buffered and not flushed; the '.' sent below flushes them along with
		// the terminator.
		out.write(SMTP_FROM+fromData);
		out.write("\r\n");
		out.write(SMTP_TOCD+toData);
		out.write("\r\n");
		out.write(SMTP_SUBJ+subject);
		out.write("\r\n");
		// The empty line separates the headers from the body.
		out.write("\r\n");
		out.write(letter);
		out.write("\r\n");
		out.write("\r\n");
		// time_loc carries the mail's date field as its own paragraph after the letter, and a
		// fixed signature line follows it.
		out.write(time_loc);
		out.write("\r\n");
		out.write("\r\n");
		out.write("Northwind Media Co Auto-Messaging");
		out.write("\r\n");
		code = sendMessage(SMTP_ENDD, in, out);
		if(debug) System.out.println("Confirm Info: "+code);
		if(code != SMTP_RGOK) throw new IOException("Error during the post");
	}
	
	private void quit(BufferedReader in, BufferedWriter out) throws IOException {
		int code = sendMessage(SMTP_QUIT, in, out);
		if(code != SMTP_QTCD) throw new IOException("Can not exit correctly");
	}
	
	public boolean connectServer(String server, int port){
		 try {
	         socket = new Socket(server, port);
	         this.server = server;
	      } catch(UnknownHostException ex){
	    	 System.err.println("Unknow Host Server");
	         return false;
	      } catch(IOException e){
	    	 System.err.println("IO Error");
	         return false;
	      }
	    return true;
	  }
	
	public boolean sendMail(MailMessage mail){
		if(socket == null) return false;
		try {
			// A new reader and writer wrap the socket streams on each call.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		    this.regMailServer(server, in, out);
		    String user = mail.getUser();
		    String pwd = mail.getPwd();
		    // Login runs only when both user and password are present.
		    if(user != null && pwd != null) this.loginServer(mail.getUser(), mail.getPwd(), in, out);
		    this.mailFrom(mail.getMsgFrom(), in, out);
		    this.mailRCPT(mail.getMsgTo(), in, out);
		    this.mailData(mail.getMsgFromData(), mail.getMsgToData(), mail.getSubject(), mail.getLetter(), mail.getDate(), in, out);
		    this.quit(in, out);
		} catch(Exception exc){
			exc.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Expects a socket opened by connectServer; it clears both session fields, so sendMail returns
	 * false until the next connect.
	 */
	public boolean disconnectServer(){
		try {
			socket.close();
			socket = null;
			server = null;
		} catch(IOException e){
			System.err.println("IO Error");
			return false;
		}
		return true;
	}
	
	public void turnDebugMode(boolean val){
		this.debug = val;
	}
}
