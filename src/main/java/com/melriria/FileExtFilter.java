/*
 * Filters a Swing file chooser by name suffix. Directories always pass so the user can browse, and
 * other files pass when their lower-cased name ends with any of the lower-cased extensions.
 */
package com.melriria;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtFilter extends FileFilter{
    String[] extensions;
    String description;
    public FileExtFilter(String extension){
        this(new String[]{extension}, null);
    }
    public FileExtFilter(String[] filter, String description){
        extensions=new String[filter.length];
        for( int i=filter.length-1 ; i>=0 ; i-- )
            extensions[i]=filter[i].toLowerCase();
        // With no description, the label is "*." plus the first extension as given, so "props"
        // gives "*.props".
        this.description=description==null ? "*." + filter[0] : description;
    }
    public boolean accept(File f){
        if( f.isDirectory() )
            return true;
        String name=f.getName().toLowerCase();
        for( int i=extensions.length-1 ; i>=0 ; i-- )
            if( name.endsWith(extensions[i]) )
                return true;
        return false;
    }
    public String getDescription(){
        return description;
    }
}
