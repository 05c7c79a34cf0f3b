/*
 * Minimal settings pane that shows one bold label whose text setToolLabel replaces; the
 * constructor creates the label before styling and adding it.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Simple extension of WidgetPaneLoader just to show how to use it.
 * 
 */

public class SimpleSettingsWidget extends WidgetPaneLoader{
    private static final long serialVersionUID = 1L;
    private JLabel lblSetting;

    public SimpleSettingsWidget(Dimension preferredSize){
        super(preferredSize);
        this.setTitle("Simple Settings");
        initialise();
        setFurniture();
        addFurniture();
    }

    private void initialise(){
        lblSetting = new JLabel("Test Title");
    }

    private void setFurniture(){
        lblSetting.setFont(new Font("Arial", Font.BOLD, 14));
        lblSetting.setSize(100,20);
    }

    private void addFurniture(){
        this.add(lblSetting);
    }

    public void doLayout(){
        super.doLayout();

        // This is set after the base layout so the fixed position at 50,50 takes effect, with the
        // 100 by 20 size from setFurniture.
        lblSetting.setLocation(50,50);
    }

    public void setToolLabel(String lblString){
        lblSetting.setText(lblString);
    }
}
