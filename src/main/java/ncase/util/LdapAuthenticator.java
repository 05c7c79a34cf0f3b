package ncase.util;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/***********************************************************************
**
** Utility class that provides access to Windows Active Directory
**   Authentication check for application group membership.
**
***********************************************************************/
public class LdapAuthenticator {

    /**
     * Shared by every caller and every thread. Each failing step overwrites it, so it holds only
     * the most recent failure until getErrString() clears it.
     */
    private static String errString = "";

    /***********************************************************************
     ** Checks the user's credentials and membership of the given group.
     ***********************************************************************/
    public static boolean isValidUser(String serverURL, String domain, String userName, String password, String group) {
     
        // A null context ends the check here. No group lookup is attempted without a bound
        // connection.
        DirContext ctx = getInitialContext(serverURL, domain, userName, password);
        // --- Context is null if the connection or authentication failed.
		if(null == ctx)
            return(false);
        
        String groupDN = getGroupDN(ctx, group, domain);
        // If the group search finds nothing, finds more than one match or fails, the raw group
        // name is compared instead. It will then only match a memberOf value that is exactly that
        // string.
        if(groupDN == null) {
            System.out.println("LdapAuthenticator: group=" + group + " has no Distinguished Name:" + errString);
            groupDN = group;
        }
        
        // A failed user search falls back to the plain user name. getAttributes() is then called
        // with that name as the entry name.
        String userDN = getUserDN(ctx, userName, domain);
        if(userDN == null) {
            System.out.println("LdapAuthenticator: user=" + userName + " has no Distinguished Name:" + errString);
            userDN = userName;
        }
        
        boolean valid = isUserInGroup(ctx, userDN, groupDN);

        // The context is closed on every path that got this far, whether or not the membership
        // check succeeded.
        try {
            ctx.close();
        } catch(javax.naming.NamingException e0) {
            System.out.println("naming exception:" + e0);
        }
        
        return( valid) ;
    }
    
    /***********************************************************************
     ** Return marked error condition and clear it.
     ***********************************************************************/
    public static String getErrString() {
        // Makes a copy before clearing, so the caller keeps the message after the shared field is
        // reset.
        String e = "" + errString;
        errString = "";
        return e;
    }
        
    private static boolean isUserInGroup(DirContext ctx, String user, String group) {
        String[] returnAttribs = { "memberOf" };
        Attributes attribs = null;
        
        try {
            attribs = ctx.getAttributes(user, returnAttribs);
        } catch(NamingException e) {
            errString = "Error getting user attributes";
            return(false);
        }
        
        Attribute att = attribs.get("memberOf");
        
        if(null==att) {
            errString = "User not in authorised group";
            return(false);
        }
        
        // Loop over each group user belongs to.
        for (int j = 0; j < att.size(); j++) {
            String currentGroup = "";

            try {
                currentGroup = (String) att.get(j);
            } catch(NamingException ne) {
                errString = "Error reading group list from user attributes.";
                return(false);
            }
            
            // The comparison is exact and case sensitive against each memberOf value. A DN that
            // differs only in letter case does not match.
            if(currentGroup.equals(group))
                return(true);
        }

        // Reached only when memberOf exists but none of its values matched.
        errString = "User not in authorised group";
        
        return(false);
    }

    /*******************************************************************************
    ** Get a connection and authenticate the users credentials to the domain.
    **
    ** returns null if credentials are invalid.
    ** URL is something like:  "ldap://ldap.example:389"
    ********************************************************************************/
     private static DirContext getInitialContext(String serverURL, String domain, String userName, String password) {

        DirContext ctx = null;
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, serverURL);
        // if single ID/PASSWORD used to log into System then use that.
        if(NCaseUI.getBoolean("Login.singleSignOn")) {
            // With single sign-on, the bind uses the configured service account and not the user's
            // own credentials. No user password is checked on this path.
            env.put(Context.SECURITY_PRINCIPAL, NCaseUI.getString("LDAP.securityPrincipal", "cn=administrator,cn=users,dc=corp,dc=example"));
            env.put(Context.SECURITY_CREDENTIALS, NCaseUI.getString("LDAP.credentials", "CHANGE_ME"));
        
        } else {
            // A simple bind without a password is an unauthenticated bind and proves nothing.
            if(password == null || password.length() == 0) {
                errString = "authentication error no password given";
                return(null);
            }
            // Only this branch sets simple authentication. The single sign-on branch leaves the
            // mechanism to the provider's default.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, getPrincipal(userName, domain));
            env.put(Context.SECURITY_CREDENTIALS, password);
        }

        try {
            // The bind happens while the context is constructed. Failures are recorded in
            // errString and null is returned.
            ctx = new InitialDirContext(env);

        } catch(CommunicationException ce) {
            errString = "communications error " + ce.getMessage();  // problem connecting to server
        } catch(AuthenticationException ae) {
            errString = "authentication error " + ae.getMessage();   // typically the user failed to sign in.
        } catch(NamingException ne) {
            errString = "naming error " + ne.getMessage();
        }

        return(ctx);
     }
     
    /********************************************************
    ** Returns the principal used to sign in: the plain user name, or
    ** [name]@[domain] when LDAP.principalIsEmailAddress is set (default).
    *********************************************************/
     private static String getPrincipal(String name, String domain) {
        // With single sign-on the bare name is returned, and LDAP.principalIsEmailAddress is
        // ignored.
        if(NCaseUI.getBoolean("Login.singleSignOn")) {
            return(name);
        } else if(NCaseUI.getBoolean("LDAP.principalIsEmailAddress", true)) {
           return( name + "@" + domain);
        }
        return(name);
     }
     
    /********************************************************
    ** Converts a domain name into a Domain Distinguished Name,
    ** so corp.example becomes DC=corp,DC=example
    ********************************************************/
     private static String getDomainDN(String domain) {
         String edged = "";
         // Splits on literal dots, so "corp.example" becomes the elements "corp" and "example". An
         // empty domain yields the single element "", which gives "DC=".
         String[] elems = domain.split("\\.");
         StringBuffer dnBuffer = new StringBuffer();
         
         for(int i=0; i< elems.length;i++) {
             if(i > 0)
                 dnBuffer.append(",");
             dnBuffer.append("DC=");
             dnBuffer.append(elems[i]);
         }
         
         edged =new String(dnBuffer);
         return(edged);
     }

    /********************************************************
    ** Escapes the characters that have a special meaning in an LDAP search filter.
    ********************************************************/
     private static String escapeFilter(String value) {
         if(value == null)
             return(null);
         StringBuffer buffer = new StringBuffer();
         for(int i = 0; i < value.length(); i++) {
             char c = value.charAt(i);
             // Each character that is special in a search filter is replaced by a backslash and
             // its two hex digits, so "a*b" becomes "a\2ab".
             switch(c) {
                 case '\\': buffer.append("\\5c"); break;
                 case '*':  buffer.append("\\2a"); break;
                 case '(':  buffer.append("\\28"); break;
                 case ')':  buffer.append("\\29"); break;
                 case '\0': buffer.append("\\00"); break;
                 default:   buffer.append(c);
             }
         }
         return(buffer.toString());
     }

    /*******************************************************************************
    ** PRE: Already connected to domain for Authentication get the User's
    **  unique distinguishedName DN (e.g. "CN=Some User,OU=Some Unit,... "); 
    ** POST: Context is unchanged.
    ** returns null if user account not found.
    ********************************************************************************/
     private static String getUserDN(DirContext ctx, String userName, String domain) {
         try {
         String nameField = NCaseUI.getString("LDAP.userNameField", "userPrincipalName");
         String userClass = NCaseUI.getString("LDAP.userClass", "person");
         SearchControls cons = new SearchControls();
         String distinguishedName = null;
         
         // Specify what returns from search. 
         String[] attrIDs = { "distinguishedName" }; 
         cons.setReturningAttributes(attrIDs); 
         // Search the whole subtree below the search base.
         cons.setSearchScope(SearchControls.SUBTREE_SCOPE); 

         // Get a unique principal name (default is email address) 
         String ldapFilter = "(&(" + nameField + "=" + escapeFilter(getPrincipal(userName, domain)) + ")(objectClass=" + userClass + "))";
            // LDAP.searchDomain overrides the search base. The DC form of the domain is used only
            // as its default.
            NamingEnumeration answer = ctx.search(NCaseUI.getString("LDAP.searchDomain", getDomainDN(domain)), ldapFilter, cons);
         
             if(answer == null) {
                 errString = "Get Distinguished Name - null Result";
                 return(null);
             }

             Attributes attrs  = null;
             // If the search returns no match, attrs stays null. The next line then throws, the
             // generic Exception handler records it, and null is returned.
             if (answer.hasMoreElements())
                 attrs = ((SearchResult) answer.nextElement()).getAttributes();

             // The first match wins. Any further matches are only logged below and do not cause a
             // failure.
             distinguishedName = (String) attrs.get("distinguishedName").get();

             // Check for non unique principal names. 
             while (answer.hasMoreElements()) {
                Attributes attribs1   = ((SearchResult) answer.nextElement()).getAttributes();
                String DN1            = (String) attribs1.get("distinguishedName").get();
                System.out.println("Warning: Non unique principal name " + getPrincipal(userName, domain) + "=" + DN1);
             }

             return (distinguishedName);

          } catch(CommunicationException ce) {
            errString = "communications error " + ce.getMessage();  // problem connecting to server
          } catch(AuthenticationException ae) {
            errString = "authentication error " + ae.getMessage();   // typically the user failed to sign in.
          } catch(NamingException ne) {
            errString = "naming error " + ne.getMessage();
          } catch(Exception e) {
            errString = "Exception error " + e.getMessage();
          }
          
          return (null);
     }
     
     
    /*******************************************************************************
    ** PRE: Already connected to domain for Authentication get the Group unique distinguishedName DN (e.g. "CN=Group Name,OU=... "); 
    ** POST: Context is unchanged.
    ** returns null if group account not found.
    ********************************************************************************/
     private static String getGroupDN(DirContext ctx, String group, String domain) {
         SearchControls cons = new SearchControls();
         String distinguishedName = null;
         
         // Specify what returns from search. 
         String[] attrIDs = { "distinguishedName" }; 
         cons.setReturningAttributes(attrIDs); 
         // Search the whole subtree below the search base.
         cons.setSearchScope(SearchControls.SUBTREE_SCOPE); 

         // Get a unique Group name 
         String ldapFilter = "(&(name=" + escapeFilter(group) +  ")(objectClass=group))";

         try {
            // Unlike getUserDN, this search always uses the DC form of the domain as its base and
            // ignores LDAP.searchDomain.
            NamingEnumeration answer = ctx.search(getDomainDN(domain), ldapFilter, cons);

             Attributes attrs  = null;

             if (answer.hasMoreElements())
                attrs = ((SearchResult) answer.nextElement()).getAttributes();

             // Duplicate group names are rejected outright, unlike duplicate users, which only
             // trigger a warning.
             if (answer.hasMoreElements()) {
                 errString = "Non unique group name " + group;
                 return(null);
             }

             // If there is no match, attrs is null here. The resulting exception is caught and
             // null is returned.
             distinguishedName = (String) attrs.get("distinguishedName").get();

          } catch(CommunicationException ce) {
            errString = "communications error " + ce.getMessage();  // problem connecting to server
          } catch(AuthenticationException ae) {
            errString = "authentication error " + ae.getMessage();   // typically the user failed to sign in.
          } catch(NamingException ne) {
            errString = "naming error " + ne.getMessage();
          } catch(Exception e) {
            errString = "Exception error " + e.getMessage();
          }
          
          return (distinguishedName);
     }

     /***************************************************************************************
     ** Returns "admin" or "default" depending on the groups the user belongs to,
     ** or null if the user is in neither group or the lookup failed.
     ** The group names come from LDAP.adminGroup and LDAP.defaultGroup.
     ********************************************************************************/
    public static String getUserGroup(String serverURL, String domain, String username, String password) {
        String userGroup = null;
        
        DirContext ctx = getInitialContext(serverURL, domain, username, password);
        if(null == ctx) {
           errString = "No context";
           return(null);
        }
        try {
        
        // --- Return the full Distinguished Name of the user
        String user = getUserDN(ctx, username, domain);
        if(user == null) {
            errString = "No Distinguished Name for " + username;
            return(null);        } 
        
        // Specify the attributes to return
        String[] returnAttribs = { "memberOf" };
        Attributes attribs     = null;
        
        try {
            attribs = ctx.getAttributes(user, returnAttribs);
        } catch(Exception e) {
            errString = "Error getting user attributes:" + e;
            return(null);
        }
        Attribute att = attribs.get("memberOf");
        
        if(null==att) {
            errString = "User not in any group";
            return(null);
        }
        
        // Loop over each group user belongs to.
        String currentGroup = null;

        // Groups are checked in memberOf order. A value matching the admin name decides the
        // result at once; one matching the default name gives "default" unless a later value
        // matches the admin name, so the order of the memberOf values does not change the role.
        for (int j = 0; j < att.size(); j++) {
            
            try {
                currentGroup = (String) att.get(j);
            } catch(Exception e) {
                errString = "Error reading group list from user attributes.";
                return(null);
            }

            // This is a substring test against the full DN, so it also matches groups whose names
            // merely contain the configured name. The admin test comes before the default test
            // within each value. That order matters because the default name "App_JalteTia" is a
            // substring of the admin default "App_JalteTia_Admin".
            if(currentGroup.indexOf(NCaseUI.getString("LDAP.adminGroup", "App_JalteTia_Admin")) >= 0) {
                userGroup = "admin";
                break;
            }
            if(currentGroup.indexOf(NCaseUI.getString("LDAP.defaultGroup", "App_JalteTia")) >= 0) {
                userGroup = "default";
            }
        }
         
        return(userGroup);
        } finally {
            try {
                ctx.close();
            } catch(NamingException e0) {
                System.out.println("naming exception:" + e0);
            }
        }
    }

}
