/*
 * Builds one TemplateReplacementField per entry of the map carried by a refresh event and stacks
 * the fields vertically in a panel that positions its own children. Keys that carry a
 * comma-separated tag are placed in ascending tag order ahead of untagged fields, and untagged
 * fields are appended in arrival order. getUpdatedFields reads back each field's ID and current
 * text, and clear removes the fields built by the last refresh. Locale changes are passed on to
 * any child that listens for them.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 * Panel listing one replacement field per template text entry, stacked vertically.
 */
public class TemplateTextFieldChooserPanel extends JPanel implements RefreshListener, LocaleListener {
    //~ Instance variables ***********************************************************************************************************************************************************************************

    protected HashMap           hsmText    = null;
    /**
     * Fields built by the last refresh, in map iteration order rather than display order; null
     * before the first refresh and after clear.
     */
    protected TemplateReplacementField[] trFields = null;

    //~ Constructors *****************************************************************************************************************************************************************************************

    public TemplateTextFieldChooserPanel() {
        // With no layout manager, doLayout alone sets child bounds.
        setLayout(null);
        setBackground(Color.white);
    }

    //~ Methods **********************************************************************************************************************************************************************************************

    /**
     * Layout is based on there always being 50 pixels of height per component.
     */
    public void doLayout() {
        final Dimension size = getSize();
        int             y    = 0;

        for (int a = 0; a < getComponentCount(); a++) {
            // Leaves a 5-pixel margin on each side, so a width of 300 gives bounds (5, y, 290,
            // 50); the 55 step leaves a 5-pixel gap between rows.
            getComponent(a).setBounds(5, y, size.width - 10, 50);
            y += 55;
        }
    }

    public void updateUILocale(){
    	for(int i=0; i<getComponentCount(); i++){
    		Component comp=this.getComponent(i);
    		if(comp instanceof LocaleListener){
    			((LocaleListener) comp).updateUILocale();
    		}
    	}
    }
    
    /**
     * We are assuming that the width is about 10 for the insets plus the widest
     * of the underlying components. Height is assumed to be 55 for each item.
     */
    public Dimension getPreferredSize() {
        final Dimension dim = new Dimension(0, 0);

        if(null != trFields) {
            for (int a = 0; a < trFields.length; a++) {
                final Dimension pref = trFields[a].getPreferredSize();

                if (pref.width > dim.width) {
                    dim.width = pref.width;
                }

                // With three fields whose widest preferred width is 200, the result is 210 wide
                // and 3 * 55 + 5 = 170 high.
                dim.height += 55;
            }
        }

        dim.width += 10;
        dim.height += 5;

        return dim;
    }

    public void clear() {
    	
        if(null != trFields) {
            for (int a = 0; a < trFields.length; a++) {
                // Only fields listed in trFields are removed; any other children stay in the
                // panel.
                remove(trFields[a]);
            }
        }
        trFields = null;
    }

    public void refreshImage(RefreshEvent re) {
        hsmText = re.getTextToReplace();

        // A null map leaves the current fields untouched.
        if(null == hsmText) {
            return;
        }
        clear();

        final Set    keySet = hsmText.keySet();
        final Collection values = hsmText.values();
        final Object[] keyList = keySet.toArray();
        // Keys and values are paired by index, which relies on a HashMap's keySet and values
        // iterating in the same order.
        final Object[] valList = values.toArray();

        trFields = new TemplateReplacementField[keyList.length];

        for (int a = 0; a < keyList.length; a++) {
            String key = keyList[a].toString();
            // The field ID keeps the whole raw key; only the label is shortened below.
            trFields[a] = new TemplateReplacementField(key);

            // For "Name,A,T" the label becomes "Name" and the tag "T"; for "Name,T" the tag is
            // "T". A comma at index 0 is not treated as a separator.
            int comma1=key.indexOf(",");
            String dicomTag=null;
            if(comma1>0){
            	dicomTag=key.substring(comma1+1);
            	key=key.substring(0,comma1);

            	int comma2=dicomTag.indexOf(",");
            	if(comma2>0){
            		dicomTag=dicomTag.substring(comma2+1);
            	}
            }
            
            
            trFields[a].setLabelText(key);
            trFields[a].setTextFieldEntry(valList[a].toString());
            trFields[a].setIcon1(null);
            trFields[a].setIcon2(null);
            if(dicomTag!=null){
	            trFields[a].putClientProperty("tag", dicomTag);
	            if("[0x0010][0x1000]".equals(dicomTag)){
	            	trFields[a].setLabelText(NCaseUI.getPrincipleOtherIDName("Other Patient ID(s)"));
	            }
				// insert in tag order, before the first untagged or greater-tagged component
				int count=this.getComponentCount();
				for(int i=0; i<count; i++){
					JComponent item=(JComponent)this.getComponent(i);
					String itemKey=(String)item.getClientProperty("tag");
					// The default of count appends the field when every existing child has a
					// smaller or equal tag, so equal tags keep arrival order. With existing tags
					// A, C and then an untagged field, tag B goes in at index 1.
					if(itemKey==null || itemKey.compareTo(dicomTag)>0){
						count=i;
						break;
					}
				}
				add(trFields[a], count);
            }else{
            	add(trFields[a]);
            }
        }

        // Empties the map supplied by the event, so its entries are consumed once.
        hsmText.clear();
    }

    /**
     * Method to get the updated fields from this chooser.
     * 
     * @return HashMap containing the key/value pairs
     */
    protected HashMap getUpdatedFields(){
    	final HashMap map = new HashMap();

        if(null != trFields) {
            for (int a = 0; a < trFields.length; a++) {
                // The keys are the raw keys, including any tag suffix.
                map.put(trFields[a].getFieldID(), trFields[a].txfEntryField.getText());
            }
        }

        return map;
    }
    
}
