package ncase.util;

/**
 * <P>A KeyValuePair (KvP) store interface.
 * <P>This is for an object that keeps Name=>Value pairs in
 * a Hashtable or similar.
 */
public interface KvpStore {
  /**
   * Returns a String representation of the data under the given key, or
   * null.
   */
  public String getString(String key);

  /**
   * Returns a String representation of the data under the given key, or
   * the defaultValue provided.
   */
  public String getString(String key, String defaultValue);
}
