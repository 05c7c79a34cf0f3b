/*
 * Swing file filter that accepts directories and any file whose name, lower-cased, ends with one
 * of the given strings, so matching ignores case.
 */
package com.lt.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtFilter extends FileFilter {

        String[] extensions;
        String   description;

        public FileExtFilter(String ext) {
            this(new String[] {ext},null);
            }

        public FileExtFilter(String[] exts,String desc) {
            this.extensions=new String[exts.length];
            for(int i=exts.length-1;i>=0;i--) {
                this.extensions[i]=exts[i].toLowerCase();
                }

            // Without a description it shows "*." followed by the first extension as passed,
            // before lower-casing.
            this.description=(desc==null)? "*."+exts[0]: desc;
            }

        public boolean accept(File f) {
            // Directories always pass so the user can still browse into folders.
            if (f.isDirectory()) return true;

            String name=f.getName().toLowerCase();

            for(int i=extensions.length-1;i>=0;i--) {
                if (name.endsWith(extensions[i])) {
                    return true;
                    }
                }
            return false;
            }

        public String getDescription() {
            return this.description;
            }
}
