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

public class OrganizationTree extends JPanel implements MouseListener, ActionListener, CellEditorListener{
private String apoEscape="'";
private boolean chartLoaded=false;
private NACSParser nacsLoader=null;
private RisListModel theris;
private JScrollPane scrollableTree;
private OrgTree otree;
private OrgTreeRenderer renderer;
private OrgTreeNode rootNode;
private OrgTreeNode searchNode=null;
private  String lastSearch=null;
private TreePath lastSearchResult;
private String lastGPSearch=null;
private int gpSearchIndex=0;
private GPInfo[] gpSearchList=null;
private OrgTreeListener theListener=null;
public OrganizationTree(RisListModel risListModel){
	theris=risListModel;
	setOpaque(false);
	setLayout(null);
	Color bkColor=new Color(232,233,254);
	renderer=new OrgTreeRenderer();
	renderer.addCellEditorListener(this);
	rootNode = getDefaultRoot();
	otree=new OrgTree(this,rootNode,true);
	otree.setCellRenderer(renderer);
	otree.setCellEditor(renderer);
	otree.setRootVisible(true);
	scrollableTree=new JScrollPane(otree);
	scrollableTree.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	add(scrollableTree);
}

public void setBorder(Border aBorder){
	if(scrollableTree != null)scrollableTree.setBorder(aBorder);
}
public void setRootVisible(boolean rootVisible){
	otree.setRootVisible(rootVisible);
}
protected OrgTreeNode getDefaultRoot(){
SiteInfo aSite=new SiteInfo("ALL",NCaseUI.getTranslation("All"),99,"");
OrgTreeNode newNode=new OrgTreeNode(this,aSite);
if("GB".equals(Locale.getDefault().getCountry()))addNHS(newNode);
	return newNode;
}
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
public void setRisListModel(RisListModel risListModel,String apos,OrgTreeListener aListener,boolean refreshChartLoader,boolean localOnly){
	theListener=aListener;
	if(theris!=null && risListModel!=theris){}
	theris=risListModel;
	apoEscape=apos;
	if(refreshChartLoader && !getChartLoaded()){
		ld=new NACSDbLoader(this,this,theris,aListener);ld.setLocalOrgsOnly(!localOnly);ld.start();
	}
}
public void removeTreeListener(OrgTreeListener treeListener){
	theListener=null;
	if(ld != null)ld.removeTreeListener(treeListener);
}
public void closeRisListModel(){
	if(theris!=null){
	}
	theris=null;
}
public TreePath getLastSearchResult(){
	return lastSearchResult;
}
public void actionPerformed(ActionEvent e){
	if("search".equals(e.getActionCommand())){
	lastSearchResult=null;
	String currentItem="";
		if(currentItem.trim().length()<1)return;
	boolean resume=false;
	long started=System.currentTimeMillis();
	otree.clearSelection();
	TreePath cp=null;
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
	double secs =(((double)System.currentTimeMillis()-(double)started)/1000);
		if(searchNode!=null){
		TreePath foundPath=getTreePath(searchNode);
			if(cp!=null){javax.swing.tree.TreePath dp=new javax.swing.tree.TreePath(rootNode);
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
lastSearchResult=null;
if (patName.startsWith("DR ")||patName.startsWith("DR=")||patName.startsWith("GP ")||patName.startsWith("GP=")){
	if(lastGPSearch==null || !lastGPSearch.equals(patName.substring(3))||gpSearchList==null||gpSearchIndex>=gpSearchList.length){
		gpSearchIndex=0;
		lastGPSearch=patName.substring(3);
		gpSearchList=findGPs(risListModel,lastGPSearch);
	}
	if(gpSearchList==null||gpSearchIndex>=gpSearchList.length)return null;
	else{
		OrgTreeNode nextRef=getTreeRoot(gpSearchList[gpSearchIndex].practice);
		if(nextRef!=null){lastSearchResult=new TreePath(nextRef);lastSearchResult=lastSearchResult.pathByAddingChild(gpSearchList[gpSearchIndex]);}
	gpSearchIndex++;
	return nextRef;
	}
}
lastGPSearch=null;
	int childCount=searchNode.getChildCount(),ancestorIndex;
	OrgTreeNode aChild,foundNode;
		for(int i=0;i<childCount;i++){
			aChild=((OrgTreeNode)searchNode.getChildAt(i));
			foundNode=doFind(risListModel,patName,aChild,false);
			if(foundNode!=null){
				lastSearchResult=new TreePath(aChild.getInfo());
				return foundNode;
			}
			else{
				SiteInfo aInfo=aChild.getInfo();
				if((aInfo.address!=null&&aInfo.address.indexOf(patName)>=0) ||
				(aInfo.name!=null&&aInfo.name.indexOf(patName)>=0) ||
				aInfo.code.equals(patName)){
					lastSearchResult=new TreePath(aInfo);
					return aChild;
				}
			}
		}
		if(!searchJustEnd)return null;
	OrgTreeNode ancestor=searchNode,ancestorParent=(OrgTreeNode)ancestor.getParent() ;
		while(ancestorParent!=null){
			ancestorIndex=ancestorParent.getIndex(ancestor);
			childCount=ancestorParent.getChildCount();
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
public SiteInfo getGroupInfo(String orgCode){
	return getGroupInfo(theris,orgCode);
}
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
public GPInfo[] listGPsInPractice(String orgCode){	
return listGPsInPractice(theris,orgCode,"");
}
public GPInfo[] listGPsInPractice(String orgCode,String emptyAddr){	
return listGPsInPractice(theris,orgCode,emptyAddr);
}
private GPInfo[] listGPsInPractice(RisListModel risListModel,String orgCode){
return listGPsInPractice(risListModel,orgCode,"");
}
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
				if(aea<1)addr=emptyAddr;
				c9=aRow[9];
				c10=aRow[10];
				c12=aRow[12];
				c13=aRow[13];
				int dcount=0;try{dcount=Integer.parseInt(c13);}catch(Exception dcx){}
				doctors.addElement(new GPInfo(c0,c2,c1,orgCode,c12,"",c10,dcount+"",addr,c9));
			}
		}catch(Exception eeee){eeee.printStackTrace();}
	GPInfo[] nl=new GPInfo[doctors.size()];
	for(int i=0;i<nl.length;i++)nl[i]=(GPInfo)doctors.elementAt(i);
return nl;
}
public GPInfo[] findGPs(Hashtable tags){
	String toFind=(String)tags.get("[0x0040][0xa160]");
	String[] f1={"Code","PostCode","Phones","GroupParent"};
	String[] f2={"Name","Addr_01","Addr_02","Addr_03","Addr_04","Addr_05"};
	Hashtable h1=new Hashtable();Hashtable h2=new Hashtable();
String[] toSearh=(toFind!=null&&toFind.trim().length()>=1)?(StringUtil.containsNumbers(toFind))?f1:f2:new String[0];
	for(int i=0;i<toSearh.length;i++)h1.put(toSearh[i],toFind);
	String t1;
	t1=(String)tags.get("[0x0008][0x0090]");if(t1!=null&&t1.trim().length()>0)h2.put("Name",t1);
	t1=(String)tags.get("[0x0008][0x0100]");if(t1!=null&&t1.trim().length()>0)h2.put("Code",t1);
	t1=(String)tags.get("[0x0010][0x2299]");if(t1!=null&&t1.trim().length()>0)h2.put("GroupParent",t1);
	t1=(String)tags.get("[0x0008][0x0092]");if(t1!=null&&t1.trim().length()>0){
		for(int i=1;i<=5;i++)h2.put("Addr_0"+i,t1);
		h2.put("Postcode",t1);
	}
	if(h1.size()<1&&h2.size()<1)return new GPInfo[0];
	return findGPs(theris,h1,h2);
}
private GPInfo[] findGPs(RisListModel risListModel,String orgCode){
	Hashtable h1=new Hashtable();h1.put("[0x0040][0xa160]",orgCode);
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
		if(value.indexOf("*")>=0) value=value.replace('*','%');
		else value="%"+value+"%";
		value=StringUtil.getEscString(value,apoEscape).toUpperCase();
		queryHead+=aEnd++>0?" OR ":"( ";
		queryHead+="UPPER("+key+") LIKE '"+value+"'";
	}
	if(aEnd>0)queryHead+=" )";
	enKey=h2.keys();
	enVal=h2.elements();boolean postDone=false;
	while(enKey.hasMoreElements()){
		key=(String)enKey.nextElement();
		pValue=(String)enVal.nextElement();
		if(pValue.indexOf("*")>=0) pValue=pValue.replace('*','%');
		else pValue="%"+pValue+"%";
		pValue=StringUtil.getEscString(pValue,apoEscape).toUpperCase();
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
			if(aEnd++>0)queryHead+=" AND ";
			queryHead+="UPPER("+key+") LIKE '"+pValue+"'";
		}
	}
	java.util.Vector v,doctors=new java.util.Vector();
		try{
		String c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,addr;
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
public boolean makeReferrerVisible(GPInfo toShow){
OrgTreeNode foundNode=null;
	otree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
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
public void setBackground(Color aColor){
super.setBackground(aColor);
	if(otree!=null)otree.setBackground(aColor);
	if(renderer!=null)renderer.setBackground(aColor);
	if(scrollableTree!=null)scrollableTree.getVerticalScrollBar().setBackground(aColor);
}
public void setForeground(Color aColor){
super.setForeground(aColor);
	if(otree!=null)otree.setForeground(aColor);
	if(renderer!=null)renderer.setForeground(aColor);
}
public void doLayout(){
Dimension nd=getSize();
scrollableTree.setBounds(0,0,nd.width,nd.height);
}
public Dimension getPreferredSize(){
Dimension result=otree.getPreferredSize();
return new Dimension(512,result.height);
}
public void addTreeSelectionListener(TreeSelectionListener tsl){
	otree.addTreeSelectionListener(tsl);
}
public TreePath getSelectionPath(){	return otree.getSelectionPath();}
public void setSelectionPath(TreePath loadedTree){otree.setSelectionPath(loadedTree);}
private void addNHS(OrgTreeNode parentNode){
ncase.util.SiteInfo aSite=	new ncase.util.SiteInfo("NHS","NHS",2,"Department Of Health,Richmond House,79 Whitehall,London,SW1A 2NS");
parentNode.add(new OrgTreeNode(this,aSite,"http://www.dh.gov.uk/en/index.htm"));
}
public OrgTreeNode getTreeRoot(String orgCode){
	if(orgCode.equals(rootNode.getCode()))return rootNode;
	return findNode(rootNode,orgCode);
}
}
