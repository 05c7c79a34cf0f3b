package ncase.util;

import java.util.EventObject;

/**
 * An event a monitor reports, as the subject and body of a notice.
 */
public class MonitorEvent extends EventObject {

	private String subject;
	private String body;

	public MonitorEvent(String subject, String body, Object source) {
		// source is the reporting monitor; EventObject rejects a null source.
		super(source);
		this.subject = subject;
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
