/*
 * Contract for views that show query results in a tree and listen for query progress: they take a
 * PatientTreeNode root, expand nodes from a QueryListModel, show progress and completion, and
 * report the selected tree paths and chosen images.
 */
package ncase.query;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ncase.swing.ImageSelectionListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;

/**
* ListModelRenderers interface
* All ListModelRenderers will provide the functions called in this interface
**/
public interface ListModelRenderer extends QueryResultListener {
	void setResultsStyle(int newStyle);
	void setTableShades(Color[] newShades);
	void setNewTextColor(Color c);
	void setRoot(PatientTreeNode patientTreeNode);
	void setRoot(PatientTreeNode patientTreeNode, boolean selectAllChildren, boolean selectChildrenRecursive);
	/**
	 * The flags choose whether children are selected, whether selection goes down recursively, and
	 * whether a double click expands a node.
	 */
	void setRoot(PatientTreeNode patientTreeNode, boolean selectAllChildren, boolean selectChildrenRecursive, boolean expandOnDbl);
	void expandNode(DefaultMutableTreeNode rootNode, QueryListModel oldListModel, boolean fullExpand);
	void queryUpdate(Object percentThru, Object queryTook, Object numInstances);
	void queryDone(Object queryTookSeconds, Object numInstances);
	/**
	 * Overload that also reports whether the model is still updating, for example while rows are
	 * still being filled in after the query.
	 */
	void queryDone(Object percentThru, Object queryTook, boolean isUpdating);
	JComponent getRenderer();
	ListModelRenderer getInstance();
	void addImageSelectionListener(ImageSelectionListener newListener);
	public TreePath[] getSelection();
}
