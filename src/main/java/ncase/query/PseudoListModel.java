package ncase.query;

import ncase.swing.BasicListModel;

/**
 * PseudoListModel is a list model that can not be queried.
 *
 */
public class PseudoListModel extends BasicListModel {

    public PseudoListModel(String s){
	super(s);
    }

    /**
     * Always false, so QueryMonitor skips running this model and only notifies listeners.
     */
    public boolean canBeQueried(){
	return false;
    }
    
    public String toText(){
	return "PseudoListModel:"+getLastQuery();
    }

}
