/*
 * Single callback, taking no arguments and returning nothing, that implementers provide.
 */
package ncase.util;

public interface LocaleListener {

    void updateUILocale();

}
