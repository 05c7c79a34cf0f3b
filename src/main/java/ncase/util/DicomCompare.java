/*
 * Compares two DICOM files tag by tag and turns each difference into a Swing component for
 * display. The constructor converts both files to messages, round-trips each through a byte
 * stream, then walks their sorted key lists in step and stores Difference records in differences.
 * Callers pull one component at a time from getNextRenderedResult, which wraps a record in a
 * RenderedDifference (tag box, two value boxes and an overlay box) or, for SQ values, in a
 * SequenceExpansion that compares the matching sequence items inside a scroll pane. The display
 * panels use null layouts and place their children themselves in doLayout and getPreferredSize.
 */
package ncase.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DicomCompare {
	
	/**
	 * Difference records from the last runDiff, in key order; getNextRenderedResult reads them one
	 * by one using nextResult as cursor.
	 */
	private Vector differences = new Vector();
	private int [] fieldWidths = null;
	
	/**
	 * Tags listed here are shaded gray by RenderedDifference.getColorForDifference when they
	 * differ, unless an earlier rule in that method has already picked a colour.
	 */
	private static String [] imageTags = { 
		"[0x7fe0][0x0010]"
	};
	
	/**
	 * Index of the next record getNextRenderedResult will render; it only grows, so each record is
	 * handed out once.
	 */
	private int nextResult = 0;
	
	public DicomCompare(DicomFile df1, DicomFile df2)
	{
		// With a null file no diff runs and differences stays the empty Vector, so
		// getNextRenderedResult returns null on its first call.
		if ((df1 != null) && (df2 != null))
			this.runDiff(df1, df2);
		else
			System.out.println("DicomCompare cannot compare null files ("+df1+" V "+df2+")");
	}
	
	/**
	 * Run the diff algorithm between the two dicom objects
	 */
	private void runDiff(DicomFile df1, DicomFile df2)
	{
		this.fieldWidths = null;		
		// Each message is written to bytes and parsed again with the MessageItem flags shown; if
		// that fails the message from toDicomMessage is kept and only a note is printed, so the
		// diff still runs.
		MessageItem msg1 = df1.toDicomMessage();
		try {
			byte [] push = msg1.toStream();
			msg1 = new MessageItem(push, 0, false, false, false, true);
		}
		catch (Exception ex) { System.out.println("DicomCompare could not expand sequences for DicomObject 1"); }
		MessageItem msg2 = df2.toDicomMessage();
		try {
			byte [] push = msg2.toStream();
			msg2 = new MessageItem(push, 0, false, false, false, true);
		}
		catch (Exception ex) { System.out.println("DicomCompare could not expand sequences for DicomObject 2"); }
		Object msgDiff = null;
		
		this.differences = this.diff(msg1, msg2);
	}	
	
	/**
	 * Compare all keys of the two messages
	 */
	private Vector diff(MessageItem one, MessageItem two)
	{
		// Walk both sorted key lists in step, collecting each DICOM tag that is missing or changed
		Vector k1 = one.getAllKeys();
		// The merge below requires both key lists to be ascending in String.compareTo order, and
		// requires getTypeAt and getValueAt to use the same index as the key. For example k1 = [A,
		// C] and k2 = [B, C] give A "Missing from File2", B "Missing from File1", and C compared
		// by value.
		Vector k2 = two.getAllKeys();
		
		int sz1 = k1.size();
		int sz2 = k2.size();
		
		int i1 = 0;
		int i2 = 0;
		String k1i, k2i;
		String typei;
		
		Vector out = new Vector();
		// Runs until both lists are used up; exactly one index advances per pass, except on a key
		// match, where both advance.
		while ((i1 < sz1) || (i2 < sz2))
		{
			// First list exhausted: every remaining key of the second message is reported as
			// absent from the first.
			if (i1 >= sz1)
			{
				k2i = (String)k2.elementAt(i2);
				
				// Keys that DicomDict does not accept as tags are stepped over without a record,
				// but the index still advances so the walk keeps in step.
				if (DicomDict.isDicomTag(k2i))
				{
					typei = two.getTypeAt(i2);
					out.addElement(new Difference(k2i, typei, null, two.getValueAt(i2), 
						"Missing from File1", one, two));
				}
				i2 = i2 + 1;
			}
			else if (i2 >= sz2)
			{
				k1i = (String)k1.elementAt(i1);
				
				if (DicomDict.isDicomTag(k1i)) {
					typei = one.getTypeAt(i1);
					out.addElement(new Difference(k1i, typei, one.getValueAt(i1), null,
						"Missing from File2", one, two));
				}
				i1 = i1 + 1;
			}
			else
			{
				k1i = (String)k1.elementAt(i1);
				k2i = (String)k2.elementAt(i2);
				
				// Same key on both sides: a record is made only when the raw bytes differ, and its
				// type is taken from the first message.
				if (k1i.equals(k2i))
				{
					if (DicomDict.isDicomTag(k1i))
					{
						byte [] v1 = one.getValueAt(i1);
						byte [] v2 = two.getValueAt(i2);
						if (!bytesCompare(v1, v2))
							out.addElement(new Difference(k1i, one.getTypeAt(i1), 
								v1, v2, "Different", one, two));
					}
					
					i1 = i1 + 1;
					i2 = i2 + 1;					
				}
				else if (k1i.compareTo(k2i) < 0)
				{
					if (DicomDict.isDicomTag(k1i)) {
						typei = one.getTypeAt(i1);
						out.addElement(new Difference(k1i, typei, one.getValueAt(i1), null,
							"Missing from File2", one, two));
					}
					i1= i1 + 1;
				}
				else
				{
					if (DicomDict.isDicomTag(k2i))
					{
						typei = two.getTypeAt(i2);
						out.addElement(new Difference(k2i, typei, null, two.getValueAt(i2), "Missing from File1", one, two));
					}
					i2 = i2 + 1;
				}
			}
		}
		return (out);
	}
	
	private boolean bytesCompare(byte [] one, byte [] two)
	{
		// Two references to the same array, or two nulls, count as equal; exactly one null counts
		// as different; otherwise the lengths and then each byte must match.
		if (one == two) return(true);
		if ((one == null) || (two == null)) return(false);
		if (one.length != two.length) return(false);
		
		int i=0;
		while (i < one.length) {
			if (one[i] != two[i]) 
				return(false);
			else
				i = i + 1;
		}
		
		return(true);		
	}
	
	/**
	 * Return the next diff item.
	 */
	public JComponent getNextRenderedResult()
	{
		// The cursor is incremented while the argument is evaluated, before elementAt runs, so it
		// also moves past the end. Once the records are used up, elementAt throws, the exception
		// is caught and null is returned; callers can loop until null.
		RenderedDifference out = null;
		
		try {
			out = new RenderedDifference(this, this.differences.elementAt(this.nextResult++));
			
			// SQ values are wrapped so their items can be compared below the header row; the
			// RenderedDifference becomes the first child of the SequenceExpansion.
			if ("SQ".equals(out.getType()))
				return (new SequenceExpansion(this, out));
		}
		catch (Exception ex) { out = null; }
		
		return(out);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Inner classes for display	
	//////////////////////////////////////////////////////////////////////////////////
	
	static Class scrollPaneClass;
	
	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError, so callers need no
	 * checked-exception handling; SequenceExpansion.doLayout caches the result in scrollPaneClass.
	 */
	static Class classForName(String clsName)
	{
		try {
			return(Class.forName(clsName));
		}
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
	
	/**
	 * Show in two columns, as we do for the values within a non-SQ
	 * the two items that correspond to the sequences when we decided
	 * to expand out a sequence.
	 */
	 private static class SequenceItemComparison extends JPanel
	 {
	 	/**
	 	 * Needed to create Difference records, an inner class of DicomCompare, through outer.new.
	 	 */
	 	private final DicomCompare outer;
	 	
	 	public SequenceItemComparison(DicomCompare parent, MessageItem one, MessageItem two, String tag)
	 	{
	 		super();
	 		this.outer = parent;
	 		
	 		this.setOpaque(false);
	 		this.setLayout(null);
	 		
	 		// Based on the diff results, show the sequence 
	 		this.analyze(tag, one, two);
	 	}
	 	
	 	/**
	 	 * Only the first min(n1, n2) items are compared item by item. For example n1 = 3 and n2 =
	 	 * 1 compares item 0 only; if either side has no items, or both have none, nothing is
	 	 * added.
	 	 */
	 	private void analyze(String tag, MessageItem one, MessageItem two)
	 	{
	 		// 1. Get the number of subitems in each sequence
	 		int n1Items = this.getNumItems(one, tag);
	 		int n2Items = this.getNumItems(two, tag);
	 		
	 		if (n1Items != n2Items) System.out.println("Diff says different SQ items");
	 		
	 		if (n1Items == n2Items) 
	 		{
	 			if (n1Items == 0) {
	 				System.out.println("Diff says different empty SQ encoding");
	 				return;
	 			}
	 		} else {
		 		
		 		if (n2Items < n1Items) n1Items = n2Items;
		 		if (n1Items < 1) {
		 			System.out.println("Diff says 1 seq has no items");
		 			return;
		 		}
	 		}
	 		
	 		// Now iterate, for each item in the sequence, to match each tag in that sequence
	 		for (int seqIndex = 0; seqIndex < n1Items; seqIndex++)
	 		{
	 			// Subkeys of one item, with the "tag[index]." prefix removed, in the order
	 			// getAllKeys gives them; the merge below relies on that order being ascending.
	 			String [] k1 = this.getSeqItemKeys(one, tag, seqIndex);
	 			String [] k2 = this.getSeqItemKeys(two, tag, seqIndex);
		 		
		 		// Each item starts with a divider row, so children alternate between a divider and
		 		// that item's difference rows.
		 		this.add(new SqItemDivider(outer, tag, seqIndex, k1, k2));
		 		
		 		int sz1 = k1.length;
		 		int sz2 = k2.length;
		 		
		 		int i1 = 0;
		 		int i2 = 0;
		 		String k1i, k2i, typei;
		 		byte [] v1, v2;
				while ((i1 < sz1) || (i2 < sz2))
				{
					if (i1 >= sz1)
					{
						k2i = k2[i2];
						
						{
							// In this branch the first list is used up, so i2 indexes the second
							// list.
							String filter = tag + "[" + seqIndex + "]." + k2i;
							v2 = two.getValue(filter);
							typei = two.getTypeFor(filter);
							this.add(new RenderedDifference(outer, outer.new Difference(k2i, typei, null, v2, "Missing from File1", one, two)));
						}
						i2 = i2 + 1;
					}
					else if (i2 >= sz2)
					{
						k1i = k1[i1];
						
						{
							String filter = tag + "[" + seqIndex + "]." + k1i;
							v1 = one.getValue(filter);
							typei = one.getTypeFor(filter);
							
							this.add(new RenderedDifference(outer, outer.new Difference(k1i, typei, v1, null, "Missing from File2", one, two)));
						}
						i1++;
					}
					else
					{
						k1i = k1[i1];
						k2i = k2[i2];
						
						// Matching subkeys add a row only when the bytes differ; here the type
						// comes from the second message.
						if (k1i.equals(k2i))
						{
							{
								String filter = tag + "[" + seqIndex + "]." + k1i;
								v1 = one.getValue(filter);
								v2 = two.getValue(filter);
								if (!outer.bytesCompare(v1, v2))
									this.add(new RenderedDifference(outer, outer.new Difference(k1i, two.getTypeFor(filter), v1, v2, "Different", one, two)));
							}
							i1 = i1 + 1;
							i2 = i2 + 1;					
						}
						else if (k1i.compareTo(k2i) < 0)
						{
							{
								String filter = tag + "[" + seqIndex + "]." + k1i;
								v1 = one.getValue(filter);
								typei = one.getTypeFor(filter);
								
								this.add(new RenderedDifference(outer, outer.new Difference(k1i, typei, v1, null, "Missing from File2", one, two)));
							}
							i1++;
						}
						else
						{
							{
								String filter = tag + "[" + seqIndex + "]." + k2i;
								v2 = two.getValue(filter);
								typei = two.getTypeFor(filter);
								
								this.add(new RenderedDifference(outer, outer.new Difference(k2i, typei, null, v2, "Missing from File1", one, two)));
							}
							i2 = i2 + 1;
						}
					}
				}
	 		}
	 		
	 		// The panel sizes itself to the sum of its rows, so the enclosing JScrollPane can
	 		// report the full scrollable height.
	 		this.setSize(this.getPreferredSize());
	 		this.doLayout();
		}
		
		/**
		 * Stacks every child top to bottom at the panel's full width and at its own preferred
		 * height.
		 */
		public void doLayout()
		{
			Dimension d = this.getSize();
			int avail = 0;
			
			for (int i=0; i<this.getComponentCount(); i++)
			{
				Component child = this.getComponent(i);
				
				Dimension pref = child.getPreferredSize();
				child.setBounds(0, avail, d.width, pref.height);
				child.doLayout();
				
				avail += pref.height;
			}
		}
		
		/**
		 * Width is the widest child and height is the sum of all child heights; with no children
		 * the result is 0 by 0.
		 */
		public Dimension getPreferredSize()
		{
			int maxWidth = 0;
			int totalHeight = 0;
			
			for (int i=0; i<this.getComponentCount(); i++)
			{
				Component child = this.getComponent(i);
				Dimension pref = child.getPreferredSize();
				
				totalHeight += pref.height;
				
				if (pref.width > maxWidth)
					maxWidth = pref.width;
			}
			
			return (new Dimension(maxWidth, totalHeight));
		}
	 	
	 	
	 	/**
	 	 * Returns one more than the largest index found in keys of the form tag[n]. For keys
	 	 * tag[0]... and tag[2]... it returns 3; with no matching key, or with a null message, it
	 	 * returns 0.
	 	 */
	 	private int getNumItems(MessageItem one, String tag)
	 	{
	 		if (one == null) return(0);
	 		
	 		Vector keys = one.getAllKeys();
	 		int maxSoFar = -1;
	 		
	 		String pattern = tag + "[";
	 		
	 		// Scan all keys to find those beginning with <tag>[index]
	 		for (int i=0; i<keys.size(); i++)
	 		{
	 			String ki = (String)keys.elementAt(i);
	 			if (ki.startsWith(pattern))
	 			{
	 				int startPos = pattern.length();
	 				int closePos = ki.indexOf("]", startPos);
	 				
	 				// Index text that is empty or not a number is ignored because parseInt throws
	 				// and the exception is swallowed.
	 				if (closePos > startPos)
	 				{
	 					try {
	 						int iv = Integer.parseInt(ki.substring(startPos, closePos));
	 						if (iv > maxSoFar) 
	 							maxSoFar = iv;
	 					}
	 					catch (Exception ex) {}
	 				}
	 			}
	 		}
	 		
	 		return(maxSoFar+1);
	 	}
	 	
	 	private String [] getSeqItemKeys(MessageItem one, String tag, int index)
	 	{
	 		if (one == null) return(new String [] {});
	 		
	 		Vector keys = one.getAllKeys();
	 		// The trailing dot keeps item 1 from also matching keys of item 10 and above.
	 		String pattern = tag + "["+index+"].";
	 		
	 		Vector output = new Vector();
	 		// Scan all keys to find those beginning with <tag>[index]
	 		for (int i=0; i<keys.size(); i++)
	 		{
	 			String ki = (String)keys.elementAt(i);
	 			
	 			if (ki.startsWith(pattern))
	 			{
	 				String ko = ki.substring(pattern.length());
	 				// Only subkeys that DicomDict accepts as tags are kept, the same filter the
	 				// top-level diff applies.
	 				if (DicomDict.isDicomTag(ko))
	 					output.addElement(ko);
	 			}
	 		}
	 		
	 		String [] out = new String[output.size()];
	 		for (int i=0; i<out.length; i++)
	 			out[i] = (String)output.elementAt(i);
	 			
	 		return (out);
	 	}
	 }
	 
	/**
	 * A small divider in between sequence items, to help contrast content
	 * and position for the user.
	 */
	private static class SqItemDivider extends JLabel
	{
		public SqItemDivider(DicomCompare parent, String tag, int index, String [] one, String [] two)
		{
			// Header row reading Item[n]; its background is pink when the two items hold different
			// numbers of tag keys, and white otherwise.
			super("Item["+index+"]");
			this.setOpaque(true);
			
			if (one.length != two.length)
				this.setBackground(Color.pink);
			else
				this.setBackground(Color.white);
			
			this.setForeground(Color.black);
		}
	}
	
	/**
	 * A panel to render a particular difference within the differences
	 * Vector. Shows the top textual comparison, and then based on the type
	 * of object being manipulated it shows a result of the gui components.
	 */
	private static class RenderedDifference extends JPanel
	{
		/**
		 * The next four children are created only when the node is a Difference; otherwise they
		 * stay null and doLayout and getPreferredSize fall back to their null branches.
		 */
		private TagBox tagBox;
		private DiffComponent dv1;
		private DiffComponent dv2;
		private DiffComponent doverlay;
		
		private MessageItem message1;
		private MessageItem message2;
		
		private final DicomCompare outer;
		
		public RenderedDifference(DicomCompare ref, Object outerNode)
		{
			super();
			this.outer = ref;
			
			this.setOpaque(true);
			this.setBackground(Color.white);
			this.setLayout(null);
			
			if (outerNode instanceof Difference)
			{
			 	Difference out = (Difference)outerNode;
	 			String miss = out.getComment();
				String tag = out.getTag();
				String type = out.getType();
				// Both whole messages are kept so SequenceExpansion can look up the items under
				// this tag.
				this.message1 = out.getOriginalMessage(0);
				this.message2 = out.getOriginalMessage(1);
				
				
				Color flavorBack = Color.pink;
				String headerText = "";
				
				// Background by status: changed values use getColorForDifference, a tag present
				// only in File2 is light green with "<<", a tag present only in File1 is light
				// blue with ">>", and any other comment stays pink.
				if ("Different".equals(miss))
					flavorBack = this.getColorForDifference(tag, type);
				else if ("Missing from File1".equals(miss)) {
					flavorBack = new Color(180,255,180);
					headerText = "<<";
				} else if ("Missing from File2".equals(miss)) {
					flavorBack = new Color(180,180,255);
					headerText = ">>";
				}
					
				this.tagBox = new TagBox(this.outer, tag, type, DicomDict.getDescription(tag), headerText);
				this.tagBox.setBackground(flavorBack);
				this.add(this.tagBox);
				 
			 	// dv1 shows value 0 and dv2 shows value 1; each box keeps its own value as the
			 	// primary one, so the DICOM length checks in DiffComponent test that box's own
			 	// value.
			 	this.dv1 = new DiffComponent(this.outer, tag, type, DicomDict.valueString(tag, type, out.getValue(0), 0), out.getValue(0), out.getValue(1));
			 	this.dv1.setBackground(flavorBack);
			 	this.add(this.dv1);
			 	this.dv2 = new DiffComponent(this.outer, tag, type, DicomDict.valueString(tag, type, out.getValue(1), 0), out.getValue(1), out.getValue(0));
			 	this.add(this.dv2);
			 	this.dv2.setBackground(flavorBack);
			 	 
			 	// The overlay box shows value 0 and has value 1's text set as overlay, which makes
			 	// it draw both values at the same position.
			 	this.doverlay = new DiffComponent(this.outer, tag, type, DicomDict.valueString(tag, type, out.getValue(0), 0), out.getValue(0), out.getValue(1));
			 	this.doverlay.setBackground(flavorBack);
			 	this.doverlay.addOverlay(DicomDict.valueString(tag, type, out.getValue(1), 0));
			 	this.add(this.doverlay);
			}
		}
		
		/**
		 * Recomputes the colour used for a changed value even when this row is a missing-tag row;
		 * SequenceExpansion uses it for its gradient.
		 */
		public Color getShadedBackground() {
			if (this.tagBox == null) return(this.getBackground());
			return(this.getColorForDifference(this.tagBox.getTag(), this.tagBox.getType()));
		}
		/**
		 * X position of the first value box after layout; SequenceExpansion indents its item list
		 * by this much so items line up under the values.
		 */
		public int getValuesOffset() {
			return(this.dv1.getLocation().x);
		}
		public String getType() {
			return(this.tagBox.getType());
		}
		public String getTag() {
			return(this.tagBox.getTag());
		}
		public MessageItem getMessage(int i) {
			return((i==0) ? this.message1 : this.message2);
		}
		
		/**
		 * Tags are expected in the form "[0xGGGG][0xEEEE]": substring(3,7) is the group hex and
		 * substring(11,15) the element hex. For "[0x7fe0][0x0010]" these are 7fe0 and 0010. Checks
		 * run in order: element 0000 gives light gray, a confidential tag gives orange, an odd
		 * group (private in DICOM) gives yellow, a listed per-image tag gives gray, and anything
		 * else stays red.
		 */
		private Color getColorForDifference(String tag, String type) 
		{
			Color flavorBack = new Color(255,120,120);
			
			int elementId = Integer.parseInt(tag.substring(11,15),16);
			if (elementId == 0)
				flavorBack = new Color(225,225,225);
			else if (DicomDict.isConfidential(tag))
				flavorBack = new Color(255,180,90);
			else if ((Integer.parseInt(tag.substring(3,7),16) & 1) == 1)
				flavorBack = Color.yellow;
			else if (changesPerImage(tag))
				flavorBack = new Color(180,180,180);
			
			return(flavorBack);
		}
		private boolean changesPerImage(String tag)
		{
			for (int i=0; i<imageTags.length; i++)
				if (imageTags[i].equals(tag))
					return(true);
					
			return(false);
		}
		
		/**
		 * Puts the tag box down the left side at full height inside a 4-pixel margin, splits the
		 * rest of the first row equally between dv1 and dv2, and puts the overlay box below them
		 * across the same width. For example, width 528 and tag box width 200 give w0 = 160, with
		 * dv1 at x = 204 and dv2 at x = 364.
		 */
		public void doLayout()
		{
			if (this.tagBox == null) return;
			
			Dimension d = this.getSize();
			Dimension pref1 = this.dv1.getPreferredSize();
			Dimension pref0 = this.tagBox.getPreferredSize();
			
			int avail = 4;
			int w0 = (d.width - pref0.width - 2*avail)/2;
			int x = avail + pref0.width;
			int y = avail;
			
			this.tagBox.setBounds(avail, avail, pref0.width, d.height-2*avail);
			
			this.dv1.setBounds(x, y, w0, pref1.height);
			this.dv2.setBounds(x+w0, y, w0, pref1.height);
			
			this.doverlay.setBounds(x, y + pref1.height, d.width - (x+avail), pref1.height);
		}
		
		/**
		 * Width is the tag box width plus twice the wider value box, plus 28 for gaps and margins;
		 * height is two value rows plus 8. For example 200 + 20 + 2*150 + 8 = 528.
		 */
		public Dimension getPreferredSize()
		{
			if (this.tagBox == null) 
				return (new Dimension(256, 25));
				
			int leftSize = this.tagBox.getPreferredSize().width;
			int height = this.dv1.getPreferredSize().height;
			int wdv1 = this.dv1.getPreferredSize().width;
			int wdv2 = this.dv2.getPreferredSize().width;
			
			if (wdv2 > wdv1)
				return(new Dimension(leftSize + (20 + 2*wdv2) + 8, 8 + height*2));
			else
				return(new Dimension(leftSize + (20 + 2*wdv1) + 8, 8 + height*2));
		}
	}
	 
	/**
	 * To render a particular non-sequence value, and to highlight the one that
	 * does not conform
	 */
	private static class DiffComponent extends JPanel
	{
		/**
		 * Text of the value this box shows, with "MISSING VALUE" treated as the absent marker;
		 * overtext is set only on the overlay box.
		 */
		private String text = null;
		private String overtext = null;
		private String tag;
		private String type;
		/**
		 * firstValue is the value this box shows and checks; secondValue is the other file's
		 * value, used for the UL delta and the overlay.
		 */
		private byte [] firstValue;
		private byte [] secondValue;
		
		private Font starFont;
		
		private final DicomCompare outer;
		
		public DiffComponent(DicomCompare ref, String tag, String type, String text, byte [] primary, byte [] secondary)
		{
			super();
			this.outer = ref;
			this.text = text;
			this.firstValue = primary;
			this.secondValue = secondary;
			this.tag = tag;
			this.type = type;
			
			this.setBorder(BorderFactory.createLineBorder(Color.gray));
			this.setOpaque(false);
			
			// This boldface is what we should use for the the value box
			this.setFont(new Font("Arial", Font.BOLD, 14));
			this.starFont = new Font("Arial", Font.PLAIN, 10);
		}
		
		public void addOverlay(String v) {
			this.overtext = v;
		}
		
		/**
		 * Fills a vertical gradient from translucent white to the background colour at alpha 140,
		 * then draws the text in one of three modes: overlay, DICOM length violation with a hatch,
		 * or plain.
		 */
		public void paintComponent(Graphics g)
		{
			Dimension d = this.getSize();
			
			int alpha = 140;
			Color background = this.getBackground();
			Color fadeColor = new Color(background.getRed(), background.getGreen(), background.getBlue(), alpha); 
			
			Graphics2D g2d = (Graphics2D)g;
			
			// Color to fade from (top to bottom)
			Color topColor = new Color(255,255,255,alpha);
			GradientPaint p = new GradientPaint(0.0f, 0.0f, topColor, 0.0f, d.height, fadeColor, true);
			g2d.setPaint(p);
			g2d.fillRect(0, 0, d.width, d.height);
			super.paintComponent(g);
			
			Font theFont = this.getFont();
				
			FontMetrics fm = this.getFontMetrics(theFont);
			g.setFont(theFont);
			
			// If there is something to overlay, we can do numeric difference,
			// or we can do bitwise images difference
			if (this.overtext != null)
			{
				// Numeric difference
				if ("UL".equals(this.type))
				{
					int v1, v2;
					try {
						v1 = MessageItem.getTagIntValue(this.firstValue, 0);
					}
					catch (Exception ex) { v1 = 0; }
					try {
						v2 = MessageItem.getTagIntValue(this.secondValue, 0);
					}
					catch (Exception ex) { v2 = 0; }
					
					g.setColor(Color.black);
					g.drawString("\u0394 "+Math.abs(v1-v2), 4, 2 + fm.getHeight());
					return;
				}
				
				// Both values are drawn at the same baseline, the first in red and the second in
				// translucent black, so matching glyphs overlap and differing ones show red. A
				// missing side is left out.
				if (!"MISSING VALUE".equals(this.text))
				{
					// First value (a matte overlay of reddish)
					g.setColor(new Color(255,80,80));
					
					if (DicomDict.isString(tag))
						this.drawDicomString(g, this.firstValue, 4, 2+fm.getHeight(), false);
					else
						g.drawString(this.text, 4, 2+fm.getHeight());					
				}
				
				if (!"MISSING VALUE".equals(this.overtext))
				{
					// Second value (a matte overlay of black)
					g.setColor(new Color(10,10,10,175));
					
					if (DicomDict.isString(tag))
						this.drawDicomString(g, this.secondValue, 4, 2+fm.getHeight(), false);
					else
						g.drawString(this.overtext, 4, 2+fm.getHeight());					
				}
			}
			else if (!this.getValueIsDicomSpec(this.tag, this.type, this.firstValue))
			{
				// Indicate violation of dicom spec
				g.setColor(Color.red);
				this.doCrosshatch(g, 20, -20);
				
				g.setColor(Color.black);
				
				if ("MISSING VALUE".equals(this.text))
				{
					g.drawString(this.text, 4, 2+fm.getHeight());
				}
				else
				{
					if (DicomDict.isString(tag))
						this.drawDicomString(g, this.firstValue, 4, 2+fm.getHeight(), true);
					else
						g.drawString(this.text, 4, 2+fm.getHeight());
				}
			}
			else
			{				
				g.setColor(Color.black);
				
				if ("MISSING VALUE".equals(this.text))
				{
					g.drawString(this.text, 4, 2+fm.getHeight());
				}
				else
				{
					if (DicomDict.isString(tag)) {
						this.drawDicomString(g, this.firstValue, 4, 2+fm.getHeight(), true);
					}
					else
						g.drawString(this.text, 4, 2+fm.getHeight());
				}
			}
		}
		
		/**
		 * Draws parallel gray lines every xSection pixels across the width; with slant -20 each
		 * line runs from (i, 0) to (i + 20, height).
		 */
		private void doCrosshatch(Graphics g, int xSection, int slant)
		{
			// Based on the size, do a crosshatch in light color
			Dimension d = this.getSize();
			
			g.setColor(Color.gray);
			
			for (int i=0; i<d.width+slant; i+= xSection)
				g.drawLine(i, 0, i - slant, d.height);
		}
		
		/**
		 * Width is the text width plus three font ascents plus 8; height is one line of the font
		 * plus 8. The overlay text is not counted.
		 */
		public Dimension getPreferredSize()
		{
			Dimension out = new Dimension(8, 8);
			
			FontMetrics fm = this.getFontMetrics(this.getFont());
			out.width += fm.stringWidth(this.text) + fm.getAscent() * 3;
			out.height += fm.getHeight();
			
			return(out);	
		}
		
		/**
		 * Draws the trimmed string 5 pixels to the right of x, and puts a small red star at x when
		 * the raw value has an odd byte count. For example "ABC" gets a star and "AB  " does not.
		 */
		private void drawDicomString(Graphics g, byte [] bts, int x, int baseline, boolean doVisDelim)
		{
			if (bts == null) return;
			
			String str = new String(bts).trim();
			 g.drawString(str, x + 5, baseline);

			// find out how many pixels is necessary to render this string and trailing white-space
			FontMetrics fm = this.getFontMetrics(this.getFont());
	
			g.setColor(Color.red);
			if ((bts.length & 1) == 1) {
				FontMetrics starFm = this.getFontMetrics(this.starFont);
				g.drawString("*", x, baseline - fm.getAscent() + starFm.getHeight());
			}
			
			// If requested, display the padding on the end of the object
			if (!doVisDelim) return;
			
			// Padding markers start after the drawn text. Each raw byte beyond the trimmed
			// string's length gets one ascent-wide square: filled for a zero byte, outlined for a
			// space, and a blank step for any other byte. "AB  " therefore gets two outlined
			// squares.
			x = x + 5 + fm.stringWidth(str);
			
			int by = baseline - fm.getAscent();
			int w = fm.getAscent();
			int scldWidth = w;
			int chars = str.getBytes().length;
			while (chars < bts.length)
			{
				int btValue = (bts[chars] & 0xFF);
				if (btValue == 0)
				{
					g.fillRoundRect(x, by, w, w, 4, 4);
				}
				else if (btValue == 0x20)
				{
					g.drawRoundRect(x, by, w, w, 4, 4);
				}
				
				x += scldWidth;
				chars++;
			}
		}
		
		/**
		 * Length rules by DICOM value representation: string types cap each backslash-separated
		 * part, ST and LT cap the total length, AS and DA need exact lengths, and binary types
		 * need a multiple of their element size. Empty, null or unlisted types always pass.
		 */
		private boolean getValueIsDicomSpec(String tag, String type, byte [] value)
		{
			if ((value == null) || (value.length == 0)) return(true);
			
			if ("IS".equals(type))
				return(!this.maxComponentExceeded(value, 16));
			if ("SH".equals(type))
				return(!this.maxComponentExceeded(value, 16));
			if ("CS".equals(type))
				return(!this.maxComponentExceeded(value, 16));
			if ("DS".equals(type))
				return(!this.maxComponentExceeded(value, 16));
			if ("TM".equals(type))
				return(!this.maxComponentExceeded(value, 16));
			if ("DT".equals(type))
				return(!this.maxComponentExceeded(value, 26));
			if ("PN".equals(type))
				return(!this.maxComponentExceeded(value, 64));
			if ("UI".equals(type))
				return(!this.maxComponentExceeded(value, 64));
			if ("LO".equals(type))
				return(!this.maxComponentExceeded(value, 64));
			if ("ST".equals(type))
				return(value.length < 1024);
			if ("LT".equals(type))
				return(value.length < 10240);
			if ("AS".equals(type))
				return(value.length == 4);
			if ("DA".equals(type))
				return(value.length == 8);
			if ("US".equals(type))
				return((value.length % 2) == 0);
			if ("SS".equals(type))
				return((value.length % 2) == 0);
			if ("AT".equals(type))
				return((value.length % 4) == 0);
			if ("FL".equals(type))
				return((value.length % 4) == 0);
			if ("UL".equals(type))
				return((value.length % 4) == 0);
			if ("SL".equals(type))
				return((value.length % 4) == 0);
			if ("FD".equals(type))
				return((value.length % 8) == 0);
			
			return true;
		}
		
		/**
		 * Some values are organized into segments separated by backslash,
		 * here we test each segment to be sure that it doesn't exceed the
		 * maxSegment size characters
		 */
		private boolean maxComponentExceeded(byte [] val, int maxSegment)
		{
			try {
				StringTokenizer st = new StringTokenizer(new String(val), "\\");
				while (st.hasMoreTokens())
				{
					String ti = st.nextToken();
					if (ti.length() > maxSegment) return(true);
				}
			}
			catch (Exception ex) {}
			
			return (false);
		}
	}
	
	/**
	 * To render a tag, type, tag name, and a pass/fail for the differencing
	 */
	private static class TagBox extends JPanel
	{
		/**
		 * status is the "<<" or ">>" marker from RenderedDifference, or empty for changed values.
		 */
		private String tag, type, name, status;
		private Font tagFont, typeFont, nameFont, statusFont;
		
		private final DicomCompare outer;
		
		public TagBox(DicomCompare ref, String tag, String type, String name, String status)
		{
			super();
			this.outer = ref;
			this.tag = tag;
			this.type = type;
			this.name = name;
			this.status = status;
			
			this.tagFont = new Font("Arial", Font.BOLD, 16);
			this.typeFont = new Font("Arial", Font.ITALIC, 14);
			this.nameFont = new Font("Arial", Font.PLAIN, 12);
			this.statusFont = new Font("Arial", Font.PLAIN, 24);
			
			this.setBorder(BorderFactory.createLineBorder(Color.gray));
			this.setOpaque(false);
		}
		
		public String getType() { return(this.type); }
		public String getTag() { return(this.tag); }
		
		/**
		 * Draws the tag in bold at top left, the type in italics just to its right, the name along
		 * the bottom and the status marker right-aligned at the top. A name equal to the tag with
		 * an odd group prints "Private" instead.
		 */
		public void paintComponent(Graphics g)
		{
			Dimension d = this.getSize();
			
			int alpha = 140;
			Color background = this.getBackground();
			Color fadeColor = new Color(background.getRed(), background.getGreen(), background.getBlue(), alpha); 
			
			Graphics2D g2d = (Graphics2D)g;
			
			// Color to fade from (top to bottom)
			Color topColor = new Color(255,255,255,alpha);
			GradientPaint p = new GradientPaint(0.0f, 0.0f, topColor, 0.0f, d.height, fadeColor, true);
			g2d.setPaint(p);
			g2d.fillRect(0, 0, d.width, d.height);
			super.paintComponent(g);
			
			g.setColor(Color.black);
			g.setFont(this.tagFont);
			FontMetrics fm = this.getFontMetrics(this.tagFont);
			int offsetLeft = 4+fm.stringWidth(this.tag) + 4;
			int y=4;
			y += fm.getHeight();
			
			g.drawString(this.tag, 4, y);
			fm = this.getFontMetrics(this.nameFont);
			y = d.height - 8;
			
			g.setFont(this.nameFont);
			if (this.tag.equals(this.name) && ((Integer.parseInt(this.tag.substring(3,7),16) & 1) == 1))
				g.drawString("Private", 4, y);
			else
				g.drawString(this.name, 4, y);
			
			int yb = getFontMetrics(this.typeFont).getHeight();
			g.setFont(this.typeFont);
			g.drawString(this.type, offsetLeft, 4 + yb);
			
			g.setFont(this.statusFont);
			fm = this.getFontMetrics(this.statusFont);
			g.drawString(this.status, d.width - (4 + fm.stringWidth(this.status)), 4 + fm.getHeight());
		}
		
		/**
		 * Fixed width of 200, which RenderedDifference uses as the left column; height fits two
		 * lines of the tag font plus 8.
		 */
		public Dimension getPreferredSize()
		{
			FontMetrics fm = this.getFontMetrics(this.tagFont);
			return(new Dimension(200, 8 + fm.getHeight()*2));
		}
	}
	
	/**
	 * A sequence difference, followed by a scrollable comparison of its items
	 */
	private static class SequenceExpansion extends JPanel 
	{
		private RenderedDifference sq;
		private JScrollPane items;
		
		private final DicomCompare outer;
		
		public SequenceExpansion(DicomCompare ref, RenderedDifference sq)
		{
			super();
			this.outer = ref;
			
			this.setLayout(null);
			this.setOpaque(false);
			this.sq = sq;
			this.add(sq);
			
			// The items are compared from the two whole messages kept in the header row, so the
			// scroll pane content is built once here and not on each layout.
			SequenceItemComparison sic = new SequenceItemComparison(ref, sq.getMessage(0), sq.getMessage(1), sq.getTag());
			items = new JScrollPane(sic);
			this.add(items);
		}
		
		/**
		 * The header row spans the full width; the item list sits below it, indented to where the
		 * value boxes start. If an enclosing JScrollPane is narrower than this panel, the list
		 * width is that pane's width minus 25 minus the indent. If there is no such ancestor, pane
		 * is null, the exception is caught and the full width is kept.
		 */
		public void doLayout()
		{
			Dimension d = this.getSize();
			
			Dimension sqPref = this.sq.getPreferredSize();
			
			this.sq.setBounds(0, 0, d.width, sqPref.height);
			int indent = this.sq.getValuesOffset();
			Dimension pref = new Dimension(d.width - indent, d.height - sqPref.height);
			
			try {
				JScrollPane pane = (JScrollPane)SwingUtilities.getAncestorOfClass((scrollPaneClass == null) ? (scrollPaneClass = classForName("javax.swing.JScrollPane")) : scrollPaneClass, this);
				int actualWidth = pane.getSize().width - 25;
				
				if (actualWidth < d.width)
					pref = new Dimension(actualWidth - indent, d.height - sqPref.height);
			}
			catch (Exception ex) {}
			
			this.items.setBounds(indent, sqPref.height, pref.width, pref.height);
		}
		
		/**
		 * Header height plus a fixed 256 pixels for the scroll pane, whatever the number of items.
		 * The Dimension is a fresh one from RenderedDifference.getPreferredSize, so changing it
		 * here leaves the header alone.
		 */
		public Dimension getPreferredSize()
		{
			Dimension sqPr = this.sq.getPreferredSize();
			sqPr.height += 256;
			return(sqPr);
		}
		
		public void paintComponent(Graphics g)
		{
			Dimension d = this.getSize();
			
			int alpha = 140;
			// Uses the header's difference colour and not this panel's background, so the whole
			// expansion fades in the same shade as the header row.
			Color fadeColor = this.sq.getShadedBackground(); 
			fadeColor = new Color(fadeColor.getRed(), fadeColor.getGreen(), fadeColor.getBlue(), alpha); 
			
			Graphics2D g2d = (Graphics2D)g;
			
			// Color to fade from (top to bottom)
			Color topColor = new Color(255,255,255,alpha);
			GradientPaint p = new GradientPaint(0.0f, 0.0f, topColor, 0.0f, d.height, fadeColor, true);
			g2d.setPaint(p);
			g2d.fillRect(0, 0, d.width, d.height);
			
			super.paintComponent(g);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Actual diff results
	//////////////////////////////////////////////////////////////////////////////////
	
	private class Difference
	{
		private String tag, type;
		private byte [] firstValue;
		private byte [] secondValue;
		private String comment;
		
		private MessageItem firstMessage, secondMessage;
		
		public Difference(String tag, String type, byte [] one, byte [] two, String comment, MessageItem firstMessage, MessageItem secondMessage)
		{
			this.tag = tag;
			this.type = type;
			this.firstValue = one;
			this.secondValue = two;
			this.comment = comment;
			
			this.firstMessage = firstMessage;
			this.secondMessage = secondMessage;
		}
		
		/**
		 * One-line text form: tag, description, type, comment, and both values as DicomDict
		 * renders them, separated by "|".
		 */
		public String toString()
		{
			return( tag + "." + DicomDict.getDescription(tag) + "[" + type + "]=" + 
				this.comment + "|" + (DicomDict.valueString(tag, type, this.firstValue, 0)) + "|" +
				(DicomDict.valueString(tag, type, this.secondValue, 0)));
		}
		
		// Value from the first (0) or second message
		public byte [] getValue(int i) {
			return((i == 0) ? this.firstValue : this.secondValue);
		}
		public MessageItem getOriginalMessage(int i) {
			return((i == 0) ? this.firstMessage : this.secondMessage);
		}
		public String getTag() { return(this.tag); }
		public String getType() { return(this.type); }
		public String getComment() { return(this.comment); }
	}	
}
