package ncase.util;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * PrintDriver class is an abstract interface to methods that do printing of java.awt graphics and Components.
 * The implementation is loaded by class name.
 *
 * @see	ncase.swing.ComponentPrint
 * @see ncase.swing.ComponentPrintJava15
 *
 */
public abstract class PrintDriver
{
	/**
	 * Return the ComponentPrint implementation matching the running jvm,
	 * or null if it cannot be loaded.
	 */
	public static PrintDriver getPrintDriver(){

		// Loaded by name, so neither implementation is needed to compile this class.
		try{
			Object driver = null;
			Class printDriverClass;

			if ( NCaseUI.jvmIsAtLeast(1.5) ){
				printDriverClass = Class.forName("ncase.swing.ComponentPrintJava15");
			}
			else{
				printDriverClass = Class.forName("ncase.swing.ComponentPrint");
			}

			Object instance = printDriverClass.newInstance();
			return (PrintDriver) instance;
		}

		catch (Exception e){
			// Any failure, including a loaded class that is not a PrintDriver, gives null.
			return null;
		}
	}
	/**
	 * Convienence method provides method chaining. 
	 */
	public static PrintDriver getPrintDriver(JComponent jc){
		PrintDriver driver = PrintDriver.getPrintDriver();
		// Returns null when no driver could be loaded, so callers must check.
		if ( null != driver ) driver.setPrintable(jc);
		return driver;
	}
	/** 
	 * set the thing to print. 
	 */
	public abstract void setPrintable(JComponent printable);

	/** 
	 * set the thing to print. 
	 */
	public abstract void setPrintable(BufferedImage printable);

	/** print the current set printable */
	public abstract void print();

	/** set whether printing extends to the page edges */
	public abstract void printToEdges(boolean onOff);

}
