/*
 * Shows ranked search results in a tree whose rows are painted by a custom renderer.
 * addOrderedResults hangs one result list model under a new root and schedules its query. Before
 * each row is painted, ResultsRenderer copies that row's fields from the list model into a
 * ResultRenderer: the vascular and Parkinson flag strings, sex, ellipse numbers, comments and
 * grade. When the renderer has no list model, paint draws a summary with the reference thumbnail;
 * otherwise it draws the row's thumbnail, text, flag rows coloured against the searched values and
 * a small grid of ellipse cells. The search criteria and reference image sit on the outer object
 * and are read at paint time, and thumbnails sit in a static cache shared by all instances.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JTree;

import ncase.swing.QueryTree;
import ncase.tree.PatientListEntryRenderer;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.ThumbnailListener;

public class SearchResults extends QueryResultsStep
{
/**
 * Thumbnail cache keyed by the "Image UID" field value; static, so it is filled by every renderer
 * and kept across result sets.
 */
private	static final Hashtable thumbs = new Hashtable();
/**
 * Drawn in the summary row, the one painted while the renderer has no list model.
 */
private	Image referenceThumb;
/**
 * Search criteria keyed by "sex", "parkinsons" and "vascular"; null means no criteria, so nothing
 * is matched or coloured.
 */
private	Hashtable searchParams;

public	SearchResults()
{
}

/**
 * Installs the tree renderer and two ResultRenderer instances, one to draw list items and one to
 * edit them, so the two never share per-row state.
 */
protected void initRenderer()
{
	// The tree renderer also notifies this object of query model events.
	dtr = new ResultsRenderer(this);
	dtr.addQueryModelListener(this);
	addExpansionTitles = false;
	setTreeLinesVisible(false);
	// Each entry is sized to its preferred 1024x150 up front; paint scales the thumbnail from this
	// height.
	ResultRenderer rend = new ResultRenderer(this);
	rend.setSize(rend.getPreferredSize());
	dtr.setListItemRenderer(rend);
	rend = new ResultRenderer(this);
	rend.setSize(rend.getPreferredSize());
	dtr.setListItemEditor(rend);
}

public void setReferenceImage(Image ref) {referenceThumb = ref;}

/**
 * Replaces the tree with a single root holding one node for the given model, then starts that
 * model's query.
 */
public void addOrderedResults(QueryListModel item)
{
	// Detaching the model from its old node and listeners first keeps it tied only to the new tree
	// and this listener.
	item.setNode(null);
	item.removeAllQueryResultListeners();
	// The root has no model; only the child node carries the results.
	PatientTreeNode root = new PatientRootNode("Search Results...",null,0);
	root.setAllowsChildren(true);
	PatientTreeNode node = new PatientRootNode("...",item,0);
	node.setAllowsChildren(true);
	item.setNode(node);
	item.addQueryResultListener(this);
	root.add(node);
	// The root must be installed before the query is scheduled, so results arriving from the query
	// find their node in the tree.
	setRoot(root,false,false);
	// Any failure to schedule is only printed; the tree stays with an empty result node.
	try	{item.scheduleQuery(0);}
	catch (Exception e) {e.printStackTrace();}
}

/**
 * Read by both renderers each time they paint, so a new table changes colours on the next repaint.
 */
public	void	setSearchCriteria(Hashtable searchParams) {this.searchParams = searchParams;}

/**
 * Fills a ResultRenderer from the list model fields of the node about to be painted.
 */
private	static class ResultsRenderer extends PatientTreeRenderer
{
private	final SearchResults results;

public ResultsRenderer(SearchResults results) {this.results = results;}

/**
 * Field values are looked up by the entry's text. Nodes without a list model only take the tree's
 * indent.
 */
public void configureEntryForNode(JTree tree,
	PatientListEntryRenderer rend,PatientTreeNode node,
	boolean selected)
{
	super.configureEntryForNode(tree,rend,node,selected);
	if (rend instanceof ResultRenderer)
		{
		ResultRenderer res = (ResultRenderer)rend;
		QueryListModel model = node.getListModel();
		if (model != null)
			{
			// Result entries are drawn flush left whatever the tree indent.
			res.setIndent(0);
			ListFields fields = model.getFields();
			addVascular(res,
				fields.getFieldValue(rend.getText(),
				"vascular"));
			addParkinsons(res,
				fields.getFieldValue(rend.getText(),
				"parkinsons"));
			// Match reset to "not searched" for every node first, so a previous row's result never
			// carries over in the reused renderer.
			String sex = fields.getFieldValue(rend.getText(),"sex");
			res.setSex(sex);
			res.setSexCriteria(false,false);
			// The sex test is only marked when the search gave a non-empty value. A null field
			// value here counts as a mismatch.
			if (results.searchParams != null)
				{
				Object val = results.searchParams.get("sex");
				if (val != null && ((String)val).length() > 0)
					{res.setSexCriteria(true,
						((String)val).equals(sex));}
				}
			// Ellipse, comment and grade strings are passed through unchecked; the setters and
			// paint deal with null or malformed values.
			res.setEllipses(fields.getFieldValue(
				rend.getText(),"ellipse"));
			res.setComments(fields.getFieldValue(
				rend.getText(),"comments"));
			res.setGrading(fields.getFieldValue(
				rend.getText(),"Visual"));
			}
		else
		if (tree instanceof QueryTree)
			{res.setIndent(((QueryTree)tree).getIndent());}
		}
}

/**
 * Reads six positional '1'/'0' characters. All flags are cleared first, so a short or null string
 * leaves the rest false. For example, "101" sets hypertension and angina, then substring(3,4)
 * throws and the last three stay false.
 */
private	void addVascular(ResultRenderer res,String vascular)
{
res.setHyper(false); res.setSmoker(false); res.setAngina(false);
res.setPeripheral(false); res.setStroke(false); res.setDiabetes(false);
try	{res.setHyper(vascular.substring(0,1).equals("1"));
	res.setSmoker(vascular.substring(1,2).equals("1"));
	res.setAngina(vascular.substring(2,3).equals("1"));
	res.setPeripheral(vascular.substring(3,4).equals("1"));
	res.setStroke(vascular.substring(4,5).equals("1"));
	res.setDiabetes(vascular.substring(5,6).equals("1"));}
catch (Exception e) {}
}

/**
 * Same positional scheme as addVascular for the six Parkinson flags, after splitting off the
 * tremor origin.
 */
private	void addParkinsons(ResultRenderer res,String parkinsons)
{
String tremorOrigin = "n/a";
int ix = 0;
// The part after the first comma becomes the tremor origin, and the flags keep only the part
// before it. For example, "110010,L" gives origin "L" and flags "110010". When there is no comma,
// the origin is "n/a". A null argument leaves the origin at "n/a".
if (parkinsons != null && (ix = parkinsons.indexOf(",")) >= 0)
	{
	tremorOrigin = parkinsons.substring(ix+1);
	parkinsons = parkinsons.substring(0,ix);
	}
res.setTremorOrigin(tremorOrigin);
res.setBradykinesia(false); res.setRestTremor(false); res.setPostTremor(false);
res.setRigidity(false); res.setPostInstability(false); res.setAsymmetry(false);
// With a null argument the first substring throws and every flag stays false.
try	{res.setBradykinesia(parkinsons.substring(0,1).equals("1"));
	res.setRestTremor(parkinsons.substring(1,2).equals("1"));
	res.setPostTremor(parkinsons.substring(2,3).equals("1"));
	res.setRigidity(parkinsons.substring(3,4).equals("1"));
	res.setPostInstability(parkinsons.substring(4,5).equals("1"));
	res.setAsymmetry(parkinsons.substring(5,6).equals("1"));}
catch (Exception e) {}
}
}

/**
 * Paints one result row from state set just before each paint, and receives thumbnails that were
 * not ready at paint time.
 */
private	static class ResultRenderer extends PatientListEntryRenderer
	implements ThumbnailListener
{
private	Font bigFont;
private	Font mediumFont;
private	Font smallFont;
private	int indent;
private	String grading;
private	String comments;
private	String sex;
/**
 * Set only when the search gave a sex; sexMatches is meaningful only when this is true.
 */
private	boolean sexInSearch;
private	boolean sexMatches;
private	boolean hypertension;
private	boolean smoker;
private	boolean miOrAngina;
private	boolean peripheral;
private	boolean stroke;
private	boolean diabetes;
private	String tremorOrigin;
private	boolean bradykinesia;
private	boolean restTremor;
private	boolean postTremor;
private	boolean postInstability;
private	boolean rigidity;
private	boolean asymmetry;
/**
 * Six numbers from setEllipses: indexes 0 to 2 for the left side and 3 to 5 for the right; paint
 * draws 0, 1, 3 and 4.
 */
private double[] ellipses;
private	String ellipseLeft;
private	String ellipseRight;
private	final SearchResults results;

public	ResultRenderer(SearchResults results)
{
super();
this.results = results;
indent = 0;
bigFont = new Font("ariel",Font.BOLD,18);
mediumFont = new Font("ariel",Font.BOLD,12);
smallFont = new Font("ariel",Font.PLAIN,10);
}

public	void	setIndent(int indent) {this.indent = indent;}

/**
 * Draws top to bottom, moving offy down. First comes the thumbnail and summary line, then either
 * the criteria (no model) or comments, two flag rows and the ellipse grid. offx moves right past
 * the thumbnail so all text starts after it.
 */
public void paint(Graphics g)
{
Dimension d = getSize();
String summText = "";
Image thumb = null;
int offx = indent+4;
int offy = 24;
// No list model: draws the summary row with the reference image and search totals instead of a
// patient.
if (model == null)
	{
	thumb = results.referenceThumb;
	// Truncates to two decimals: 1.2345 secs gives (int)123.45 = 123, shown as 1.23.
	double time = (int)(queryTime*100)/100.0;
	summText = "Searched "+children+" records in "+time+" secs";
	}
else
	{
	ListFields fields = model.getFields();
	String uid = fields.getFieldValue(text,"Image UID");
	String percent = fields.getFieldValue(text,"Percent");
	String subject = fields.getFieldValue(text,"subject");
	// For example percent "87" gives "87%  Subject is ..." followed by the grade or "Not
	// Specified".
	summText = percent + "%  Subject is "+subject+"  Image Grade is ";
	if (grading != null && grading.trim().length() > 0)
		{summText += grading;}
	else
		{summText += "Not Specified";}
	// Without a UID there is no cache key, so no thumbnail is fetched.
	if (uid != null && uid.trim().length() > 0)
		{
		Object obj = thumbs.get(uid);
		if (obj == null)
			{
			// Passes this renderer as the listener, so thumbReady can fill the cache later. A null
			// result is not cached and is asked for again on the next paint.
			thumb = model.getThumbnail(text,this);
			if (thumb != null) {thumbs.put(uid,thumb);}
			}
		else	{thumb = (Image)obj;}
		}
	}
// Only images whose size is already known are drawn; getWidth and getHeight return -1 until then.
if (thumb != null)
	{
	int thumbx = thumb.getWidth(null);
	int thumby = thumb.getHeight(null);
	if (thumbx > 0 && thumby > 0)
		{
		// Scales the longer edge to the row height less a 4 px margin each side. At height 150 a
		// 200x100 image gets scale 142/200 = 0.71 and is drawn at 142x71.
		int targEdge = d.height-4*2;
		double scale = 1;
		if (thumbx >= thumby)
			{scale = (double)targEdge/(double)thumbx;}
		else	{scale = (double)targEdge/(double)thumby;}
		int newx = (int)(scale*thumbx);
		int newy = (int)(scale*thumby);
		g.drawImage(thumb,offx,4,newx,newy,null);
		// Text then starts 32 px right of the thumbnail.
		offx += newx + 32;
		}
	}

g.setColor(Color.black);
g.setFont(bigFont);
g.drawString(summText,offx,offy);
offy += 20;

// Summary row: lists the searched criteria, each line only when its value is non-empty.
if (model == null)
	{
	if (results.searchParams != null)
		{
		g.setFont(mediumFont);
		g.setColor(Color.blue);
		Object val = results.searchParams.get("sex");
		if (val != null && ((String)val).length() > 0)
			{
			g.drawString("Match: SEX="+((String)val),
				offx,offy);
			}
		// Parkinson criteria are decoded from the same positional string as the rows: '0' prints
		// NO, '1' prints YES, and any other character prints nothing for that flag.
		val = results.searchParams.get("parkinsons");
		if (val != null && ((String)val).length() > 0)
			{
			String str = "";
			try	{
				char ch = ((String)val).charAt(0);
				if ('0' == ch)
					{str += "  Bradykinesia=NO";}
				else
				if ('1' == ch)
					{str += "  Bradykinesia=YES";}
				ch = ((String)val).charAt(1);
				if ('0' == ch)
					{str += "  Rest Tremor=NO";}
				else
				if ('1' == ch)
					{str += "  Rest Tremor=YES";}
				ch = ((String)val).charAt(2);
				if ('0' == ch)
					{str += "  Postural Tremor=NO";}
				else
				if ('1' == ch)
					{str += "  Postural Tremor=YES";}
				ch = ((String)val).charAt(3);
				if ('0' == ch)
					{str += "  Rigidity=NO";}
				else
				if ('1' == ch)
					{str += "  Rigidity=YES";}
				ch = ((String)val).charAt(4);
				if ('0' == ch)
					{str += "  Postural Instability=NO";}
				else
				if ('1' == ch)
					{str += "  Postural Instability=YES";}
				ch = ((String)val).charAt(5);
				if ('0' == ch)
					{str += "  Assymetry=NO";}
				else
				if ('1' == ch)
					{str += "  Assymetry=YES";}
				// Index 7 is the origin after the comma, so "110010,L" adds "Tremor Origin=LEFT".
				// A value shorter than eight characters throws here, and the flags already
				// appended are still drawn.
				ch = ((String)val).charAt(7);
				if ('L' == ch)
					{str += "  Tremor Origin=LEFT";}
				else
				if ('R' == ch)
					{str += "  Tremor Origin=RIGHT";}
				}
			catch (Exception e) {}
			g.setFont(smallFont);
			// Drawn 20 px below the sex line; vascular criteria go 40 px below it, so the three
			// lines never overlap.
			g.drawString(str,offx,offy+20);
			}
		val = results.searchParams.get("vascular");
		if (val != null && ((String)val).length() > 0)
			{
			String str = "";
			try	{
				char ch = ((String)val).charAt(0);
				if ('0' == ch)
					{str += "  Hypertension=NO";}
				else
				if ('1' == ch)
					{str += "  Hypertension=YES";}
				ch = ((String)val).charAt(1);
				if ('0' == ch)
					{str += "  Smoker=NO";}
				else
				if ('1' == ch)
					{str += "  Smoker=YES";}
				ch = ((String)val).charAt(2);
				if ('0' == ch)
					{str += "  MI/Angina=NO";}
				else
				if ('1' == ch)
					{str += "  MI/Angina=YES";}
				ch = ((String)val).charAt(3);
				if ('0' == ch)
					{str+="  Peripheral Vascular Disease=NO";}
				else
				if ('1' == ch)
					{str+="  Peripheral Vascular Disease=YES";
					}
				ch = ((String)val).charAt(4);
				if ('0' == ch)
					{str += "  TIA or Stroke=NO";}
				else
				if ('1' == ch)
					{str += "  TIA or Stroke=YES";}
				ch = ((String)val).charAt(5);
				if ('0' == ch)
					{str += "  Diabetes=NO";}
				else
				if ('1' == ch)
					{str += "  Diabetes=YES";}
				}
			catch (Exception e) {}
			g.setFont(smallFont);
			g.drawString(str,offx,offy+40);
			}
		}
	}
g.setFont(mediumFont);
g.setColor(Color.black);
// Comments take a line of their own only when present; otherwise the flag rows move up.
if (model != null && comments != null)
	{
	g.drawString(comments,offx,offy);
	offy += 20;
	}
String str = "";

// Criteria flags: '0' = wanted NO, '1' = wanted YES, other = not searched.
// Matching values are drawn blue, mismatches red.
g.setFont(smallFont);
if (model != null)
	{
	FontMetrics fontMetrics = g.getFontMetrics();
	int curx = offx;
	// Default of six '2's: no flag is '0' or '1', so every value is drawn black. A criteria string
	// shorter than six characters also falls back to it.
	String locks = "222222,N/A";
	if (results.searchParams != null)
		{
		locks = (String)results.searchParams.get("parkinsons");
		// Only the first six characters are read here; the origin part is ignored for colouring.
		if (locks == null || locks.length() < 6)
			{locks = "222222,N/A";}
		}
	str = "Bradykinesia: ";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (bradykinesia) {str = " YES";}
	char ch = locks.charAt(0);
	if ('0' == ch)
		{
		if (bradykinesia)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (bradykinesia)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Rest Tremor";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (restTremor) {str= " YES";}
	ch = locks.charAt(1);
	if ('0' == ch)
		{
		if (restTremor)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (restTremor)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Postural Tremor";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (postTremor) {str= " YES";}
	ch = locks.charAt(2);
	if ('0' == ch)
		{
		if (postTremor)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (postTremor)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Rigidity";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (rigidity) {str= " YES";}
	ch = locks.charAt(3);
	if ('0' == ch)
		{
		if (rigidity)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (rigidity)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Postural Instability";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (postInstability) {str= " YES";}
	ch = locks.charAt(4);
	if ('0' == ch)
		{
		if (postInstability)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (postInstability)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Asymmetry";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (asymmetry) {str= " YES";}
	ch = locks.charAt(5);
	if ('0' == ch)
		{
		if (asymmetry)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (asymmetry)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "   Tremor Origin is ";
	g.setColor(Color.black);
	if (tremorOrigin != null && tremorOrigin.trim().length() > 0)
		{str += tremorOrigin;}
	else	{str += "N/A";}
	g.drawString(str,curx,offy);
	// Each flag row advances 18 px.
	offy += 18;
	}

if (model != null)
	{
	FontMetrics fontMetrics = g.getFontMetrics();
	int curx = offx;
	// Same colouring rule as the Parkinson row, applied to the vascular criteria.
	String locks = "222222";
	if (results.searchParams != null)
		{
		locks = (String)results.searchParams.get("vascular");
		if (locks == null || locks.length() < 6)
			{locks = "222222";}
		}
	str = "Hypertension:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (hypertension) {str = " YES";}
	char ch = locks.charAt(0);
	if ('0' == ch)
		{
		if (hypertension)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (hypertension)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "  Smoker:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (smoker) {str = " YES";}
	ch = locks.charAt(1);
	if ('0' == ch)
		{
		if (smoker)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (smoker)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "  MI/Angina:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (miOrAngina) {str = " YES";}
	ch = locks.charAt(2);
	if ('0' == ch)
		{
		if (miOrAngina)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (miOrAngina)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "  Peripheral Vascular Disease:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (peripheral) {str = " YES";}
	ch = locks.charAt(3);
	if ('0' == ch)
		{
		if (peripheral)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (peripheral)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "  TIA or Stroke:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (stroke) {str = " YES";}
	ch = locks.charAt(4);
	if ('0' == ch)
		{
		if (stroke)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (stroke)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = "  Diabetes:";
	g.setColor(Color.black);
	g.drawString(str,curx,offy);
	curx += fontMetrics.stringWidth(str);
	str = " NO";
	if (diabetes) {str = " YES";}
	ch = locks.charAt(5);
	if ('0' == ch)
		{
		if (diabetes)
			{g.setColor(Color.red);}
		else	{g.setColor(Color.blue);}
		}
	else
	if ('1' == ch)
		{
		if (diabetes)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	else	{g.setColor(Color.black);}
	g.drawString(str,curx,offy);
	offy += 18;
	}

// ellipses is non-null once setEllipses has run, even when parsing failed, in which case all cells
// are drawn from zeros.
if (model != null && ellipses != null)
	{
	// Grid is 32 px tall. The first four columns split into a left row and a right row of 16 px
	// each; the fifth column spans both rows and holds the sex.
	int h = 32;
	int w = h/2;
	int curells = 0;
	int[] cols = new int[5];
	int colx = 0;
	int col1y = 0;
	int col1w = 32;
	// First value drives the oval height, second its width.
	drawEllipseCell(g,true,offx+colx,offy+col1y,col1w,w,ellipses[0],
		ellipses[1]);
	// cols collects divider x offsets. The widths 32, 128, 64, 64 and 128 give dividers at 32,
	// 160, 224, 288 and 416, and 416+128 = 544 total.
	colx += col1w; 	cols[0] = colx;
	int col2w = 128;
	if (ellipseLeft != null)
		{
		g.setColor(Color.black);
		g.drawString(ellipseLeft,offx+colx+4,offy+col1y+w-4);
		}
	colx += col2w; 	cols[1] = colx;
	int col3w = 64;
	colx += col3w; 	cols[2] = colx;
	int col4w = 64;
	colx += col4w; 	cols[3] = colx;
	int col5w = 128;
	int colh = h;
	g.setFont(bigFont);
	g.setColor(Color.black);
	// Sex is blue when it matches the searched sex, red when it does not, and black when sex was
	// not searched.
	if (sexInSearch)
		{
		if (sexMatches)
			{g.setColor(Color.blue);}
		else	{g.setColor(Color.red);}
		}
	g.drawString(sex,offx+colx+4,offy+col1y+colh-4);
	colx += col5w; 	cols[4] = colx;
	int col6w = 128;
	int col7y = h/2;
	int col7h = h/2;
	g.setFont(smallFont);
	g.setColor(Color.black);
	// Total width is taken before colx is reset for the second row.
	int width = colx + col6w;
	colx = 0;
	col1y = col7y;
	col1w = 32;
	// Right side uses indexes 3 and 4, in the same height-then-width order.
	drawEllipseCell(g,false,offx+colx,offy+col1y,col1w,col7h,
		ellipses[3],ellipses[4]);
	colx += col1w; 	cols[0] = colx;
	col2w = 128;
	if (ellipseRight != null)
		{
		g.setColor(Color.black);
		g.drawString(ellipseRight,offx+colx+4,offy+col1y+col7h-4);
		}
	g.setColor(Color.black);
	// Borders are drawn last so they sit on top of the cell fills.
	g.drawRect(offx,offy,width,h);
	for (int i=0; i<cols.length; i++)
		{g.drawLine(offx+cols[i],offy,offx+cols[i],offy+h);}
	// Horizontal divider spans only the first four columns, leaving the sex column whole.
	g.drawLine(offx,offy+col7y,offx+cols[3],offy+col7y);
	}
}

/**
 * Draws an oval whose size grows with the two values, centred on black inside the cell border and
 * tagged L or R.
 */
private	void drawEllipseCell(Graphics g,boolean left,int x,int y,int w,
	int h,double y2d,double x2d)
{
// The clip keeps the oval and label inside the cell, one pixel in from the grid lines.
g.setClip(x+1,y+1,w-2,h-2);
g.setColor(Color.black);
g.fillRect(x+1+1,y+1+1,w-2-1,h-2-1);
int eh = h;
// Each value is scaled by ten times the cell height and capped at the cell size. With h 16 and w
// 32, x2d 0.15 gives width 24 and y2d 0.05 gives height 8.
int ew = (int)(x2d*eh*10);
if (ew > w)	{ew = w;}
int eh2 = (int)(y2d*eh*10);
if (eh2 > h)	{eh2 = h;}
// Centring offsets: (32-24)/2 = 4 across and (16-8)/2 = 4 down.
int ex2 = (w-ew)/2;
int ey2 = (h-eh2)/2;
if (left)	{g.setColor(Color.green);}
else		{g.setColor(Color.red);}
g.fillOval(x+ex2,y+ey2,ew,eh2);
g.setColor(Color.white);
if (left)	{g.drawString("L",x+2,y+h-4);}
else		{g.drawString("R",x+2,y+h-4);}
// Clears the clip so later drawing in paint is not confined to this cell.
g.setClip(null);
}

/**
 * Fixed size; initRenderer sets it, and paint scales thumbnails from this height.
 */
public Dimension getPreferredSize() {return new Dimension(1024,150);}

/**
 * Caches the image under its UID and repaints the results so rows waiting for it pick it up from
 * the cache.
 */
public void thumbReady(String uid,Image img)
	{thumbs.put(uid,img); results.repaint();}

public void setGrading(String s) {grading = s;}
public void setComments(String s) {comments = s;}
public void setSex(String s) {sex = s;}

public void setSexCriteria(boolean b,boolean b2)
	{sexInSearch = b; sexMatches = b2;}

public	void	setBradykinesia(boolean b) {bradykinesia = b;}
public	void	setRestTremor(boolean b) {restTremor = b;}
public	void	setPostTremor(boolean b) {postTremor = b;}
public	void	setRigidity(boolean b) {rigidity = b;}
public	void	setPostInstability(boolean b) {postInstability = b;}
public	void	setAsymmetry(boolean b) {asymmetry = b;}
public	void	setTremorOrigin(String tremorOrigin)
	{this.tremorOrigin = tremorOrigin;}

public	void	setHyper(boolean b) {hypertension = b;}
public	void	setSmoker(boolean b) {smoker = b;}
public	void	setAngina(boolean b) {miOrAngina = b;}
public	void	setPeripheral(boolean b) {peripheral = b;}
public	void	setStroke(boolean b) {stroke = b;}
public	void	setDiabetes(boolean b) {diabetes = b;}

/**
 * Parses six comma-separated numbers. The first three also form the left label and the last three
 * the right one, as printed doubles.
 */
public	void	setEllipses(String text)
	{
	ellipses = new double[6];
	// Reset first, so a failed or short parse leaves zeros and only the labels built so far. A
	// null text throws at once and is caught.
	ellipseLeft = "";	ellipseRight = "";
	try	{
	// Too few tokens makes nextToken throw; the loop stops there and earlier values are kept.
	StringTokenizer tok = new StringTokenizer(text,",");
	for (int i=0; i<ellipses.length; i++)
		{
		String s = tok.nextToken();
		ellipses[i] = new Double(s).doubleValue();
		// For example "1,2,3,4,5,6" gives left label "1.0,2.0,3.0" and right label "4.0,5.0,6.0".
		if (i == 0)
			{ellipseLeft = ""+ellipses[i];}
		else
		if (i < 3)
			{ellipseLeft += ","+ellipses[i];}
		else
		if (i == 3)
			{ellipseRight = ""+ellipses[i];}
		else
			{ellipseRight += ","+ellipses[i];}
		}
	}
	catch (Exception e) {}
	}
}
}
