package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A DefaultMutableTreeNode extended to store data for the patient tree.
 */
public class PatientTreeNode extends DefaultMutableTreeNode
{
    /**
     *  Reference to the list model containing the title data for this node.
     */
    protected QueryListModel fromList;
    /**
     * Cached position in fromList; it can go stale if the list changes, so currentIndex gives the
     * live value.
     */
    protected int            indexInList;
    
    /**
     * Flag set to indicate if still expanding this node.
     */
    protected boolean busy;

    /**
     * Flag indicating if this node is expanded.
     */
    protected boolean expanded;
    
    /**
     * Flag indicating that this shouldn't be expanded.
     */
    protected boolean vetoExpansion;
    
    /**
     * Indicates whether this treenode is new or existing.
     */
    protected boolean newEntry;
    
    /**
     * Indicates that this node is the root node of the tree, or not
     */
    protected boolean isRootNode;
    
    /**
     * Indicates that this node has been validated
     */ 
    protected boolean validated;
    
    /**
     * Constructor with an explicit index in the list.
     * @param id          The id for this node.
     * @param fromList    The list associated with this object.     
     * @param indexInList The index of this node in the list.
     */      
    public PatientTreeNode(String id, QueryListModel fromList, int indexInList)
    {
        super(id);
        this.fromList    = fromList;
        this.indexInList = indexInList;
    }
    
    public PatientTreeNode(String id, QueryListModel fromList)
    {
        super(id);
        this.fromList    = fromList;
        // The index is found by looking up the node's string id in the list, so fromList must not
        // be null and the id should already be present.
        indexInList = this.currentIndex();
    }
    
    public boolean getValidated()
    {
    	return this.validated;
    }
    
    public void setValidated(boolean valid)
    {
    	this.validated = valid;
    }
    
    public void setRootNode(boolean isRoot)
    {
    	this.isRootNode = isRoot;
    }
    
    public boolean isRootNode()
    {
    	return isRootNode;
    }
   
    /**
     * Update our internal list model record
     * @param toNewList    The new list to associate with the object.
     */ 
    public void updateList(QueryListModel toNewList)
    {
    	// Works out the index against the new list, since the node's id is looked up in toNewList.
    	this.updateList(toNewList, toNewList.indexOf(toString()));
    }
    
    public void updateList(QueryListModel toNewList, int newIndex)
    {
        this.fromList    = toNewList;
        this.indexInList = newIndex;
    } 
      
    /**
     * Returns the associated list model to this treenode.
     * @return fromList Reference to the list data.
     */ 
    public QueryListModel getListModel() { return fromList; }
    
    /**
     * Checks the list model to get the current index of the treenode.
     * 
     * @return The current index of the treenode in the list.
     */      
    public int currentIndex()
    {
        // Matches on toString, which returns the id given to the constructor unless the user
        // object is replaced.
        return fromList.indexOf(toString());
    }
    
    public int getIndexInList() { return indexInList; }
    
    /**
     * Is this a newly created entry?
     */        
    public boolean getNewEntry()
    {
    	return this.newEntry;
    }
    
    public void setNewEntry(boolean flag)
    {
    	newEntry = flag;
    }
    
    public boolean getIsExpanding()
    {
    	return busy;
    }
    
    /**
     * Only the setter is synchronized; the getter reads the flag without the lock.
     */
    public synchronized void setExpanding(boolean flag)
    {
    	busy = flag;
    }
    
    public boolean getExpanded()
    {
    	return expanded;
    }
    
    public void setExpanded(boolean flag)
    {
    	expanded = flag;
    }
    
    public void setVetoExpansion(boolean flag)
    {
    	vetoExpansion = flag;
    }
    
    public boolean getVetoExpansion()
    {
    	return vetoExpansion;
    }
    
}
