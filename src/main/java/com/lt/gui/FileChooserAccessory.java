/*
 * Preview panel for a JFileChooser: on each property change it reads the chooser's selected file
 * as an image and paints it, scaled down to fit 200 pixels. propertyChange loads the image,
 * drawImage shrinks it and works out where to paint it, and paintComponent draws the stored image
 * at that spot.
 */
package com.lt.gui;

import com.lt.DataBag;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class FileChooserAccessory extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID=20080819152425L;

    private int imageX=0;
    private int imageY=0;

    private Dimension dimension=null;

    private JFileChooser parent=null;

    private BufferedImage image=null;

    public FileChooserAccessory(JFileChooser parent) {

        super();
        this.parent=parent;

        // The same 210x295 size is set for all four size hints, so the chooser's layout keeps the
        // panel fixed.
        this.dimension=new Dimension(210,295);

        this.setSize(this.dimension);
        this.setPreferredSize(this.dimension);
        this.setMaximumSize(this.dimension);
        this.setMinimumSize(this.dimension);

        this.setLayout(null);

        }

    /**
     * The scale factor is the smaller of 200/width and 200/height. Below 1 the image is reduced: a
     * 400x200 image gives 0.5 and 1.0, so width limits, x is 5 and the image is centred
     * vertically. Above 1 it keeps its size and is centred: a 100x50 image gives
     * x=(210-100-10)/2=50 and y=(295-50)/2=122. At exactly 1 it is drawn at the corner.
     */
    private void drawImage(double origWidth, double origHeight) {

        double ratioHeight=200/origHeight;
        double ratioWidth =200/origWidth;

        double ratio=(ratioWidth<ratioHeight) ? ratioWidth : ratioHeight;

        if (ratio<1) {

            this.image=DataBag.reduceImage(this.image,ratio,ratio);


            if (ratioWidth==ratio) {
                this.imageX=5;
                this.imageY=(this.dimension.height-this.image.getHeight())/2;
                }
            else {
                this.imageX=(this.dimension.width-this.image.getWidth()-10)/2;
                this.imageY=0;
                }
            }
        else if (ratio>1) {
            this.imageX=(this.dimension.width-this.image.getWidth()-10)/2;
            this.imageY=(this.dimension.height-this.image.getHeight())/2;
            }
        else {
            this.imageX=0;
            this.imageY=0;
            }
        }

    protected void paintComponent(Graphics g) {

        if (this.image !=null) {
            g.drawImage(this.image,this.imageX,this.imageY,null);
            }
        }

    /**
     * ImageIO.read returns null for files it cannot decode, so non-images and read errors both
     * leave no image and a blank preview.
     */
    public void propertyChange(PropertyChangeEvent e) {

        /** Identifies selected file and stores in image, null if invalid file **/
        try {
            File imgFile=this.parent.getSelectedFile();

            if(imgFile!=null) {

                this.image=ImageIO.read(imgFile);
                }
            else {
                this.image=null;
                }
            }
        catch(IOException ioExcept) { this.image=null; }

        /** Check for valid image **/
        if (this.image!=null) {
            this.drawImage((double)this.image.getWidth(null),(double)this.image.getHeight(null));
            }

        // Repainting the chooser also repaints this accessory, showing the new image or clearing
        // the old one.
        this.parent.repaint();
        }
    }
