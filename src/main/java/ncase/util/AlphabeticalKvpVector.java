/*
 * Keeps Kvp entries sorted by ascending key: each addition is inserted before the first larger
 * key, replaces an entry with an equal key, or is appended at the end.
 */
package ncase.util;

import java.util.Vector;

public class AlphabeticalKvpVector extends Vector 
{ public void addKvp(Kvp newKvp)
  { int s = size();
    
    for(int c=0; c< s; ++c)
    { 
      String key= ((Kvp)elementAt(c)).key;
      // compareTo is case-sensitive, so "Zeta" sorts before "alpha".
      int val = newKvp.key.compareTo(key);
      if (val < 0)
      { insertElementAt(newKvp,c);
        return;
      }
      else if (val == 0)
      { setElementAt(newKvp,c);  // if the keys match then overwrite
        return;
      }
    }
    addElement(newKvp);
  }
  
    public void addKvp(String key, Object val)
  { addKvp(new Kvp(key, val));
  }
}
