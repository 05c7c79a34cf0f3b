/*
 * Shows an organisation tree in a scroll pane and keeps it in step with the RIS tables OrgTable,
 * ReferGroupTable, ReferTable and EntityTable, using SQL strings whose values are escaped with
 * apoEscape. The tree starts with an "All" root, which gets an NHS child under a GB default
 * locale. setRisListModel starts an NACSDbLoader thread that fills the tree from the tables and
 * then marks the chart loaded; OrgTree later loads the practices or trust sites of a group from
 * the RIS just before that group expands. loadNACSFiles starts an NACSParser thread that reads the
 * NACS CSV or zipped CSV files, upserts their rows and nodes, and then deletes NACS rows it did
 * not rewrite. The add, update and delete methods run their SQL and, except for referrers, also
 * change, reload and select the matching node; both threads and the cell editor report changes to
 * an OrgTreeListener.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import ncase.tree.RisListModel;
import ncase.util.GPInfo;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;
import ncase.util.StringUtil;
import java.util.Date;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import ncase.util.DicomDict;
import ncase.util.QueryException;
import java.io.File;
import javax.swing.event.ChangeEvent;
import ncase.util.DateUtil;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.EventObject;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import ncase.tree.Thumbnail;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import ncase.util.csv.CSVTokenizer;

/**
 * One object is the panel, the owner of the tree and the listener of its cell editor, so renaming
 * a node in the tree ends in editingStopped, which writes the new name to the RIS and tells the
 * listener.
 */
public class OrganizationTree extends JPanel implements MouseListener, ActionListener, CellEditorListener{
  // escape used for apostrophes in SQL string values
private String apoEscape="'";
/**
 * Set to true by NACSDbLoader at the end of its run; setRisListModel starts a new loader only
 * while this is still false.
 */
private boolean chartLoaded=false;
/**
 * The most recently started NACS file parser, kept so that cancelNACSLoader can flag it to stop;
 * it is set back to null on cancel.
 */
private NACSParser nacsLoader=null;
  // cached internal components
private RisListModel theris;
private JScrollPane scrollableTree;
private OrgTree otree;
private OrgTreeRenderer renderer;
private OrgTreeNode rootNode;
/**
 * Node where the last text search stopped; a search for the same text resumes from here instead of
 * from the root.
 */
private OrgTreeNode searchNode=null;
/**
 * Text of the last plain search, compared with the new text to decide between resuming and
 * starting over.
 */
private  String lastSearch=null;
/**
 * Path reported by the last doFind; its contents depend on the branch that set it, as described in
 * doFind.
 */
private TreePath lastSearchResult;
/**
 * Text after the DR or GP prefix of the last referrer search; while the same text is asked for,
 * doFind keeps stepping through gpSearchList instead of querying again.
 */
private String lastGPSearch=null;
/**
 * Index of the next referrer in gpSearchList to report; each referrer search returns one practice
 * and advances this by one.
 */
private int gpSearchIndex=0;
/**
 * Referrers found for lastGPSearch, or null when findGPs found no rows.
 */
private GPInfo[] gpSearchList=null;
	/** Pass on edit changes (new name) to listener */
private OrgTreeListener theListener=null;
/**
 * The renderer serves both as cell renderer and as cell editor, and this panel listens to it, so a
 * finished edit arrives in editingStopped. The null layout leaves all placement to doLayout, which
 * stretches the scroll pane over the whole panel.
 */
public OrganizationTree(RisListModel risListModel){
	theris=risListModel;
	setOpaque(false);
	setLayout(null);
	Color bkColor=new Color(232,233,254);
	renderer=new OrgTreeRenderer();
	renderer.addCellEditorListener(this);
	// The root is built before the tree because OrgTree takes it as the root of its model; on a GB
	// locale it already holds the NHS node that both loader threads look up by code.
	rootNode = getDefaultRoot();
	otree=new OrgTree(this,rootNode,true);
	otree.setCellRenderer(renderer);
	otree.setCellEditor(renderer);
	otree.setRootVisible(true);
	scrollableTree=new JScrollPane(otree);
	// Right-to-left orientation makes the scroll pane place its vertical scroll bar on the left
	// side.
	scrollableTree.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	add(scrollableTree);
}

/**
 * The border goes on the scroll pane rather than on the panel. The null check covers calls made
 * while JPanel's own constructor installs its default border, before scrollableTree exists.
 */
public void setBorder(Border aBorder){
	if(scrollableTree != null)scrollableTree.setBorder(aBorder);
}
public void setRootVisible(boolean rootVisible){
	otree.setRootVisible(rootVisible);
}
/**
 * The root has code ALL, type 99 and the translated text for All as its name. Only when the
 * default locale's country is GB does it get the NHS child; without that node getTreeRoot("NHS")
 * finds nothing and NACSDbLoader loads no NACS branches.
 */
protected OrgTreeNode getDefaultRoot(){
SiteInfo aSite=new SiteInfo("ALL",NCaseUI.getTranslation("All"),99,"");
OrgTreeNode newNode=new OrgTreeNode(this,aSite);
if("GB".equals(Locale.getDefault().getCountry()))addNHS(newNode);
	return newNode;
}
/**
 * Same as the five-argument form with a single quote as the escape, a loader start and localOnly
 * true.
 */
public void setRisListModel(RisListModel risListModel,OrgTreeListener aListener){
	setRisListModel(risListModel,"'",aListener,true);
}
public void setRisListModel(RisListModel risListModel,String apos,OrgTreeListener aListener){
	setRisListModel(risListModel,apos,aListener,true);
}
public void setRisListModel(RisListModel risListModel,String apos,OrgTreeListener aListener,boolean refreshChartLoader){
setRisListModel(risListModel,apos,aListener,refreshChartLoader,true);
}
private NACSDbLoader ld=null;
/**
 * Stores the listener, model and escape, then, if asked and while the chart is not loaded yet,
 * starts an NACSDbLoader thread to fill the tree. localOnly is passed inverted: true gives
 * setLocalOrgsOnly(false), so the loader reads the NACS tables as well as the local rows, while
 * false limits it to the local rows. The loader is kept in ld because OrgTree.treeWillExpand and
 * makeReferrerVisible use it for loading on demand.
 */
public void setRisListModel(RisListModel risListModel,String apos,OrgTreeListener aListener,boolean refreshChartLoader,boolean localOnly){
	theListener=aListener;
	if(theris!=null && risListModel!=theris){}
	theris=risListModel;
	apoEscape=apos;
	if(refreshChartLoader && !getChartLoaded()){
		ld=new NACSDbLoader(this,this,theris,aListener);ld.setLocalOrgsOnly(!localOnly);ld.start();
	}
}
/**
 * Clears the panel's own listener whatever is passed, but removes the loader's listener only when
 * it is the same object.
 */
public void removeTreeListener(OrgTreeListener treeListener){
	theListener=null;
	if(ld != null)ld.removeTreeListener(treeListener);
}
/**
 * Forgets the model; afterwards the write methods throw QueryException and OrgTree stops loading
 * groups on expansion, since both check theris.
 */
public void closeRisListModel(){
	if(theris!=null){
	}
	theris=null;
}
public TreePath getLastSearchResult(){
	return lastSearchResult;
}
/**
 * Handles the search command. Repeating the last text resumes doFind from the node found last
 * time, including the later siblings of its ancestors, while new text starts a fresh search from
 * the root. When a resumed search finds a node, the part of the path that the old and the new
 * result share is collapsed before the new path is scrolled to, selected and made visible.
 */
public void actionPerformed(ActionEvent e){
	if("search".equals(e.getActionCommand())){
	lastSearchResult=null;
	String currentItem="";
		if(currentItem.trim().length()<1)return;
	boolean resume=false;
	long started=System.currentTimeMillis();
	otree.clearSelection();
	TreePath cp=null;
		// Resuming needs the same text and a node from the previous search; a miss leaves
		// searchNode null, so the next search with the same text starts from the root again.
		if(lastSearch!=null && lastSearch.equals(currentItem) && searchNode!=null){
			resume=true;cp=getTreePath(searchNode);
				System.out.println("doFind resume search for <"+currentItem+"> from "+searchNode);
				searchNode=doFind(theris,lastSearch,searchNode,true);
		}
		else{
				System.out.println("doFind start search for <"+currentItem+"> from "+rootNode);
			lastSearch=currentItem;
			searchNode=doFind(theris,lastSearch,rootNode,false);
		}
	// Elapsed seconds, only for the console messages; for example 2,500 ms gives 2.5.
	double secs =(((double)System.currentTimeMillis()-(double)started)/1000);
		if(searchNode!=null){
		TreePath foundPath=getTreePath(searchNode);
			if(cp!=null){javax.swing.tree.TreePath dp=new javax.swing.tree.TreePath(rootNode);
				// Builds the shared prefix of the old and new paths, starting from the root; the
				// loop stops at the first component that differs, and the catch ends it when
				// getPathComponent is asked for an index past the end of either path.
				try{for(int i=1;cp.getPathComponent(i)==foundPath.getPathComponent(i);i++)dp=dp.pathByAddingChild(cp.getPathComponent(i));}catch(Exception xxx){}
			System.out.println("Collpase common path = "+dp);
			otree.collapsePath(dp);
			}
			System.out.println("Found "+searchNode+" in "+secs+"Secs");
			System.out.println("Expand & view "+foundPath);
			otree.scrollPathToVisible(foundPath);
			otree.setSelectionPath(foundPath);
			otree.makeVisible(foundPath);
		}
		else if(resume)System.out.println("Start at top of tree? "+lastSearch+" in "+secs+"Secs");
		else System.out.println("Not Found "+lastSearch+" in "+secs+"Secs");
		}
}
/**
 * Builds the root-to-node path by walking up the parent links and inserting each parent at the
 * front, so a node two levels below the root gives the path root, parent, node.
 */
private TreePath getTreePath(OrgTreeNode aNode){
OrgTreeNode walker=aNode,nodeList[];
	java.util.Vector path=new java.util.Vector();
	path.add(aNode);
		while((walker=(OrgTreeNode)walker.getParent())!=null)path.insertElementAt(walker,0);
	nodeList=new OrgTreeNode[path.size()];
		for(int nli=0;nli<nodeList.length;nli++)nodeList[nli]=(OrgTreeNode)path.elementAt(nli);
	return new TreePath(nodeList);
}
// Searches below searchNode; with searchJustEnd set, goes on with the later siblings of each ancestor.
// Names starting "DR"/"GP" step through the matching referrers instead.
public OrgTreeNode doFind(RisListModel risListModel,String patName,OrgTreeNode searchNode,boolean searchJustEnd){
// Cleared first so that a search which finds nothing leaves no earlier path behind.
lastSearchResult=null;
// DR and GP searches ignore searchNode and step through the referrers that match the rest of the
// text instead of walking the tree.
if (patName.startsWith("DR ")||patName.startsWith("DR=")||patName.startsWith("GP ")||patName.startsWith("GP=")){
	// A new list is fetched when the text differs, when there is no list (findGPs gives null for
	// no rows) or when the last one has been used up. For example "GP SMITH" asked three times
	// over a two-row list returns the first practice, then the second, then fetches again and
	// returns the first.
	if(lastGPSearch==null || !lastGPSearch.equals(patName.substring(3))||gpSearchList==null||gpSearchIndex>=gpSearchList.length){
		gpSearchIndex=0;
		lastGPSearch=patName.substring(3);
		gpSearchList=findGPs(risListModel,lastGPSearch);
	}
	if(gpSearchList==null||gpSearchIndex>=gpSearchList.length)return null;
	else{
		// The result is the practice node of the referrer, found by code anywhere in the tree, and
		// lastSearchResult becomes a two-element path of that node and the GPInfo rather than a
		// path of tree nodes. The index advances even when the practice is not in the tree, so the
		// next call moves on to the next referrer.
		OrgTreeNode nextRef=getTreeRoot(gpSearchList[gpSearchIndex].practice);
		if(nextRef!=null){lastSearchResult=new TreePath(nextRef);lastSearchResult=lastSearchResult.pathByAddingChild(gpSearchList[gpSearchIndex]);}
	gpSearchIndex++;
	return nextRef;
	}
}
// A plain search ends any referrer stepping, so the next DR or GP search fetches a fresh list.
lastGPSearch=null;
	int childCount=searchNode.getChildCount(),ancestorIndex;
	OrgTreeNode aChild,foundNode;
		// Post-order walk below searchNode: each child's subtree is searched before the child
		// itself is tested. For a root with children A (holding A1 and A2) and B, the order tested
		// is A1, A2, A, then B's children, then B.
		for(int i=0;i<childCount;i++){
			aChild=((OrgTreeNode)searchNode.getChildAt(i));
			foundNode=doFind(risListModel,patName,aChild,false);
			if(foundNode!=null){
				// lastSearchResult becomes a one-element path holding the child's SiteInfo,
				// replacing whatever the deeper call set.
				lastSearchResult=new TreePath(aChild.getInfo());
				return foundNode;
			}
			else{
				SiteInfo aInfo=aChild.getInfo();
				// A node matches when patName is a case-sensitive substring of its address or
				// name, or equals its code exactly.
				if((aInfo.address!=null&&aInfo.address.indexOf(patName)>=0) ||
				(aInfo.name!=null&&aInfo.name.indexOf(patName)>=0) ||
				aInfo.code.equals(patName)){
					lastSearchResult=new TreePath(aInfo);
					return aChild;
				}
			}
		}
		// A fresh search stops here; a resumed search goes on to the later siblings of each
		// ancestor.
		if(!searchJustEnd)return null;
	// Climbs from searchNode to the root; at each level it searches below every sibling that comes
	// after the current ancestor, so the part of the tree before searchNode is not visited again.
	OrgTreeNode ancestor=searchNode,ancestorParent=(OrgTreeNode)ancestor.getParent() ;
		while(ancestorParent!=null){
			ancestorIndex=ancestorParent.getIndex(ancestor);
			childCount=ancestorParent.getChildCount();
			// getIndex gives -1 when ancestor is not a child of ancestorParent, and that level is
			// then skipped.
			if(ancestorIndex>=0)
				for(int ji=ancestorIndex+1;ji<childCount;ji++){
					aChild=((OrgTreeNode)ancestorParent.getChildAt(ji));
					foundNode=doFind(risListModel,patName,aChild,false);
					if(foundNode!=null){
						lastSearchResult=new TreePath(aChild.getInfo());
						return foundNode;
					}
				}
			ancestor=ancestorParent;
			ancestorParent=(OrgTreeNode)ancestorParent.getParent();
		}
	return null;
}
/**
 * Looks up a practice or group in the current model by its code.
 */
public SiteInfo getGroupInfo(String orgCode){
	return getGroupInfo(theris,orgCode);
}
/**
 * Reads the ReferGroupTable row with this code; with several rows the last one wins, and with
 * none, or when the query fails, the result is null. The address joins columns 3 to 8 with a comma
 * after each of the first five, blanks kept, so "1 Road", "", "Town", "", "", "AB1 2CD" gives "1
 * Road,,Town,,,AB1 2CD". The type is 3 when column 2 is PRACTICE and 10 otherwise; column 11 goes
 * in as phones and column 9 as the last argument.
 */
private SiteInfo getGroupInfo(RisListModel risListModel,String orgCode){
	String escCode=(orgCode==null||apoEscape==null)?orgCode:StringUtil.getEscString(orgCode,apoEscape);
	String query="SELECT * FROM ReferGroupTable WHERE Code='"+escCode+"'";
java.util.Vector v;
SiteInfo aSite=null;
	try{
	String c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c11,addr,phones;
		v=risListModel.doEncapsulatedQuery(query);
		for(int i=0;i<v.size();i++){
		String aRow[] = (String[])v.elementAt(i);
			c0=aRow[0];c1=aRow[1];c2=aRow[2];c3=aRow[3]+",";c4=aRow[4]+",";c5=aRow[5]+",";c6=aRow[6]+",";c7=aRow[7]+",";c8=aRow[8];c9=aRow[9];
			c11=aRow[11];
			addr=c3+c4+c5+c6+c7+c8;
			phones=c11;
			int orgType=10;
			if("PRACTICE".equals(c2))orgType=3;
			aSite=new SiteInfo(c0,c1,orgType,addr,phones,c9);
		}
	}catch(Exception eeee){eeee.printStackTrace();}
	return aSite;
}
/**
 * Lists the referrers of a practice in the current model, with an empty address for those whose
 * address columns are all blank.
 */
public GPInfo[] listGPsInPractice(String orgCode){	
return listGPsInPractice(theris,orgCode,"");
}
/**
 * As above, but emptyAddr becomes the address of a referrer whose six address columns are all
 * blank.
 */
public GPInfo[] listGPsInPractice(String orgCode,String emptyAddr){	
return listGPsInPractice(theris,orgCode,emptyAddr);
}
private GPInfo[] listGPsInPractice(RisListModel risListModel,String orgCode){
return listGPsInPractice(risListModel,orgCode,"");
}
/**
 * Returns one GPInfo per ReferTable row whose GroupParent is this code, in query order, and an
 * empty array, not null, when there are no rows or the query fails.
 */
private GPInfo[] listGPsInPractice(RisListModel risListModel,String orgCode,String emptyAddr){
	String escCode=(orgCode==null||apoEscape==null)?orgCode:StringUtil.getEscString(orgCode,apoEscape);
	String query="SELECT * FROM ReferTable WHERE GroupParent='"+escCode+"'";
	java.util.Vector v,doctors=new java.util.Vector();
		try{
		String c0,c1,c2,c9,c10,c12,c13,addr;
			v=risListModel.doEncapsulatedQuery(query);
			for(int i=0;i<v.size();i++){
			String aRow[] = (String[])v.elementAt(i);
				c0=aRow[0];c1=aRow[1];c2=aRow[2];;
				// joins the six address columns, counting the non-blank ones
				addr="";int aea=0;String ci;for(int ai=3;ai<=8;ai++){if((ci=aRow[ai]).trim().length()>0)aea++;if(addr.length()>0)addr+=",";addr+=ci;}
				// The joined address keeps blank columns, so "1 Road", "", "Town" and three blanks
				// give "1 Road,,Town,,,"; only when all six are blank is emptyAddr used instead.
				if(aea<1)addr=emptyAddr;
				c9=aRow[9];
				c10=aRow[10];
				c12=aRow[12];
				c13=aRow[13];
				// Column 13 is parsed as a whole number and falls back to 0, so "3" stays "3" and
				// "n/a" becomes "0".
				int dcount=0;try{dcount=Integer.parseInt(c13);}catch(Exception dcx){}
				doctors.addElement(new GPInfo(c0,c2,c1,orgCode,c12,"",c10,dcount+"",addr,c9));
			}
		}catch(Exception eeee){eeee.printStackTrace();}
	GPInfo[] nl=new GPInfo[doctors.size()];
	for(int i=0;i<nl.length;i++)nl[i]=(GPInfo)doctors.elementAt(i);
return nl;
}
/**
 * Columns searched when the free text contains a digit, as judged by StringUtil.containsNumbers.
 */
private static final String[] GP_CODE_COLUMNS={"Code","PostCode","Phones","GroupParent"};
/**
 * Columns searched when the free text contains no digit.
 */
private static final String[] GP_NAME_COLUMNS={"Name","Addr_01","Addr_02","Addr_03","Addr_04","Addr_05"};
/**
 * Builds a referrer search from tag values keyed by tag strings: one value becomes a free-text
 * term tried against several columns, chosen by whether it contains a digit, and the other tags
 * become terms that must all match. A blank or absent free-text tag adds no columns. With no terms
 * at all the result is an empty array and no query runs, while findGPs itself returns null when
 * the query finds nothing.
 */
public GPInfo[] findGPs(Hashtable tags){
	String toFind=(String)tags.get("[0x0040][0xa160]");
	Hashtable h1=new Hashtable();Hashtable h2=new Hashtable();
String[] toSearh=(toFind!=null&&toFind.trim().length()>=1)?(StringUtil.containsNumbers(toFind))?GP_CODE_COLUMNS:GP_NAME_COLUMNS:new String[0];
	for(int i=0;i<toSearh.length;i++)h1.put(toSearh[i],toFind);
	String t1;
	t1=(String)tags.get("[0x0008][0x0090]");if(t1!=null&&t1.trim().length()>0)h2.put("Name",t1);
	t1=(String)tags.get("[0x0008][0x0100]");if(t1!=null&&t1.trim().length()>0)h2.put("Code",t1);
	t1=(String)tags.get("[0x0010][0x2299]");if(t1!=null&&t1.trim().length()>0)h2.put("GroupParent",t1);
	// One value fills all five address columns and the postcode; findGPs turns these six entries
	// into a single OR group.
	t1=(String)tags.get("[0x0008][0x0092]");if(t1!=null&&t1.trim().length()>0){
		for(int i=1;i<=5;i++)h2.put("Addr_0"+i,t1);
		h2.put("Postcode",t1);
	}
	if(h1.size()<1&&h2.size()<1)return new GPInfo[0];
	return findGPs(theris,h1,h2);
}
/**
 * Free-text referrer search used by doFind, with no AND terms.
 */
private GPInfo[] findGPs(RisListModel risListModel,String orgCode){
	Hashtable h1=new Hashtable();
	String[] cols=StringUtil.containsNumbers(orgCode)?GP_CODE_COLUMNS:GP_NAME_COLUMNS;
	for(int i=0;i<cols.length;i++)h1.put(cols[i],orgCode);
	Hashtable h2=new Hashtable();
	return findGPs(risListModel,h1,h2);
}
// h1 entries are OR-ed together; h2 entries are AND-ed, with all address columns and the postcode tested once as a group
private GPInfo[] findGPs(RisListModel risListModel,Hashtable h1,Hashtable h2){
String key,value,pValue;
Enumeration enVal,enKey=h1.keys();
	enVal=h1.elements();
String queryHead="SELECT * FROM ReferTable WHERE ";
int aEnd=0;
	while(enKey.hasMoreElements()){
		key=(String)enKey.nextElement();
		value=(String)enVal.nextElement();
		// A * in the value acts as a wildcard and the value is otherwise used as given; without
		// one it is wrapped as a contains test. So "SM*TH" gives "SM%TH" and "SMITH" gives
		// "%SMITH%". Escaping and upper-casing follow, and UPPER on the column makes the match
		// ignore case.
		if(value.indexOf("*")>=0) value=value.replace('*','%');
		else value="%"+value+"%";
		value=StringUtil.getEscString(value,apoEscape).toUpperCase();
		// aEnd counts the terms written so far; the first OR term opens the bracket, so two name
		// columns give "( UPPER(Name) LIKE '%SMITH%' OR UPPER(Addr_01) LIKE '%SMITH%' )", with
		// terms in the table's enumeration order.
		queryHead+=aEnd++>0?" OR ":"( ";
		queryHead+="UPPER("+key+") LIKE '"+value+"'";
	}
	if(aEnd>0)queryHead+=" )";
	enKey=h2.keys();
	// postDone makes the address-and-postcode group appear once, whichever of its six keys comes
	// first, because findGPs(Hashtable) gives them all the same value.
	enVal=h2.elements();boolean postDone=false;
	while(enKey.hasMoreElements()){
		key=(String)enKey.nextElement();
		pValue=(String)enVal.nextElement();
		if(pValue.indexOf("*")>=0) pValue=pValue.replace('*','%');
		else pValue="%"+pValue+"%";
		pValue=StringUtil.getEscString(pValue,apoEscape).toUpperCase();
		// The group joins the earlier terms with AND, or opens the condition when it is the first
		// term.
		if(key.startsWith("Addr")||key.equals("Postcode")){
			if(postDone)continue;
			queryHead+=(aEnd++>0?" AND ( ":" ( ");
			for(int ai=1;ai<=5;ai++){
			String nextArg="Addr_0"+ai;
				if(ai>1)queryHead+=" OR ";
				queryHead+="UPPER("+nextArg+") LIKE '"+pValue+"'";
			}
			queryHead+="OR UPPER(Postcode) LIKE '"+pValue+"' )";
			postDone=true;
		}
		else{
			// Each remaining term is joined with AND; for example a code value ABC adds " AND
			// UPPER(Code) LIKE '%ABC%'".
			if(aEnd++>0)queryHead+=" AND ";
			queryHead+="UPPER("+key+") LIKE '"+pValue+"'";
		}
	}
	java.util.Vector v,doctors=new java.util.Vector();
		try{
		String c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,addr;
			// Rows become GPInfo objects with the address joined as in getGroupInfo, blanks kept.
			// Null, not an empty array, means no rows or a failed query, which doFind and callers
			// of the public findGPs have to check.
			v=risListModel.doEncapsulatedQuery(queryHead);
			for(int i=0;i<v.size();i++){
			String aRow[] = (String[])v.elementAt(i);
				c0=aRow[0];c1=aRow[1];c2=aRow[2];c3=aRow[3]+",";c4=aRow[4]+",";c5=aRow[5]+",";c6=aRow[6]+",";c7=aRow[7]+",";c8=aRow[8];c9=aRow[9];
				c10=aRow[10];c11=aRow[11];c12=aRow[12];c13=aRow[13];
				addr=c3+c4+c5+c6+c7+c8;
				doctors.addElement(new GPInfo(c0,c2,c1,c11,c12,null,c10,c13,addr,c9));
			}
		}catch(Exception eeee){eeee.printStackTrace();}
	if(doctors.size()==0)return null;
	GPInfo[] nl=new GPInfo[doctors.size()];
	for(int i=0;i<nl.length;i++)nl[i]=(GPInfo)doctors.elementAt(i);
return nl;
}
/**
 * Collapses the whole tree and selects the practice node of the referrer, returning true when it
 * is shown. When the practice is not in the tree yet, its OrgParent is read from ReferGroupTable;
 * if exactly one row comes back and that parent node exists, the parent's practices are loaded
 * into its first child, which the loaders make its GP Practices group, and the practice is looked
 * up again. The wait cursor set here is put back before each return.
 */
public boolean makeReferrerVisible(GPInfo toShow){
OrgTreeNode foundNode=null;
	otree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	// Collapsing fires no treeWillExpand, so this loads nothing from the RIS.
	otree.collapseAll();
	foundNode=getTreeRoot(toShow.practice);
	if(foundNode!=null){
		TreePath foundPath=getTreePath(foundNode);
		otree.setSelectionPath(foundPath);
		otree.scrollPathToVisible(foundPath);
		otree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		return true;
	}
	else{
		try{
		String escPractice=(toShow.practice==null||apoEscape==null)?toShow.practice:StringUtil.getEscString(toShow.practice,apoEscape);
		Vector vv=theris.doEncapsulatedQuery("SELECT OrgParent FROM ReferGroupTable WHERE Code='"+escPractice+"'");
			if(vv.size()!=1)NCaseUI.trace("OrganizationTree","makeReferrerVisible failed:Unexpected query result="+vv.size(),3);
			else{
			String[] cc=(String[])vv.elementAt(0);
				foundNode=getTreeRoot(cc[0]);
				if(foundNode!=null){
				// the practice is not loaded yet: load the practices of its parent organisation, then look again
				OrgTreeNode aGANode=(OrgTreeNode)foundNode.getParent().getParent();
				ld.loadPractices(theris,(OrgTreeNode)foundNode.getChildAt(0),aGANode.getInfo().code,cc[0]);
				foundNode=getTreeRoot(toShow.practice);
				if(foundNode!=null){
					TreePath foundPath=getTreePath(foundNode);
					otree.setSelectionPath(foundPath);
					otree.scrollPathToVisible(foundPath);
					otree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return true;
				}
				}
			}
			
		}catch(Exception sdelSX){NCaseUI.trace("OrganizationTree","makeReferrerVisible failed:"+sdelSX,2);}
	}
	otree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	return false;
}
public void mouseClicked(MouseEvent e){}
public void mousePressed(MouseEvent e){}
public void mouseReleased(MouseEvent e){
	Object c=e.getSource();
}
public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}
/**
 * Passes the colour to the tree, the renderer's label and the vertical scroll bar; the null checks
 * cover calls made during JPanel construction, before these parts exist.
 */
public void setBackground(Color aColor){
super.setBackground(aColor);
	if(otree!=null)otree.setBackground(aColor);
	if(renderer!=null)renderer.setBackground(aColor);
	if(scrollableTree!=null)scrollableTree.getVerticalScrollBar().setBackground(aColor);
}
/**
 * Passes the colour to the tree and to the renderer, which uses it for unselected cells.
 */
public void setForeground(Color aColor){
super.setForeground(aColor);
	if(otree!=null)otree.setForeground(aColor);
	if(renderer!=null)renderer.setForeground(aColor);
}
/**
 * With the null layout this is the only sizing: the scroll pane always fills the whole panel.
 */
public void doLayout(){
Dimension nd=getSize();
scrollableTree.setBounds(0,0,nd.width,nd.height);
}
/**
 * Width is fixed at 512 pixels and height follows the tree's preferred height, so a taller tree
 * asks for more room.
 */
public Dimension getPreferredSize(){
Dimension result=otree.getPreferredSize();
return new Dimension(512,result.height);
}
public void addTreeSelectionListener(TreeSelectionListener tsl){
	otree.addTreeSelectionListener(tsl);
}
public TreePath getSelectionPath(){	return otree.getSelectionPath();}
public void setSelectionPath(TreePath loadedTree){otree.setSelectionPath(loadedTree);}
/**
 * Adds the NHS organisation, code NHS and type 2, under the given node; the renderer draws it with
 * the NHS icon because it has that name and type 2.
 */
private void addNHS(OrgTreeNode parentNode){
ncase.util.SiteInfo aSite=	new ncase.util.SiteInfo("NHS","NHS",2,"Department Of Health,Richmond House,79 Whitehall,London,SW1A 2NS");
parentNode.add(new OrgTreeNode(this,aSite,"http://www.dh.gov.uk/en/index.htm"));
}
/**
 * Finds any node by code: the root itself, or the first match below it through findNode. Group
 * nodes carry codes with suffixes such as ".gps" or ".pcts", so organisations and their groups are
 * both found this way.
 */
public OrgTreeNode getTreeRoot(String orgCode){
	if(orgCode.equals(rootNode.getCode()))return rootNode;
	return findNode(rootNode,orgCode);
}


  /** Obtain a node below childNode given its code. The direct
   * children are checked first, then their subtrees are searched.
   */
  private OrgTreeNode findNode(OrgTreeNode childNode, String code) {
    // For a root with children A (holding A1) and B, B is found before A1. A code that is absent
    // makes the search visit every node, so each lookup can cost a walk of the whole tree.
    int cc = childNode.getChildCount();
    if (cc < 1) return null;
    OrgTreeNode node;
    for (int i=0; i<cc; i++) {
      node = (OrgTreeNode) childNode.getChildAt(i);
      if (code.equals(node.getCode())) return node;
    }
    for (int i=0; i<cc; i++) {
      node = findNode( (OrgTreeNode) childNode.getChildAt(i), code);
      if (node != null) return node;
    }
    return null;
  }

  /** Activates the NACS loading process with the specified NACS
   * configuration and passes the given OrgTreeListener to the loader.
   */
  public void loadNACSFiles(final String nacsConfig, final OrgTreeListener otl) {
    if (theris == null) return;
    // The parser gets this panel both as its owner and as the chart it fills; the field then
    // refers only to the newest parser, which is the one cancelNACSLoader stops.
    nacsLoader = new NACSParser(this, nacsConfig, this, theris, otl);
    nacsLoader.start();
  }

  /** Cancels the loading of the NACS file.
   */
  public void cancelNACSLoader() {
    if (nacsLoader == null) return;
    // abortLoad only sets a flag; the parser stops at its next check between lines or between
    // files, and the rows and nodes it has already made stay.
    nacsLoader.abortLoad();
    nacsLoader = null;
  }

  /** Short canned invocation to getCodeOfTail. */
  public String getSelectedNodeCode() {
    return getCodeOfTail(getSelectionPath());
  }
  /** Short canned invocation to getNameOfTail. */
  public String getSelectedNodeName() {
    return getNameOfTail(getSelectionPath());
  }

  /** Returns the code of the last tree node in the given TreePath. Return
   * an empty string if the tail of the TreePath is not an appropriate type.
   */
  public String getCodeOfTail(TreePath tp) {
    if (tp == null) return "";
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      return node.getCode();
    }
    return "";
  }

  /** Returns the name of the tail of the given TreePath. Return
   * an empty string if the TreePath is null.
   */
  public String getNameOfTail(TreePath tp) {
    if (tp == null) return "";
    Object o = tp.getLastPathComponent();
    // Relies on toString, which for an OrgTreeNode gives the node's name because the name is its
    // user object.
    return o.toString();
  }

  /** Returns the type of the last tree node in the given TreePath. Return
   * 999 if the tail of the TreePath is not an appropriate type.
   */
  public int getTypeOfTail(TreePath tp) {
    if (tp == null) return 999;
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      return node.getType();
    }
    return 999;
  }

  /** Returns the SiteInfo of the last tree node in the given TreePath. Return
   * null if the tail of the TreePath is not an appropriate type.
   */
  public SiteInfo getTailSiteInfo(TreePath tp) {
    if (tp == null) return null;
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      return node.getInfo();
    }
    return null;
  }

  /** Add a new group practice referrer record to the RIS. This is not
   * added to the tree.
   */
  public void addReferrer(String code, String patientName, String orgCode,
                          String[] addr,
                          String plist, String cover)
    throws QueryException
  {
    // Inserts with type GP and status INSERTED.
    addReferrer("GP",code,patientName,orgCode,addr,plist,cover,"INSERTED");
  }
  
  /** Add a new referrer record to the RIS. This is not
   * added to the tree.
   */
  public void addReferrer(String type, String code, String patientName, String orgCode,
                          String[] addr,
                          String plist, String cover, String insertStatus)
    throws QueryException
  {
    // Builds one INSERT of seventeen values in the order that updateReferrer names: code, name,
    // type, the six address parts, phones, status, GroupParent from orgCode, OrgParent from cover,
    // date and time, owner LOCAL.GP and GroupName made of cover, a dot and orgCode. addr needs at
    // least six elements. For example cover Q30 and orgCode P123 give the GroupName Q30.P123.
    if (theris == null) throw new QueryException("addReferrer: No RisListModel");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String sql = "INSERT into ReferTable Values('"+StringUtil.getEscString(code,apoEscape)+"','";
    sql += StringUtil.getEscString(patientName,apoEscape) + "','";
    sql += StringUtil.getEscString(type,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "','";
    sql += StringUtil.getEscString(plist,apoEscape) + "','";
    sql += StringUtil.getEscString(insertStatus,apoEscape) + "','" + StringUtil.getEscString(orgCode,apoEscape) + "','";
    sql += StringUtil.getEscString(cover,apoEscape) + "'," + nd + "," + nt + "," + "'LOCAL.GP','" + StringUtil.getEscString(cover,apoEscape) + "." + StringUtil.getEscString(orgCode,apoEscape) + "')";
          
    theris.doEncapsulatedUpdate(sql);
  }

  /** Update an existing referrer record in the RIS. This is not
   * updated in the tree.
   */
  public void updateReferrer(String type, String code, String patientName, String orgCode,
                          String[] addr, String plist, String cover, String insertStatus)
    throws QueryException
  {
    if (theris == null) throw new QueryException("updateReferrer: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String sql = "UPDATE ReferTable SET ";
    sql += "Name='" + StringUtil.getEscString(patientName,apoEscape) + "',";
    sql += "Type='" + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "Phones='" + StringUtil.getEscString(plist,apoEscape) + "',";
    sql += "Status='" + StringUtil.getEscString(insertStatus,apoEscape) + "',";
    sql += "GroupParent='" + StringUtil.getEscString(orgCode,apoEscape) + "',";
    sql += "OrgParent='" + StringUtil.getEscString(cover,apoEscape) + "',";
    sql += "InsertDate=" + nd + ","; 
    sql += "InsertTime=" + nt + ",";
    sql += "Owner='LOCAL.GP',";
    sql += "GroupName='" + StringUtil.getEscString(cover,apoEscape) + "." + StringUtil.getEscString(orgCode,apoEscape) + "' ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
  }

  /** Add a new organization record to the RIS. The new node is
   * also added to the tree and selected.
   * @param code - the code of the new organization
   * @param type - FOLDER, SITE, MOBILE, otherwise treated as ORG
   */
public void addOrg(String code, String orgName, String type, String[] addr,
                     String orgCode)
    throws QueryException
  {
    // The OrgTable row holds code, name, six address parts, date, time, Owner LOCAL.<type> and
    // GroupName orgCode. That Owner is what NACSDbLoader.loadLocalOrgs reads back to give the node
    // its type on the next load, and the GroupName is how it finds the parent.
    if (theris == null) throw new QueryException("addOrg: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    String sql = "INSERT into OrgTable Values('" + StringUtil.getEscString(code,apoEscape) + "','";
    sql += StringUtil.getEscString(orgName,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += nd + "," + nt + "," + "'LOCAL." + StringUtil.getEscString(type,apoEscape) + "','" + StringUtil.getEscString(orgCode,apoEscape) + "')";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    // The tree address skips empty and null parts, so "1 Road", "", "Town", "", "", "AB1" gives "1
    // Road,Town,AB1".
    for (int i=0; i<addr.length; i++) {
      if (addr[i] != null && addr[i].length()>0) {
        if (is.length()>0) is += ",";
        is += addr[i];
      }
    }
    // note parent might not be an ORG
    OrgTreeNode pnode = getTreeRoot(orgCode);
    // The row is already written by now, so when the parent is not in the tree the organisation
    // exists only in the RIS until a later load can place it.
    if (pnode == null) {
      NCaseUI.trace("OrganizationTree","addOrg - parent node not found:" + orgCode,3);
      return;
    }
    SiteInfo sinfo;
    // FOLDER becomes type 99, SITE 0, MOBILE 1 and any other text 2; the renderer draws 0, 1 and 2
    // with their own icons and 99 as a folder.
    if ("FOLDER".equals(type))
        sinfo = new SiteInfo(code, orgName, 99, is);
    else if ("SITE".equals(type))
        sinfo = new SiteInfo(code, orgName, 0, is);
    else if ("MOBILE".equals(type))
        sinfo = new SiteInfo(code, orgName, 1, is);
    else sinfo = new SiteInfo(code, orgName, 2, is);
    OrgTreeNode node = new OrgTreeNode(this, sinfo, null);
    pnode.add(node);
    ((DefaultTreeModel) otree.getModel()).reload(pnode);
    TreePath tp = getTreePath(node);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Add a new practice or group record to the RIS. The new node is
   * also added to the tree and selected.
   * @param code - the code of the new record
   * @param type - GROUP, otherwise treated as a practice
   */
  public void addPracticeOrGroup(String code, 
                                 String orgName, 
                                 String type, 
                                 String[] addr,
                                 String plist, 
                                 String orgParent)
    throws QueryException
  {
    // Writes a ReferGroupTable row with Status INSERTED, OrgParent and GroupName both set to the
    // parent code and Owner LOCAL.<type>, the form loadLocalOrgs reads back.
    if (theris == null) throw new QueryException("addPractice: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    String insertStatus = "INSERTED";
    String sql = "INSERT into ReferGroupTable Values('" + StringUtil.getEscString(code,apoEscape) + "','";
    sql += StringUtil.getEscString(orgName,apoEscape) + "','";
    sql += StringUtil.getEscString(type,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "','";
    sql += StringUtil.getEscString(plist,apoEscape) + "','";
    sql += insertStatus + "','" + StringUtil.getEscString(orgParent,apoEscape) + "',";
    sql += nd + "," + nt + "," + "'LOCAL." + StringUtil.getEscString(type,apoEscape) + "','" + StringUtil.getEscString(orgParent,apoEscape) + "')";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    // Unlike addOrg, this join keeps empty parts, so "1 Road", "", "Town", "", "", "AB1" gives "1
    // Road,,Town,,,AB1".
    for (int i=0; i<addr.length; i++) {
      if (is.length()>0) is += ",";
      is += addr[i];
    }
    // note parent might not be an ORG
    OrgTreeNode pnode = getTreeRoot(orgParent);
    if (pnode == null) {
      NCaseUI.trace("OrganizationTree","addOrg - parent node not found:" + orgParent,3);
      return;
    }
    SiteInfo sinfo;
    int sitetype = 3; // practice
    // A practice goes into the parent's ".gps" group when the parent has one, as loadLocalOrgs
    // also does, while a GROUP stays directly under the parent. Types are 3 for a practice and 10
    // for a group, the two types that updateOrgName and deleteNodeAndChildren treat as
    // ReferGroupTable rows.
    if ("GROUP".equals(type)) sitetype = 10;
    else {
      OrgTreeNode onode = getTreeRoot(orgParent + ".gps");
      if (onode != null) pnode = onode; // switch to "gps" node
    }
    sinfo = new SiteInfo(code, orgName, sitetype, is, orgParent, plist);
    OrgTreeNode node = new OrgTreeNode(this, sinfo, null);
    pnode.add(node);
    ((DefaultTreeModel) otree.getModel()).reload(pnode);
    TreePath tp = getTreePath(node);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Update an existing practice or group record in the RIS. The node
   * is also updated in the tree and selected.
   * @param code - the code of the record
   * @param type - GROUP, otherwise treated as a practice
   */
  public void updatePracticeOrGroup(String code, 
                                    String orgName, 
                                    String type, 
                                    String[] addr,
                                    String plist, 
                                    String orgParent)
    throws QueryException
  {
    // The old parent code is read from the tree before the update and written as GroupName; the
    // node is not moved in the tree, even when orgParent names a different parent, and only its
    // info is replaced. The row, matched by code, gets Status UPDATED, Owner LOCAL.<type> and the
    // new phones.
    if (theris == null) throw new QueryException("updatePracticeOrGroup: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    String insertStatus = "UPDATED";
    // find the node in the tree and get what the old parent was
    String oldParentCode = orgParent;
    OrgTreeNode onode = findNode(rootNode,code);
    if (onode != null) {
      OrgTreeNode opnode = (OrgTreeNode) onode.getParent();
      oldParentCode = opnode.getCode();
    }
    String sql = "UPDATE ReferGroupTable SET ";
    sql += "Name='" + StringUtil.getEscString(orgName,apoEscape) + "',";
    sql += "Type='" + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "Phones='" + StringUtil.getEscString(plist,apoEscape) + "',";
    sql += "Status='" + insertStatus + "',";
    sql += "OrgParent='" + StringUtil.getEscString(orgParent,apoEscape) + "',";
    sql += "InsertDate=" + nd + ",";
    sql += "InsertTime=" + nt + ",";
    sql += "Owner='LOCAL." + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "GroupName='" + StringUtil.getEscString(oldParentCode,apoEscape) + "' ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    for (int i=0; i<addr.length; i++) {
      if (is.length()>0) is += ",";
      is += addr[i];
    }
    // When the node is not in the tree this only traces; the RIS row has already been updated.
    if (onode == null) {
      NCaseUI.trace("OrganizationTree","updateOrg - node not found:" + code,3);
      return;
    }
    int sitetype = 3; // practice
    if ("GROUP".equals(type)) sitetype = 10;
    SiteInfo sinfo = new SiteInfo(code, orgName, sitetype, is, orgParent, plist);
    onode.setInfo(sinfo);
    ((DefaultTreeModel) otree.getModel()).reload(onode);
    TreePath tp = getTreePath(onode);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Update an existing organization record in the RIS. The node
   * is also updated in the tree and selected.
   * @param code - the code of the record
   * @param type - GROUP, ORG, SITE, MOBILE or FOLDER, otherwise treated
   * as a practice
   */
  public void updateOrg(String code, 
                        String orgName, 
                        String type,
                        String[] addr,
                        String plist, 
                        String orgParent)
    throws QueryException
  {
    // Updates name, address, date and time in OrgTable, matched by code; the type, owner and
    // parent columns keep their values. The type text only decides the tree node's new type: GROUP
    // 10, ORG 2, SITE 0, MOBILE 1, FOLDER 99 and anything else 3.
    if (theris == null) throw new QueryException("updateOrg: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    // find the node in the tree and get what the old parent was
    String oldParentCode = orgParent;
    OrgTreeNode onode = findNode(rootNode,code);
    if (onode != null) {
      OrgTreeNode opnode = (OrgTreeNode) onode.getParent();
      oldParentCode = opnode.getCode();
    }
    String sql = "UPDATE OrgTable SET ";
    sql += "Name='" + StringUtil.getEscString(orgName,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "InsertDate=" + nd + ",";
    sql += "InsertTime=" + nt + " ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
    int stype = 3;
    if ("GROUP".equals(type)) stype = 10;
    else if ("ORG".equals(type)) stype = 2;
    else if ("SITE".equals(type)) stype = 0;
    else if ("MOBILE".equals(type)) stype = 1;
    else if ("FOLDER".equals(type)) stype = 99;
    // following updates the tree
    String is = "";
    // Address parts join as in addOrg, with empty and null parts skipped.
    for (int i=0; i<addr.length; i++) {
      if (addr[i] != null && addr[i].length()>0) {
        if (is.length()>0) is += ",";
        is += addr[i];
      }
    }
    if (onode == null) {
      NCaseUI.trace("OrganizationTree","updateOrg - node not found:" + code,3);
      return;
    }
    onode.setInfo(new SiteInfo(code, orgName, stype, is, orgParent, plist));
    ((DefaultTreeModel) otree.getModel()).reload(onode);
    TreePath tp = getTreePath(onode);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }
  
  /** Delete a particular node and all of its children from both RIS and
   * tree structure.
   * Do not use the deleted node or its children subsequently.
   * Listeners are told about each deleted entry. Return
   * the number of deleted rows.
   */
  public int deleteNodeAndChildren(String cd, OrgTreeListener otl) 
    throws QueryException {
    // The root itself is never matched, since findNode searches only below it, and an unknown code
    // deletes nothing and returns 0. Descendants go first through deleteChildren; then this node
    // is detached, its EntityTable rows at that location are removed (a failure there is traced
    // and not counted) and its own rows are deleted according to its type.
    if (theris == null) throw new QueryException("deleteNode: No RIS");
    OrgTreeNode node = findNode(rootNode,cd);
    // kill all the children, too
    int count = deleteChildren(node,otl);
    if (node != null) {
      TreeNode tnode = node.getParent();
      if (tnode != null) {
        node.removeFromParent();
        SiteInfo sinfo = node.getInfo();
        // also delete everything in the entity table for this location
        try {
          String esql = "DELETE FROM EntityTable WHERE Location='";
          esql += StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          theris.doEncapsulatedUpdate(esql);
        }
        catch (Exception ex) {
          NCaseUI.trace("OrganizationTree",
                        "deleteNodeAndChildren failed to delete devices at " + sinfo.code,3);
        }
        // Types 0, 1, 2, 4, 5, 8 and 999 delete an OrgTable row, while types 3 and 10 delete their
        // referrers first and then their ReferGroupTable row. Other types, such as 99, delete no
        // rows here and only reach the listener. For a practice with four referrers the count
        // grows by 4 and then by 1.
        if (sinfo.siteType == 2 || sinfo.siteType == 4 || sinfo.siteType == 8 ||
            sinfo.siteType == 0 || sinfo.siteType == 1 || sinfo.siteType == 999
            || sinfo.siteType == 5) { // site, mobile, ORG and related types
          String sql = "DELETE FROM OrgTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows = theris.doEncapsulatedUpdate(sql);
          count += rows;
        }
        else if (sinfo.siteType == 3 || sinfo.siteType == 10) {
          String sql = "DELETE FROM ReferTable WHERE GroupParent='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows = theris.doEncapsulatedUpdate(sql);
          count += rows;
          // gpsDeleted reports the referrer rows removed before the practice row itself is
          // deleted.
          if (otl != null) {
            otl.gpsDeleted(sinfo, rows);
          }
          String sql2 = "DELETE FROM ReferGroupTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows2 = theris.doEncapsulatedUpdate(sql2);
          count += rows2;
        }
        if (otl != null) {
          // Event type 1 is sent for every removed node; for this node it comes after the events
          // for all its descendants.
          OrgTreeEvent oev = new OrgTreeEvent(this, 1, sinfo);
          otl.organizationUpdate(oev);
        }
        DefaultTreeModel dtm = (DefaultTreeModel) otree.getModel();
        // The parent is reloaded and selected because the deleted node's path no longer exists.
        dtm.reload(tnode);
        TreePath tp = getTreePath((OrgTreeNode) tnode);
        otree.setSelectionPath(tp);
        otree.scrollPathToVisible(tp);
      }
    }
    return count;
  }

  /** Delete all children and resource records. */
  protected int deleteChildren(OrgTreeNode childNode, OrgTreeListener otl)
    throws QueryException {
    // Depth-first: each child's descendants are deleted before the child, and the children are
    // detached only after all of them are processed. Among the children only type 2 deletes an
    // OrgTable row, types 3 and 10 delete their referrers and group row, and EntityTable is left
    // as it is. Returns the number of rows deleted; a null node gives 0.
    if (childNode == null) return 0;
    int cc = childNode.getChildCount();
    int count = 0;
    for (int i=0; i<cc; i++) {
      OrgTreeNode node = (OrgTreeNode) childNode.getChildAt(i);
      count += deleteChildren(node, otl);
      SiteInfo sinfo = node.getInfo();
      if (sinfo.siteType == 2) {
        String sql = "DELETE FROM OrgTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows = theris.doEncapsulatedUpdate(sql);
        count += rows;
      }
      else if (sinfo.siteType == 3 || sinfo.siteType == 10) {
        String sql = "DELETE FROM ReferTable WHERE GroupParent='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows = theris.doEncapsulatedUpdate(sql);
        count += rows;
        if (otl != null) {
          otl.gpsDeleted(sinfo, rows);
        }
        String sql2 = "DELETE FROM ReferGroupTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows2 = theris.doEncapsulatedUpdate(sql2);
        count += rows2;
      }
      if (otl != null) {
        OrgTreeEvent oev = new OrgTreeEvent(this, 1, sinfo);
        otl.organizationUpdate(oev);
      }
    }
    // Detaching only after the loop keeps the child indices stable while it runs.
    childNode.removeAllChildren();
    return count;
  }

  public TreeModel getModel() { return otree.getModel(); }
  public void setEditable(boolean b) { otree.setEditable(b); }
  public boolean getChartLoaded() { return chartLoaded; }
  public void setChartLoaded(boolean b) { chartLoaded = b; }

  /**
   * Codes of the direct children, in child order; a node without children gives an empty array.
   * NACSParser.run uses it to list the SHAs already in the tree when the SHA file yields none.
   */
  public String[] listCodes(OrgTreeNode node) {
    int cc = node.getChildCount();
    String[] codes = new String[cc];
    for (int i=0; i<cc; i++) {
      OrgTreeNode child = (OrgTreeNode) node.getChildAt(i);
      String code = child.getCode();
      codes[i] = code;
    }
    return codes;
  }

  /** Delete a ReferTable record from the RIS. This
   * does not update the tree.
   */
  public void deleteReferrer(String code) throws QueryException {
    if (theris == null) throw new QueryException("deleteReferrer:No RIS");
    String sql = "DELETE FROM ReferTable WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
  }

  /** Get a unique referrer code built from the enterprise unique number
   * and the configured referrer prefix.
   */
  public String getUniqueReferrerID() {
    // Uses the next RIS number when there is one, otherwise the DicomDict ID, keeping only its
    // last eight characters. With the default prefix, 1234567890 gives G-34567890 and 4711 gives
    // G-4711.
    String upid = DicomDict.uniquePatientID(this);
    String uid = getEnterpriseUniqueNumber(upid);
    // restrict to 8 chars and put the prefix in front of it
    if (uid.length()>8) {
      String xx = NCaseUI.getString("Referrer.prefix", "G-");
      uid = xx + uid.substring(uid.length()-8);
    }
    else uid = NCaseUI.getString("Referrer.prefix", "G-") + uid;
    return uid;
  }


	/** Get next Unique Number to use in Patient Context to ensure a
	 * consistent patientUID even if the patient is not yet scanned.
	 * If no RIS number is available then use the ID
	 *  derived from the DicomDict utility method.
	 */

	public String getUniqueOrgID()
	{
		// Same scheme with the Place.prefix setting, P- by default, so 1234567890 gives
		// P-34567890.
		String upn = DicomDict.uniquePatientID(this);
		upn = getEnterpriseUniqueNumber(upn);
		if (upn.length() > 8) {
			return NCaseUI.getString("Place.prefix", "P-") + upn.substring(upn.length() - 8);
		} else {
			return NCaseUI.getString("Place.prefix", "P-") + upn;
		}
	}

	/**
	 * Returns the next RIS number as text; without a model, or when the model gives a negative
	 * number, def comes back unchanged.
	 */
	public String getEnterpriseUniqueNumber(String def)
	{
		if (theris == null) {
			return def; // No RIS
		}
		int unique = theris.getNextRisNumber();
		if (unique >= 0) {
			return "" + unique;
		} else {
			return def; // no number available
		}
	}

	/**
	 * Takes the edited node to be the selected one and does nothing when nothing is selected. The
	 * new name is written into that node's SiteInfo, saved by updateOrgName and shown by setting
	 * the info again and reloading the node; the panel's listener then gets event type 2 with that
	 * info. A failed update is only printed.
	 */
	public void editingStopped(ChangeEvent ev) 
	{
		TreePath selPath = getSelectionPath();
		if (selPath == null)
			return;
		OrgTreeNode onode = (OrgTreeNode) selPath.getLastPathComponent();
		OrgTreeRenderer cellRndr = (OrgTreeRenderer) ev.getSource();
		String newName = (String) cellRndr.getCellEditorValue();
		SiteInfo oinfo = onode.getInfo();
		oinfo.name = newName;
		try {
			updateOrgName(oinfo);
			onode.setInfo(oinfo);
			((DefaultTreeModel) otree.getModel()).reload(onode);
			if (theListener != null) {
				theListener.organizationUpdate(
					new OrgTreeEvent(this, 2, oinfo));
			}
		} catch(Exception sqlException) {
			sqlException.printStackTrace();
		}
	}

	/** Update database name for the site code.
	 */
	private void updateOrgName(SiteInfo oinfo) 
		throws QueryException
	{
		// Types 3 and 10 are renamed in ReferGroupTable and every other type in OrgTable, both
		// matched by code; afterwards EntityTable gets the new name as Organization in each row at
		// that location.
		if (null == theris) {
			throw new QueryException("updateOrgName:No RIS");
		}
		String sqlUpdate;
		if (oinfo.siteType == 3
			|| oinfo.siteType == 10) {
			sqlUpdate = 
				"UPDATE ReferGroupTable SET Name='"
				+ StringUtil.getEscString(oinfo.name, apoEscape)
				+ "' WHERE Code='"
				+ StringUtil.getEscString(oinfo.code, apoEscape)
				+ "'";
		} else {
			sqlUpdate = 
				"UPDATE OrgTable SET Name='"
				+ StringUtil.getEscString(oinfo.name, apoEscape)
				+ "' WHERE Code='"
				+ StringUtil.getEscString(oinfo.code, apoEscape)
				+ "'";
		}
		theris.doEncapsulatedUpdate(sqlUpdate);
		sqlUpdate = 
			"UPDATE EntityTable SET Organization='"
			+ StringUtil.getEscString(oinfo.name, apoEscape)
			+ "' WHERE Location='"
			+ StringUtil.getEscString(oinfo.code, apoEscape)
			+ "'";
		theris.doEncapsulatedUpdate(sqlUpdate);
	}

	public void editingCanceled(ChangeEvent ev) 
	{
	}

	public void expandAll(boolean expand) {
		otree.expandAll(expand);
	}

	/**
	 * the nested Organization Tree Parser thread - extracts from the NACS files
	 * and annouces newly found items to OrgTreeListener. Also updates 
	 * and existing entries in the OrgTable.
	 */
	protected class NACSParser extends Thread
	{
		/** Root of file structure for the NACS csv/zip files */
		private String nacsRoot;

		/** Allow abort of parse for faster exit */
		private boolean aborted;

		/** Chart for display */
		private OrganizationTree chart;

		/** Target for info */
		private OrgTreeListener ears;

		/** to help with clean up on finish */
		private long startAt;

		/** database connection */
		private RisListModel ris;

		public NACSParser(
			String nacsCdRoot, 
			OrganizationTree tree,
			RisListModel ris,
			OrgTreeListener listener)
		{
			super("NACS CD Parser");

			aborted = false;

			nacsRoot = nacsCdRoot;
			chart = tree;
			this.ris = ris;
			ears = listener;

		}

		/**
		 * Parser as loadNACSFiles starts it: org supplies findNode, apoEscape and the
		 * ZippedCSVList factory, tree is the chart that shows the result.
		 */
		public NACSParser(
			OrganizationTree org,
			String nacsCdRoot,
			OrganizationTree tree,
			RisListModel ris,
			OrgTreeListener listener)
		{
			// Chains to the four-argument constructor, then sets both helper fields to org; their
			// initialisers have already set them to the enclosing panel, so this changes them only
			// when org is a different panel.
			this(nacsCdRoot, tree, ris, listener);
			organization = org;
			this.tree = org;
		}

		public void abortLoad() {
			aborted = true;
		}

		/**
		 * Only logs the time the run started; run returns right after calling it, before the
		 * clean-up and the final event.
		 */
		protected void isAborted() {
			System.out.println(
				"NACS parser aborted at " + (new Date(startAt)));
		}

		/**
		 * Runs the steps in a fixed order because each one finds its parents among the nodes the
		 * earlier ones made: SHAs with their group nodes, then PCTs, Welsh LHBs, trusts, care
		 * trusts, practices in the PCTs' GP Practices groups, trust sites in the trusts' site
		 * groups, and finally GPs, which take their practice's PCT from the tree. The abort flag
		 * is checked after each step, and an abort skips the clean-up and the final event.
		 */
		public void run()
		{
			if (ris == null) {
				return; // need RIS to load to
			}
			startAt = System.currentTimeMillis();
			double starting = (double) startAt;
			System.out.println(
				"NACS parser started at " + (new Date(startAt)));

			// The NHS node exists only under a GB default locale, as getDefaultRoot builds it.
			OrgTreeNode rootnode = chart.getTreeRoot("NHS");

			// load EAUTH for SHAs SHA Welsh Health Board / LHBs etc
			String[] shas = parseSHAs(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
			}
			// With no SHA lines in the file, the SHAs already in the tree are used; with none
			// there either, SHAs Q01 to Q39 are built below.
			if (shas.length == 0) {
				shas = chart.listCodes(rootnode);
			}
			if (shas.length == 0) {
				// That gives 38 codes, since a runs from 1 to 39 with 29 skipped, each padded to
				// two digits: 5 gives Q05 and 12 gives Q12. Each gets PCTs, NHS Trusts and Care
				// Trusts groups so that the later steps find parents.
				shas = new String[38]; // add dummy SHAs 
				int b = 0;
				for (int a = 1; a < 40; a++) {
					if (a != 29) {
						String ci = a + "";
						if (ci.length() < 2) {
							ci = "0" + ci;
						}
						ci = "Q" + ci;
						shas[b++] = ci;
						SiteInfo si = new SiteInfo(ci, "SHA " + ci, 2,"");
						OrgTreeNode shaNode = new OrgTreeNode(OrganizationTree.this,si);
						rootnode.add(shaNode);
						SiteInfo pctI = new SiteInfo(ci + ".pcts", "PCTs", 99,"");
						OrgTreeNode pctNode = new OrgTreeNode(OrganizationTree.this,pctI);
						shaNode.add(pctNode);
						SiteInfo trustI = new SiteInfo(ci + ".trusts", "NHS Trusts", 99,"");
						OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,trustI);
						shaNode.add(trustNode);
						SiteInfo ctI = new SiteInfo(ci + ".cts", "Care Trusts", 99,"");
						OrgTreeNode ctNode = new OrgTreeNode(OrganizationTree.this,ctI);
						shaNode.add(ctNode);
					}
				}
			}

			// load EPCT for PCT trusts etc
			parsePCTs(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load WELSH for LHBs etc
			OrgTreeNode Q99Node = chart.getTreeRoot("Q99.lhbs");
			// Q99 Welsh Health Board / LHBs etc
			if (Q99Node != null) {
				parseWelshLHBs(nacsRoot, ris, Q99Node, "Q99");
			}
			if (aborted)
			{
				isAborted(); return;
				}

			// load ETRUST for Trusts
			parseTrusts(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load EPCT for trusts re CTs
			parseCTs(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load EPRACCUR for practices
			parsePractices(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load ETR or TRUST for trust sites
			parseTrustSites(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}
			// Get egpcur GP list and add to database 
			parseGPs(nacsRoot, ris, chart);
			if (aborted)
			{
				isAborted(); return;
				}

			// note finish time 
			double finishing = (double) System.currentTimeMillis();
			// Seconds for the log line; for example 90,500 ms gives 90.5.
			double elapsed = (finishing - starting) / 1000.0;
			System.out.println(
				"NACS parser has finished in " + elapsed + " Secs");

			// remove out of date (previous load) entries
			String todayDate = NCaseUI.getNormalizedDate(new Date(startAt));
			String nowTime = NCaseUI.getNormalizedTime(new Date(startAt));
			try {
				// A row counts as older than the start when its date is earlier, or its date is
				// the same and its time earlier.
				String sql =
					"DELETE FROM OrgTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND ( InsertDate<"
					+ todayDate
					+ " OR ( InsertDate="
					+ todayDate
					+ " AND InsertTime < "
					+ nowTime
					+ ") )";
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Organizations");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db OrgTable:" + cleanEx,
					3);
			}
			try {
				String sql =
					"DELETE FROM ReferGroupTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND ( InsertDate<"
					+ todayDate
					+ " OR ( InsertDate="
					+ todayDate
					+ " AND InsertTime < "
					+ nowTime
					+ ") )";
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Practices");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db ReferGroupTable:" + cleanEx,
					3);
			}
			// ReferTable compares InsertTime with the start in milliseconds because parseGPs
			// stores the current millisecond count there, not a normalised time; its InsertDate
			// holds the GP's effective date instead.
			try {
				String sql =
					"DELETE FROM ReferTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND InsertTime<"
					+ starting;
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Referrers");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db ReferTable:" + cleanEx,
					3);
			}
			((DefaultTreeModel) chart.getModel()).reload(OrganizationTree.this.rootNode);
			if (ears != null) {
				ears.organizationUpdate(
					new OrgTreeEvent(this, 2, null));
			}
		}

		// eauth.csv: code 0, name 1, address lines and postcode in columns 4-9,
		// target date in column 11
		private String[] parseSHAs(
			String nacsRoot,
			RisListModel ris,
			OrgTreeNode rootnode)
		{
			// Looks for ocsissue/data/eauth.zip below the root, then eauth.zip, then EAUTH.csv;
			// ZippedCSVList reads a zip entry or a plain file depending on the extension, and a
			// file that does not exist yields no lines.
			File rootdir = new File(nacsRoot, "ocsissue");
			File datadir = new File(rootdir, "data");
			File eauth = new File(datadir, "eauth.zip");
			if (!eauth.exists()) {
				eauth = new File(nacsRoot, "eauth.zip");
				if (!eauth.exists()) {
					eauth = new File(nacsRoot, "EAUTH.csv");
				}
			}
			ZippedCSVList eauths =
				new ZippedCSVList(
					eauth,
					"EAUTH.csv");
			Vector codes = new Vector();

			String[] sha;
			while ((sha = eauths.getNextLine()) != null) {
				if (aborted) {
					// Returns null on abort; run checks the flag before it uses the result.
					return null;
				}
				// Keeps codes that start with Q, plus W00 and YAF; lines with fewer than two
				// fields are skipped.
				if (sha.length < 2 || 
						(sha[0].startsWith("Q")==false && "W00".equals(sha[0])==false && "YAF".equals(sha[0])==false)) {
					continue;
				}
				String code = sha[0];
				String name = sha[1];
				// W00 is filed as Q99 with a fixed name, the code that the Welsh LHB step and
				// parsePractices look for.
				if ("W00".equals(code)) {
					code = "Q99";
					name = "Welsh Health Authority";
				}
				if (sha.length >= 12 && sha[11].length() >= 6) {
					continue; // target date has been set so deleted
				}
				OrgTreeNode shaNode = findNode(rootnode, code);

				String groups = "";
				// Non-blank fields 4 to 9 joined with commas, so "1 Road", "", "Town" gives "1
				// Road,Town"; a shorter line simply gives fewer parts.
				for (int a = 4; a <= 9; a++) {
					if (sha.length <= a) {
						continue; // line shorter than expected
					}
					if (sha[a].trim().length() < 1) {
						continue;
					}
					if (groups.length() > 0) {
						groups = groups + ",";
					}
					groups = groups + sha[a];
				}
				SiteInfo si =
					new SiteInfo(code, name, 2,groups);

				// a new SHA gets its group nodes; si ends up as the last group added
				if (shaNode == null) {
					shaNode = new OrgTreeNode(OrganizationTree.this,si);
					rootnode.add(shaNode);
					// Q99 gets Local Health Boards and NHS Trusts groups, and every other SHA gets
					// PCTs, NHS Trusts and Care Trusts groups; their codes are the SHA code plus
					// .lhbs, .pcts, .trusts or .cts, which the later steps look up.
					if ("Q99".equals(code)) {
					SiteInfo lhbI =
						new SiteInfo(
							code + ".lhbs",
							"Local Health Boards",
							99,
							groups);
					OrgTreeNode lhbsNode = new OrgTreeNode(OrganizationTree.this,lhbI);
					shaNode.add(lhbsNode);
					si =
						new SiteInfo(
							code + ".trusts",
							"NHS Trusts",
							99,
							groups);
					OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,si);
					shaNode.add(trustNode);
					
					
					} else {
					SiteInfo pctI =
						new SiteInfo(code + ".pcts", "PCTs", 99,groups);
					OrgTreeNode pctNode = new OrgTreeNode(OrganizationTree.this,pctI);
					shaNode.add(pctNode);
					SiteInfo trustI =
						new SiteInfo(code + ".trusts", "NHS Trusts", 99,groups);
					OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,trustI);
					shaNode.add(trustNode);
					si =
						new SiteInfo(code + ".cts", "Care Trusts", 99,groups);
					OrgTreeNode ctNode = new OrgTreeNode(OrganizationTree.this,si);
					shaNode.add(ctNode);
					}
				} else {
					// An SHA already in the tree only gets its info replaced and keeps its group
					// nodes.
					shaNode.setInfo(si);
				}

				codes.addElement(code);
				if (ears != null)
					ears.organizationUpdate(
						new OrgTreeEvent(this, 0, si));

				// add to OrgTable
				Date now = new Date(System.currentTimeMillis());
				try {
					// Upsert: the UPDATE by code runs first, and the INSERT only when it changed
					// no row. Fields 4 to 9 are read directly here, so a line with fewer than ten
					// fields throws; the catch prints it and only the tree node is kept for that
					// line.
					String sqlUpdate =
						"UPDATE OrgTable SET Name='"
							+ StringUtil.getEscString(name, apoEscape)
							+ "',Addr_01='"
							+ StringUtil.getEscString(sha[4], apoEscape)
							+ "',Addr_02='"
							+ StringUtil.getEscString(sha[5], apoEscape)
							+ "',Addr_03='"
							+ StringUtil.getEscString(sha[6], apoEscape)
							+ "',Addr_04='"
							+ StringUtil.getEscString(sha[7], apoEscape)
							+ "',Addr_05='"
							+ StringUtil.getEscString(sha[8], apoEscape)
							+ "',Postcode='"
							+ StringUtil.getEscString(sha[9], apoEscape)
							+ "',InsertDate="
							+ NCaseUI.getNormalizedDate(now)
							+ ",InsertTime="
							+ NCaseUI.getNormalizedTime(now)
							+ ","
							+ "Owner='NACS.SHA',GroupName='NHS'"
							+ " WHERE Code='"
							+ StringUtil.getEscString(code, apoEscape)
							+ "'";
					int changes = ris.doEncapsulatedUpdate(sqlUpdate, true);
					if (changes < 1) {
						String sqlInsert =
							"INSERT into OrgTable Values('"
								+ StringUtil.getEscString(code, apoEscape)
								+ "','"
								+ StringUtil.getEscString(name, apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[4], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[5], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[6], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[7], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[8], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[9], apoEscape)
								+ "',"
								+ NCaseUI.getNormalizedDate(now)
								+ ","
								+ NCaseUI.getNormalizedTime(now)
								+ ","
								+ "'NACS.SHA','NHS')";
						ris.doEncapsulatedUpdate(sqlInsert,true);
					}

				} catch (Exception sqlEx) {
					sqlEx.printStackTrace();
				}
			}
			// Every update in the loop passes true as the second argument, and the channel is
			// closed once here, after the last line.
			ris.closeEncapsulationChannel();
			// collect the SHA codes found
			String[] shaList = new String[codes.size()];
			for (int a = 0; a < shaList.length; a++) {
				shaList[a] = (String) codes.elementAt(a);
			}
			return shaList;
		}

		// egpcur.csv: GP code 0, name 1, address lines and postcode 4-9,
		// status 13, practice 14, dates 15-16, phone 17
		private void parseGPs(
			String nacsRoot,
			RisListModel ris,
			OrganizationTree tree)
		{
			File rootdir = new File(nacsRoot, "ocsissue");
			File datadir = new File(rootdir, "data");
			File eauth = new File(datadir, "egpcur.zip");
			if (!eauth.exists()) {
				eauth = new File(nacsRoot, "egpcur.zip");
				if (!eauth.exists()) {
					eauth = new File(nacsRoot, "egpcur.csv");
				}
			}
			ZippedCSVList eauths =
				new ZippedCSVList(eauth, "egpcur.csv");
			Vector codes = new Vector();
			int cnt = 0;
			int upd = 0;
			int def = 0;
			String[] gpList;
			while ((gpList = eauths.getNextLine()) != null) {
				if (aborted)
					return;
				// Lines under 20 fields are skipped, so the direct reads up to field 17 below stay
				// in range.
				if (gpList.length < 20) {
					continue; // skip incomplete lines
				}
				String status = gpList[13];
				// A date in field 16 that lies in the past is appended to the status, so status A
				// becomes A-D followed by that date.
				if (gpList[16].length() >= 6) {
					long now = System.currentTimeMillis();
					if (DateUtil.convertDicomDateToSystemTime(gpList[16]) < now) {
						status = status + "-D" + gpList[16];
					}
				}
				double aNow = System.currentTimeMillis();
				SiteInfo si = null;
				OrgTreeNode practiceNode = null;
				// Field 14 is the practice code, and its node is looked up anywhere in the tree.
				String practice = gpList[14];
				String pracOrg = "UNKNOWN";
				practiceNode = tree.getTreeRoot(practice);
				if (practiceNode != null) {
					try {
						// A practice inside a PCT's GP Practices group has the PCT as its
						// grandparent, whose code becomes OrgParent. When that lookup throws, the
						// catch uses the parent's info and pracOrg stays UNKNOWN; when the
						// practice is not in the tree at all, a type 3 SiteInfo named after the
						// code is used.
						OrgTreeNode orgp =
							(OrgTreeNode) practiceNode.getParent().getParent();
						si = orgp.getInfo();
						pracOrg = si.code;
						si = practiceNode.getInfo();
					} catch (Exception ex) {
						OrgTreeNode prac =
							(OrgTreeNode) practiceNode.getParent();
						if (prac != null) {
							si = prac.getInfo();
						}
					}
				}
				if (si == null) {
					si =
						new SiteInfo(
							practice,
							"PRACTICE " + practice,
							3,
							"");
				}
				// Field 15, normalised, becomes the InsertDate; anything that is not a valid
				// normalised date becomes 0.
				String eff = NCaseUI.getNormalizedDate(gpList[15], null);
				if (!NCaseUI.isNormalizedDate(eff))
					eff = "0";
				String doWhat = "";
				// InsertTime is the millisecond count aNow, which the ReferTable clean-up in run
				// compares with the start time. GroupName is the PCT code, a dot and the practice
				// code, so Q30X and P123 give Q30X.P123.
				try {
					doWhat =
						"UPDATE ReferTable SET Name='"
							+ StringUtil.getEscString(gpList[1], apoEscape)
							+ "',Type='GP',"
							+ "Addr_01='"
							+ StringUtil.getEscString(gpList[4], apoEscape)
							+ "',"
							+ "Addr_02='"
							+ StringUtil.getEscString(gpList[5], apoEscape)
							+ "',"
							+ "Addr_03='"
							+ StringUtil.getEscString(gpList[6], apoEscape)
							+ "',"
							+ "Addr_04='"
							+ StringUtil.getEscString(gpList[7], apoEscape)
							+ "',"
							+ "Addr_05='"
							+ StringUtil.getEscString(gpList[8], apoEscape)
							+ "',"
							+ "Postcode='"
							+ StringUtil.getEscString(gpList[9], apoEscape)
							+ "',"
							+ "Phones='"
							+ StringUtil.getEscString(gpList[17], apoEscape)
							+ "',"
							+ "Status='"
							+ StringUtil.getEscString(status, apoEscape)
							+ "',"
							+ "GroupParent='"
							+ StringUtil.getEscString(practice, apoEscape)
							+ "',"
							+ "OrgParent='"
							+ StringUtil.getEscString(pracOrg, apoEscape)
							+ "',"
							+ "InsertDate="
							+ eff
							+ ",InsertTime="
							+ aNow
							+ ","
							+ "Owner='NACS.GP',GroupName='"
							+ StringUtil.getEscString(pracOrg, apoEscape)
							+ "."
							+ StringUtil.getEscString(practice, apoEscape)
							+ "'"
							+ " WHERE Code='"
							+ StringUtil.getEscString(gpList[0], apoEscape)
							+ "'";
					int changes = ris.doEncapsulatedUpdate(doWhat, true);
					// The update and the insert case both report one GP to the listener under the
					// practice's info; upd counts updated rows and cnt inserted ones.
					if (changes > 0) {
						upd++;
						if (ears != null) {
							ears.gpsAdded(si, 1);
						}
					} else {
						String sqlInsert =
							"INSERT into ReferTable Values('"
								+ StringUtil.getEscString(gpList[0], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[1], apoEscape)
								+ "','GP','"
								+ StringUtil.getEscString(gpList[4], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[5], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[6], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[7], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[8], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[9], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[17], apoEscape)
								+ "','"
								+ StringUtil.getEscString(status, apoEscape)
								+ "','"
								+ StringUtil.getEscString(practice, apoEscape)
								+ "','"
								+ StringUtil.getEscString(pracOrg, apoEscape)
								+ "',"
								+ eff
								+ ","
								+ aNow
								+ ","
								+ "'NACS.GP','"
								+ StringUtil.getEscString(pracOrg, apoEscape)
								+ "."
								+ StringUtil.getEscString(practice, apoEscape)
								+ "')";
						doWhat = sqlInsert;
						changes = ris.doEncapsulatedUpdate(sqlInsert, true);
						if (changes > 0) {
							cnt++;
						}
						if (ears != null) {
							ears.gpsAdded(si, 1);
						}
					}
				} catch (Exception sqlEx) {
					System.out.println(
						"loadGPs failed: "
							+ sqlEx
							+ " <"
							+ doWhat
							+ ">");
				}
			}
			ris.closeEncapsulationChannel();
		}

	/**
	 * Defaults to the enclosing panel; the five-argument and one-argument constructors may point
	 * it at another one. The CT, PCT and LHB parsers use it for findNode, apoEscape and creating
	 * ZippedCSVList objects.
	 */
	private OrganizationTree organization = OrganizationTree.this;

  
	/**
	 * Reads ECT: field 0 is the code, 1 the name, 3 the SHA code, 4 to 9 the address, and a date
	 * in field 11 drops the line as retired. A known code only gets changed info; a new one goes
	 * into its SHA's Care Trusts group, with the SHA and its three groups built when they are not
	 * in the tree. Every trust then gets a GP Practices child if it has none. Returns the codes
	 * seen, or null on abort.
	 */
	private String[] parseCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint){
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"ect.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"ect.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"ECT.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"ECT.csv");
		String[] theLine;
		Vector hLines=new Vector();
		OrgTreeNode shaNode;
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			if(theLine.length>=12 && theLine[11].length()>=6){
				System.out.println("NACSParser Retired CT = "+theLine[1]);
				continue;
			}
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				// A comma goes before every non-blank part after field 4, so "1 Road", "", "Town"
				// gives "1 Road,Town".
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			String textLib="http://www.google.co.uk/search?hl=en&q="+theLine[1].replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
			hLines.addElement(theLine[0]);
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			OrgTreeNode ptNode=null;
			ptNode=organization.findNode(startpoint,theLine[0]);
			if(ptNode!=null){//CT already exists.
				SiteInfo oldSifo=ptNode.getInfo();
				// The info is replaced only when it differs, so an unchanged entry keeps its
				// SiteInfo object.
				if(!sifo.equals(oldSifo))
				ptNode.setInfo(sifo);
			}else{
				shaNode=organization.findNode(startpoint,shacode+".cts");
				if(shaNode==null){
					SiteInfo shaSifo=new SiteInfo(shacode,"SHA "+shacode,2,"");
					shaNode=new OrgTreeNode(organization, shaSifo);
					startpoint.add(shaNode);
					shaSifo=new SiteInfo(shacode+".pcts","PCTs",99,"");
					shaNode.add(new OrgTreeNode(organization, shaSifo));
					shaSifo=new SiteInfo(shacode+".trusts","NHS Trusts",99,"");
					shaNode.add(new OrgTreeNode(organization, shaSifo));
					shaSifo=new SiteInfo(shacode+".cts","Care Trusts",99,"");
					OrgTreeNode childnode=new OrgTreeNode(organization, shaSifo);
					shaNode.add(childnode);
					// The new care trust goes into the Care Trusts group, not under the SHA node
					// itself.
					shaNode=childnode;
				}
				ptNode=new OrgTreeNode(organization, sifo,textLib);
				shaNode.add(ptNode);
			}
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String script="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.CT'"+
				",GroupName='"+StringUtil.getEscString(shacode,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				int changedrows=newmodel.doEncapsulatedUpdate(script,true);
				if(changedrows<1){
					script="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.CT'"+",'"+
					StringUtil.getEscString(shacode,organization.apoEscape)+
					"')";
					newmodel.doEncapsulatedUpdate(script,true);
				}
			}catch (Exception e){e.printStackTrace();}
			sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
			// The GP Practices group is added only once, so running the parser again does not
			// duplicate it; findNode searches only below this trust.
			if(organization.findNode(ptNode,theLine[0]+".gps")==null)
			ptNode.add(new OrgTreeNode(organization, sifo,textLib));
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	/**
	 * Reads epctcur, skipping lines of the Q99 SHA and retired ones. A known PCT only gets changed
	 * info; a new one goes into its SHA's PCTs group with a GP Practices child, and the SHA and
	 * its groups are built when they are not in the tree. Rows are upserted with Owner NACS.PCT
	 * and the SHA code as GroupName, which NACSDbLoader.loadPCTs reads back.
	 */
	private String[] parsePCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint){
		long p1=System.currentTimeMillis();
		int tTrans=0;
		System.out.println("OrgTree load all PCTS...");
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"epctcur.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"epctcur.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"epctcur.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"epctcur.csv");
		String[] theLine;
		Vector hLines=new Vector();
		int insertTX=0;
		int updateTX=0;
		int doneTX=0;
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			if("Q99".equals(shacode)){ continue;}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			hLines.addElement(theLine[0]);
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			OrgTreeNode ptNode=null;
			ptNode=organization.findNode(startpoint,theLine[0]);
			
			if(ptNode!=null){
				SiteInfo oldSifo=ptNode.getInfo();
				if(!sifo.equals(oldSifo))
				ptNode.setInfo(sifo);
			}else{
				ptNode=organization.findNode(startpoint,shacode+".pcts");
				if(ptNode==null){
					sifo=new SiteInfo(shacode,"SHA "+shacode,2,"");
					ptNode=new OrgTreeNode(organization, sifo);
					startpoint.add(ptNode);
					sifo=new SiteInfo(shacode+".pcts","PCTs",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
					sifo=new SiteInfo(shacode+".trusts","NHS Trusts",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
					sifo=new SiteInfo(shacode+".cts","Care Trusts",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
				}
				sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
				String textLib="http://www.gpcontract.co.uk/pct.php?orgcode="+theLine[0];
				OrgTreeNode pctNode=new OrgTreeNode(organization, sifo,textLib);
				ptNode.add(pctNode);
				sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
				pctNode.add(new OrgTreeNode(organization, sifo));
			}
			// For a new PCT, sifo now holds its GP Practices group, so this second event carries
			// that group; for a known one it repeats the PCT.
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String thescript="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.PCT'"+
				",GroupName='"+StringUtil.getEscString(shacode,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				tTrans++;
				// tTrans counts the UPDATE, and the INSERT too when the UPDATE changed nothing;
				// doneTX counts updated rows, insertTX inserted ones and updateTX inserts that
				// changed nothing.
				if(newmodel.doEncapsulatedUpdate(thescript,true)<1){
					tTrans++;
					thescript="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.PCT'"+",'"+
					StringUtil.getEscString(shacode,organization.apoEscape)+"')";
					if(newmodel.doEncapsulatedUpdate(thescript,true)>0){
						insertTX++;
					}else{
						updateTX++;
					}
				}else{
					doneTX++;
				}
			}catch (Exception e){e.printStackTrace();}
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		System.out.println("OrgTree parsed "+all.length+" PCTs in "+tTrans+" Transactions @"+((double)System.currentTimeMillis() - p1)/1000.0);
		return all;
	}
	
	/**
	 * Variant for one SHA: only lines whose field 3 equals parentID, ignoring case, are read, and
	 * each becomes a new node under startpoint with a GP Practices child, without looking for an
	 * existing node. GroupName is parentID.
	 */
	private String[] parsePCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint,String parentID){
		
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"epctcur.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"epctcur.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"epctcur.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"epctcur.csv");
		String[] theLine;
		Vector hLines=new Vector();
		int insertTX=0;
		int updateTX=0;
		int doneTX=0;
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			if(!parentID.equalsIgnoreCase(shacode)){
				continue;
			}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			String textLib="http://www.gpcontract.co.uk/pct.php?orgcode="+theLine[0];
			OrgTreeNode pctNode=new OrgTreeNode(organization, sifo,textLib);
			OrgTreeNode ptNode=pctNode;
			startpoint.add(ptNode);
			hLines.addElement(theLine[0]);
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String thescript="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.PCT'"+
				",GroupName='"+StringUtil.getEscString(parentID,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				if(newmodel.doEncapsulatedUpdate(thescript,true)<1){
					thescript="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.PCT'"+",'"+
					StringUtil.getEscString(parentID,organization.apoEscape)+"')";
					if(newmodel.doEncapsulatedUpdate(thescript,true)>0){
						insertTX++;
					}else{
						updateTX++;
					}
				}else{
					doneTX++;
				}
			}catch (Exception e){e.printStackTrace();}
			sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
			ptNode.add(new OrgTreeNode(organization, sifo));
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	/**
	 * Reads WLHB for the LHBs of parentID (Q99 from run), printing and skipping lines that name
	 * another parent. A known LHB gets its info replaced; a new one goes under startpoint, the
	 * Q99.lhbs group, with a GP Practices child, and the event then carries that child's info.
	 * Rows are upserted with Owner NACS.WLHB, the owner NACSDbLoader.loadWelshLHBs reads back.
	 */
	private String[] parseWelshLHBs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint,String parentID){
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"wlhb.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"wlhb.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"WLHB.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"WLHB.csv");
		String[] theLine;
		Vector hLines=new Vector();
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			if(!parentID.equalsIgnoreCase(shacode)){
				System.out.println("NACSParser Unexpected WLHB parent = "+shacode);
				continue;
			}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			OrgTreeNode ptNode=null;
			ptNode=organization.findNode(startpoint,theLine[0]);
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			
			if(ptNode!=null){
				ptNode.setInfo(sifo);
			}else{
				ptNode=new OrgTreeNode(organization, sifo);
				startpoint.add(ptNode);
				sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
				ptNode.add(new OrgTreeNode(organization, sifo));
			}
			
			hLines.addElement(theLine[0]);
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String script="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.WLHB'"+
				",GroupName='"+StringUtil.getEscString(parentID,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				int changedrows=newmodel.doEncapsulatedUpdate(script,true);
				if(changedrows<1){
					script="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.WLHB'"+",'"+
					StringUtil.getEscString(parentID,organization.apoEscape)+"')";
					newmodel.doEncapsulatedUpdate(script,true);
				}
			}catch (Exception e){e.printStackTrace();}
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	/**
	 * Sets only organization; the other fields keep their defaults, so ris is null and run returns
	 * at once.
	 */
	public NACSParser(OrganizationTree theorg){
		organization=theorg;
	}


		/**
		 * Used by the trust, practice and trust-site parsers in the same way that organization is
		 * used by the others.
		 */
		private OrganizationTree tree = OrganizationTree.this;


		/**
		 * Reads ETR, where field 3 is the SHA code. A new trust goes into its SHA's NHS Trusts
		 * group, with the SHA and its groups built when they are not in the tree. Every trust gets
		 * Hospitals, Clinics, Dental Centres and Other Trust Sites groups once, in that order,
		 * which OrgTree.treeWillExpand relies on when it passes them to loadTrustSites. dbms
		 * counts statements for the timing line.
		 */
		private String[] parseTrusts(String topDir, RisListModel model, OrgTreeNode startNode)
		{
			long elapsedTime = System.currentTimeMillis();
			System.out.println("OrgTree load all Trusts...");
            int dbms = 0;

			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "etr.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "etr.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "ETR.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "ETR.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length < 4) continue; // skip incomplete records
				String site = siteData[3];

				if (siteData.length >= 12) {
					if (siteData[11].length() >= 6) continue; // skip flagged records
				}

				address = "";
				for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
					if (siteData[i].trim().length() < 1) continue;
					if (i > 4)
						address += ",";
					address += siteData[i];
				}
				sysInfo = new SiteInfo(siteData[0], siteData[1],2,address);
				tags.addElement(siteData[0]);
				OrgTreeNode codeNode = tree.findNode(startNode, siteData[0]);
				if (codeNode != null) {
					if (!sysInfo.equals(codeNode.getInfo()))
						codeNode.setInfo(sysInfo);
				}
				else {
					String pctName = site + ".trusts";
					OrgTreeNode trustRoot = tree.findNode(startNode, pctName);
					if (trustRoot == null) {
						SiteInfo tmpInfo = new SiteInfo(site,"SHA " + site,2,"");
						OrgTreeNode pctNode = new OrgTreeNode(tree, tmpInfo);
						startNode.add(pctNode);
						tmpInfo = new SiteInfo(site + ".pcts","PCTs",99,"");
						pctNode.add(new OrgTreeNode(tree, tmpInfo));
						tmpInfo = new SiteInfo(site + ".trusts","NHS Trusts",99,"");
						OrgTreeNode trustContainer = new OrgTreeNode(tree, tmpInfo);
						pctNode.add(trustContainer);
						tmpInfo = new SiteInfo(site + ".cts","Care Trusts",99,"");
						pctNode.add(new OrgTreeNode(tree, tmpInfo));
						trustRoot = trustContainer;
					}
					codeNode = new OrgTreeNode(tree, sysInfo);
					trustRoot.add(codeNode);
				}
				if (ears != null)
					ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

	            Date current = new Date(System.currentTimeMillis());
	            try {
	                dbms++;
	                if(model.doEncapsulatedUpdate("UPDATE OrgTable SET Name='" +
	                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Addr_01='" + // Name
	                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
	                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
	                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
	                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
	                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
	                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
	                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
	                        "Owner=" + "'" + "NACS" + "." + "TRUST" + "',GroupName='" + StringUtil.getEscString(site, tree.apoEscape) + "'" +
	                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'", true) < 1) {
		                    dbms++;
		                    model.doEncapsulatedUpdate("INSERT into OrgTable Values('" +
		                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
		                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
		                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
		                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
		                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
		                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
		                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
		                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "'," + // PostCode
		                        NCaseUI.getNormalizedDate(current) + "," +
		                        NCaseUI.getNormalizedTime(current) + "," +
		                        "'" + "NACS" + "." + "TRUST" + "','" + StringUtil.getEscString(site, tree.apoEscape) + "')", true);
	                }
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }

				// The .hsp group stands for all four: when it exists, the others are taken to be
				// there and none are added.
				if (tree.findNode(codeNode, siteData[0] + ".hsp") == null) {
				SiteInfo pctInfo = new SiteInfo(siteData[0] + ".hsp","Hospitals",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0] + ".clinic","Clinics, Surgeries & Health Centres",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0] + ".dental","Dental Centres",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0]+ ".other","Other Trust Sites",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				}
			} // while still data to read

		    model.closeEncapsulationChannel();

			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);

			System.out.println("OrgTree parsed "+allTags.length+" Trusts in "+dbms+" Transactions @"+
					((double)(System.currentTimeMillis()-elapsedTime)/1000.0)
			);
			return allTags;
		}

		/**
		 * Reads epraccur, where field 3 is the SHA and field 14 the PCT. A new practice goes into
		 * the PCT's GP Practices group; when that group is not in the tree, a PCT node with one is
		 * built inside the SHA's PCTs group (Local Health Boards for Q99), and the SHA with its
		 * groups is built too when needed.
		 */
		private String[] parsePractices(String topDir, RisListModel model, OrgTreeNode startNode)
		{
			long elapsedTime = System.currentTimeMillis();
			System.out.println("OrgTree load all Practices...");
            int dbms = 0;

			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "epraccur.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "epraccur.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "epraccur.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "epraccur.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length < 15) continue; // skip incomplete records
				String site = siteData[3];
				String pct = siteData[14];
				// A practice without a PCT is filed under its SHA code plus .x, so SHA Q30 gives
				// PCT Q30.x and group Q30.x.gps.
				if (pct.trim().length() == 0)
					pct = site + ".x";  // site code given, no PCT given

				if (siteData.length >= 12) {
					if (siteData[11].length() >= 6) continue; // skip flagged records
				}

				tags.addElement(siteData[0]);

				address = "";
				for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
					if (siteData[i].trim().length() < 1) continue;
					if (i > 4)
						address += ",";
					address += siteData[i];
				}
				sysInfo = new SiteInfo(siteData[0], siteData[1],3,address);
				OrgTreeNode codeNode = tree.findNode(startNode, siteData[0]);
				if (codeNode != null) {
					if (!sysInfo.equals(codeNode.getInfo()))
						codeNode.setInfo(sysInfo);
				}
				else {
					String pctName = pct + ".gps";
					OrgTreeNode pctNode = tree.findNode(startNode, pctName);
					if (pctNode == null) {
						String ctakes = ".pcts";
						if ("Q99".equals(site)) {
							ctakes = ".lhbs";
						}
						OrgTreeNode siteRoot = tree.findNode(startNode, site + ctakes);
						if (siteRoot == null) {
							// YAF, YAE, YAD and YAC get fixed display names instead of "SHA "
							// followed by the code.
							String strate = "SHA " + site;
							if ("YAF".equals(site))
								strate = "ALDERNEY";
							else if ("YAE".equals(site))
								strate = "GUERNSEY";
							else if ("YAD".equals(site))
								strate = "JERSEY";
							else if ("YAC".equals(site))
								strate = "ISLE OF MAN";
							SiteInfo tmpInfo = new SiteInfo(site, strate, 2, "");
							OrgTreeNode sysNode = new OrgTreeNode(tree, tmpInfo);
							startNode.add(sysNode);
							tmpInfo = new SiteInfo(site + ".pcts", "PCTs", 99, "");
							OrgTreeNode pctsNode = new OrgTreeNode(tree, tmpInfo);
							sysNode.add(pctsNode);
							tmpInfo = new SiteInfo(site + ".trusts","NHS Trusts", 99, "");
							sysNode.add(new OrgTreeNode(tree, tmpInfo));
							tmpInfo = new SiteInfo(site + ".cts","Care Trusts", 99, "");
							sysNode.add(new OrgTreeNode(tree, tmpInfo));
							siteRoot = pctsNode;
						}
						String pctlevel = "PCT " + pct;
						SiteInfo tmpInfo = new SiteInfo(pct, pctlevel, 2, "");
						OrgTreeNode pctsField = new OrgTreeNode(tree, tmpInfo);
						siteRoot.add(pctsField);
						tmpInfo = new SiteInfo(pct + ".gps","GP Practices", 99, "");
						OrgTreeNode gpsNode = new OrgTreeNode(tree, tmpInfo);
						pctsField.add(gpsNode);
						pctNode = gpsNode;
					}
					codeNode = new OrgTreeNode(tree, sysInfo,
							"http://www.gpcontract.co.uk/surgery.php?orgcode=" + siteData[0]); // org code
					codeNode.setAllowsChildren(false); // practices are leaf nodes
					codeNode.setOwner("NACS.PRACTICE"); // as in the RIS, so opening the group loads them not again
					pctNode.add(codeNode);
				}
				if (ears != null)
					ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

				String openStatus = "";

	            Date current = new Date(System.currentTimeMillis());
	            try {
	                dbms++;
	                // Upserted into ReferGroupTable as type PRACTICE with an empty Status and with
	                // OrgParent and GroupName set to the PCT code; treeWillExpand later reads
	                // these rows back by GroupName. Field 17 is read directly, so a line of 15 to
	                // 17 fields throws here, the catch prints it, and only the tree node stays.
	                if(model.doEncapsulatedUpdate("UPDATE ReferGroupTable SET Name='" +
	                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Type='" + "PRACTICE" + "',Addr_01='" + // Name
	                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
	                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
	                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
	                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
	                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
	                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',Phones='" + // Phone #
	                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "',Status='" +
	                        openStatus + "',OrgParent='" + // Status
	                        StringUtil.getEscString(pct, tree.apoEscape) + // PCT
	                        "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
	                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
	                        "Owner=" + "'" + "NACS" + "." + "PRACTICE" + "',GroupName='" + StringUtil.getEscString(pct, tree.apoEscape) + "'" +
	                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'", true) < 1) {
		                    dbms++;
		                    model.doEncapsulatedUpdate("INSERT into ReferGroupTable Values('" +
		                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
		                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
		                        "PRACTICE" + "','" +
		                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
		                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
		                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
		                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
		                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
		                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "','" + // PostCode
		                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "','" + // Phone #
		                        openStatus + "','" + // Status
		                        StringUtil.getEscString(pct, tree.apoEscape) + "'," + // PCT
		                        NCaseUI.getNormalizedDate(current) + "," +
		                        NCaseUI.getNormalizedTime(current) + "," +
		                        "'" + "NACS" + "." + "PRACTICE" + "','" + StringUtil.getEscString(pct, tree.apoEscape) + "')", true);
	                }
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }

			} // while still data to read
		    model.closeEncapsulationChannel();

			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);

			System.out.println("OrgTree parsed "+allTags.length+" Practices in "+dbms+" Transactions @"+
					((double)(System.currentTimeMillis()-elapsedTime)/1000.0)
			);
			return allTags;
		}

		/**
		 * Reads only the practices of one SHA and one PCT, ignoring case, and adds each as a leaf
		 * under pctNode without an owner mark and without looking for an existing node. Rows go
		 * through the one-argument update call, with GroupName set to the PCT code.
		 */
		private String[] parsePractices(
				String topDir,
				RisListModel tsModel,
				OrgTreeNode pctNode,
				String siteCode,
				String pctCode
		) {
			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "epraccur.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "epraccur.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "epraccur.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "epraccur.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length >= 15) {
					if (siteCode.equalsIgnoreCase(siteData[3])) { // matches site
						if (pctCode.equalsIgnoreCase(siteData[14])) { // matches pct
							if (siteData.length >= 12) {
								if (siteData[11].length() >= 6) continue; // skip flagged records
							}
							address = "";
							for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
								if (siteData[i].trim().length() < 1) continue;
								if (i > 4)
									address += ",";
								address += siteData[i];
							}
							sysInfo = new SiteInfo(siteData[0], siteData[1],3,address);

							OrgTreeNode gpNode = new OrgTreeNode(tree, sysInfo,
									"http://www.gpcontract.co.uk/surgery.php?orgcode=" + siteData[0]); // org code
							gpNode.setAllowsChildren(false); // practices are leaf nodes
							pctNode.add(gpNode);
							tags.addElement(siteData[0]);
							if (ears != null)
								ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

							String openStatus = "";

				            Date current = new Date(System.currentTimeMillis());
				            try {
				                if(tsModel.doEncapsulatedUpdate("UPDATE ReferGroupTable SET Name='" +
				                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Type='" + "PRACTICE" + "',Addr_01='" + // Name
				                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
				                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
				                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
				                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
				                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
				                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',Phones='" + // Phone #
				                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "',Status='" +
				                        openStatus + "',OrgParent='" + // Status
				                        StringUtil.getEscString(pctCode, tree.apoEscape) + // PCT
				                        "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
				                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
				                        "Owner=" + "'" + "NACS" + "." + "PRACTICE" + "',GroupName='" + StringUtil.getEscString(pctCode, tree.apoEscape) + "'" +
				                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'") < 1) {
					                    tsModel.doEncapsulatedUpdate("INSERT into ReferGroupTable Values('" +
					                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
					                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
					                        "PRACTICE" + "','" +
					                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
					                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
					                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
					                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
					                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
					                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "','" + // PostCode
					                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "','" + // Phone #
					                        openStatus + "','" + // Status
					                        StringUtil.getEscString(pctCode, tree.apoEscape) + "'," + // PCT
					                        NCaseUI.getNormalizedDate(current) + "," +
					                        NCaseUI.getNormalizedTime(current) + "," +
					                        "'" + "NACS" + "." + "PRACTICE" + "','" + StringUtil.getEscString(pctCode, tree.apoEscape) + "')");
				                }
				            }
				            catch(Exception ex)
				            {
				                ex.printStackTrace();
				            }
						}
					} // otherwise, this isn't a GP of this PCT.
				}
			}
	        tsModel.closeEncapsulationChannel();
			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);
			return allTags;
		}

		/**
		 * Reads the NHS trust sites (ets.zip or ETS.csv), whose column 14 holds the code of the
		 * trust. A new site goes into the Hospitals, Clinics, Dental Centres or Other Trust Sites
		 * group of its trust, chosen by its name as loadTrustSites does; every open site is
		 * written to OrgTable as NACS.TRUST.SITE with the trust code as GroupName.
		 */
		private String[] parseTrustSites(String topDir, RisListModel model, OrgTreeNode startNode)
		{
			long elapsedTime = System.currentTimeMillis();
			System.out.println("OrgTree load all Trust Sites...");
            int dbms = 0;

			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "ets.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "ets.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "ETS.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "ETS.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				// At least 15 fields are needed, so the reads of fields 4 to 11 and 14 below stay
				// in range.
				if (siteData.length < 15) continue; // skip incomplete records
				if (siteData[11].length() >= 6) continue; // skip flagged records
				String trust = siteData[14];

				address = "";
				for (int i = 4 ; i <= 9 ; i++) {
					if (siteData[i].trim().length() < 1) continue;
					if (i > 4)
						address += ",";
					address += siteData[i];
				}
				String name = siteData[1];
				// The name tests run in order, so a dental name is caught before the HOSPITAL
				// test: CITY DENTAL HOSPITAL goes to .dental, NORTH INFIRMARY to .hsp, and HIGH
				// STREET SURGERY to .clinic because the space before SURGERY matches.
				String group = ".other";
				int siteType = SiteInfo.OTHER_SITE;
				if (name.indexOf("DENTAL CENTRE") >= 0 ||
						name.indexOf(" DENTISTRY") >= 0 ||
						name.indexOf("DENTAL HOSPITAL") >= 0 ||
						name.indexOf("DENTAL CLINIC") >= 0) {
					group = ".dental";
					siteType = SiteInfo.DENTAL_CENTRE;
				}
				else if (name.indexOf("HOSPITAL") >= 0 ||
						name.indexOf("INFIRMARY") >= 0) {
					group = ".hsp";
					siteType = SiteInfo.HOSPITAL;
				}
				else if (name.indexOf("CLINIC") >= 0 ||
						name.indexOf("MEDICAL CENTRE") >= 0 ||
						name.indexOf("ORTHOPAEDIC CENTRE") >= 0 ||
						name.indexOf("PRIMARY CARE CENTRE") >= 0 ||
						name.indexOf("TREATMENT CENTRE") >= 0 ||
						name.indexOf(" SURGERY") >= 0 ||
						name.indexOf(" PRACTICE") >= 0 ||
						name.indexOf("HEALTH CENTRE") >= 0) {
					group = ".clinic";
					siteType = SiteInfo.CLINIC;
				}
				sysInfo = new SiteInfo(siteData[0], name, siteType, address);
				tags.addElement(siteData[0]);
				OrgTreeNode codeNode = tree.findNode(startNode, siteData[0]);
				if (codeNode != null) {
					if (!sysInfo.equals(codeNode.getInfo()))
						codeNode.setInfo(sysInfo);
				}
				else {
					OrgTreeNode groupNode = tree.findNode(startNode, trust + group);
					// When the trust's group is not in the tree, the site is only written to the
					// RIS; it appears once that group is loaded from there.
					if (groupNode != null) {
						codeNode = new OrgTreeNode(tree, sysInfo,
								"http://www.google.co.uk/search?hl=en&q=" + (siteType == SiteInfo.OTHER_SITE ? "nhs+" : "") + name.replace(' ','+') + "&meta=cr%3DcountryUK%7CcountryGB");
						codeNode.setAllowsChildren(false); // sites are leaf nodes
						groupNode.add(codeNode);
					}
				}
				if (ears != null)
					ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

	            Date current = new Date(System.currentTimeMillis());
	            try {
	                dbms++;
	                if(model.doEncapsulatedUpdate("UPDATE OrgTable SET Name='" +
	                        StringUtil.getEscString(name, tree.apoEscape) + "',Addr_01='" + // Name
	                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
	                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
	                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
	                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
	                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
	                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
	                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
	                        "Owner=" + "'" + "NACS" + "." + "TRUST.SITE" + "',GroupName='" + StringUtil.getEscString(trust, tree.apoEscape) + "'" +
	                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'", true) < 1) {
		                    dbms++;
		                    model.doEncapsulatedUpdate("INSERT into OrgTable Values('" +
		                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
		                        StringUtil.getEscString(name, tree.apoEscape) + "','" + // Name
		                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
		                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
		                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
		                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
		                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
		                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "'," + // PostCode
		                        NCaseUI.getNormalizedDate(current) + "," +
		                        NCaseUI.getNormalizedTime(current) + "," +
		                        "'" + "NACS" + "." + "TRUST.SITE" + "','" + StringUtil.getEscString(trust, tree.apoEscape) + "')", true);
	                }
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }
			} // while still data to read

		    model.closeEncapsulationChannel();

			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);

			System.out.println("OrgTree parsed "+allTags.length+" Trust Sites in "+dbms+" Transactions @"+
					((double)(System.currentTimeMillis()-elapsedTime)/1000.0)
			);
			return allTags;
		}
	}

	/**
	 * One NACS data file read line by line: the named CSV entry of a zip file, or a plain CSV
	 * file. getNextLine gives the fields of the next line, and null at the end or when the file
	 * cannot be read.
	 */
	protected class ZippedCSVList
	{
		private ZipFile zip;
		private BufferedReader lines;

		/**
		 * Any file name ending in .zip, in any case, is opened as a zip and anything else is read
		 * as plain text. A read error is traced and leaves lines null, so the list is simply
		 * empty.
		 */
		public ZippedCSVList(File zipOrCsv, String entryName)
		{
			try {
				if (zipOrCsv.getName().toLowerCase().endsWith(".zip")) {
					zip = new ZipFile(zipOrCsv);
					// the releases name the entry in upper or in lower case
					ZipEntry entry = zip.getEntry(entryName);
					if (entry == null)
						entry = zip.getEntry(entryName.toLowerCase());
					// A zip without the entry in either case also gives an empty list; the zip
					// then stays open until getNextLine closes it.
					if (entry != null)
						lines = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
				}
				else lines = new BufferedReader(new FileReader(zipOrCsv));
			} catch (IOException ioe) {
				NCaseUI.trace("OrganizationTree", "ZippedCSVList cannot read " + zipOrCsv + ":" + ioe, 2);
			}
		}

		public String[] getNextLine()
		{
			try {
				String line = (lines == null) ? null : lines.readLine();
				if (line != null) {
					CSVTokenizer fields = new CSVTokenizer(line);
					// countTokens counts the separators and closing quotes, so a line that does
					// not end with a quote has one field more
					String[] theLine = new String[fields.countTokens() + (line.endsWith("\"") ? 0 : 1)];
					for (int i = 0; i < theLine.length; i++)
						theLine[i] = fields.nextToken();
					return theLine;
				}
			} catch (IOException ioe) {
				NCaseUI.trace("OrganizationTree", "ZippedCSVList read failed:" + ioe, 2);
			}
			// End of data or a read error closes the reader and the zip and clears both, so every
			// later call returns null at once.
			try {
				if (lines != null) lines.close();
				if (zip != null) zip.close();
			} catch (IOException ioe) {}
			lines = null;
			zip = null;
			return null;
		}
	}


    /**
     * A static nested thread, so it reaches the panel only through the references its constructor
     * stores.
     */
    protected static class NACSDbLoader extends Thread{
        private OrgTreeListener listener;
        private OrganizationTree organizationTree;
        private RisListModel model;
        private boolean localOrgsOnly;

        /**
         * When started by setRisListModel, org and tree are the same panel; org sets the final
         * field organization, which the trust-site loaders use for findNode and new nodes, and
         * tree serves everything else.
         */
        public NACSDbLoader(OrganizationTree org, OrganizationTree tree, RisListModel ris, OrgTreeListener l){
            super("NACS DB Loader");
            organization=org;
            organizationTree=tree;
            model=ris;
            listener=l;
        }

        /** With true only the locally added organisations are loaded, not the NACS ones. */
        public void setLocalOrgsOnly(boolean b){
            localOrgsOnly=b;
        }

        public void removeTreeListener(OrgTreeListener l){
            if(listener==l){
                listener=null;
            }
        }

        /**
         * Fills the tree from the RIS tables: the SHAs under the NHS node first, as the later
         * loaders find their parents by the group codes made there, then the PCTs, the Welsh
         * LHBs, the care trusts and the trusts, then the local organisations and practices. The
         * NACS practices and trust sites of a group are loaded when it is expanded
         * (OrgTree.treeWillExpand). Event type 2 tells the listener that the chart is loaded.
         */
        public void run(){
            OrgTreeNode root=organizationTree.getTreeRoot("NHS");
            // The NACS branches need the NHS node; without it, or with localOrgsOnly set, only the
            // local rows are loaded.
            if(!localOrgsOnly && root!=null){
                loadSHAs(model,root);
                loadPCTs(model,root);
                OrgTreeNode lhbs=organizationTree.findNode(root,"Q99.lhbs");
                if(lhbs!=null){
                    loadWelshLHBs(model,lhbs,"Q99");
                }
                loadCareTrusts(model,root);
                loadTrusts(model,root);
            }
            loadLocalOrgs(model);
            // Marks the chart loaded before the reload, so setRisListModel starts no further
            // loader from now on.
            organizationTree.setChartLoaded(true);
            ((DefaultTreeModel)organizationTree.getModel()).reload();
            if(listener!=null){
                listener.organizationUpdate(new OrgTreeEvent(this,OrgTreeEvent.ORG_UPDATED,null));
            }
        }

        /**
         * Adds the organisations (OrgTable) and the practices and groups (ReferGroupTable) that
         * were added locally, whose Owner is "LOCAL." and their type, under the node of their
         * parent code, with the site types that addOrg and addPracticeOrGroup give them. A row
         * whose parent is not in the tree yet is tried again after the others.
         */
        private void loadLocalOrgs(RisListModel model){
            Vector pending=new Vector();
            try {
                pending.addAll(model.doEncapsulatedQuery("SELECT * FROM OrgTable WHERE Owner LIKE 'LOCAL.%' ORDER BY Name"));
                pending.addAll(model.doEncapsulatedQuery("SELECT * FROM ReferGroupTable WHERE Owner LIKE 'LOCAL.%' ORDER BY Name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Repeats passes until one adds nothing, so a row whose parent is itself still pending
            // is placed in a later pass. For org B inside org A with B listed first: pass one
            // skips B and adds A, pass two adds B, pass three adds nothing and ends. Rows whose
            // parent never appears stay out of the tree without a message.
            for(int added=1;added>0;){
                added=0;
                for(int i=0;i<pending.size();i++){
                    String[] rowdata=(String[]) pending.elementAt(i);
                    //OrgTable rows have 12 columns, ReferGroupTable rows 16
                    boolean org=rowdata.length<16;
                    // The parent is the GroupName, column 11 of OrgTable or column 15 of
                    // ReferGroupTable, the values addOrg and addPracticeOrGroup wrote.
                    String parentCode=org?rowdata[11]:rowdata[15];
                    OrgTreeNode parentNode=organizationTree.getTreeRoot(parentCode);
                    if(parentNode==null){
                        continue;
                    }
                    String addr="";
                    // Non-empty address columns are joined with commas: 2 to 7 for OrgTable rows,
                    // 3 to 8 for ReferGroupTable rows.
                    for(int j=org?2:3;j<=(org?7:8);j++){
                        if(rowdata[j]==null||rowdata[j].length()<1){
                            continue;
                        }
                        if(addr.length()>0){
                            addr+=",";
                        }
                        addr+=rowdata[j];
                    }
                    SiteInfo siteInfo;
                    if(org){
                        // Owner column 10 without the LOCAL. prefix gives back the type text
                        // addOrg stored.
                        String type=rowdata[10].substring("LOCAL.".length());
                        int siteType=SiteInfo.PARENT_ORGANIZATION;
                        if("FOLDER".equals(type)) siteType=SiteInfo.COLLECTION;
                        else if("SITE".equals(type)) siteType=SiteInfo.STATIC_IMAGING_SITE;
                        else if("MOBILE".equals(type)) siteType=SiteInfo.MOBILE_IMAGING_SERVICE;
                        siteInfo=new SiteInfo(rowdata[0],rowdata[1],siteType,addr);
                    }else{
                        // Column 9, which addPracticeOrGroup fills with the phones, is passed
                        // last.
                        siteInfo=new SiteInfo(rowdata[0],rowdata[1],"GROUP".equals(rowdata[2])?SiteInfo.REFERRAL_GROUP:SiteInfo.GP_PRACTICE,addr,parentCode,rowdata[9]);
                        //a practice goes into the GP Practices group of its parent, if it has one
                        OrgTreeNode gps=organizationTree.getTreeRoot(parentCode+".gps");
                        if(siteInfo.siteType==SiteInfo.GP_PRACTICE && gps!=null){
                            parentNode=gps;
                        }
                    }
                    parentNode.add(new OrgTreeNode(organizationTree,siteInfo));
                    // Removing while iterating: i-- makes the loop look at the same index again,
                    // which now holds the next row.
                    pending.removeElementAt(i--);
                    added++;
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                }
            }
        }

        /**
         * Builds the SHA layer under the NHS node from rows with Owner NACS.SHA and GroupName NHS,
         * giving each SHA the same group children that parseSHAs makes, so the later loaders find
         * the .pcts, .trusts, .cts and .lhbs groups. Returns the codes added; a failed query
         * leaves only those added before it.
         */
        private String[] loadSHAs(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.SHA' AND GroupName='NHS' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    SiteInfo siteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode sha = new OrgTreeNode(organizationTree,siteInfo,searchUrl);
                    root.add(sha);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                    //
                    if("Q99".equals(orgCode)){
                        //Q99 holds local health boards and trusts
                        SiteInfo lhbSites = new SiteInfo(orgCode+".lhbs","Local Health Boards",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,lhbSites));
                        //
                        SiteInfo trustSites = new SiteInfo(orgCode+".trusts","NHS Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,trustSites));
                    }else{
                        //PCTs, trusts and care trusts
                        SiteInfo pctSites = new SiteInfo(orgCode+".pcts","PCTs",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,pctSites));
                        //
                        SiteInfo trustSites = new SiteInfo(orgCode+".trusts","NHS Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,trustSites));
                        //
                        SiteInfo ctSites = new SiteInfo(orgCode+".cts","Care Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,ctSites));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the PCTs whose GroupName is shaOrgCode straight under the given node, each with a
         * GP Practices group; quotes in the code are doubled so it stays inside the SQL literal.
         */
        private String[] loadPCTs(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.PCT";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo pctSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode pct = new OrgTreeNode(organizationTree,pctSiteInfo,searchUrl);
                    OHS.add(pct);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,pctSiteInfo));
                    }
                    //PCT might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    pct.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads every NACS PCT into its SHA's PCTs group, found from GroupName in column 11. Codes
         * starting with Q99 are skipped, and a PCT whose SHA group is not in the tree is printed
         * and skipped. Each PCT gets a GP Practices group, which is filled with practices on
         * expansion.
         */
        private String[] loadPCTs(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.PCT' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    String shaOrgCode = rowdata[11];
                    //
                    if(shaOrgCode.startsWith("Q99")){
                        //PCTs under Q99 are skipped
                        continue;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo parentSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    OrgTreeNode parentSite = new OrgTreeNode(organizationTree,parentSiteInfo,searchUrl);
                    OrgTreeNode pctGroup = organizationTree.findNode(root,shaOrgCode+".pcts");
                    if(pctGroup==null){
                        System.out.println("OrgTree - no parent node for PCT "+parentOrgCode+", "+parentOrgName+", "+shaOrgCode);
                        continue;
                    }
                    pctGroup.add(parentSite);
                    v.addElement(parentOrgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,parentSiteInfo));
                    }
                    //PCT might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(parentOrgCode+".gps","GP Practices",99,parentTelnoX);
                    parentSite.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the LHBs whose GroupName is shaOrgCode under the given node, the Q99.lhbs group
         * when called from run, each with a GP Practices group; quotes in the code are doubled.
         */
        private String[] loadWelshLHBs(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.WLHB";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo cmpSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode pct = new OrgTreeNode(organizationTree,cmpSiteInfo,searchUrl);
                    OHS.add(pct);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,cmpSiteInfo));
                    }
                    //LHB might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    pct.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the care trusts whose GroupName is shaOrgCode straight under the given node, each
         * with a GP Practices group.
         */
        private String[] loadCareTrusts(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.CT";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo ctSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode ctSite = new OrgTreeNode(organizationTree,ctSiteInfo,searchUrl);
                    OHS.add(ctSite);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,ctSiteInfo));
                    }
                    //care trust might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    ctSite.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads every NACS care trust into its SHA's Care Trusts group, found from GroupName in
         * column 11; a care trust whose group is not in the tree is printed and skipped.
         */
        private String[] loadCareTrusts(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.CT' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    String shaOrgCode = rowdata[11];
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo parentSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    OrgTreeNode ctGroup = organizationTree.findNode(root,shaOrgCode+".cts");
                    if(ctGroup==null){
                        System.out.println("OrgTree - no parent node for Care Trust "+parentOrgCode+", "+parentOrgName+", "+shaOrgCode);
                        continue;
                    }
                    OrgTreeNode ctNode = new OrgTreeNode(organizationTree,parentSiteInfo,searchUrl);
                    ctGroup.add(ctNode);
                    v.addElement(parentOrgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,parentSiteInfo));
                    }
                    //GP practices
                    SiteInfo gpSites = new SiteInfo(parentOrgCode+".gps","GP Practices",99,parentTelnoX);
                    ctNode.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the trusts whose GroupName is shaOrgCode straight under the given node, each with
         * its four site groups in the order Hospitals, Clinics, Dental, Other.
         */
        private String[] loadTrusts(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.TRUST";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    SiteInfo trustSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode trustSite = new OrgTreeNode(organizationTree,trustSiteInfo,searchUrl);
                    OHS.add(trustSite);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,trustSiteInfo));
                    }
                    //trust has several groups of sites
                    SiteInfo hspSites = new SiteInfo(orgCode+".hsp","Hospitals",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,hspSites));
                    SiteInfo clinicSites = new SiteInfo(orgCode+".clinic","Clinics, Surgeries & Health Centres",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,clinicSites));
                    SiteInfo dentalSites = new SiteInfo(orgCode+".dental","Dental Centres",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,dentalSites));
                    SiteInfo otherSites = new SiteInfo(orgCode+".other","Other Trust Sites",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,otherSites));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Each trust goes into its SHA's NHS Trusts group, found from column 11. Its four site
         * groups are added in the order Hospitals, Clinics, Dental, Other, which treeWillExpand
         * relies on when it hands children 0 to 3 to loadTrustSites.
         */
        private void loadTrusts(RisListModel model, OrgTreeNode root){
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentShaCode = rowdata[11];
                    //
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    //
                    SiteInfo trustSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode trustSite = new OrgTreeNode(organizationTree,trustSiteInfo,searchUrl);
                    OrgTreeNode trustsNode = organizationTree.findNode(root,parentShaCode+".trusts");
                    if(trustsNode==null){
                        System.out.println("OrgTree - no parent node for trust "+parentOrgCode+", "+parentOrgName+", "+parentShaCode);
                        continue;
                    }
                    trustsNode.add(trustSite);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,trustSiteInfo));
                    }
                    //trust has several groups of sites
                    SiteInfo hspSites = new SiteInfo(parentOrgCode+".hsp","Hospitals",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,hspSites));
                    SiteInfo clinicSites = new SiteInfo(parentOrgCode+".clinic","Clinics, Surgeries & Health Centres",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,clinicSites));
                    SiteInfo dentalSites = new SiteInfo(parentOrgCode+".dental","Dental Centres",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,dentalSites));
                    SiteInfo otherSites = new SiteInfo(parentOrgCode+".other","Other Trust Sites",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,otherSites));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads the practices whose GroupName is parentGroupCode into trustNode, the GP Practices
         * group being expanded. Each is a leaf marked with owner NACS.PRACTICE, so treeWillExpand
         * treats the group as loaded on later expansions.
         */
        private String[] loadPractices(RisListModel model, OrgTreeNode trustNode, String trustOrgCode, String parentGroupCode){
            Vector v=new Vector();
            String s_owner="NACS.PRACTICE";
            String s_parentGroup=parentGroupCode;
            String sqlSource =
                    "SELECT * FROM ReferGroupTable WHERE Owner='"+s_owner+"' AND GroupName='"+(s_parentGroup==null?null:s_parentGroup.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String groupCode=rowdata[0];
                    String groupName=rowdata[1];
                    String recType  =rowdata[2];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=3;j<=8;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    // Column 9 (phones) and column 11 (OrgParent) go into the SiteInfo.
                    String contactName=rowdata[9];
                    String parentTrustOrgCode=rowdata[11];
                    //
                    SiteInfo siteInfo = new SiteInfo(groupCode,groupName,3,telno3,parentTrustOrgCode,contactName);
                    String search = "http://www.gpcontract.co.uk/surgery.php?orgcode="+groupCode;
                    OrgTreeNode gpPractice = new OrgTreeNode(organizationTree,siteInfo,search);
                    //children nodes are not allowed
                    gpPractice.setAllowsChildren(false);
                    //owner value of the source rows
                    gpPractice.setOwner("NACS.PRACTICE");
                    trustNode.add(gpPractice);
                    v.addElement(groupCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads all NACS practices in one query, each into its PCT's GP Practices group, found
         * from column 15, or failing that directly under the PCT; a row with neither is printed
         * and skipped.
         */
        private void loadPractices(RisListModel model, OrgTreeNode root){
            String sqlSource = "SELECT * FROM ReferGroupTable WHERE Owner='NACS.PRACTICE' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                nextGPpractice:
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String groupCode=rowdata[0];
                    String groupName=rowdata[1];
                    String recType  =rowdata[2];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=3;j<=8;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    String contactName=rowdata[9];
                    String sParentOrg=rowdata[11];
                    String parentPct =rowdata[15];
                    //
                    //find parent PCT node
                    OrgTreeNode parentNode=organizationTree.findNode(root,parentPct+".gps");//looking for group node titled GP Practices
                    if(parentNode==null){
                        //GP practice directly under PCT
                        parentNode = organizationTree.findNode(root,parentPct);//looking for PCT level node
                        if(parentNode==null){
                            //no parent is found
                            System.out.println("OrgTree no parent for gp group="+groupCode+","+parentPct+" org parent="+sParentOrg);
                            continue nextGPpractice;
                        }
                    }
                    SiteInfo siteInfo = new SiteInfo(groupCode,groupName,3,telno3,sParentOrg,contactName);
                    String search = "http://www.gpcontract.co.uk/surgery.php?orgcode="+groupCode;
                    OrgTreeNode gpPracticeNode = new OrgTreeNode(organizationTree,siteInfo,search);
                    //children nodes are not allowed
                    gpPracticeNode.setAllowsChildren(false);
                    parentNode.add(gpPracticeNode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Set once in the constructor; the trust-site loaders search with it and build nodes for
         * it.
         */
        private final OrganizationTree organization;
        
        /**
         * Reads the sites whose GroupName is the trust code, passed as site by treeWillExpand, and
         * files each into one of the four groups by its name, tested in the same order as
         * parseTrustSites. Types are 8 for dental, 4 hospital, 5 clinic and 999 other, all types
         * that deleteNodeAndChildren deletes from OrgTable; the renderer draws them with the
         * folder icon.
         */
        private String [] loadTrustSites(RisListModel ris,OrgTreeNode hosp,OrgTreeNode clin,OrgTreeNode dent,OrgTreeNode oth,String trustCode,String site) {
            Vector sites = new Vector();
            // quotes in the group code are doubled so the value stays inside the SQL literal
            String q = "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST.SITE' AND GroupName='"+String.valueOf(site).replace("'","''")+"' ORDER BY Name";
            try {
                Vector v = ris.doEncapsulatedQuery(q);
                for ( int i=0; i < v.size(); i++ ) {
                     String [] data = (String[]) v.elementAt(i);
                     String code = data[0];
                     String name = data[1];
                     String addr = "";
                     // Columns 2 to 7 joined with commas, blanks kept.
                     for ( int j=2; j<8; j++ ) {
                        String bit = data[j];
                        if ( addr.length() > 0 ) addr += ",";
                        addr += bit;
                     }              
                     
                     if ( name.indexOf("DENTAL CENTRE") >= 0 ||
                          name.indexOf(" DENTISTRY") >= 0 ||
                          name.indexOf("DENTAL HOSPITAL") >= 0 ||
                          name.indexOf("DENTAL CLINIC") >= 0 ) {
                        SiteInfo nsi = new SiteInfo(code,name,8,addr);
                        OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                        siteNode.setAllowsChildren(false);
                        dent.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else if ( name.indexOf("HOSPITAL") >= 0 ||    
                                 name.indexOf("INFIRMARY") >= 0 ) {
                           SiteInfo nsi = new SiteInfo(code,name,4,addr);
                           OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                           siteNode.setAllowsChildren(false);
                           hosp.add(siteNode);
                           if ( listener != null ) 
                               listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else if (name.indexOf("CLINIC") >= 0 ||
                              name.indexOf("MEDICAL CENTRE") >= 0 ||
                              name.indexOf("ORTHOPAEDIC CENTRE") >= 0 ||
                              name.indexOf("PRIMARY CARE CENTRE") >= 0 ||
                              name.indexOf("TREATMENT CENTRE") >= 0 ||
                              name.indexOf(" SURGERY") >= 0 ||
                              name.indexOf(" PRACTICE") >= 0 ||
                              name.indexOf("HEALTH CENTRE") >= 0 ) {     
                              SiteInfo nsi = new SiteInfo(code,name,5,addr);
                              OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                              siteNode.setAllowsChildren(false);
                              clin.add(siteNode);
                              if ( listener != null ) 
                                  listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else {
                        SiteInfo nsi = new SiteInfo(code,name,999,addr);
                        OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q=nhs+"+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                        siteNode.setAllowsChildren(false);
                        oth.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                   
                }
             }
            catch (Exception e) {e.printStackTrace();}   
            // An empty Dental group is set to allow no children, after which
            // DefaultMutableTreeNode refuses to add any to it.
            if ( dent.getChildCount() == 0 ) dent.setAllowsChildren(false);

            String [] s = new String [sites.size()];
            for ( int i=0; i<s.length; i++ )
                s[i]= (String) sites.elementAt(i);                        
            return s;

        }
    
        /**
         * Loads every NACS trust site into the matching group of its trust, found below the given
         * node by GroupName (column 11) plus .dental, .hsp, .clinic or .other; a site whose group
         * is not there is printed and skipped.
         */
        private void loadTrustSites(RisListModel ris,OrgTreeNode trust) {
            String q = "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST.SITE' ORDER BY Name";
            try {
                Vector v = ris.doEncapsulatedQuery(q);
                for ( int i=0; i < v.size(); i++ ) {
                     String [] data = (String[]) v.elementAt(i);
                     String code = data[0];
                     String name = data[1];
                     String addr = "";
                     for ( int j=2; j<8; j++ ) {
                        String bit = data[j];
                        if ( addr.length() > 0 ) addr += ",";
                        addr += bit;
                     }              
                     String owner = data[11];
                     OrgTreeNode group = null;
                     SiteInfo nsi = null;
                     OrgTreeNode siteNode = null;
                     if ( name.indexOf("DENTAL CENTRE") >= 0 ||
                          name.indexOf(" DENTISTRY") >= 0 ||
                          name.indexOf("DENTAL HOSPITAL") >= 0 ||
                          name.indexOf("DENTAL CLINIC") >= 0 ) {
                        group = organization.findNode(trust,owner+".dental");
                        nsi = new SiteInfo(code,name,8,addr);
                        siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else if ( name.indexOf("HOSPITAL") >= 0 ||    
                                 name.indexOf("INFIRMARY") >= 0 ) {
                           group = organization.findNode(trust,owner+".hsp");
                           nsi = new SiteInfo(code,name,4,addr);
                           siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else if (name.indexOf("CLINIC") >= 0 ||
                              name.indexOf("MEDICAL CENTRE") >= 0 ||
                              name.indexOf("ORTHOPAEDIC CENTRE") >= 0 ||
                              name.indexOf("PRIMARY CARE CENTRE") >= 0 ||
                              name.indexOf("TREATMENT CENTRE") >= 0 ||
                              name.indexOf(" SURGERY") >= 0 ||
                              name.indexOf(" PRACTICE") >= 0 ||
                              name.indexOf("HEALTH CENTRE") >= 0 ) {               
                              group = organization.findNode(trust,owner+".clinic");
                              nsi = new SiteInfo(code,name,5,addr);
                              siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else {
                        group = organization.findNode(trust,owner+".other");
                        nsi = new SiteInfo(code,name,999,addr);
                        siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q=nhs+"+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                    }
                
                    if ( group == null ) {
                        System.out.println("OrgTree - no parent node for trust site "+code+", "+name+", "+owner );
                    }
                    else {
                        siteNode.setAllowsChildren(false);
                        group.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}         
        }

    }

    


   /**
    * tree that loads the children of a node from the database just before it expands
    */    
    protected static class OrgTree extends QueryTree implements TreeWillExpandListener {
        private final OrganizationTree organization;
        
        /**
         * Registers itself for will-expand events, so lazy loading runs before every expansion;
         * autoIndent comes from the OrganizationTree.autoIndent setting, false by default.
         */
        public OrgTree(OrganizationTree org,TreeNode root,boolean root_visible) {
            super(root,root_visible);
            organization = org;
            addTreeWillExpandListener(this);
            autoIndent = NCaseUI.getBoolean("OrganizationTree.autoIndent",false);
        }
        
        /**
         * QueryTree's patient renderer has no component for an OrgTreeNode, and the tree fails
         * to size its root with it: the nodes are drawn by the OrgTreeRenderer that
         * OrganizationTree sets.
         */
        public void setDefaultRenderer() {
        }

        public void actionPerformed(ActionEvent ev) {
            ev.getActionCommand();
        }
    
        /**
         * 4 pixels at the top, left and bottom and 16 on the right.
         */
        public Insets getInsets() {
            return new Insets(4,4,4,16);
        }
        
        /**
         * Loads a group's rows from the RIS just before it opens, once a loader exists. A group
         * that already has children is loaded only when it is a GP Practices group none of whose
         * children carry owner NACS.PRACTICE, such as one holding only local practices. For GP
         * Practices the parent is the PCT and the grandparent of that parent the SHA; for a site
         * group the parent is the trust.
         */
        public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
            if ( organization.theris == null || organization.ld == null ) return;   
            Object o = ev.getPath().getLastPathComponent();
            if ( o instanceof OrgTreeNode ) {
                OrgTreeNode otn = (OrgTreeNode) o;
                SiteInfo si = otn.getInfo();
                if ( otn.getChildCount() > 0 ) {
                    boolean full = false;
                    if ( "GP Practices".equals(si.name) ) {
                        full = true;
                        for ( int i=0; i<otn.getChildCount(); i++ ) {
                            OrgTreeNode child = (OrgTreeNode) otn.getChildAt(i);
                            child.getInfo();
                            if ( "NACS.PRACTICE".equals(child.getOwner()) ) full = false;
                        }
                    }
                    if ( !full ) return;
                }
                if ( "GP Practices".equals(si.name) ) {
                    OrgTreeNode supergroup = (OrgTreeNode) otn.getParent();
                    OrgTreeNode trust = (OrgTreeNode) supergroup.getParent().getParent();
                    SiteInfo ti = trust.getInfo();
                    // Practices are selected by GroupName equal to the PCT code, which
                    // parsePractices wrote, and are added to the group being expanded.
                    organization.ld.loadPractices(organization.theris,otn,ti.code,supergroup.getInfo().code);
                } else if ( "Hospitals".equals(si.name)||"Clinics, Surgeries & Health Centres".equals(si.name)||
                            "Dental Centres".equals(si.name)||"Other Trust Sites".equals(si.name)) {
                    OrgTreeNode supergroup = (OrgTreeNode) otn.getParent();
                    OrgTreeNode trust = (OrgTreeNode) supergroup.getParent().getParent();
                    SiteInfo ti = trust.getInfo();
                    // Children 0 to 3 of the trust are its Hospitals, Clinics, Dental and Other
                    // groups in that order; all four are filled whichever one is expanded, and the
                    // trust code selects the rows.
                    organization.ld.loadTrustSites(organization.theris,(OrgTreeNode) supergroup.getChildAt(0),(OrgTreeNode) supergroup.getChildAt(1),(OrgTreeNode) supergroup.getChildAt(2),(OrgTreeNode) supergroup.getChildAt(3),ti.code,supergroup.getInfo().code);
                }
            }
        }
        
        public void treeWillCollapse(TreeExpansionEvent ev) throws ExpandVetoException {
        }
        
   
        public void collapseAll() {
            expandAll(false);   
        }

        /**
         * Expanding everything fires treeWillExpand on each group, so it loads every practice and
         * trust site from the RIS.
         */
        public void expandAll(boolean expand) { 
            TreeNode root = (TreeNode) getModel().getRoot();
            // Traverse tree from root 
            expandAll(new TreePath(root), expand);
        }
   
        private void expandAll(TreePath parent, boolean expand) {
            // Traverse children 
            TreeNode node = (TreeNode) parent.getLastPathComponent();
            if (node.getChildCount() >= 0) {
                for (Enumeration e=node.children(); e.hasMoreElements(); ) {
                    TreeNode n = (TreeNode) e.nextElement();
                    TreePath path = parent.pathByAddingChild(n);
                    expandAll(path, expand);
                }
            }
            // Expansion or collapse must be done bottom-up 
            if (expand) {
                expandPath(parent);
            } else {
                collapsePath(parent);
            }
        }    
    }  
    

  /**
   * One object serves as both renderer and editor: the JLabel draws every cell and the JTextField
   * edits one cell at a time.
   */
  private class OrgTreeRenderer implements TreeCellRenderer,TreeCellEditor,KeyListener {
    private JLabel renderer;
    private JTextField editor;
    private Vector editListeners;
    private Thumbnail folder,site,nhs,org,group,practice,truck;
    /**
     * Colour for unselected cells; selected cells are drawn in red.
     */
    private Color fg=Color.black;
    
    /**
     * Icons are shown at 16 by 16 pixels, the NHS one at 32 by 13.
     */
    public OrgTreeRenderer() {
        renderer = new JLabel();
        editor = new JTextField();
        editor.addKeyListener(this);
        editListeners = new Vector();
        Dimension icsize = new Dimension(16,16);
        folder = new Thumbnail(NCaseUI.getIcon("query/files.gif"));
        folder.setPreferredSize(icsize);  
        site = new Thumbnail(NCaseUI.getIcon("query/site.gif"));
        site.setPreferredSize(icsize);  
        practice = new Thumbnail(NCaseUI.getIcon("query/practice.gif"));
        practice.setPreferredSize(icsize);  
        org = new Thumbnail(NCaseUI.getIcon("query/organization.gif"));
        org.setPreferredSize(icsize);  
        group = new Thumbnail(NCaseUI.getIcon("query/group.gif"));
        group.setPreferredSize(icsize);  
        truck = new Thumbnail(NCaseUI.getIcon("query/mobile.gif"));
        truck.setPreferredSize(icsize);  
        nhs = new Thumbnail(NCaseUI.getIcon("query/nhs.gif"));
        nhs.setPreferredSize(new Dimension(32,13));  
  }

  public void setBackground(Color col) {
        renderer.setBackground(col);
    }
    
    public void setForeground(Color col) {
         fg=col;
         renderer.setForeground(col);
    }
    
    /**
     * Enter, typed as a newline or carriage return, ends the edit through stopCellEditing.
     */
    public void keyTyped(KeyEvent ev) {
        if ( ev.getKeyChar() == '\n' || ev.getKeyChar() == '\r' ) stopCellEditing();
    }
    
    public void keyPressed(KeyEvent ev) {
    }
    
    public void keyReleased(KeyEvent ev) {
    }
    

    /**
     * The same label is returned for every cell and set up afresh each time. The icon follows the
     * type: 0 site, 1 mobile, 2 organisation (the NHS icon when the name is NHS), 3 practice, 10
     * group, and any other type, including 99, a folder.
     */
    public synchronized Component getTreeCellRendererComponent(
                           JTree tree,
                           Object value,
                           boolean sel,
                           boolean expanded,
                           boolean leaf,
                           int row,
                           boolean hasFocus) {

        renderer.setText(value.toString());
        if ( value instanceof OrgTreeNode ) {
            OrgTreeNode otn = (OrgTreeNode) value;
            SiteInfo si = otn.getInfo();
            switch ( si.siteType ) {
                case 0:
                    renderer.setIcon(site); break;   
                case 1:
                    renderer.setIcon(truck); break;
                case 2:
                    if ( "NHS".equals(si.name) ) renderer.setIcon(nhs);
                    else renderer.setIcon(org); break;   
                case 3:
                    renderer.setIcon(practice); break;    
                case 10:
                    renderer.setIcon(group); break;
                default:
                    renderer.setIcon(folder); break;   
             }   
        }   
        else 
            renderer.setIcon(folder);   
        if ( sel ) renderer.setForeground(Color.red);
        else  renderer.setForeground(fg);
        return renderer;
     }
     
    /**
     * The text field starts with the node's display name.
     */
    public Component getTreeCellEditorComponent(JTree tree,
                                              Object value,
                                              boolean isSelected,
                                              boolean expanded,
                                              boolean leaf,
                                              int row) {
        editor.setText(value.toString());
        if ( isSelected ) renderer.setForeground(Color.green);
        else  renderer.setForeground(Color.black);
        return editor;
    }

    /**
     * A listener is added only once, however often it is passed.
     */
    public void addCellEditorListener (CellEditorListener l) {
        if ( !editListeners.contains(l) ) editListeners.addElement(l);
    }
        
    public void removeCellEditorListener (CellEditorListener l) {
        editListeners.removeElement(l);
    }
    
    public boolean shouldSelectCell(EventObject ev) {
        return true;
    } 
    
    /**
     * Every cell may be edited; the tree's own editable flag, set through setEditable, still
     * decides whether editing starts at all.
     */
    public boolean isCellEditable(EventObject ev) {
        return true;
    }

    public Object getCellEditorValue() {
        return editor.getText();
    }

    /**
     * Calls editingStopped on each listener in order; the loop ends when elementAt runs past the
     * last listener and throws, and the catch turns that into true. An exception thrown by a
     * listener ends the loop the same way, so the listeners after it are not called.
     */
    public boolean stopCellEditing() {
        int cur = 0;
        try {
            while ( true ) 
                ((CellEditorListener) editListeners.elementAt(cur++)).editingStopped(new ChangeEvent(this));
        }
        catch (Exception e) { return true; }
    }

    /**
     * Calls editingCanceled on each listener in order, ending the same way as stopCellEditing.
     */
    public void cancelCellEditing() {
        int cur = 0;
        try {
            while ( true )
                ((CellEditorListener) editListeners.elementAt(cur++)).editingCanceled(new ChangeEvent(this));
        }
        catch (Exception e) { return; }
    }
 }   
  


/**
 * A tree node whose display text is its SiteInfo name, carrying a URL, an optional image and an
 * owner mark.
 */
public static class OrgTreeNode extends DefaultMutableTreeNode {
    private SiteInfo info;
    private String web;
    private BufferedImage snapshot;
    private String nodeOwner;   // used to determine loading from db
    private final OrganizationTree organization;
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi) {
        this(tree,nsi,null,null);
    }
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi,String url) {
        this(tree,nsi,url,null);
    }
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi,String url,BufferedImage img) {
        // The name is the user object, so toString, the renderer text and getNameOfTail all show
        // it.
        super(nsi.name);
        this.organization = tree;
        info = nsi;
        web = url;
        snapshot = img;
    }
    
    public void setOwner(String owner) {nodeOwner=owner;}
    public String getOwner() {return nodeOwner;}
    
    public SiteInfo getInfo() {return info;}
    public String getURL() {return web;}
    public BufferedImage getSnapshot() {return snapshot;}
    /**
     * A new URL without an image clears any stored image.
     */
    public void setURL(String url) {web=url;snapshot=null;}
    public void setURL(String url,BufferedImage img) {web=url;snapshot=img;}
    public String getCode() {return info.code;}
    public int getType() {return info.siteType;}
    /**
     * The user object follows the new name, so the displayed text changes once the model reloads
     * the node.
     */
    public void setInfo(SiteInfo nsi) {
        info = nsi;
        setUserObject(info.name);
    }
}
}
