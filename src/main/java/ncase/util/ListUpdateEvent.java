/*
 * Bundles a source object, a details vector and a query-result vector describing a list update;
 * the constructor keeps the given references and getters return them.
 */
package ncase.util;

import java.util.Vector;

public class ListUpdateEvent {

    private Vector details;

    private Vector queryResult;

    private Object src;

    public ListUpdateEvent(Object o, Vector details, Vector queryResult) {
        src = o;
        this.details = details;
        this.queryResult = queryResult;
    }

    public Object getSource() {
        return src;
    }

    public Vector getDetails() {
        return details;
    }

    public Vector getResult() {
        return queryResult;
    }
}
