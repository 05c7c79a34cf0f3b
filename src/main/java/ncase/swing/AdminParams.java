package ncase.swing;

import java.util.ArrayList;

import ncase.util.MasterServer;

/**
 * Encapsulates a set of generic Admin console parameters.
 */
public class AdminParams {
    /**
     * Defaults: an empty version extension, an empty search path, and no timestamps.
     */
    String ncaseVersionExt = "";
    ArrayList searchPath = new ArrayList();
    MasterServer masterServer;
    boolean useTimestamps = false;
    InstallDir installDir;
    
    /**
     * Alternative NCASE version, can be empty.
     */
    public void setNcaseVersionExt( String ncaseVersionExt) { 
        this.ncaseVersionExt = ncaseVersionExt; 
    }

    public String getNcaseVersionExt() { return ncaseVersionExt; }
    
    /**
     * Alternative user deployment paths.
     */
    public void setSearchPath( ArrayList searchPath) { 
        // Keeps the caller's list itself, so later changes to that list show through here.
        this.searchPath = searchPath;
    }

    public ArrayList getSearchPath() { return searchPath; }

    /**
     * Remote master server, may possibly be null.
     */
    public void setMasterServer( MasterServer masterServer) {
        this.masterServer = masterServer;
    }
    
    public MasterServer getMasterServer() { return masterServer; }

    /**
     * Whether to use timestamps.
     */
     public boolean getUseTimestamps() { return useTimestamps; } 

     public void setUseTimestamps( boolean useTimestamps ) {
       this.useTimestamps = useTimestamps;
     }

    /**
     * Installation directory.
     */
    public InstallDir getInstallDir() { return installDir; }
    
    public void setInstallDir( InstallDir dir) { installDir = dir; }
    
}
