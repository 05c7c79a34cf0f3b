package com.zallalio.msg;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

public class MessageServerTest {

	/** A server whose port is taken reports it and goes on; its messages go to no one. */
	@Test
	public void messagesWithoutServer() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		MessageServer.MSG_PORT = taken.getLocalPort();
		new MessageServer("003");
		assertFalse(MessageServer.START);
		MessageServer.pushMessage("003", "041", "No Error");
		taken.close();
	}
}
