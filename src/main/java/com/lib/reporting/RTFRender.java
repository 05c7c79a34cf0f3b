/*
 * Fills an RTF report template with values from a structured report, then opens the result either
 * in an external Word-type program or in an RTFDialog. On each template line, every <$PJ_...> tag
 * is swapped for the text replaceTag returns, or for N/A when it returns null. The static fields
 * proc, cmd and rtfd record the last external program, command or dialog. Each call clears
 * whichever of proc and rtfd it does not use, and isBusy reads them to tell whether that report is
 * still open.
 */
package com.lib.reporting;

import com.jaltetia.dicom.util.StructuredReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.regex.Matcher;

import ncase.util.DicomName;
import ncase.util.NCaseUI;

/**
 * Handles reporting operations. 
 */
public class RTFRender {
  public static Process proc=null;
  private static String cmd="";
  private static RTFDialog rtfd=null;
  
  /**
   * Searches only on Windows, checking each folder under the Office install directory whose name
   * contains office and returning the program path without its .EXE suffix. With auto-print on,
   * WINWORD is taken first; otherwise WORDVIEW is preferred over WINWORD. Failing those, WordPad
   * is used, and null means no program was found, as on other systems.
   */
  private static String findMSWORD()
  {
    String os_name=System.getProperty("os.name");
    os_name=os_name.toLowerCase();
    if(os_name.indexOf("windows") >= 0) {
      String s="C:\\Program Files\\Microsoft Office";
      File file= new File(s);
      if(file.exists()) {
        String msofiles[]=file.list();
        for(int i=0;i < msofiles.length;++i) {
          if(msofiles[i].toLowerCase().indexOf("office") >= 0) {
              if (NCaseUI.getBoolean("Report.AutoPrint.enabled", false) && 
                  (new File(s+"\\"+msofiles[i]+"\\WINWORD.EXE")).exists()) {
              return s+"\\"+msofiles[i]+"\\WINWORD";
              }

            if ((new File(s+"\\"+msofiles[i]+"\\WORDVIEW.EXE")).exists())  {
              return s+"\\"+msofiles[i]+"\\WORDVIEW";
            } else if((new File(s+"\\"+msofiles[i]+"\\WINWORD.EXE")).exists()) {
              System.out.println("Please install WordView.exe to prevent editing of a report before printing");
              return s+"\\"+msofiles[i]+"\\WINWORD";
            }
          }
        }
      }
      String wordpad="C:\\Program Files\\Windows NT\\Accessories\\wordpad.exe";
      if((new File(wordpad)).exists()) {
        return wordpad;
      }
    }
    return null;
  }

  /** replace tags with patient name etc */
  private static String replaceTag(StructuredReport sr, String tag) {
    // Unknown tags and missing values return null, which the caller writes as N/A.
    if (tag.equals("<$PJ_SNAME>")) {
      String name = sr.getString("[0x0010][0x0010]");
      if (name != null){
        name = DicomName.getFormattedName(name);
        // The surname is the text after the first space of the formatted name and the first name
        // is the text before it, so X Y yields Y and X. A name with no space gives null.
        int x = name.indexOf(" ");
        if (x >= 0) 
          name = name.substring(x+1);
        else name = null;
        return name;
      }
    } else if (tag.equals("<$PJ_FNAME>")) {
      String name = sr.getString("[0x0010][0x0010]");
      if (name != null){
        name = DicomName.getFormattedName(name);
        int x = name.indexOf(" ");
        if (x >= 0) 
          name = name.substring(0,x);
        else name = null;
        return name;
      }
    } else if (tag.equals("<$PJ_DOB>")) {
      String date = sr.getString("[0x0010][0x0030]");      
      return NCaseUI.getFormattedDate(date, null);
    } else if (tag.equals("<$PJ_SEX>")) {
      // A missing sex defaults to O, so anything not starting with F or M reads Other.
      String sex = sr.getString("[0x0010][0x0040]", "O").toUpperCase();
      if (sex.startsWith("F")) 
        return "Female";
      else if (sex.startsWith("M")) 
        return "Male";
      return "Other";
    } else if (tag.equals("<$PJ_PID>")) {
        return sr.getString("[0x0010][0x0020]");
    } else if (tag.equals("<$PJ_NHS>")) {
        return sr.getString("[0x0010][0x1000]");
    } else if (tag.equals("<$PJ_EXAM>")) {
        int i=0;
        String descr="";
        // Joins SR.EXAM._PART_0, _PART_1 and so on, each followed by a space, until the first
        // missing index.
        String part = sr.getString("SR.EXAM._PART_" + i); 
        while (part != null) 
            {
                descr+=part + " ";
                ++i;
                part = sr.getString("SR.EXAM._PART_" + i); 
            }
        return descr;
    } else if (tag.equals("<$PJ_ED>")) {
      String date = sr.getString("SR.EXAM._DATE_" + "0"); 
      return NCaseUI.getFormattedDate(date, null);
    } else if (tag.equals("<$PJ_RD>")) {
      return sr.getString("SR.REP.DATE");
    } else if (tag.equals("<$PJ_REF>")) {
      return sr.getString("[0x0008][0x0090]");
    } else if (tag.equals("<$PJ_REPORT>")) {
      String rep = sr.getString("[0x0020][0x4000]");
      if (rep == null) return null;
      // Each newline becomes the RTF paragraph control \par followed by a space.
      return rep.replaceAll("\n", "\\\\par ");
    } else if (tag.equals("<$PJ_A1>")) {
      // Each action flag becomes an X or a blank.
      if (sr.getBoolean("SR.ACT.1") == true) return "X";
      else return " ";
    } else if (tag.equals("<$PJ_A2>")) {
      if (sr.getBoolean("SR.ACT.2") == true) return "X";
      else return " ";
    } else if (tag.equals("<$PJ_A3>")) {
      if (sr.getBoolean("SR.ACT.3") == true) return "X";
      else return " ";
    } else if (tag.equals("<$PJ_A4>")) {
      if (sr.getBoolean("SR.ACT.4") == true) return "X";
      else return " ";
    } else if (tag.equals("<$PJ_A5>")) {
      if (sr.getBoolean("SR.ACT.5") == true) return "X";
      else return " ";
    } else if (tag.equals("<$PJ_OTHER>")) {
      String s = sr.getString("SR.ACT.5.MORE");
      if (s == null) return "";
      return s;
    }

    return null;
  }

  /**  render and print rtf report
   *   @see com.jaltetia.dicom.util.StructuredReport
 */
   public static boolean rendingRTF(StructuredReport sr, String templ)
                            throws FileNotFoundException, IOException
   {
        return rendingRTF(sr, templ, true);
   }

  /**
   * Returns true once the report has been handed to the external program or the dialog, without
   * waiting for printing or closing.
   */
  public static boolean rendingRTF(StructuredReport sr, String templ, boolean word)
                            throws FileNotFoundException, IOException
  {
    BufferedReader br=null;
    FileWriter os=null;
    FileReader fr=null;
    String templ_url = templ;

    // The file:/ or file: prefix is stripped and the rest is turned into a local path. Templates
    // starting with http or https are streamed from the URL.
    if(templ.startsWith("file:")) {
      if(templ.startsWith("file:/")) {
        templ = NCaseUI.urlToPath(templ.substring(6));
      } else {
        templ = NCaseUI.urlToPath(templ.substring(5));
      }
      fr = new FileReader(templ);
      br = new BufferedReader(fr);
    } else if(templ.startsWith("http://")||templ.startsWith("https://")) {
      URL url = new URL(templ);
      URLConnection uc = url.openConnection();
      InputStream in = uc.getInputStream();
      br=new BufferedReader(new InputStreamReader(in));
    }

    if (word) {
        rtfd = null;
        cmd=findMSWORD();
        // When no program is found, this retries as a dialog using the original template string,
        // because templ may already have been rewritten to a path.
        if (cmd == null) return rendingRTF(sr, templ_url, false);

        // The filled report goes to PjApps/reporting/tmp.rtf under the user's home, the same file
        // that removeTemp deletes.
        String templ_path = System.getProperty("user.home") +
            NCaseUI.getFileSeparator() + "PjApps" +
            NCaseUI.getFileSeparator() + "reporting";
        File f2 = new File(templ_path);
        if (!f2.exists())
            f2.mkdirs();

        templ_path = templ_path + NCaseUI.getFileSeparator() + "tmp.rtf";
        os = new FileWriter(templ_path);
        BufferedWriter bwr = new BufferedWriter(os);

        while(true)
        {
            String templ_line=br.readLine();
            if(templ_line == null){break;}

            int pos_tag_start = templ_line.indexOf("<$PJ_");
            while(pos_tag_start >= 0){
              // A tag runs from <$PJ_ up to the next >.
              int pos_tag_end=templ_line.indexOf(">", pos_tag_start);
              String tag=templ_line.substring(pos_tag_start, pos_tag_end+1);

              String tag_val = replaceTag(sr, tag);
              // The $ is escaped so that replaceAll matches it literally, and quoteReplacement
              // keeps any $ or backslash in a value from being read as a group reference. Every
              // copy of the tag on the line is replaced at once, for example <$PJ_SEX> becomes
              // Female.
              String pat = tag.replaceAll("\\$",  "\\\\\\$");

              if (tag_val == null)
                  templ_line=templ_line.replaceAll(pat, "N/A");
              else templ_line = templ_line.replaceAll(pat, Matcher.quoteReplacement(tag_val));
              // The search resumes just after the position where the last tag started.
              pos_tag_start = templ_line.indexOf("<$PJ_", pos_tag_start + 1);
            }

            // Each line is followed by a line break.
            bwr.write(templ_line);
            bwr.write("\n");
        }
		bwr.close();os.close();br.close();

        if(fr != null) { fr.close(); }
        Runtime rt=Runtime.getRuntime();
        // With auto-print on, the document is opened with /mPrintDoc. The path is quoted so that
        // spaces survive, and proc is kept for isBusy.
        if (NCaseUI.getBoolean("Report.AutoPrint.enabled", false)) {
            proc=rt.exec(cmd+" \""+templ_path+"\" /mPrintDoc");
        } else {
            proc=rt.exec(cmd+" \""+templ_path+"\"");
        }
        return true;

    } else {
        proc = null;

        // Lines are stored as bytes in the platform charset, then joined with a newline after each
        // one. For example, lines ab and c give 2+1+1+1 = 5 bytes.
        Vector vctLines = new Vector();
        int loc = 0;
        while(true)
        {
                String templ_line=br.readLine();
                if(templ_line == null){break;}
                int pos_tag_start = templ_line.indexOf("<$PJ_");
                while(pos_tag_start >= 0){
                  int pos_tag_end=templ_line.indexOf(">", pos_tag_start);
                  String tag=templ_line.substring(pos_tag_start, pos_tag_end+1);

                  String tag_val = replaceTag(sr, tag);
                  String pat = tag.replaceAll("\\$",  "\\\\\\$");

                  if (tag_val == null)
                      templ_line=templ_line.replaceAll(pat, "N/A");
                  else templ_line = templ_line.replaceAll(pat, Matcher.quoteReplacement(tag_val));
                  pos_tag_start = templ_line.indexOf("<$PJ_", pos_tag_start + 1);
                }
                vctLines.addElement(templ_line.getBytes());
        }

        br.close();
        if(fr != null) { fr.close(); }
        int total_len =0;
        byte[] nline = "\n".getBytes();
        for(int i=0; i < vctLines.size(); ++i) {
            total_len += ((byte[])vctLines.elementAt(i)).length + nline.length;
        }
        byte[] content = new byte[total_len];
        loc = 0;
        for(int i=0; i < vctLines.size(); ++i) {
                byte[] bline = (byte[])vctLines.elementAt(i);
                System.arraycopy(bline, 0, content, loc, bline.length);
                loc += bline.length;
                System.arraycopy(nline, 0, content, loc, nline.length);
                loc += nline.length;
        }

        // The dialog is non-modal, so this returns while it is still open.
        rtfd = new RTFDialog(null, new String(content));
        rtfd.show();
        return true;
    }
  }
  /** remove the old temp report */
  public static void removeTemp() {
        // Deletes the temporary report written on the external-program path, if it exists.
        String home = System.getProperty("user.home");
        String templ = home + NCaseUI.getFileSeparator() + "PjApps" +
            NCaseUI.getFileSeparator() + "reporting" +
            NCaseUI.getFileSeparator() + "tmp.rtf";
        File f = new File(templ);
        if (f.exists())
            f.delete();
  }

  /**
   * When the last report used the dialog, busy means that dialog is still visible. For an external
   * process, exitValue throws while the process runs, which counts as busy; a finished process
   * with a non-zero code is only traced.
   */
  public static boolean isBusy()
  {
    if (rtfd != null) {
        if (rtfd.isVisible()) return true;
        return false;
    } else if (proc == null) {
      return false;
    } else {
      try {
        int status=proc.exitValue();
        if(status != 0)
        {
            NCaseUI.trace("RTFRender", "External process error=" + status,
                    3);
        }
      } catch(Exception x) { return true; }
    }
    return false;
  }
}
