/*
 * Orders DataSourceView objects by their data source's name using String.compareTo, so the order
 * is case-sensitive. The reverse flag swaps the two operands to give descending order.
 */
package ncase.query;

import java.util.Comparator;

/*
**
** Queryタブのソースを名前順・逆順に並べ替えるための比較用オブジェクトクラス
**
*/

public class DataSourceNameAlpheticalOrder implements Comparator
{
    private boolean mReverse = false;

    public DataSourceNameAlpheticalOrder()
    {
        this(false);
    }

    public DataSourceNameAlpheticalOrder(boolean reverse)
    {
        mReverse = reverse;
    }
  
    /**
     * Casts both arguments, so any element that is not a DataSourceView throws ClassCastException
     * during sorting.
     */
    public int compare(Object o1, Object o2)
    {
        return compare((DataSourceView)o1,(DataSourceView)o2);
    }

    public int compare(DataSourceView ds1, DataSourceView ds2)
    {
        if(!mReverse)
        {
            return ds1.getDataSource().name.compareTo(ds2.getDataSource().name);
        }
        else
        {
            return ds2.getDataSource().name.compareTo(ds1.getDataSource().name);
        }        
    }
}
