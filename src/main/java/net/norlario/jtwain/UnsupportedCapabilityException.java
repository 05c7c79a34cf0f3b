package net.norlario.jtwain;

/**
 * This class is used to signal an error when trying to set a capability on the
 *  scanner unit. If a particular functionality is not supported on the unit, it will throw
 *  an UnsupportedCapabilityException.
 *
 */
public class UnsupportedCapabilityException extends Exception {

  /**
   * Carries no message, so the type alone tells the caller that the unit lacks the capability.
   */
  public UnsupportedCapabilityException() {
    super();
  }

}
