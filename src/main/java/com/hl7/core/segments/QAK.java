package com.hl7.core.segments;

import com.hl7.core.DataManager;

/**
 * Builds or parses a QAK segment made of a query tag and a response status.
 */
public class QAK extends Segment {
  /*
   * Constants
   */
  public static final String RESP_STATUS_OK = "OK";
  public static final String RESP_STATUS_NF = "NF";
  public static final String RESP_STATUS_AE = "AE";
  public static final String RESP_STATUS_AR = "AR";

  public static final String HEADER = "QAK";

  private String queryTag = "";
  private String queryResponseStatus = RESP_STATUS_OK;


  /**
   * Constructor.
   */
  public QAK() {
  }


  /**
   * Constructor.
   */
  public QAK(String qakStr) {
    // Parsing uses the separator inherited from Segment at construction time. pieces[0] is the
    // "QAK" header. A missing field becomes an empty tag or the OK status.
    String[] pieces = DataManager.split(qakStr, fieldSeparator);
    queryTag = (pieces.length > 1 ? pieces[1] : "");
    queryResponseStatus = (pieces.length > 2 ? pieces[2] : RESP_STATUS_OK);
  }


  // --------------------------------------------------------------- Abstracts ---

  /**
   * @inheritDoc
   */
  public byte[] serialize() {
    // getBytes uses the platform default charset, so non-ASCII tags may encode differently on
    // different hosts.
    return generateSegment().getBytes();
  }


  // ----------------------------------------------------------- Private Methods ---

  /**
   * Generate the segment as a String.
   */
  private String generateSegment() {
    StringBuffer buffer = new StringBuffer();

    // Fields are appended without null checks. A null tag or status set through the setters is
    // written as "null".
    buffer.append(HEADER)
    .append(fieldSeparator)
    .append(queryTag)
    .append(fieldSeparator)
    .append(queryResponseStatus)
    .append(segmentTerminator);

    return buffer.toString();
  }


  // ----------------------------------------------------------- Public Methods ---

  /**
   * Set the query tag.
   * @param queryTag id of query
   */
  public void setQueryTag(String queryTag) {
    this.queryTag = queryTag;
  }


  /**
   * QAK.2. Set the query response status.
   * @param queryResponseStatus
   */
  public void setQueryResponseStatus(String queryResponseStatus) {
    this.queryResponseStatus = queryResponseStatus;
  }


  // ----------------------------------------------------------- Overrides ---

  /**
   * Returns the QAK segment as a string representation.
   *
   * @return The QAK segment as a string representation.
   * @see Object#toString()
   */
  public String toString() {
    return generateSegment();
  }

}
