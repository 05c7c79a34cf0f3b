/*
 * Stacks a control bar above a MapsTv in a single column and relays the display's prompt requests
 * to that bar. The bar stretches across the width but takes no extra height, while the display row
 * has all the vertical weight and fills both directions.
 */
package ncase.maps;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JPanel;

public class MapsWindow extends JPanel implements PromptListener {
    private MapsTv tvc;
    private MapsControlBar control;

    public MapsWindow() {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridx = 0;
        gc.gridy = 0;

        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);

        control = new MapsControlBar();
        gb.setConstraints(control, gc);
        add(control);

        gc.weighty = 1.0;
        gc.gridy = 1;
        gc.fill =  GridBagConstraints.BOTH;
        tvc = new MapsTv();
        tvc.addPromptListener(this);
        gb.setConstraints(tvc, gc);
        add(tvc);
    }

    /**
     * Disposes the display before the control bar and drops both references, so the window is
     * finished after this.
     */
    public void dispose() {
        tvc.dispose(); 
        tvc = null;
        
        control.dispose();
        control = null;
    }
    
    /**
     * The bar's first banner argument is passed as null, so only the icon is set.
     */
    public void setBanner(Icon banner) {
        control.setBanner(null, banner);
    }

    public String getTitle() { return "MAPS"; }

    public int getDspec() { return tvc.getDspec(); }
    
    public MapsTv getTv() {  return tvc;  }
    
    public void setDetails(String details) {
        control.setDetails(details);
    }

    public void createPrompt(int x1, int x2, int x3, int x4, String str) 
    {
        control.createPrompt(x1, x2, x3, x4, str);        
    }
    
    
    public void setPrompt(String str) 
    {
        control.setPrompt(str);        
    }
}
