/*
 * An empty interface type, accepted by LetterParser's static listener list.
 */
package com.lt.xml;

public interface LetterParserListener {
}
