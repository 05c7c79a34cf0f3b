/*
 * Fetches the template names from LTM and prints them to standard output, or prints a notice when
 * none are returned.
 */
package ncase.util.letterManager.swing;

import com.ralvovio.LTM;

public class TemplateList 
{
	public TemplateList()
	{
		 	 //This calls LTM to retrieve the list of templates.
		 String[] tempList = LTM.newInstance().getTemplateList(); 
		 
		 if(tempList != null)
		 
		 {
		 		 
			for(int i=0; i < tempList.length; i++)
			{
				System.out.println("Number of templates = " +tempList.length);
				System.out.println("Template " + i + ": " + tempList[i]);  
			}
		}
		else
		{
			System.out.println("No templates defined");
		}
	}
}
