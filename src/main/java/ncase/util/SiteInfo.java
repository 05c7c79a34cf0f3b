package ncase.util;

public class SiteInfo
	{
	public static final int STATIC_IMAGING_SITE = 0;
	public static final int MOBILE_IMAGING_SERVICE = 1;
	public static final int PARENT_ORGANIZATION = 2;
	public static final int GP_PRACTICE = 3;
	public static final int HOSPITAL = 4;
	public static final int CLINIC = 5;
	public static final int ISTC = 6;
	public static final int SUPPORT_OFFICE = 7;
	public static final int DENTAL_CENTRE = 8;
	public static final int MOBILE_SITE = 9;
	public static final int REFERRAL_GROUP = 10;
	public static final int COLLECTION = 99;
	public static final int OTHER_SITE = 999;

	public String code;
	public String name;
	public int examsToDate;
	public String lastExamDate;
	public int siteType;
	public String address;
	public String phones;
	public String parentCode;
	private String nodeCode = null;
	
	/**
	 * @param code
	 * @param name
	 * @param examsToDate
	 * @param lastExamDate
	 */
	public SiteInfo(String code, String name, String examsToDate, String lastExamDate)
		{
		this.code = code;
		this.name = name;
		try
			{
			// A non-numeric or null count is stored as 0 instead of failing construction.
			this.examsToDate = Integer.parseInt( examsToDate );
			}
		catch( Exception e )
			{
			this.examsToDate = 0;
			}
		this.lastExamDate = lastExamDate;
		// This constructor always yields a static imaging site with empty address and parent;
		// phones stays null.
		this.siteType = STATIC_IMAGING_SITE;
		this.address = "";
		this.parentCode = "";
		}

	/**
	 * @param code
	 * @param name
	 * @param siteType
	 * @param address
	 */
	public SiteInfo(String code, String name, int siteType, String address)
		{
		this( code, name, siteType, address, "", "" );
		}

	/**
	 * @param code
	 * @param name
	 * @param siteType
	 * @param address
	 * @param parentCode
	 */
	public SiteInfo(String code, String name, int siteType, String address, String parentCode)
		{
		this( code, name, siteType, address, parentCode, "" );
		}

	/**
	 * @param code
	 * @param name
	 * @param siteType
	 * @param address
	 * @param parentCode
	 * @param phones
	 */
	public SiteInfo(String code, String name, int siteType, String address, String parentCode, String phones)
		{
		this.code = code;
		this.name = name;
		this.siteType = siteType;
		this.parentCode = parentCode;

		this.phones = phones;
		this.address = address;
		examsToDate = 0;
		lastExamDate = "";
		}

	public String toString()
		{
		return "SiteInfo[" +
				code + "," + 
				name + "," + 
				examsToDate + "," +
				lastExamDate+ "," +
				siteType + "," + 
				"["+address+"]" +
				",parent="+parentCode+"]";
		}
		
	/**
	Return true if the code, name and address of this SiteInfo object are the same as those of <code>si</code>.
	*/
	public boolean equals( SiteInfo si )
		{
		// Overloads rather than overrides Object.equals, so collections and hashing ignore it;
		// throws if any compared field is null here.
		return code.equals( si.code )
				&& name.equals( si.name )
				&& address.equals( si.address );
		}

	public String getPostcode()
		{
		final String postcode;
		Address adrs = new Address( address );
		// Null when the address has no valid postcode.
		if( adrs.hasValidPostcode() )
			postcode = adrs.getPostcode();
		else
			postcode = null;
			
		return postcode;
		}
	public void setNodeCode( String code )
		{
		nodeCode = code;
		}
		
	public String getNodeCode()
		{
		return nodeCode;
		}
	}
