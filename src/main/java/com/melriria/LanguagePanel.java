/*
 * Builds an 800-by-800 editor for translation files: read-only default strings beside editable
 * translation fields, in rows inside a scrolling inner panel positioned by absolute coordinates.
 * The locale map from UnicodeUtil fills the language combo box, and the default set fills the rows
 * at construction. The buttons clear the translation column, save the rows as key=value lines, or
 * read such a file back, building rows if none exist. The two field arrays run in parallel, index
 * for index, and doLayout refits them whenever the panel is resized.
 */
package com.melriria;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class LanguagePanel extends JPanel implements ActionListener{
    private static final long serialVersionUID=961609278260248111L;
    private int count=0;
    private File currentDir=null;
    /**
     * Maps locale identifiers, which the save action splits on "_", to the display names shown in
     * languageList.
     */
    private HashMap localeMap=null;
    private JButton newLanguageBut=null;
    private JButton saveLanguageBut=null;
    private JButton openLanguageBut=null;
    private JComboBox languageList=null;
    private JFileChooser fileChooser=null;
    private JPanel innerPanel=null;
    private JScrollPane scrollPanel=null;
    /**
     * Parallel with languageFields: row i pairs the default text here with its translation there,
     * and both arrays stay null until a row set is built.
     */
    private JTextField[] sampleFields=null;
    private JTextField[] languageFields=null;
    public LanguagePanel(){
        super();
        Dimension dim=new Dimension(800, 800);
        this.setSize(dim);
        this.setPreferredSize(dim);
        this.setMaximumSize(dim);
        this.setMinimumSize(dim);
        // With a null layout, every child is placed by setSize and setLocation, and doLayout
        // adjusts the sizes afterwards.
        this.setLayout(null);
        // languageList
        localeMap=UnicodeUtil.loadLocale();
        Iterator i=localeMap.keySet().iterator();
        Vector v=new Vector();
        while( i.hasNext() ){
            v.add(localeMap.get(i.next()));
        }
        // Sorting lists the languages alphabetically rather than in hash order.
        Collections.sort(v);
        languageList=new JComboBox(v);
        languageList.setSize(150, 25);
        languageList.setLocation(10, 10);
        this.add(languageList, count++);
        v=null;
        // newLanguageBut
        newLanguageBut=new JButton("New Language File");
        newLanguageBut.setSize(150, 25);
        newLanguageBut.setLocation(170, 10);
        newLanguageBut.addActionListener(this);
        this.add(newLanguageBut, count++);
        // saveLanguageBut
        saveLanguageBut=new JButton("Save Language to File...");
        saveLanguageBut.setSize(200, 25);
        saveLanguageBut.setLocation(330, 10);
        saveLanguageBut.addActionListener(this);
        this.add(saveLanguageBut, count++);
        // openLanguageBut
        openLanguageBut=new JButton("Open a Language File...");
        openLanguageBut.setSize(250, 25);
        openLanguageBut.setLocation(540, 10);
        openLanguageBut.addActionListener(this);
        this.add(openLanguageBut, count++);
        // scrollpanel!
        innerPanel=new JPanel();
        scrollPanel=new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Leaves 10 pixels each side and room for the 45-pixel button strip, so 800x800 gives a
        // 780x745 scroll pane.
        scrollPanel.setSize(dim.width - 20, dim.height - 55);
        scrollPanel.setLocation(10, 45);
        scrollPanel.getViewport().add(innerPanel, null);
        this.add(scrollPanel, count++);
        try{
            // When no default set is returned, the arrays stay null and the open action builds the
            // rows from a file instead.
            Object[] a=UnicodeUtil.loadDefaultLanguageSet(null);
            if( a!=null ){
                sampleFields=new JTextField[a.length];
                languageFields=new JTextField[a.length];
                Dimension md=new Dimension(dim.width-40, 0);
                // Two equal columns with a 10-pixel left margin and a 5-pixel gap: md.width 760
                // gives halfW (760-25)/2 = 367, so the right column starts at x 382.
                int halfW=(md.width-25)/2;
                int yLoc=-1;
                for( int i2=0 ; i2<a.length ; i2++ ){
                    // Rows are 25 high on a 30-pixel pitch from y 10, so row 3 sits at y 100.
                    yLoc=30*i2+10;
                    // default text
                    sampleFields[i2]=new JTextField(a[i2].toString());
                    sampleFields[i2].setSize(halfW, 25);
                    sampleFields[i2].setLocation(10, yLoc);
                    sampleFields[i2].setEditable(false);
                    innerPanel.add(sampleFields[i2], i2);
                    // language specific
                    languageFields[i2]=new JTextField();
                    languageFields[i2].setSize(halfW, 25);
                    languageFields[i2].setLocation(halfW+15, yLoc);
                    innerPanel.add(languageFields[i2], i2);
                }
                // The height covers the last row plus spacing, so three rows end at yLoc 70 and
                // give 100. The fixed preferred size is what makes the scroll pane scroll.
                md.height=yLoc+30;
                innerPanel.setSize(md);
                innerPanel.setPreferredSize(md);
                innerPanel.setMaximumSize(md);
                innerPanel.setMinimumSize(md);
                innerPanel.setLayout(null);
            }
        }catch(IOException e){
                e.printStackTrace();
        }
        fileChooser=new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.addChoosableFileFilter(new FileExtFilter("props"));
    }
    /**
     * Swing calls this on resize. It stretches the inner panel to the new width minus 40 while
     * keeping its height, and resizes the scroll pane with the constructor's margins. It then
     * recomputes the column width, moving only the right column, since the left column's x of 10
     * does not depend on width.
     */
    public void doLayout(){
        super.doLayout();
        Dimension md;
        int yLoc;
        int halfW=-1;
        Dimension mneed=this.getSize();
        innerPanel.setSize(md=new Dimension(mneed.width - 40, innerPanel.getSize().height));
        scrollPanel.setSize(mneed.width - 20, mneed.height - 55);
        if( sampleFields!=null ){
            halfW=(md.width-25)/2;
            yLoc=-1;
            for( int i=0 ; i<sampleFields.length ; i++ ){
                yLoc=30*i+10;
                sampleFields[i].setSize(halfW, 25);
                languageFields[i].setSize(halfW, 25);
                languageFields[i].setLocation(halfW+15, yLoc);
            }
        }
    }
    public void actionPerformed(ActionEvent arg0){
        Object src=arg0.getSource();
        if( src.equals(newLanguageBut) ){
            // newLanguageBut
            if( languageFields!=null ){
                for( int i=0 ; i<languageFields.length ; i++ )
                    languageFields[i].setText(null);
            }
        }else if( src.equals(saveLanguageBut) ){
            // saveLanguageBut
            if( languageFields!=null ){
                fileChooser.setDialogTitle("Save language to...");
                fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                if( currentDir!=null )
                    fileChooser.setCurrentDirectory(currentDir);
                Iterator i=localeMap.keySet().iterator();
                Locale loc=null;
                Object entry=null;
                String key=null;
                String[] set=null;
                // preselect a file name from the selected language
                while( i.hasNext() ){
                    entry=i.next();
                    if( !localeMap.get(entry).equals(languageList.getSelectedItem()) )
                        continue;
                    set=entry.toString().split("_");
                    loc=set.length>1 ? new Locale(set[0], set[1]) : new Locale(set[0]);
                    set=null;
                    key=loc.getISO3Language()+".props";
                    fileChooser.setSelectedFile(new File(key));
                    loc=null;
                    key=null;
                    break;
                }
                i=null;
                if( fileChooser.showOpenDialog(LanguagePanel.this)==JFileChooser.APPROVE_OPTION ){
                    try{
                        FileWriter fw=new FileWriter(fileChooser.getSelectedFile());
                        BufferedWriter bw=new BufferedWriter(fw);
                        String k=null;
                        String l=null;
                        for( int i1=0 ; i1<sampleFields.length ; i1++ ){
                            k=sampleFields[i1].getText();
                            l=languageFields[i1].getText();
                            // Spaces in the default text become underscores so keys hold no
                            // spaces. An empty translation writes the default text itself, so
                            // "Open file" gives Open_file=Open file, while a nonempty one is
                            // escaped through UnicodeUtil.StringToUnicode.
                            bw.write(k.replaceAll(" ", "_")+"="+(l==null || l.equals("") ? k 
                                    : UnicodeUtil.StringToUnicode(l)));
                            bw.newLine();
                            k=null;
                            l=null;
                        }
                        // Closing the buffered writer flushes the lines, and any failure while
                        // writing shows an error dialog with the exception message.
                        bw.close();
                        fw.close();
                        k=null;
                        l=null;
                    }catch(Exception e1){
                        JOptionPane.showMessageDialog(LanguagePanel.this,
                                "Could not save language file: "+e1.getMessage(),
                                "Save language", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }else if( src.equals(openLanguageBut) ){
            // openLanguageBut
            fileChooser.setDialogTitle("Open language file");
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            if( fileChooser.showOpenDialog(LanguagePanel.this)==JFileChooser.APPROVE_OPTION ){
                try{
                    FileReader fr=new FileReader(fileChooser.getSelectedFile());
                    BufferedReader br=new BufferedReader(fr);
                    Vector key=new Vector();
                    Vector lang=new Vector();
                    String[] set=null;
                    // Part 0 is the key and part 1 the escaped translation, so a value containing
                    // "=" keeps only the text before it. A line without "=" throws before any
                    // field changes, and the empty catch ignores it.
                    while( br.ready() ){
                        set=br.readLine().split("=");
                        key.add(set[0]);
                        lang.add(set[1]);
                    }
                    set=null;
                    // Rows are created here only when construction built none; otherwise the
                    // existing rows are refilled in place.
                    if( sampleFields==null ){
                        // we need to build the ui components
                        int count=key.size();
                        if( src!=null ){
                            sampleFields=new JTextField[count];
                            languageFields=new JTextField[count];
                            // Uses the panel's current width rather than the constructor's 800,
                            // with the same column arithmetic.
                            Dimension md=new Dimension(getSize().width-40, 0);
                            int halfW=(md.width-25)/2;
                            int yLoc=-1;
                            for( int i2=0 ; i2<key.size() ; i2++ ){
                                yLoc=30*i2+10;
                                // default text
                                sampleFields[i2]=new JTextField(key.get(i2).toString().replaceAll("_", " "));
                                sampleFields[i2].setSize(halfW, 25);
                                sampleFields[i2].setLocation(10, yLoc);
                                sampleFields[i2].setEditable(false);
                                innerPanel.add(sampleFields[i2], i2);
                                // language specific
                                languageFields[i2]=new JTextField(UnicodeUtil.UnicodeToString(lang.get(i2).toString()));
                                languageFields[i2].setSize(halfW, 25);
                                languageFields[i2].setLocation(halfW+15, yLoc);
                                innerPanel.add(languageFields[i2], i2);
                            }
                            md.height=yLoc+30;
                            innerPanel.setSize(md);
                            innerPanel.setPreferredSize(md);
                            innerPanel.setMaximumSize(md);
                            innerPanel.setMinimumSize(md);
                            innerPanel.setLayout(null);
                            yLoc=-1;
                        }
                    }else{// no need to build ui components
                        // Refills by position. Rows beyond the file's line count keep their old
                        // text, and a file with more lines than rows throws once the earlier rows
                        // are refilled, which the catch ignores.
                        for( int i3=0 ; i3<key.size() ; i3++ ){
                            sampleFields[i3].setText(key.get(i3).toString().replaceAll("_", " "));
                            languageFields[i3].setText(UnicodeUtil.UnicodeToString(lang.get(i3).toString()));
                        }
                    }
                    br.close();
                    fr.close();
                    set=null;
                    key=null;
                    lang=null;
                }catch(Exception e1){
                }
            }
        }
    }
}
