/*
 * Paints a small filled downward-pointing triangle as a Swing icon sized by the shared ICON_WIDTH
 * and ICON_HEIGHT, dark gray when disabled, black with a gray edge otherwise.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A drop down arrow icon for use with the PulldownMenuComponent class.
 */
public class PullDownMenuIcon implements Icon {

    /**
     * Static and not final, so every instance shares these; changing one reshapes all icons.
     */
    public static int ICON_WIDTH = 6;
    public static int ICON_HEIGHT = 4;
    private boolean disabled;
    private static final Color darkgray = new Color(0x666666);

    public PullDownMenuIcon() {
        this(false);
    }

    /**
     * Passing true draws the icon in its disabled look.
     */
    public PullDownMenuIcon(boolean truefalse) {
        disabled = truefalse;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (disabled) {
            g.setColor(darkgray);
        } else {
            g.setColor(Color.black);
        }

        int xpts[] = new int[3];
        int ypts[] = new int[3];
        // With the defaults 6 and 4 at x=0, y=0 the points are tip (3,5), left (1,1), right (5,1).
        xpts[0] = x+ICON_WIDTH/2;
        ypts[0] = y+ICON_HEIGHT/2+3;
        xpts[1] = xpts[0]-(ICON_WIDTH/2-1);
        ypts[1] = ypts[0] - ICON_HEIGHT;
        xpts[2] = xpts[0]+(ICON_WIDTH/2-1);
        ypts[2] = ypts[1];
        g.fillPolygon(xpts, ypts, 3);

        if (!disabled) {
            g.setColor(Color.gray);
            // Gray edge from the right corner down to the tip, drawn only when enabled.
            g.drawLine(xpts[2], ypts[2], xpts[0], ypts[0]);
        }
    }

    public int getIconWidth() {
        return ICON_WIDTH;
    }

    public int getIconHeight() {
        return ICON_HEIGHT;
    }
}
