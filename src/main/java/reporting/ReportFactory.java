package reporting;

import com.jaltetia.client.report.Report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.util.NCaseUI;

import reporting.util.ReportStub;

/**
 * <p>Find the Report classes available to this application.</p>
 * 
 * <p>Reports
 * are instantiated through the use of Stubs. The stubs are lightweight
 * versions of the Report class that supply enough functionality for the
 * reporting mechanism to function without the need to instantiate many large
 * objects until they are needed. ReportStub can instantiate the actual report
 * class as well as filter and search capabilities for the Report list.</p>
 * 
 * <p>ReportFactory uses the Resources mechanism to locate report classes.</p>
 * 
 * The following entry allows a TemplatedReport with a particular template,
 * and a CardiacPerfusionReport with a different template
 * from location x:
 * 
 <pre>
 Report[0].stub=reporting.reports.stubs.TemplatedReportStub
 Report[0].resources=file:/x/template1.xml
 Report[1].stub=reporting.reports.stubs.CardiacPerfusionReportStub
 Report[1].resources=file:/x/template2.xml
 </pre>
 */
public class ReportFactory {

      /** Store the singleton */
      private static ReportFactory singleton = null;
      
      /** Store the Report stubs. */
      private Hashtable mReportStubs = new Hashtable();
      
      /**
       * Return the List of Report classes. This is the translation of a Resource String
       * containing details of a Report Class.
       * @param modality APP modality
       * @param area APP area of body
       * @param withDefaults whether to include each stub's default reports
       * @return Resource names
       */
      public String[] getReportList(String modality, String area, boolean withDefaults) {
            // Throws NullPointerException on a null modality; upper-casing means stubs must list
            // modalities in upper case.
            modality = modality.toUpperCase();
            ArrayList l = new ArrayList();
            Enumeration e = mReportStubs.keys();
            ReportStub stub;
            String[] reports = null;
            while(e.hasMoreElements()) {
            	// Hashtable key order is unspecified, so the returned list has no guaranteed order
            	// between stubs.
            	stub = (ReportStub)mReportStubs.get(e.nextElement());
            	l.addAll(Arrays.asList(getReportListFromStub(stub, modality, area)));
            	if(withDefaults) {
            		// handle any default Reports
            		reports = stub.getDefaultReports();
            		// Entries are prefixed in the array the stub returned, so the stub sees the
            		// change if it hands back its own array.
            		for(int i = 0; i < reports.length; ++i)
            			reports[i] = stub.getStubPrefix() + "." + reports[i];
            		l.addAll(Arrays.asList(reports));
            	}
            }
            // Each entry is "prefix.name", e.g. "Templated.basic", the form getInstance and
            // getReportTitle take.
            return (String[])l.toArray(new String[l.size()]);
      }
      
      private String[] getReportListFromStub(ReportStub stub, String modality, String area) {
    	  if(null != stub) {
    		  // A comma list such as "NM,CT" matches a stub that accepts any one of those
    		  // modalities.
    		  String[] stubModalities = getSplitList(modality, ",");
    		  
    		  if(compareLists(stub.getModalities(), stubModalities)) {
    			  String[] reports = stub.getReportList(modality, area);
    			  for(int j = 0; j < reports.length; ++j)
    				  reports[j] = stub.getStubPrefix() + "." + reports[j];
            		return reports;
            	}
            }
          return new String[0];
    }
  
      public String[] getReportList(String modality, String area) {
    	   return getReportList(modality, area, false);
      }

      /*
       * Check whether two lists have at least one item in common. Return true if they do. This is
       * used by getReportListFromStub and will return true if either of the Strings is an asterix or if there is
       * at least one String in both sets.
       */
      private boolean compareLists(String[] list1, String[] list2) {
            // Either side holding "*" matches anything, but an empty list on either side never
            // matches.
            for (int i = 0; i < list1.length; i++)
                  for (int j = 0; j < list2.length; j++)
                        if (list1[i].equals(list2[j]) || list1[i].equals("*") || list2[j].equals("*"))
                              return true;
            return false;
      }
      
      public String[] getReportTitles(String[] reportNames) {
    	  String[] titles = new String[reportNames.length];
    	  for(int i = 0; i < titles.length; ++i)
    		  titles[i] = getReportTitle(reportNames[i]);
    	  return titles;
      }

      public String getReportTitle(String reportName) {
    	  // Splits at the first dot, so report names may contain dots but stub prefixes may not; a
    	  // name with no dot throws StringIndexOutOfBoundsException.
    	  String rep = reportName.substring(0, reportName.indexOf('.'));
    	  ReportStub rs = (ReportStub)mReportStubs.get(rep);
    	  if(null != rs)
    		  return rs.getReportTitle(reportName.substring(reportName.indexOf('.')+1));
    	  // An unknown prefix falls back to the raw id as its title.
    	  return reportName;
      }

      /**
       * Return an instance of the Report class contained in the Resource
       * represented by the supplied String.
       * 
       * @param reportID
       *            ID
       * @return The instantiated Report.
       */
      public Report getInstance(String reportID) {
    	 // Same "prefix.name" split as getReportTitle; null is returned, not thrown, when the
    	 // prefix has no stub.
    	 String stubName = reportID.substring(0, reportID.indexOf("."));
         ReportStub rs = (ReportStub)mReportStubs.get(stubName);
         if(null != rs)
        	 return rs.getInstance(reportID.substring(reportID.indexOf(".")+1));
    	NCaseUI.trace(getClass().getName(), "Report not found. " + reportID, 2);
        return null;
      }
      
      /**
       * Lazy and unsynchronized, so two threads calling at once can each build a factory.
       */
      public static ReportFactory getInstance() {
    	  if(null == singleton)
    		  singleton = new ReportFactory();
    	  return singleton;
      }
      
      private ReportFactory() {
	    	try {
	    		// An IOException leaves the factory alive with whatever stubs were registered
	    		// before it.
	    		findReports();
	    	} catch(IOException ioe) {
		    	NCaseUI.trace(getClass().getName(), ioe.getMessage() + " : Cannot build report list.", 3);
		    }
      }

      /**
       * Populate the list of Report stubs from the default entry and the
       * indexed Report[n] entries.
       * 
       * @throws IOException
       */
      private void findReports() throws IOException {
    	  //set up some defaults first
    	  String stub = NCaseUI.getString("Report.stub", "reporting.reports.stubs.TemplatedReportStub");
    	  String resources = NCaseUI.getString("Report.resources", "$SERVER/template.xml");
    	  String res = NCaseUI.resolve(resources);
    	  // A resolved path starting with "null/" means the placeholder did not resolve, so the
    	  // unresolved string is kept.
    	  if(!res.startsWith("null/"))
    		  resources = res;
    	  
    	  ReportStub rt = testClass(stub);
          if (null != rt) {
          	// Stubs are keyed by prefix, so a later entry with the same prefix replaces an earlier
          	// one, the default included.
          	mReportStubs.put(rt.getStubPrefix(), rt);
          	// The stub is registered before its resources are set; both happen here before the
          	// constructor returns.
          	rt.setResources(resources);
          }
          
          //now set up the other stubs
          int n = NCaseUI.getVectorSize("Report", "stub");
          for(int i = 0; i < n; ++i) {
        	  // Entries are read by index 0 to n-1, so a gap in the numbering hides later entries.
        	  stub = NCaseUI.getString("Report[" + i + "].stub");
        	  resources = NCaseUI.getString("Report[" + i + "].resources");
        	  rt = testClass(stub);
        	  if(null != rt) {
        		  mReportStubs.put(rt.getStubPrefix(), rt);
        		  rt.setResources(resources);
        	  }
          }
      }
      
      private ReportStub testClass(String stubClass) {
    	  ReportStub rt = null;
    	  try {
    		  // Requires a public no-argument constructor; a class that is not a ReportStub is
    		  // silently skipped.
    		  Object o = Class.forName(stubClass).newInstance();
    		  if(!(o instanceof ReportStub))
    			  return null;
    		  rt = (ReportStub)o;
    	  } catch(ClassNotFoundException cnfe) {
    		  NCaseUI.trace(getClass().getName(), cnfe.getMessage() + ": Could not find a report stub.", 3);
    		  return null;
    	  } catch(InstantiationException ie) {
    		  NCaseUI.trace(getClass().getName(), ie.getMessage() + ": Could not instantiate a report stub.", 3);
    		  return null;
    	  } catch(IllegalAccessException iae) {
    		  // Access failures return null without a trace, unlike the other failures.
    		  return null;
    	  }
    	return rt;
      }
      
      public static void main(String[] args) {
    	  NCaseUI.addProperty("Report[0].stub", "reporting.reports.stubs.TemplatedReport");
    	  NCaseUI.addProperty("Report[0].resources", "file:/C:/Documents and Settings/Administrator/workspace/Reporting/template.xml");
    	  NCaseUI.addProperty("Report[1].stub", "reporting.reports.stubs.CardiacNMReport");
    	  
		//Obtain the report list for a particular area and modality.
		String[] reportList = ReportFactory.getInstance().getReportList("NM", "cardiac");
		for(int i = 0; i < reportList.length; ++i)
			System.out.println(reportList[i]);
      }
      
      private String[] getSplitList(String in, String splitToken) {
    	  String[] results;
    	  // A token at index 0 is not split, so ",NM" stays one entry; an input with no token
    	  // gives a one-element array.
    	  if(in.indexOf(splitToken) > 0)
    		  results = in.split(splitToken);
    	  else {
    		  results = new String[1];
    		  results[0] = in;
    	  }
		return results;
	}
}
