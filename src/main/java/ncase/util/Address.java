/*
 * Holds an address as seven string slots indexed by the public constants. The slots are filled
 * either from seven separate parts, with commas turned to spaces, or by parseAddress. parseAddress
 * splits a comma- or caret-separated string into the slots and may move a final postcode-like
 * token into the last slot. The getters rebuild text from the slots in three ways: all seven
 * joined by commas, only the non-empty ones, or the nth non-blank one.
 */
package ncase.util;

import java.util.StringTokenizer;

/**
 * This class holds an address split into seven components
 */


public class Address
{	public static final int HOUSE_OR_NUM = 0;
 	public static final int ADDRESS1 = 1;
	public static final int ADDRESS2 = 2;
	public static final int TOWN_OR_CITY = 3;
	public static final int COUNTY_OR_STATE = 4;
	public static final int COUNTRY = 5;
	public static final int ZIP_OR_POSTCODE = 6;
	
	private String[] theAddress = new String[7];
// 0  House/ Number
// 1  Address1
// 2  Address 2
// 3  Town or City
// 4  County or State
// 5  Country
// 6  ZIP or Postal Code
	
	public Address(String theAdd)
	{ parseAddress(theAdd);
	}
	
	/**
	 * Commas become spaces so no part carries the separator that getAddress and parseAddress use;
	 * a null argument throws NullPointerException.
	 */
	public Address(String House, String Address1,String Address2,String TownOrCity,String CountyOrState,String Country,String ZipOrPostalCode)
	{ theAddress[HOUSE_OR_NUM]=House.replace(',',' ').trim();
	  theAddress[ADDRESS1]=Address1.replace(',',' ').trim();
	  theAddress[ADDRESS2]=Address2.replace(',',' ').trim();
	  theAddress[TOWN_OR_CITY]=TownOrCity.replace(',',' ').trim();
	  theAddress[COUNTY_OR_STATE]=CountyOrState.replace(',',' ').trim();
	  theAddress[COUNTRY]=Country.replace(',',' ').trim();
	  theAddress[ZIP_OR_POSTCODE]=ZipOrPostalCode.replace(',',' ').trim();
	}

	public void parseAddress(String theAdd)
	{ if (theAdd==null)
	  { blankAddress();
	  }
	  else
	  { int c,validatedLen=0;
	  
		theAdd=theAdd.replace('^',',');	 // '^' is treated as a field separator too

	    EmptyStringTokenizer tok = new EmptyStringTokenizer(theAdd,",");				
		// Fills the slots in order; a null token or an exception from the tokenizer leaves the
		// slot empty, and validatedLen counts only the non-null tokens.
		for(c=0;c<theAddress.length;++c)
		{  try
		   { theAddress[c] = tok.nextToken();
			 if(theAddress[c]==null)
			 { theAddress[c]="";
			 }
			 else
			 { validatedLen=validatedLen+1;
			   theAddress[c] = theAddress[c].trim();
			 }
		   }
		   catch(Exception e)
		   { theAddress[c]="";
		   }
		   
		}

	    //Shift later fields into empty ones so that any remaining tokens
		//end up in the last field (the post code)
		while(tok.hasMoreTokens())
		{ 
		  // Each pass finds the first empty slot, shifts the later slots one place left and puts
		  // the next leftover token in the postcode slot; e.g. A,"",C,D,E,F,G with leftover H
		  // becomes A,C,D,E,F,G,H. The loop stops once no slot is empty.
		  boolean replacedValFound=false;
		  for(c=0;c<theAddress.length;++c)
		  {  if ( theAddress[c].length()<1)
		     { replacedValFound=true;
		       int pos=c+1;	
			   for(;pos<theAddress.length;++pos)
			   { theAddress[pos-1]=theAddress[pos];
			   }
		       theAddress[theAddress.length-1] = tok.nextToken();
		       break; 
			 }
		  }
		  
		  if(!replacedValFound)
		  { break;// Exit while when all non-empty are shuffled
		  }
		}

	   // if the last value read is a post code, move it into the post code field
	   if((validatedLen>0)&&(validatedLen<theAddress.length)&&isValidPostcode(theAddress[validatedLen-1]))
	   { theAddress[ZIP_OR_POSTCODE]=theAddress[validatedLen-1];
	     theAddress[validatedLen-1]="";
	   }
   
	  }
	}
	public void blankAddress()
	{ for (int c=0;c<theAddress.length;++c)
	  { theAddress[c]="";
	  }
	}
	
	
	public boolean hasValidPostcode()
	{ return isValidPostcode(theAddress[ZIP_OR_POSTCODE]);
	}
	
	
	
	/**
	 * StringTokenizer skips runs of spaces, so "AB1  2CD" with two spaces still counts as two
	 * tokens.
	 */
	public static boolean isValidPostcode(String thePostcode)
	{if (thePostcode==null || thePostcode.trim().length()<4)
	{ return false;
	}
	else // must be two space-separated parts containing digits
	{ StringTokenizer ptr = new StringTokenizer(thePostcode," ");
	  if(ptr.countTokens()!=2) 
	  { return false;
	  }else
	  { return StringUtil.containsNumbers(thePostcode); 
	  }
	}
}
	
	
	public String getPostcode()
	{return theAddress[ZIP_OR_POSTCODE];
	}
	
	
	public int size()
	{ return theAddress.length;
	}

	
	/**
	 * Out-of-range indexes give an empty string instead of throwing.
	 */
	public String getAddressComponent(int part)
	{ if((part>=HOUSE_OR_NUM)&&(part<=ZIP_OR_POSTCODE))
	  { return theAddress[part];
	  }
	  return "";
	}

	public String getAddress()
	{  String theAdd ="";
	   for(int c=0;c<theAddress.length;++c)
	   { if(c>0)
	     { theAdd=theAdd+","+theAddress[c];
	     }
	     else
	     { theAdd=theAdd+theAddress[c];
	     }	
	   }
	   return theAdd;
	}
	
	
	 public String getFormattedAddress()
	 {  
         
	   String theAdd ="";
	   int order=0;
	   // order counts the parts already written, so commas fall only between non-empty slots; e.g.
	   // "1","","Town" gives "1,Town".
	   for(int c=0;c<theAddress.length;++c)
	   { if(theAddress[c].length()>0)
	     { if(order>0)
	       { theAdd=theAdd+","+theAddress[c];
	       }else
	       { theAdd=theAdd+theAddress[c];
	       }
	       order=order+1;
	     }
	   }
	   return theAdd;
	}
	
	
	 
	 public String getPrintable(int store)
	 {	if ((store<0)||(store>=theAddress.length))
		{ return "";
		}
		else
		{ int order=-1;
		  // store is a zero-based index over the non-blank slots, where whitespace-only counts as
		  // blank; e.g. with "1","  ","Town", store 1 returns "Town".
		  for(int c=0;c<theAddress.length;++c)
		  { if(theAddress[c]!=null)
			{ if(theAddress[c].trim().length()>0)
			  { if(store == ++order)
			    { return theAddress[c];
			    }
			  }
			}
		  }
		  return "";
		}
	 }
	
	
	
	public String toString()
	{ String theAdd ="Address[";
	  for(int c=0;c<theAddress.length;++c)
	  { if(c>0)
	    { theAdd=theAdd+","+"a"+c+"="+theAddress[c];
	    }
	    else
	    { theAdd=theAdd+"a"+c+"="+theAddress[c];
	    }
	  	
	  }
	  return theAdd+"]";
	}
}
