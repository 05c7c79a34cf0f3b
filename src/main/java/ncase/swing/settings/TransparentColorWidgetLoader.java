/*
 * Edits a color with alpha through four 0–255 sliders for red, green, blue and alpha, and shows
 * the result as the background of a preview panel. Each slider has clickable "+" and "-" labels
 * beside it that step it by one. The parent constructor first builds the title and Store button.
 * Then initialise, setFurniture and addFurniture run in that order, each using the components made
 * by the step before. Slider changes flow through stateChanged into the four channel fields and
 * setCurrentColor, and doLayout places every component by hand because the layout is null.
 */
package ncase.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Its ActionListener method is the one inherited from WidgetPaneLoader, so clicks on Store reach
 * that save handler.
 */
public class TransparentColorWidgetLoader extends WidgetPaneLoader implements ChangeListener,ActionListener,MouseListener{
	private static final long serialVersionUID = 1L;
	private JLabel lblSetting, lblPreview, lblPlusRed, lblPlusGreen, lblPlusBlue, lblPlusAlpha, lblMinusRed, lblMinusGreen, lblMinusBlue, lblMinusAlpha;
	static final Dimension sldSize = new Dimension(150, 20);
	static final Dimension lblColSize = new Dimension(10, 20);
	private JPanel pnlColorTest;
	static final int COL_VAL_MIN = 0;
	static final int COL_VAL_MAX = 255;
	/**
	 * Last channel values read from the sliders; they start at 0.
	 */
	private int currentRed, currentGreen, currentBlue, currentAlpha;
	private JSlider sldRed, sldGreen, sldBlue, sldAlpha;

	public TransparentColorWidgetLoader(Dimension dim) {
		super(dim);
		setTitle("Color Widget Settings");
		initialise();
		setFurniture();
		addFurniture();
	}
	
	/**
	 * Each slider reads its channel field, still 0 here, so every slider starts at the left end of
	 * 0 to 255.
	 */
	private void initialise(){
		lblSetting = new JLabel();
		lblPreview = new JLabel();
		lblPlusRed = new JLabel("+");
		lblPlusGreen = new JLabel("+");
		lblPlusBlue = new JLabel("+");
		lblPlusAlpha = new JLabel("+");
		lblMinusRed = new JLabel("-");
		lblMinusGreen = new JLabel("-");
		lblMinusBlue = new JLabel("-");
		lblMinusAlpha = new JLabel("-");
		pnlColorTest = new JPanel();
		sldRed = new JSlider(SwingConstants.HORIZONTAL, COL_VAL_MIN, COL_VAL_MAX, currentRed);
		sldGreen = new JSlider(SwingConstants.HORIZONTAL, COL_VAL_MIN, COL_VAL_MAX, currentGreen);
		sldBlue = new JSlider(SwingConstants.HORIZONTAL, COL_VAL_MIN, COL_VAL_MAX, currentBlue);
		sldAlpha = new JSlider(SwingConstants.HORIZONTAL, COL_VAL_MIN, COL_VAL_MAX, currentAlpha);
	}

	/**
	 * Sizes are fixed here because the null layout gives none and doLayout positions everything
	 * from them. This object becomes the click listener on all eight step labels and the change
	 * listener on all four sliders.
	 */
	private void setFurniture(){
		lblSetting.setFont(new Font("Arial",Font.BOLD,14));
		lblSetting.setSize(200, 20);
		lblPreview.setText("Color Selected: ");
		lblPreview.setFont(new Font("Arial",Font.BOLD,12));
		lblPreview.setSize(100, 20);
		lblPlusRed.setSize(lblColSize);
		lblPlusRed.setFont(new Font("Arial",Font.BOLD,14));
		lblPlusRed.setForeground(Color.RED);
		lblPlusRed.addMouseListener(this);
		lblPlusGreen.setSize(lblColSize);
		lblPlusGreen.setFont(new Font("Arial",Font.BOLD,14));
		lblPlusGreen.setForeground(Color.GREEN);
		lblPlusGreen.addMouseListener(this);
		lblPlusBlue.setSize(lblColSize);
		lblPlusBlue.setFont(new Font("Arial",Font.BOLD,14));
		lblPlusBlue.setForeground(Color.BLUE);
		lblPlusBlue.addMouseListener(this);
		lblPlusAlpha.setSize(lblColSize);
		lblPlusAlpha.setFont(new Font("Arial",Font.BOLD,14));
		lblPlusAlpha.setForeground(Color.BLACK);
		lblPlusAlpha.addMouseListener(this);
		lblMinusRed.setSize(lblColSize);
		lblMinusRed.setFont(new Font("Arial",Font.BOLD,14));
		lblMinusRed.setForeground(Color.RED);
		lblMinusRed.addMouseListener(this);
		lblMinusGreen.setSize(lblColSize);
		lblMinusGreen.setFont(new Font("Arial",Font.BOLD,14));
		lblMinusGreen.setForeground(Color.GREEN);
		lblMinusGreen.addMouseListener(this);
		lblMinusBlue.setSize(lblColSize);
		lblMinusBlue.setFont(new Font("Arial",Font.BOLD,14));
		lblMinusBlue.setForeground(Color.BLUE);
		lblMinusBlue.addMouseListener(this);
		lblMinusAlpha.setSize(lblColSize);
		lblMinusAlpha.setFont(new Font("Arial",Font.BOLD,14));
		lblMinusAlpha.setForeground(Color.BLACK);
		lblMinusAlpha.addMouseListener(this);
		pnlColorTest.setSize(50, 50);
		sldRed.setSize(sldSize);
		sldRed.setBackground(Color.RED);
		sldRed.setFocusable(false);
		// A major tick spacing of 255 over 0 to 255 draws ticks only at the two ends.
		sldRed.setMajorTickSpacing(255);
		sldRed.setPaintTicks(true);
		sldRed.addChangeListener(this);
		sldGreen.setSize(sldSize);
		sldGreen.setBackground(Color.GREEN);
		sldGreen.setFocusable(false);
		sldGreen.setMajorTickSpacing(255);
		sldGreen.setPaintTicks(true);
		sldGreen.addChangeListener(this);
		sldBlue.setSize(sldSize);
		sldBlue.setBackground(Color.BLUE);
		sldBlue.setFocusable(false);
		sldBlue.setMajorTickSpacing(255);
		sldBlue.setPaintTicks(true);
		sldBlue.addChangeListener(this);
		sldAlpha.setSize(sldSize);
		sldAlpha.setBackground(Color.BLACK);
		sldAlpha.setFocusable(false);
		sldAlpha.setMajorTickSpacing(255);
		sldAlpha.setPaintTicks(true);
		sldAlpha.addChangeListener(this);
		setToolLabel("Color Widget Test Title");
	}
	
	/**
	 * Each component is inserted at index 0, ahead of everything added before it, including the
	 * inherited title label and Store button.
	 */
	private void addFurniture(){
		add(lblSetting,0);
		add(lblPreview,0);
		add(pnlColorTest,0);
		add(sldRed,0);
		add(sldGreen,0);
		add(sldBlue,0);
		add(sldAlpha,0);
		add(lblPlusRed,0);
		add(lblPlusGreen,0);
		add(lblPlusBlue,0);
		add(lblPlusAlpha,0);
		add(lblMinusRed,0);
		add(lblMinusGreen,0);
		add(lblMinusBlue,0);
		add(lblMinusAlpha,0);
	}
	
	/**
	 * Runs super.doLayout first so the title and Store button are placed too, then stacks the tool
	 * label, preview and four 20-pixel sliders with no gap between sliders.
	 */
	public void doLayout(){
		super.doLayout();
		// The block height counted is 20 + 50 + 3 × 20 + 10 = 140, so in a 250-pixel-high pane the
		// label's top lands at (250 − 140) / 2 = 55.
		lblSetting.setLocation((this.getSize().width - lblSetting.getSize().width)/2, (this.getSize().height - (lblSetting.getSize().height + pnlColorTest.getSize().height + (3 * sldRed.getSize().height) + 10))/2);
		// Right-aligns the preview with the sliders: in a 250-wide pane the sliders span x 50 to
		// 200, and the preview starts at (250 + 150) / 2 − 50 = 150.
		pnlColorTest.setLocation(((this.getSize().width + sldRed.getSize().width)/2) - pnlColorTest.getSize().width, lblSetting.getLocation().y + lblSetting.getSize().height + 5);
		// The caption ends where the preview starts and sits (50 − 20) / 2 = 15 pixels below its
		// top.
		lblPreview.setLocation(pnlColorTest.getLocation().x - lblPreview.getSize().width, pnlColorTest.getLocation().y + ((pnlColorTest.getSize().height - lblPreview.getSize().height)/2));
		sldRed.setLocation((this.getSize().width - sldRed.getSize().width)/2, pnlColorTest.getLocation().y + pnlColorTest.getSize().height + 5);
		sldGreen.setLocation(sldRed.getLocation().x, sldRed.getLocation().y + sldRed.getSize().height);
		sldBlue.setLocation(sldRed.getLocation().x, sldGreen.getLocation().y + sldGreen.getSize().height);
		sldAlpha.setLocation(sldRed.getLocation().x, sldBlue.getLocation().y + sldBlue.getSize().height);
		// Plus labels sit 2 pixels right of their slider and minus labels 2 pixels left, on the
		// same row.
		lblPlusRed.setLocation(sldRed.getLocation().x + sldRed.getSize().width + 2, sldRed.getLocation().y);
		lblPlusGreen.setLocation(sldGreen.getLocation().x + sldGreen.getSize().width + 2, sldGreen.getLocation().y);
		lblPlusBlue.setLocation(sldBlue.getLocation().x + sldBlue.getSize().width + 2, sldBlue.getLocation().y);
		lblPlusAlpha.setLocation(sldAlpha.getLocation().x + sldAlpha.getSize().width + 2, sldAlpha.getLocation().y);
		lblMinusRed.setLocation(sldRed.getLocation().x - lblMinusRed.getSize().width - 2, sldRed.getLocation().y);
		lblMinusGreen.setLocation(sldGreen.getLocation().x - lblMinusGreen.getSize().width - 2, sldGreen.getLocation().y);
		lblMinusBlue.setLocation(sldBlue.getLocation().x - lblMinusBlue.getSize().width - 2, sldBlue.getLocation().y);
		lblMinusAlpha.setLocation(sldAlpha.getLocation().x - lblMinusAlpha.getSize().width - 2, sldAlpha.getLocation().y);
	}
	
	protected void setToolLabel(String str) {
		lblSetting.setText(str);
	}
	
	/**
	 * A channel field is refreshed only when its slider is not being dragged, and the color is
	 * rebuilt only when none is, so the preview waits for a drag to end.
	 */
	public void stateChanged(ChangeEvent ce) {
		if (ce.getSource() == sldRed || ce.getSource() == sldGreen || ce.getSource() == sldBlue || ce.getSource() == sldAlpha){
			if (!sldRed.getValueIsAdjusting()) currentRed = sldRed.getValue();
			if (!sldGreen.getValueIsAdjusting()) currentGreen = sldGreen.getValue();
			if (!sldBlue.getValueIsAdjusting()) currentBlue = sldBlue.getValue();
			if (!sldAlpha.getValueIsAdjusting()) currentAlpha = sldAlpha.getValue();
			if (!sldRed.getValueIsAdjusting() && !sldGreen.getValueIsAdjusting() && !sldBlue.getValueIsAdjusting() && !sldAlpha.getValueIsAdjusting()) {
				// all adjusting has finished
				this.setCurrentColor(new Color(currentRed, currentGreen, currentBlue, currentAlpha));
			}
		}
		this.repaint();
	}
	
	/**
	 * Fields are set before each slider because a setValue that moves a slider fires stateChanged.
	 * That reads all four sliders and calls this method again with new values from sliders already
	 * set and old ones from the rest. The nested call moves no slider, so it fires nothing more,
	 * and after the last changed slider fires, the preview holds the full new color.
	 */
	protected void setCurrentColor(Color col){
		pnlColorTest.setBackground(col);
		currentRed = col.getRed();
		sldRed.setValue(currentRed);
		currentGreen = col.getGreen();
		sldGreen.setValue(currentGreen);
		currentBlue = col.getBlue();
		sldBlue.setValue(currentBlue);
		currentAlpha = col.getAlpha();
		sldAlpha.setValue(currentAlpha);
	}
	
	/**
	 * Returns the channels as comma-separated text in red, green, blue, alpha order, for example
	 * "255,0,0,128".
	 */
	protected String getSelectedColor() {
		return "" + currentRed + "," + currentGreen + "," + currentBlue + "," + currentAlpha;
	}
	
	/**
	 * Steps the clicked label's channel by one and pushes it to its slider. That slider's change
	 * event then runs stateChanged, which reads the value back and rebuilds the preview.
	 */
	public void mouseClicked(MouseEvent me){
		if (me.getSource() == lblPlusRed) sldRed.setValue(++currentRed);
		if (me.getSource() == lblPlusGreen) sldGreen.setValue(++currentGreen);
		if (me.getSource() == lblPlusBlue) sldBlue.setValue(++currentBlue);
		if (me.getSource() == lblPlusAlpha) sldAlpha.setValue(++currentAlpha);
		if (me.getSource() == lblMinusRed) sldRed.setValue(--currentRed);
		if (me.getSource() == lblMinusGreen) sldGreen.setValue(--currentGreen);
		if (me.getSource() == lblMinusBlue) sldBlue.setValue(--currentBlue);
		if (me.getSource() == lblMinusAlpha) sldAlpha.setValue(--currentAlpha);
	}
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
	public void mousePressed(MouseEvent me){}
	public void mouseReleased(MouseEvent me){}
}
