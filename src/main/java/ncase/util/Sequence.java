package ncase.util;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
A self-contained hierarchical structure containing all required Kvp entries for an entire, possibly multi-valued, sequence.

This is an initial implementation of SequenceItem.  Memory management issues are not accounted for.  Loops found
in the Sequence structure while collecting its entries are removed.
*/
public class Sequence
	{
	private Vector sq = new Vector();
	
	private String rootKey;
	private boolean explicitVR;
	private boolean bigEndian;
	private boolean forceUnlimitedSequences;
	
	/**
	A new Sequence entry containing multiple sequence items.
	@param rootKey the normalized tag name for this attribute.
	*/
	public Sequence( String rootKey )
		{
		this.rootKey = rootKey.toLowerCase( NCaseUI.getSystemLocale() );
		}
		
	/**
	A new Sequence entry containing multiple sequence items.
	@param rootKey the normalized tag name for this attribute.
	@param bytes a fully encoded set of bytes from a sequence attribute.
	*/
	public Sequence( String rootKey, byte[] bytes )
		{
		this( rootKey );
		setBytes( bytes );	
		}
		
	/**
	A new Sequence entry containing multiple sequence items.
	@param rootKey the normalized tag name for this attribute.
	@param entryList array of hexKey=value pairs
	*/
	public Sequence( String rootKey, Kvp[] entryList )
		{
		this( rootKey );
		setEntries( entryList );			
		}

	/**
	Add a sequence item to this sequence of items.
	
	@param si the SequenceItem to add to the sq of existing items.
	*/
	public void addItem( SequenceItem si )
		{
		sq.add( si );
		}
		
	/**
	Return a SequenceItem instance representing the entry in this sequence at the specified index.
	
	@param i the index of the item to be retrieved
	@return the SequenceItem at that index.
	*/
	public SeqItem getItem( int i )
		{
		return (SeqItem) sq.get( i );
		}
		
	/**
	Return the number of <code>SequenceItem</code> objects contained in this sequence.
	@return	the number of <code>SequenceItem</code> objects contained in this sequence.
	*/
	public int size()
		{
		return sq.size();
		}
		
	/**
	Process a fully compiled sequence byte array and load it appropriately into this Sequence and its embedded
	<code>SequenceItem</code> structures.
	
	@param b an array of bytes that contains a DICOM-encoded sequence.
	*/
	public void setBytes( byte b[] )
		{
		expandSequence( b );
		}
	
	/**
	Return a byte array representing the sequence.
	
	@return a DICOM encoding of the items of this Sequence structure.
	*/
	public byte[] getBytes()
		{	
		return compileSequence( sq );
		}

	/**
	Replace the items of this sequence with those built from the given entries.  Entries keyed
	<code>rootKey[n].</code> are collected together into item n.
	@param entryList array of hexKey=value pairs
	*/
	public void setEntries( Kvp entryList[] )
		{
		sq.clear();
		
		entryList = cleanEntryList( entryList );
		
		for( int i = 0; i < entryList.length; i++ )
			{
			Kvp[] itemSet = collectItemEntriesTogether( entryList, i );
			if( itemSet.length > 0 )
				addItem( new SeqItem( itemSet ) );
			}
		}
	
	
	private Kvp[] collectItemEntriesTogether( Kvp[] entryList, int sequenceItemNum )
		{
		Vector sequenceItemEntries = new Vector();
		String tmpKey;
		Object val;
		String nextKey = rootKey + "[" + sequenceItemNum + "].";
		for( int k = 0; k < entryList.length; k++ )
			{
			tmpKey = entryList[k].getKey();
			if( tmpKey.startsWith( nextKey ) )
				{
				//chomp off the item reference
				tmpKey = tmpKey.substring( nextKey.length() );

				//add it in
				Kvp foundItemEntry;
				val = entryList[k].getValue();
				if( val instanceof byte[] )
					foundItemEntry = new Kvp( tmpKey, (byte[]) val );
				else
					foundItemEntry = new Kvp( tmpKey, val.toString() );
				sequenceItemEntries.add( foundItemEntry );
				}
			}	
	
		return (Kvp[]) sequenceItemEntries.toArray( new Kvp[sequenceItemEntries.size()] );
		}
		
	/**
	Given a MessageItem containing one or several of the entries associated with this sequence, use it
	to set the fields associated with this sequence.
	@param mi The message item from which to get data.
	*/
	public void setEntries( MessageItem mi )
		{
		Hdr h = new Hdr();
		mi.writeKVPs( h, false );

		Vector sequenceEntries = new Vector();
		int i = 0;
		String tmpKey = mi.getKeyAt( i );
		while( null != tmpKey )
			{
			try
				{
				tmpKey = tmpKey.toLowerCase( NCaseUI.getSystemLocale() );
				Object val = h.get( tmpKey );
				if( val instanceof String )
					sequenceEntries.add( new Kvp( tmpKey, (String) val ) );
				else if( val instanceof byte[] )
					sequenceEntries.add( new Kvp( tmpKey, (byte[]) val ) );
				i++;
				tmpKey = mi.getKeyAt( i );
				}
			catch( Exception e )
				{
				tmpKey = null;
				}
			}
		Kvp entryList[] = (Kvp[]) sequenceEntries.toArray( new Kvp[sequenceEntries.size()] );
		setEntries( entryList );
		}

	private Kvp[] cleanEntryList( Kvp[] entryList )
		{
		Vector cleanedEntries = new Vector();
		for( int i = 0; i < entryList.length; i++ )
			{
			try
				{
				if( null == entryList[i] )
					continue;
				String key = entryList[i].getKey();
				if( !key.startsWith( rootKey ) )
					continue;
				if( !isValidKey( key ) )
					continue;
				if( DicomDict.getDicomType( key.substring( key.length() - 16 ) ).equals( "SQ" ) )
					continue;
					
				cleanedEntries.add( entryList[i] );
				}
			catch( Exception e )
				{
				System.out.println("Badly formed entry: "+entryList[i]);				
				}
			}
		return (Kvp[]) cleanedEntries.toArray( new Kvp[cleanedEntries.size()] );
		}
		
	
	private boolean isValidKey( String key )
		{
		try
			{
			String subKeys[] = StringUtil.splitDelimitedString( key, "." );
			for( int i = 0; i < subKeys.length; i++ )
				{
				String s = subKeys[i];
				if( i == (subKeys.length - 1) )
					return DicomDict.isDicomTag( s );
				
				String tag = s.substring( 0, "[0xAAAA][0xBBBB]".length() );
				int itemNum = Integer.parseInt( s.substring( "[0xAAAA][0xBBBB][".length(), s.length() - 1 ) );
				if( DicomDict.isDicomTag( tag ) )
					return (tag + "[" + itemNum + "]").equals( s );
				}				
			}
		catch( Exception e )
			{
			e.printStackTrace();
			return false;
			}
			
		return false;
		}
		
	/**
	Return an array of Kvp (key value pair) objects containing the string keys and string or byte[] values
	of the entries in this sequence.  This includes not only the values of the items contained in this
	sequence, but also a key for this sequence which is the concatenation of the group and element tags
	and has a value of all the entries in this sequence.  The latter might be useful if you need to send
	this sequence inside another sequence but it (still) really needs its own group and element tags.
	
	@return	an array of Key Value Pair (Kvp) objects of the entries in this sequence.
	*/
	public Kvp[] getEntries()
		{
		return getEntries( true );
		}		
		
	/**
	Return an array of Kvp (key value pair) objects containing the string keys and string or byte[] values
	of the entries in this sequence.
	
	@param	shouldBreakLoops	if true, loops in this sequence are found and removed first; if the user knows
								there are no loops in this sequence, the check can be skipped.
	@return	an array of Key Value Pair (Kvp) objects of the entries in this sequence.
	*/
	public Kvp[] getEntries( boolean shouldBreakLoops )
		{
		if( shouldBreakLoops )
			testForLoops();
		
		Vector vect = new Vector();
		vect.add( new Kvp( rootKey, compileSequence( sq ) ) );
		for( int i = 0; i < sq.size(); i++ )
			{
			boolean hasEntries = false;
			Kvp[] itemKvps = ((SeqItem) sq.get( i )).getEntries();
			for( int j = 0; j < itemKvps.length; j++ )
				{
				Kvp kvp = itemKvps[j];
				String key = kvp.getKey();
				kvp.setKey( rootKey + "[" + i + "]." + key );
				vect.add( kvp );
				hasEntries = true;
				}
			if( hasEntries )
				vect.add( new Kvp( rootKey + "[" + i + "]." + "[0xfffe][0xe00d]", new byte[0] ) );
			}
			
		return (Kvp[]) vect.toArray( new Kvp[vect.size()] );
		}
	
	private void testForLoops()
		{
		isThereALoop( new Vector() );
		}
	
	// pass the history into each recursive call;
	// if an object finds itself there, a loop was found and true is returned
	protected boolean isThereALoop( Vector cyclicLoopHistory )
		{
		if( cyclicLoopHistory.contains( this ) )
			return true;
		else
			cyclicLoopHistory.add( this );
			
		for( Iterator i = sq.iterator(); i.hasNext(); )
			{
			SeqItem si = (SeqItem) i.next();
			if( si.isThereALoop( cyclicLoopHistory ) )
				{
				NCaseUI.trace( "Sequence.isThereALoop", "Loop found in sequence object, removing offending object.", 3 );
				i.remove();	
				}	
			}
				
		return false;
		}

	/** 
	Return as String the list of Kvp (key value pair) objects contained in this object.  Please note this
	may be a very large string if there are deeply nested sequences.
	@return	the list of Kvp (key value pair) objects contained in this object.
	*/
	public String toString()
		{
		Vector keys = new Vector();
		Kvp[] entries = getEntries();
		int maxLen = 0;
		for( int i = 0; i < entries.length; i++ )
			{
			String key = entries[i].getKey();
			if( key.length() > maxLen ) maxLen = key.length();
			keys.add( key );
			}
		
		maxLen += 5;
		StringBuffer sb = new StringBuffer();
		sb.append( super.toString() );
		sb.append("\n");
		for( int i = 0; i < entries.length; i++ )
			{
			String key = (String) keys.get( i );
			Object val = entries[i].getValue();
			String len = val instanceof byte[]
							? "byte[] len="+((byte[])val).length
							: entries[i].getValue().toString();
			sb.append("\t");
			sb.append( padString( key, maxLen ) );
			sb.append( len );
			sb.append("\n");
			}
		return sb.toString();
		}
		
	private String padString( String s, int maxLen )
		{
		int addSz = maxLen - s.length();
		StringBuffer sb = new StringBuffer( s );
		for( int i = 0; i < addSz; i++ )
			sb.append( " " );
		return sb.toString();
		}
		
	private void expandSequence( byte bytes[] )
		{
		MessageItem mi = new MessageItem();
		mi.decodeSequence( rootKey, bytes );
		
		setEntries( mi );
		}
		
	private byte[] compileSequence( Vector sequence )
		{
		int[] itemLengths = new int[ sequence.size() ];
		int argLen = 0;
		for( int i = 0; i < sequence.size(); i++ )
			{
			Dicomizable seqItem = (Dicomizable) sequence.elementAt(i);
			String[] tagsArray = seqItem.getDicomTags();
			Object[] valsArray = seqItem.getDicomValues();
				
			for( int j = 0; j < tagsArray.length; j++ )
				{
				int tmpLen = 0;
				if( valsArray[j] instanceof String )
					{
					tmpLen = ((String) valsArray[j]).getBytes().length;
					if( 0x1 == (tmpLen & 0x1) )  // odd
						tmpLen++;
					}
				else if( valsArray[j] instanceof byte[] )
					tmpLen = ((byte[]) valsArray[j]).length;

				else
					System.out.println( "DicomFile:compileSequence not designed for this attribute "+valsArray[j] );

				tmpLen += 8;  // 2 for grp + 2 for elm + 4 for sz

				argLen += tmpLen;
				itemLengths[i] += tmpLen;
				}
			}
			
		// adjust for the item header fields.
		for( int k = 0; k < itemLengths.length; k++ )
			{
			argLen += 8;
			}

		byte[] returnedBytes = new byte[ argLen ];
		int index = 0;
		for( int i = 0; i < sequence.size(); i++ )
			{
			Dicomizable seqItem = (Dicomizable) sequence.elementAt(i);

			String key = "[0xfffe][0xe000]";
			int grp = MessageItem.getGroup( key );
			returnedBytes[index++] = (byte) (grp & 0xff);
			returnedBytes[index++] = (byte) ((grp >> 8) & 0xff);

			int el = MessageItem.getTag( key );
			returnedBytes[index++] = (byte) (el & 0xff);
			returnedBytes[index++] = (byte) ((el >> 8) & 0xff);

			returnedBytes[index++] = (byte) (itemLengths[i] & 0xff);
			returnedBytes[index++] = (byte) ((itemLengths[i] >> 8) & 0xff);
			returnedBytes[index++] = (byte) ((itemLengths[i] >> 16) & 0xff);
			returnedBytes[index++] = (byte) ((itemLengths[i] >> 24) & 0xff);
			String[] tagsArray = seqItem.getDicomTags();
			Object[] valsArray = seqItem.getDicomValues();
			for( int j = 0; j < tagsArray.length; j++ )
				{
				String tmpKey = tagsArray[j];

				grp = MessageItem.getGroup( tmpKey );
				returnedBytes[index++] = (byte) (grp & 0xff);
				returnedBytes[index++] = (byte) ((grp >> 8) & 0xff);

				el = MessageItem.getTag( tmpKey );
				returnedBytes[index++] = (byte) (el & 0xff);
				returnedBytes[index++] = (byte) ((el >> 8) & 0xff);

				int len;
				byte[] tmpVal;
				if( valsArray[j] instanceof String )
					{
					String tmpValue = (String) valsArray[j];
					tmpVal = tmpValue.getBytes();
					len = tmpVal.length;
					if( 0x1 == (len & 0x1) )  // odd
						{
						len++;
						if( DicomDict.isUniqueID( tmpKey ) )
							tmpValue += "\u0000";
						else
							tmpValue += " ";
						tmpVal = tmpValue.getBytes();
						}
					}
				else if( valsArray[j] instanceof byte[] )
					{
					tmpVal = (byte[]) valsArray[j];
					len = tmpVal.length;
					}
				else
					{
					tmpVal = new byte[0];
					len = 0;
					}
					
				returnedBytes[index++] = (byte) (len & 0xff);
				returnedBytes[index++] = (byte) ((len >> 8) & 0xff);
				returnedBytes[index++] = (byte) ((len >> 16) & 0xff);
				returnedBytes[index++] = (byte) ((len >> 24) & 0xff);
				
				System.arraycopy( tmpVal, 0, returnedBytes, index, tmpVal.length );
				index += len;

				}
			}
		return returnedBytes;
		}

	public boolean isBigEndian()
		{
		return bigEndian;
		}

	/**
	 * @param sequence endian-ness.
	 */
	public void setBigEndian(boolean sequence)
		{
		bigEndian = sequence;
		}

	public boolean isExplicitVR()
		{
		return explicitVR;
		}

	/**
	 * @param sequence VR handling.
	 */
	public void setExplicitVR(boolean sequence)
		{
		explicitVR = sequence;
		}

	public boolean isForceUnlimitedSequences()
		{
		return forceUnlimitedSequences;
		}

	/**
	 * @param sequence unlimited sequence-handling.
	 */
	public void setForceUnlimitedSequences(boolean sequence)
		{
		forceUnlimitedSequences = sequence;
		}
	public String getRootKey()
		{
		return rootKey;
		}
	
	public static SequenceItem createItem()
		{
		return new SeqItem();
		}
		
	private static class SequenceCompiler extends DicomFile
		{
		private final Sequence owner;
		
		SequenceCompiler( Sequence parent )
			{
			owner = parent;
			explicitVR = parent.explicitVR;
			bigEndian = parent.bigEndian;
			}
		
		byte[] compileSequence( String rootKey, Vector targetSq )
			{
			addSequence( rootKey, targetSq );
			setUnlimitedSequences( owner.forceUnlimitedSequences );
			return (byte[]) get( rootKey );
			}
		}

	/**
	An internal class to handle the needs of a single concrete sequence item.
	*/
	public static class SeqItem implements SequenceItem
		{
		private Hashtable fields = new Hashtable();
		private Vector order = new Vector();
		
		public SeqItem()
			{
			}
			
		public SeqItem( Kvp[] entryList )
			{
			this();
			setEntries( entryList );
			}
			
		public void put( String key, String value )
			{
			put( key, (Object) value );
			}

		public void put( String key, byte[] value )
			{
			put( key, (Object) value );
			}

		public void put( String key, Sequence value )
			{
			put( key, (Object) value );
			}
			
		public Object get( String key )
			{
			return fields.get( key );
			}
			
		public int size()
			{
			return order.size();
			}
			
		public synchronized void put( String key, Object value )
			{
			fields.put( key, value );
			if( !order.contains( key ) )
				order.add( key );
			}
	
		public void setEntries( Kvp entryList[] )
			{
			Vector seqItems = new Vector();
			for( int i = 0; i < entryList.length; i++ )
				{
				String key = entryList[i].getKey();
				key = key.substring( 0, 16 );
				
				if( isDicomSequence( key ) )
					{
					if( !seqItems.contains( key ) )
						{
						seqItems.add( key );
						Sequence seq = new Sequence( key, collectSequenceEntriesTogether( key, entryList ) );
						put( key, seq );
						}
					}
				else
					{
					String tmpKey = entryList[i].getKey();
					String lastTagInList = tmpKey.substring( tmpKey.length() - 16 );
					if( !lastTagInList.equals( entryList[i].getKey() ) )
						System.out.println("Incomplete key on item entry "+entryList[i]);

					put( lastTagInList, entryList[i].getValue() );
					}
				}
			}
			
		private boolean isDicomSequence( String tag )
			{
			return "SQ".equals( DicomDict.getDicomType( tag ) );
			}

		private boolean isDelimiter( String lastTagInList )
			{
			return "[0xfffe][0xe0dd]".equals( lastTagInList )
				|| "[0xfffe][0xe00d]".equals( lastTagInList );
			}

		private Kvp[] collectSequenceEntriesTogether( String sequenceRootKey, Kvp[] entryList )
			{
			Vector sequenceItemEntries = new Vector();
			for( int i = 0; i < entryList.length ; i++ )
				{
				if( entryList[i].getKey().startsWith( sequenceRootKey ) )
					sequenceItemEntries.add( entryList[i] );
				}
			return (Kvp[]) sequenceItemEntries.toArray( new Kvp[sequenceItemEntries.size()] );
			}
			
		public Kvp[] getEntries()
			{
			Vector itemEntries = new Vector();
			for( Iterator iter = order.iterator();  iter.hasNext(); )
				{
				String tmpKey = (String) iter.next();
				Object val = fields.get( tmpKey );
				if( val instanceof Sequence )
					{
					Kvp[] vals = ((Sequence) val).getEntries( false );
					for( int i = 0; i < vals.length; i++ )
						itemEntries.add( vals[i] );
					}
				else if( val instanceof String )
					itemEntries.add( new Kvp( tmpKey, (String) val ) );
				else if( val instanceof byte[] )
					itemEntries.add( new Kvp( tmpKey, (byte[]) val ) );
				}
				
			return (Kvp[]) itemEntries.toArray( new Kvp[itemEntries.size()] );
			}
			
		public boolean isThereALoop( Vector cyclicLoopHistory )
			{
			if( cyclicLoopHistory.contains( this ) )
				return true;
			else
				cyclicLoopHistory.add( this );
				
			for( Iterator i = order.iterator(); i.hasNext(); )
				{
				final String key = (String) i.next();
				final Object o = fields.get( key );
				if( o instanceof SeqItem )
					{
					if( ((SeqItem) o).isThereALoop( cyclicLoopHistory ) )
						{
						NCaseUI.trace( "Sequence.isThereALoop", "Loop found in sequence object, removing offending object.", 3 );
						i.remove();
						fields.remove( key );
						}
					}
				}
			
			return false;
			}
			
		/* (non-Javadoc)
		 * @see ncase.util.Dicomizable#getDicomTags()
		 */
		public String[] getDicomTags()
			{
			// ensure tags are in the correct order;
			Collections.sort( order, new DicomTagComparator() );
			String[] tags = new String[order.size()];
			return (String[]) order.toArray( tags );
			}

		/* (non-Javadoc)
		 * @see ncase.util.Dicomizable#getDicomValues()
		 */
		public Object[] getDicomValues()
			{
			String[] keys = getDicomTags();
			Object[] vals = new Object[ keys.length ];
			for( int i = 0; i < keys.length; i++ )
				{
				Object val = fields.get( keys[i] );
				if( val instanceof Sequence )
					val = ((Sequence) val).getBytes();
				vals[i] = val;
				}
				
			return vals;
			}

		}
	}
