/*
 * A single label reused as a stamp to paint each row of the procedure list. renderingElement loads
 * one item's text and size into it, and the caller then paints it at the row's position. Item
 * strings are split on "|" into code, modality and description, while header strings use only the
 * text before the first "|". paintComponent draws either a gradient header bar or an item cell,
 * the latter with a blue gradient and white text when selected.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ProcScrollRenderer extends JLabel {
	/**
	 * Header and item row heights in pixels. ProcScrollPaneEx uses the same values to lay out and
	 * hit-test rows, so a change here moves both.
	 */
	public static int HIGH_TIT = 20;
	public static int HIGH_ELM = 50;
	private static final long serialVersionUID = -7252706939784548018L;
	
	private boolean title       = false;
	private boolean selected    = false;
	
	/**
	 * Top and bottom colours of the vertical gradients for headers and for the selected item.
	 */
	private Color titleTop = new Color(103, 112, 129);
	private Color titleBot = new Color(164, 167, 174);
	private Color selectTop = new Color(83, 182, 244);
	private Color selectBot = new Color(33, 135, 237);
	
	private Font font12 = new Font("Arial", Font.PLAIN, 12);
	private Font font10 = new Font("Arial", Font.PLAIN, 10);
	
	private JLabel titleLab   = null;
	private JLabel code       = null;
	private JLabel modality   = null;
	private JLabel description = null;
	
	public ProcScrollRenderer(){
		super();
		
		//titolo
		titleLab = new JLabel();
		titleLab.setHorizontalAlignment(SwingConstants.CENTER);
		titleLab.setVerticalAlignment(SwingConstants.CENTER);
		titleLab.setForeground(Color.white);
		titleLab.setFont(new Font("Arial", Font.BOLD, 14));
		
		//codice procedura
		code = new JLabel();
		code.setHorizontalAlignment(SwingConstants.LEFT);
		code.setVerticalAlignment(SwingConstants.CENTER);
		code.setForeground(Color.darkGray);
		code.setFont(new Font("Arial", Font.BOLD, 12));

		//modality
		modality = new JLabel();
		modality.setHorizontalAlignment(SwingConstants.RIGHT);
		modality.setVerticalAlignment(SwingConstants.CENTER);
		modality.setForeground(Color.darkGray);
		modality.setFont(new Font("Arial", Font.BOLD, 14));

		//titolo procedura
		description = new JLabel();
		description.setHorizontalAlignment(SwingConstants.CENTER);
		description.setVerticalAlignment(SwingConstants.CENTER);
		description.setForeground(Color.darkGray);
		description.setFont(font12);
	}
	/**
	 * Splits on every occurrence of a literal, non-regex delimiter and keeps empty pieces between
	 * adjacent delimiters. Example: "a|b|" with keepTrailingEmptyString finds delimiters at 1 and
	 * 3 and gives "a" and "b"; start then reaches the length 4, so "" is appended, yielding three
	 * elements. Without the flag it yields two. A string with no delimiter returns itself as the
	 * only element, and null input returns null.
	 */
	public static String[] split(String string, String delim, boolean keepTrailingEmptyString){
        
		if (string != null && delim != null)
		{
			String[] result;
			Vector resultV = null;
			
			if (string.indexOf(delim) < 0) //non trova il carattere delim nella fonte che avevamo messo noi
			{
				result = new String[1];  //limita a 1 solo risultato nel vett di risultato
				result[0] = string;		 //mette l'intera stringa in array[0]
				return result;			 //ritona alla chiamata il array con il sting
			}
			else
				result = null;
			
			int delimLength = delim.length(); //lungezza del delim
			int start = 0;
            int end;
			while ((end = string.indexOf(delim, start)) > -1) //posizione del prossimo delim a partire da start
            {
                if (resultV == null) //se si tratta di un nuovo giro
                {
                	resultV = new Vector();
                }
                
                resultV.add(string.substring(start, end));
                start = end + delimLength;
            }

            if (start < string.length()) //aggiunge il resto della stringa dopo l'ultimo delim
            {
            	if (resultV == null)
            	{
            		resultV = new Vector();
            	}
            	resultV.add(string.substring(start));
            }
            else if (start == string.length() && keepTrailingEmptyString)
            {
            	if (resultV == null)
            		resultV = new Vector();            	
            	
            	resultV.add("");
            }
            
            result = new String[resultV.size()]; //il arr con tustto il contenuto partendo dal indice 0
            for (int i=0; i < result.length; i++)
            {
            	result[i] = resultV.get(i).toString();
            }
            
            resultV = null;
            return result;
		}
		else
			return null;
	}
	
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
		Dimension dim = this.getSize();
		
		if (title) {
			//titolo della lista
			g2.setPaint(new GradientPaint(0, 0, titleTop, 0, dim.height, titleBot, false));
            g2.fillRect( 0, 0, dim.width, dim.height);
            
			titleLab.setSize(dim.width, dim.height);
			titleLab.validate();
			titleLab.paint( g2.create(0, 0, dim.width, dim.height));
		} else {
			// Text colours are set on every item paint because the same labels serve both selected
			// and unselected rows.
			if (selected) {
				//disegna selezionato
	            g2.setPaint(new GradientPaint(0, 0, selectTop, 0, dim.height, selectBot));
	            g2.fillRect( 0, 0, dim.width, dim.height);

				code.setForeground(Color.white);
				modality.setForeground(Color.white);
				description.setForeground(Color.white);
			} else {
				code.setForeground(Color.darkGray);
				modality.setForeground(Color.darkGray);
				description.setForeground(Color.darkGray);
			}
				
			//disegno codice
			code.setSize(dim.width, 20); 	  //ha come altezza 20
			code.validate();
			code.paint( g2.create(10, 0, dim.width, 20));

			// Modality shares the code's 20-pixel band but is right-aligned within a width 20
			// pixels narrower, so the two sit at opposite ends.
			modality.setSize(dim.width - 20, 20); //ha come altezza 20
			modality.validate();
			modality.paint( g2.create(10, 0, dim.width - 20, 20));
			
            //disegna descrizione
			description.setSize(dim.width - 20, 20);
			
			//Font automatico
			if (description.getFontMetrics(font12).stringWidth(description.getText()) > description.getSize().width) {
				// Description text wider than its inset cell at 12 points drops to 10 points. The
				// check always measures at 12 points, so a later row with shorter text returns to
				// 12.
				description.setFont(font10);
			} else {
				description.setFont(font12);
			}
					
			description.validate();
			description.paint( g2.create(10, 25, dim.width - 20, 20));
			
			//disegna barra di divisione
			g2.setColor(Color.lightGray);
			g2.drawLine(0, dim.height - 1, dim.width, dim.height - 1);
		}
		
		return;
	}
	
	/**
	 * Configures the shared instance for one row and returns it, or returns null for a null item.
	 * Each call returns this same object, so it must be painted before the next call. The width
	 * comes from v's current width and the height from HIGH_TIT or HIGH_ELM.
	 */
	public Component renderingElement(JComponent v, Object obj, boolean title, boolean selected) {
		if ((obj == null))
			return null;
		
		//prende il sting e lo smembra
    	String[] elemento = split(obj.toString(), "|", true);
		int width = v.getSize().width;
		
		this.selected = selected;
		this.title    = title;
			
		if (title) {
			titleLab.setText(elemento[0]);
			setSize(width, HIGH_TIT);
		} else {
			code.setText(elemento[0]);
			modality.setText(elemento[1]);
			description.setText(elemento[2]);
			
			setSize(width, HIGH_ELM);
		}

		elemento = null;
		
		return this;
	}
}
