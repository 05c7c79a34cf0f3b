package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * The BooleanWidgetLoader extends WidgetPaneLoader by adding a pair of
 * radio buttons, one for true and one for false, for an on/off property.
 * Subclasses store getSelectedSetting() when their button is selected.
 */
public class BooleanWidgetLoader extends WidgetPaneLoader
                                 implements ItemListener {

    private static final long serialVersionUID = 1L;
    private JLabel lblSetting;
    private JRadioButton rbTrue, rbFalse;

    public BooleanWidgetLoader(Dimension preferredSize){
        super(preferredSize);
        this.setTitle("Boolean Settings");
        initialise();
        setFurniture();
        addFurniture();
    }

    private void initialise(){
        lblSetting = new JLabel();
        rbTrue = new JRadioButton("On");
        rbFalse = new JRadioButton("Off");
    }

    private void setFurniture(){
        lblSetting.setFont(new Font("Arial", Font.BOLD, 14));
        // The group keeps the two exclusive. Neither is selected at first, so getSelectedSetting
        // gives "false" until one is chosen.
        ButtonGroup group = new ButtonGroup();
        group.add(rbTrue);
        group.add(rbFalse);
        // Not opaque, so the pane's background shows behind the buttons.
        rbTrue.setOpaque(false);
        rbFalse.setOpaque(false);
        // Both buttons report here; this class does nothing with the event, so subclasses override
        // itemStateChanged to store the setting.
        rbTrue.addItemListener(this);
        rbFalse.addItemListener(this);
    }

    private void addFurniture(){
        this.add(lblSetting);
        this.add(rbTrue);
        this.add(rbFalse);
    }

    /**
     * The label at the same height as the SingleComboWidget prompt, each radio button on its own
     * line below it.
     */
    public void doLayout(){
        super.doLayout();
        int LEFT_MARGIN = 4;      // px
        // The label starts 100 px down, matching the combo widget's prompt.
        int TOP         = 100;    // px

        Dimension d = lblSetting.getPreferredSize();
        lblSetting.setBounds(LEFT_MARGIN, TOP, d.width, d.height);
        // The buttons start 4 px below the label, indented 10 px, one under the other.
        int y = TOP + d.height + 4;
        d = rbTrue.getPreferredSize();
        rbTrue.setBounds(LEFT_MARGIN + 10, y, d.width, d.height);
        y += d.height;
        d = rbFalse.getPreferredSize();
        rbFalse.setBounds(LEFT_MARGIN + 10, y, d.width, d.height);
    }

    public void setToolLabel(String lblString){
        lblSetting.setText(lblString);
    }

    public void setTrueRadioButtonTitle(String title){
        rbTrue.setText(title);
    }

    public void setFalseRadioButtonTitle(String title){
        rbFalse.setText(title);
    }

    /**
     * Selects the true or the false button.
     */
    public void selectButton(boolean setting){
        // Selecting one button deselects the other through the group. When the state changes,
        // listeners get item events just as for a click.
        if (setting) rbTrue.setSelected(true);
        else rbFalse.setSelected(true);
    }

    /**
     * Returns "true" or "false", as the property is stored.
     */
    public String getSelectedSetting(){
        // This is "false" whenever the true button is not selected, including before any choice.
        return String.valueOf(rbTrue.isSelected());
    }

    /**
     * Left empty here for subclasses to override.
     */
    public void itemStateChanged(ItemEvent ie){
    }
}
