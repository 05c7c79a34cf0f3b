package ncase.dicom;

import java.net.SocketException;
import java.util.Vector;

import ncase.util.NCaseUI;

/**
 * Extension of an DicomArchiveService to handle queueing an C-GET request,
 * allowing the initiating application to perform other activities during
 * streaming
 *
 *
 */
public class DicomStreamer extends DicomArchiveService {
	/**
	 * Shared between the reader loop in stream(), which appends, and the Stream thread, which
	 * removes; Vector's per-call locking is what keeps each single call consistent.
	 */
	private Vector q;

	private Stream outStream = null;

	/**
	 * Sender thread that polls the queue every 40 ms and hands one message at a time to dicomZGet.
	 */
	private static class Stream extends Thread {
		private final DicomStreamer streamer;
		private boolean closed;

		public Stream(DicomStreamer p) {
			streamer = p;
			closed = false;
		}

		public void run() {
			while (!closed) {
				if (streamer.q.size() < 1) {
					try {
						sleep(40);
					} catch (Exception e) {
					}
					;
				} else {
					// get entry to output
					int objectToSend;
					// store thumbnails last
					objectToSend = getLastindexOfNonThumb(streamer.q);
					// if objectToSend = -1 then there were only thumbnails
					// return last thumbnail since no non-thumbnails remain
					if (objectToSend < 0)
						objectToSend = streamer.q.size() - 1;

					DicomMessage thisobject = (DicomMessage) streamer.q.elementAt(objectToSend);
					streamer.q.removeElementAt(objectToSend); // remove entry from
					// queue
					try {
						streamer.dicomZGet(thisobject);
					} catch (Exception e) {
						NCaseUI.trace("DicomStreamer", "Stream out failed:" + e, 2);
						// Any send failure aborts the association and stops this thread for good;
						// messages still queued are never sent.
						try { streamer.sendAbort(0); } catch (Exception ee) {}
						try { streamer.stream.close(); } catch (Exception ee) {}
						closed = true;
					}

				} // end if/else

			} // end while (!closed)

		} // end run

		/**
		 * Returns the highest index whose [0x0009][0x3101] string is absent or lacks "[*:1000]";
		 * returns -1 when every entry contains it.
		 */
		private int getLastindexOfNonThumb(Vector v) {
			int i = v.size() - 1;

			while (i >= 0) {
				String desc = ((DicomMessage) v.elementAt(i)).getServiceMessage().getString(
						"[0x0009][0x3101]");

				if ((desc == null) || (desc.indexOf("[*:1000]") < 0))
					return i;

				i--;
			}
			return i;
		}

		public void close() {
			closed = true;
		}

	} // end class Stream

	/**
	 * Online GET: create an DICOM defined Z GET service class
	 *
	 * @param assocPDU
	 *            An Association PDU
	 * @param S
	 *            DicomStream reference of the initiating service
	 */
	public DicomStreamer(DicomPDU assocPDU, DicomStream S) {
		super(S);
		this.assocPDU = assocPDU;
		q = new Vector();
	}

	/**
	 * Scans an incoming DicomStream for more objects which may arrive during
	 * streaming
	 *
	 * @exception DicomException
	 *                Thrown when streaming is already started or the incoming
	 *                stream fails
	 */
	public void stream() throws SocketException, DicomException {

		DicomPDU pdu;
		DicomMessage m = null;

		// Begin Streaming Process
		if (outStream != null)
			throw new DicomException("DicomStreamer already started");

		outStream = new Stream(this);
		outStream.start();

		do {
			// listen for incomming objects
			pdu = new DicomPDU(stream);
			if (pdu.PDUType == 4) { // P-DATA-TF
				if (m == null) {
					// PDVs accumulate across P-DATA PDUs into one message until completeSOP()
					// reports it whole; only then is it queued and a fresh one started.
					m = new DicomMessage(assocPDU, false);
				}
				m.addPDVs(pdu.getPDVs());
				// queue the message when complete
				if (m.completeSOP()) {
					q.add(m);
					m = null;
				}

			} else
				break;
		} while (true);

		// Any non-P-DATA PDU ends the loop; only a release request gets a reply and the disconnect
		// delay.
		if (pdu.PDUType == 5) { // A-RELEASE-RQ
			if (getDebug())
				System.out.println("DicomStreamer: received release rq\n" + pdu);

			// queued objects are sent before the release is answered
			while (q.size() > 0 && outStream.isAlive()) {
				try {
					Thread.sleep(40);
				} catch (Exception e) {
				}
			}
			outStream.close();
			try {
				outStream.join();
			} catch (Exception e) {
			}
			replyToAssociation(pdu, false, 0, false);

			// wait before disconnecting, the delay is configurable
			int delaymillis = 500;
			// A setting of zero or less falls back to the 500 ms default.
			int value = NCaseUI.getInteger("DicomService.disconnectDelay", 500);
			if (value > 0)
				delaymillis = value;
			;
			try {
				Thread.sleep(delaymillis);
			} catch (Exception e) {
			}
			;
		} else {
			System.out.println("DicomStreamer Unexpected pdu=\n" + pdu);

		}
		// terminate out stream

		outStream.close();
		// Anything still queued (the sender stopped, or no release came) is discarded here.
		q.clear();
		outStream = null;
		// terminate inStream
		try {
			stream.close();
		} catch (Exception e) {
		}
		;
		// Clearing the stream means this instance cannot stream again.
		stream = null;
	} // end stream

} // end class DicomStreamer
