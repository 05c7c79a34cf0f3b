/*
 * Callbacks through which the patient tree hands user actions to a listener: loading a protocol,
 * showing or opening the selection, following links, reporting changes.
 */
package ncase.tree;

import javax.swing.tree.TreePath;

import ncase.protocol.Protocol;

public interface PatientTreeListener {
    public void loadProtocol(Protocol prot);
    
    public void displaySelection();
    
    public void displaySelection(String type, boolean isNiceFile);
    
    public void openSelection();
    
    public void followLink(TreePath treePath, int row);
    
    public void treeHasChanged();
    public void treeUpdate();

    /**
     * Copy and move both take the chosen tree paths plus the target parent object, and return a
     * boolean result.
     */
    public boolean copySelection(TreePath[] newPaths, Object newParent);
    public boolean moveSelection(TreePath[] newPaths, Object newParent);        
}
