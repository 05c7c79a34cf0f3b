package com.jaltetia.client.report.render;

/**
 * Constants for the ReportRendererClass
 *
 */

public interface ReportRendererConstants
{


	/**
	 * The Heading we  apply to the report
	 */
	public static final String	HEADING = "Diagnostic Imaging Service Examination Request";


	/**
	 * The Referrer Heading we  apply to the report
	 */
	public static final String	REFERRER_HEADING = "Referrer Details";


	/**
	 * The Demographics Heading we  apply to the report
	 */
	public static final String	DEMOGRAPHICS_HEADING = "Patient Name";

	/**
	 * The DOB Heading we  apply to the report
	 */
	public static final String	DOB_HEADING = "DOB";

	/**
	 * The Hospital ID Heading we  apply to the report
	 */
	public static final String	PATIENT_ID_HEADING = "Patient ID";

	/**
	 * The Other Patient ID Heading we  apply to the report
	 */
	public static final String	OTHER_ID_HEADING = "Other Patient ID";


	/**
	 * The Exam ID Heading we  apply to the report
	 */
	public static final String	EXAM_ID_HEADING = "Exam ID";



	/**
	 * The Exam Date Heading we  apply to the report
	 */
	public static final String	EXAM_DATE_HEADING = "Exam Date";


	/**
	 * The Examination Request Heading we  apply to the report
	 */
	public static final String	EXAMINATION_REQUEST_HEADING = "Examination Requested";


	/**
	 * The Clinical Evaluation Heading we  apply to the report
	 */
	public static final String	REPORT_HEADING = "Report of Clinical Evaluation of Images";


	/**
	 * The Reported By Heading we  apply to the report
	 */
	public static final String	REPORTED_BY_HEADING = "Reported By";

	/**
	 * The Reported On Heading we  apply to the report
	 */
	public static final String	REPORTED_ON_HEADING = "Reported On";




	// A4
	public static final int	A4_WIDTH						= 596;
	/**
	 * Page size in points. 596 × 842 is the A4 size at 72 points per inch.
	 */
	public static final int	A4_HEIGHT					= 842;


	/**
	 * This UNIT is 24, while ReportRenderer declares its own UNIT of 28. ReportRenderer does not
	 * implement this interface, so its layout uses 28.
	 */
	public static final int	UNIT							= 24;


	/**
	 * Each gutter is 72 points (24 × 3).
	 */
	public static final int	A4_LEFT_GUTTER_WIDTH		= UNIT * 3;
	public static final int	A4_RIGHT_GUTTER_WIDTH		= UNIT * 3;
	public static final int	A4_TOP_GUTTER_WIDTH			= UNIT * 3;
	public static final int	A4_BOTTOM_GUTTER_WIDTH		= UNIT * 3;



	public static final int	A4_LEFT_MARGIN				= UNIT * 3;
	/**
	 * Stored as an x coordinate from the left edge, not a width: 596 − 72 = 524.
	 */
	public static final int	A4_RIGHT_MARGIN				= A4_WIDTH - A4_RIGHT_GUTTER_WIDTH;

	public static final int	A4_TOP_MARGIN				= UNIT * 3;
	/**
	 * Stored as a y coordinate from the top edge: 842 − 72 = 770.
	 */
	public static final int	A4_BOTTOM_MARGIN			= A4_HEIGHT - A4_BOTTOM_GUTTER_WIDTH;

	/**
	 * 596 − 144 = 452 points wide and 842 − 144 = 698 points high.
	 */
	public static final int	A4_IMAGEABLE_WIDTH			= A4_WIDTH - (A4_LEFT_GUTTER_WIDTH + A4_RIGHT_GUTTER_WIDTH);
	public static final int	A4_IMAGEABLE_HEIGHT			= A4_HEIGHT - (A4_TOP_GUTTER_WIDTH + A4_BOTTOM_GUTTER_WIDTH);

	// These are directly useful
	public static final int	HEADING_TEXT_LEFT			= A4_LEFT_GUTTER_WIDTH + (UNIT * 1);
	/**
	 * The heading spans 96 to 380 points (524 − 144).
	 */
	public static final int	HEADING_TEXT_RIGHT			= A4_RIGHT_MARGIN - (UNIT * 6);

	/**
	 * The banner spans 404 to 500 points, leaving a 24-point gap after the heading.
	 */
	public static final int	BANNER_LEFT					= A4_RIGHT_MARGIN - (UNIT * 5);
	public static final int	BANNER_RIGHT				= A4_RIGHT_MARGIN - (UNIT * 1);

	public static final int	REFERRER_LEFT				= A4_LEFT_GUTTER_WIDTH + (UNIT * 1);
	/**
	 * REFERRER_RIGHT (322) and DEMOGRAPHICS_LEFT (346) are fixed values 24 points apart, not
	 * derived from UNIT. They must be changed together with it.
	 */
	public static final int	REFERRER_RIGHT			= 322;

	public static final int	DEMOGRAPHICS_LEFT			= 346;
	public static final int	DEMOGRAPHICS_RIGHT		= A4_RIGHT_MARGIN - (UNIT * 1);

	public static final int	THUMBNAILS_LEFT			= A4_LEFT_GUTTER_WIDTH + (UNIT * 1);
	/**
	 * Thumbnails span 96 to 186 points.
	 */
	public static final int	THUMBNAILS_RIGHT			= 186;

	public static final int	EXAMINATION_REQUEST_LEFT	= A4_LEFT_GUTTER_WIDTH + (UNIT * 1);
	/**
	 * Both of these blocks span 96 to 500 points.
	 */
	public static final int	EXAMINATION_REQUEST_RIGHT	= A4_RIGHT_MARGIN - (UNIT * 1);

	public static final int	REPORTED_BY_LEFT			= A4_LEFT_GUTTER_WIDTH + (UNIT * 1);
	public static final int	REPORTED_BY_RIGHT			= A4_RIGHT_MARGIN - (UNIT * 1);





}



/*** end of file ***/
