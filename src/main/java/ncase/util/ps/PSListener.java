/*
 * Callbacks from PS: added data sources, then from the search thread the table count, per-table
 * result counts, running totals after each record, errors and a final summary.
 */
package ncase.util.ps;

import java.util.HashMap;

public interface PSListener {
    public void dataSourceAdded(String s);
    //Information about query:
    public void reportQuerySize(int size);
    public void reportUnitSize(int size);
    public void reportQueryUpdate(String maxDate, String minDate, String maxAge, String minAge,
                                  int m, int f, int o,
                                  int qSize, int imgSize);

    //Report any error:
    public void reportQueryError(String error);
    //-----------------
    public void reportQueryDone(HashMap modMap, HashMap dateMap, int[] ageGrp, int qlmSize);
}
