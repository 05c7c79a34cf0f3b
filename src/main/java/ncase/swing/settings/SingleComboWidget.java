package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The SingleComboWidget extends WidgetPaneLoader by adding a combobox
 * to the selection of generic properties. A SingleComboWidget looks like a
 * question prompt in your configuration panel.
 * 
 */
public class SingleComboWidget extends WidgetPaneLoader 
                               implements  ItemListener {

    private static final long serialVersionUID = 1L;
    private JLabel lblCurrentSetting;
    private String[] arrComboValues;
    private JComboBox cboValueSelector;
    private int selectedComboIndex;

    public SingleComboWidget(Dimension preferredSize){
        super(preferredSize);
        this.setTitle("Single Combo Settings");
        initialise();
        setFurniture();
        addFurniture();
    }

    private void initialise(){
        lblCurrentSetting = new JLabel();
        cboValueSelector  = new JComboBox();
    }

    private void setFurniture(){
        lblCurrentSetting.setText("Current Setting :");
        lblCurrentSetting.setFont(new Font("Arial", Font.BOLD, 14));
        cboValueSelector.setBackground(Color.white);
        // The widget listens to its own combo box, and subclasses override itemStateChanged to
        // extend this handling.
        cboValueSelector.addItemListener(this);
    }

    private void addFurniture(){
        this.add(lblCurrentSetting);
        this.add(cboValueSelector);
    }

    public void doLayout(){
        super.doLayout();
        int LEFT_MARGIN = 4;      // px
        int PADDING     = 2;      // px
        int TOP         = 100;    // px

        Dimension layoutSize = this.getSize();

        Dimension lblDimensions = lblCurrentSetting.getPreferredSize();
        lblCurrentSetting.setBounds(LEFT_MARGIN,TOP, 
            lblDimensions.width, lblDimensions.height);
        
        // The combo box starts 2px to the right of the label and fills the width that remains,
        // less a 4px right margin. For example, a 300px width and a 120px label give x=126 and
        // width=170.
        int xpos = LEFT_MARGIN + (lblDimensions.width + PADDING);

        Dimension cboDimensions = cboValueSelector.getPreferredSize();
        cboValueSelector.setBounds(xpos, TOP, 
            layoutSize.width - (xpos + 4), cboDimensions.height);                   
    }

    /**
     * Sets the combobox selector prompt and the values for display in
     * the combobox component.
     * @param currentSetting String to be displayed before the combobox
     * @param comboValues values shown in the combobox
     */
    protected void setComboBox(String currentSetting, String[] comboValues){
        arrComboValues = comboValues;
        lblCurrentSetting.setText(currentSetting);
        // Items are appended, not replaced, so calling this a second time adds duplicates to the
        // combo box.
        for(int i=0 ; i < comboValues.length ; i++){
            cboValueSelector.addItem(comboValues[i]);
        }
    }

    /**
     * The listener handles the selection of an item by storing the
     * index position of the selected value.
     */
    public void itemStateChanged(ItemEvent ie){
        if(ie.getSource() == cboValueSelector){
            // The index is read during the DESELECTED event. By then the combo box already reports
            // the new selection, so this stores it before the matching SELECTED event arrives.
            if(ie.getStateChange() == ItemEvent.DESELECTED){ 
            	selectedComboIndex = cboValueSelector.getSelectedIndex();
            }
        }
    }

    /**
     * Selects the combobox entry matching the current setting for this property.
     * @param comboSelection contains the current setting for this property
     */
    protected void setSelectedValue(String comboSelection){
        if (comboSelection != null){
        	// Needs setComboBox to have been called first, or arrComboValues is null. A null
        	// selection does nothing, and with duplicate entries the last match wins.
        	for(int i=0 ; i < arrComboValues.length; i++){
        		if (comboSelection.equals(arrComboValues[i])){
        			cboValueSelector.setSelectedIndex(i);
        		}
        	}
        }
    }
    
    /**
     * Returns the index position of the selected item.
     * @return the index of the selected value
     */
    protected int getSelectedValueIndex(){
    	// Until the first change, this returns 0. A value set through setSelectedValue is not
    	// captured, because the selection is recorded only when a DESELECTED event arrives.
    	return selectedComboIndex;
    }
}
