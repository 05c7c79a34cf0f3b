package ncase.notify;

import java.applet.Applet;

import ncase.util.NCaseUI;

import netscape.javascript.JSObject;

/**
* Notifications for javascript events entry point
 */
public class ScriptNotifier extends java.lang.Thread
{
    private String callback;
    private Applet applet;
    /*****************
    * Remember the applet and the java script function to call
     ****************/
    public ScriptNotifier(Applet applet, String callBackFunction)
    {
       this.applet = applet;
       callback = callBackFunction;
    }
    
    
    /*****************
    * Update the applet status and call the java script function
     ****************/
    public void run()
    {
        // The status text passed on is the callback name itself.
        if (applet instanceof ScriptApplet)
        {
            NCaseUI.trace("ScriptNotifier", 
                          "set status = "+callback, 99);
            ((ScriptApplet)applet).statusUpdate(callback);
        }
        try
        {
            // Needs the browser's scripting bridge; any failure is logged at level 2 and never
            // reaches the caller.
            // JSObject.getWindow(Applet) left the JDK with the browser plug-in: it is looked up
            // where the runtime still has it.
            JSObject doc = (JSObject) ((JSObject) JSObject.class.getMethod("getWindow",
               Applet.class).invoke(null, applet)).getMember("document");
            NCaseUI.trace("ScriptNotifier", "run - eval <"+callback+">", 99);
            // The callback is run as a function with no arguments, e.g. "done" evaluates "done()".
            doc.eval(callback+"()");
        }
        catch (Exception ee)
        {
            NCaseUI.trace("ScriptNotifier", "run - callback <"+callback+"> failed:"+ee, 2);
        }
     }    
}
