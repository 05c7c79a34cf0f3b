/*
 * Lays out the timed events of one diary day so overlapping events share the width side by side.
 * Events are added or moved by id, then grouped into clusters: sorted, merged time spans of events
 * that touch or overlap. Each event is given a column inside its cluster, and its box is sized
 * from the cluster's column count and the nearest neighbouring columns. Column counts and column
 * indexes are cached and cleared whenever clusters change. One shared renderer is configured per
 * event for drawing and hit-testing, while findItemOnPage repeats the same geometry to return an
 * event's key/value pairs.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import ncase.swing.MouseHandler;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DiaryDayModel
{
  public DiaryDayModel()
  {

  }

  /**
   * Shortest duration, in the same time units as start, that addItem stores; a 3-unit event is
   * stored as 10 units long.
   */
  public static final int MINIMUM_EVENT_DURATION = 10;

  //Hashtable - key= Event ID, Value = DayItem
  private Hashtable dayItems = new Hashtable();
  //Vector - list of DayItems
  private Vector    dayList  = new Vector();
  /**
   * When true, the column count is the cluster's member count; otherwise it is the highest column
   * index in the cluster plus one. Nothing in this class sets it.
   */
  private boolean   maxOccupancyModel = false;
  /**
   * Per-cluster cache of getMaxOccupancy results, keyed by Cluster object identity.
   */
  private Hashtable occupancy = new Hashtable();
  /**
   * Cache of getOccupancyIndex results keyed by the string "index,start,end", for example
   * "2,615,660".
   */
  private Hashtable occupancyIndex = new Hashtable();
  private String    iconField = null;
  /**
   * Clusters kept ordered by start time: addCluster inserts in order and joinOverLappingClusters
   * merges neighbours.
   */
  private Vector    clusters = new Vector();

  /**
   * The single renderer that getItemRenderer reconfigures for every event, so its state reflects
   * whichever event was configured last.
   */
  private DiaryItemRenderer renderer;

  public void setDiaryItemRenderer(DiaryItemRenderer ir)
  {
    renderer  = ir;
  }

  /**
   * Negative start or duration is logged and ignored. Reusing an id replaces the stored item in
   * place, keeping its position in dayList; that position drives column assignment. The time span
   * then either starts a new cluster or widens the cluster it touches, and the clusters are
   * re-merged.
   */
  public void addItem(Object id, Object value, int start ,int duration)
  {
    if(start<0||duration<0)
    {
      NCaseUI.trace("DiaryDayModel","addItem -ve times are not allowed "+start+" or "+duration, 3);
      return;
    }
    if(duration<MINIMUM_EVENT_DURATION)duration=MINIMUM_EVENT_DURATION;
    DayItem i = new DayItem(id,value,start,duration);
    dayItems.put(id,i);
    int index;
    if((index=dayListIndexOf(id))>=0)
      dayList.setElementAt(i,index);
    else
      dayList.addElement(i);

    if(getCluster(start,duration) == null)
    {
      addCluster(start,duration);
    }
    else
    {
      extendCluster(start,duration);
      joinOverLappingClusters();
    }
  }
  /**
   * Walks from the last cluster backwards, folding each cluster into its predecessor when the
   * predecessor's end reaches its start, so a chain of three touching clusters collapses into one
   * in a single pass. The caches are cleared because cluster objects and spans have changed.
   */
  private void joinOverLappingClusters()
  {
    for(int c = clusters.size()-1;c>=1;c--)
    {
      Cluster c1 = (Cluster)clusters.elementAt(c);
      Cluster c2 = (Cluster)clusters.elementAt(c-1);

      if(c2.getEnd()>=c1.getStart())
      {
        // The merged cluster keeps the later of the two ends, so c2 never shrinks.
        c2.setEnd(Math.max(c2.getEnd(),c1.getEnd()));
        c2.addMembers(c1.size());
        clusters.removeElementAt(c);
       }
    }
    occupancy.clear();
    occupancyIndex.clear();
  }
  /**
   * A time span [startTime, endTime) with a count of events added to it. The constructor counts
   * the first event, so a new cluster has size 1.
   */
  private class Cluster
  {
    public Cluster(int start, int duration)
    {
      startTime = start;
      endTime   = start + duration;
      members ++;
    }
    private int startTime;
    private int endTime;
    private int members;

    public int getStart(){return startTime;};
    public void setStart(int i){startTime=i;}
    public int getEnd(){return endTime;};
    public void setEnd(int i){endTime=i;}
    public void addMember(){members++;}
    public void addMembers(int i){members=members+i;}
    public int size(){return members;}
  }
  /**
   * Inserts before the first cluster with a later start, keeping the list sorted. A start equal to
   * an existing cluster's start goes after it.
   */
  private void addCluster(int start, int duration)
  {
    Cluster c1 = new Cluster(start,duration);
    for(int c=0; c< clusters.size();c++)
    {
      Cluster c2 = (Cluster)clusters.elementAt(c);
      if(start < c2.getStart())
      {
        clusters.insertElementAt(c1,c);
        return;
      }
    }
    clusters.addElement(c1);
  }
  /**
   * Returns the first cluster the span [start, start+duration] overlaps: the start falls inside
   * it, the end falls inside it, or the span covers it. The end test uses >=, so an event 30–60
   * matches a cluster starting at 60.
   */
  private Cluster getCluster(int start, int duration)
  {
    for(int c=0; c< clusters.size();c++)
    {
      Cluster c1 = (Cluster)clusters.elementAt(c);
      if((start>=c1.getStart()&&start<c1.getEnd())                          ||
         (start+duration>=c1.getStart()&&start+duration<c1.getEnd())        ||
         (start<c1.getStart()&& start+duration>=c1.getEnd())
         )
        {
          return c1;
        }
    }
    return null;
  }
  /**
   * Caches are cleared first because the cluster's span is about to change.
   */
  private void extendCluster(int start, int duration)
  {
    occupancy.clear();
    occupancyIndex.clear();

    Cluster c = getCluster(start,duration);
    if(c!=null)
    {
      if(start<c.getStart())c.setStart(start);
      if(start+duration>c.getEnd())c.setEnd(start + duration);
      c.addMember();
    }
    else System.out.println ("DiaryDayModel extend cluster not found!");
  }
  /**
   * Computes the cluster's column count as one more than the highest column index of any event in
   * the cluster, with a minimum of 1. The result is cached per cluster until the next cluster
   * change.
   */
  public int getMaxOccupancy(Cluster c)
  {
    Integer count = (Integer)occupancy.get(c);
    if(count!=null)return count.intValue();
    int max=1;

    for(int d1=0;d1<dayItems.size();d1++)
    {
      DayItem item = (DayItem)dayList.elementAt(d1);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();
      Cluster c1   = getCluster(start,duration);
      if(c1==c)
      {
        int occupant = getOccupancyIndex(dayList,d1,start,end)+1;
        if(occupant>max)max = occupant;
      }
    }
    occupancy.put(c,new Integer(max));
    return max;
  }

  public int getSize(){return dayItems.size();}


  /**
   * Finds the first event whose data holds a "Study UID" key whose value equals key. It configures
   * the shared renderer for that event and returns a clone, so the caller's copy is unaffected by
   * later configuration. Only the first "Study UID" entry of each event is compared. Any
   * exception, including a renderer that is not a DiaryItem, gives null.
   */
  public DiaryItemRenderer makeItemRenderer(
                             String key,
                             Rectangle bounds,
                             int topOfPage,
                             double minutesToPixelRatio
                            )
  {
    if(key==null)return null;
    try
    {
      for(int i=0;i<dayList.size();i++)
      {
        DayItem item = (DayItem)dayList.elementAt(i);
        Object  obj  = item.getData();
        if(obj instanceof Hashtable)
        {
          Hashtable table = (Hashtable) obj;
          Object keys = table.get("keys");
          Object vals = table.get("values");

          if(keys!=null && vals!=null)
          {
            String[] _keys    = (String[]) keys;
            String[] _vals    = (String[]) vals;

            for(int k=0;k<_keys.length;k++)
            {
              if("Study UID".equals(_keys[k]))
              {
                if(key.equals(_vals[k]))
                {
                  DiaryItem di = (DiaryItem)getItemRenderer(i,bounds,topOfPage,minutesToPixelRatio);
                  if(di!=null)di = (DiaryItem)di.clone();
                  return di;
                }
                else
                  break;
              }
            }
          }
        }
      }
    }
    catch(Exception e)
    {
    }
    return null;
  }

  /**
   * Positions the shared renderer for the event at index and loads its data. y and h scale minutes
   * by minutesToPixelRatio from topOfPage: start 540, top 480 and ratio 2 give y = bounds.y+120,
   * and duration 30 gives h = 60. Exceptions are swallowed, and the renderer is returned however
   * far configuration got.
   */
  public DiaryItemRenderer getItemRenderer(
                             int index,
                             Rectangle bounds,
                             int topOfPage,
                             double minutesToPixelRatio
                           )
  {
    if(renderer==null)return null;
    try
    {
      DayItem item = (DayItem)dayList.elementAt(index);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();

      int x,y,w,h;
      x           = bounds.x+5;
      y           = bounds.y+((int) ((start - topOfPage)* minutesToPixelRatio));
      h           = ((int) (duration * minutesToPixelRatio));
      w           = bounds.width-(bounds.x+10);
      int maxOccupancy=1;

      Cluster c1   = getCluster(start,duration);
      if(maxOccupancyModel)
      {
        if(c1!=null && c1.size()>maxOccupancy)
          maxOccupancy = c1.size();
      }
      else
        maxOccupancy = getMaxOccupancy(c1);

      // The usable width is split evenly into columns. With bounds.x 0, width 410 and 2 columns, w
      // is 200, and column 1 starts at x = 5+200 = 205.
      w            = (bounds.width-(bounds.x+10))/maxOccupancy;
      int occupant = getOccupancyIndex(dayList,index,start,end);
      x            = x + occupant*w;
      int offset   = getOffsetToNextOccupant(dayList,index,occupant,start,end);
      // With no overlapping event in a higher column to the right, the box stretches to the right
      // edge: 410-(205+5) = 200.
      if(offset<=0 )
      {
        bounds= new Rectangle(x, y, bounds.width-(x+5),h);
      }
      else
      {
        int offset2= getOffsetToLastOccupant(dayList,index,occupant,start,end);
        // With no overlapping event in a lower column, the box also widens left to bounds.x.
        // Otherwise it spans only the columns up to the next occupant.
        if(offset2<=0)
          bounds= new Rectangle(bounds.x, y, x+offset*w-bounds.x,h);
        else
          bounds= new Rectangle(x, y, offset*w,h);
      }
      renderer.setBounds(bounds);
      Object obj = item.getData();
      if(obj instanceof Hashtable)
      {
        Hashtable table = (Hashtable) obj;
        Object keys     = table.get("keys");
        Object vals     = table.get("values");
        Object flds     = table.get("display");
        Object mh       = table.get("mouse");

        if(keys!=null && vals!=null && flds!= null)
        {
          // Item ids that are not Integer leave the renderer id at -1.
          int id = -1;
          try
          {
            Integer iid = (Integer)item.getID();
            id = iid.intValue();
          }
          catch(Exception e)
          {
          }
          renderer.setChangable(false);
          renderer.setIcon(null);
          renderer.setValues((String[]) keys,
                             (String[]) vals,
                             id,
                             item.getStart(),
                             item.getEnd());
          renderer.setDisplayFields((int[]) flds);
          if(mh!=null)
            renderer.setMouseHandler((MouseHandler)mh);
          renderer.doLayout();
        }
      }
      renderer.setIconField(iconField);
      renderer.setPaintable(item.isVisible());
    }
    catch(Exception e)
    {
    }
    return renderer;
  }
  /**
   * Hit test that configures the shared renderer for each event in list order and returns it for
   * the first event whose box contains (x, y), or null.
   */
  public DiaryItemRenderer getItemRenderer(int x,
                                           int y,
                                           Rectangle bounds,
                                           int topOfPage,
                                           double minutesToPixelRatio
                                          )
  {
    for(int i=0;i<dayList.size();i++)
    {
      DiaryItemRenderer render = getItemRenderer(i,bounds,topOfPage,minutesToPixelRatio);
      if(render.getBounds().contains(x,y))
      {
        return render;
      }
    }
    return null;
  }

  /**
   * Finds the event under (x, y) with the same box geometry as getItemRenderer, without touching
   * the renderer. It returns a Hdr of the event's key/value pairs, or an empty Hdr when nothing is
   * hit or the event data has no keys and values.
   */
  public Hdr findItemOnPage(
                  int x,
                  int y,
                  Rectangle bounds,
                  int topOfPage,
                  double minutesToPixelRatio
                 )
  {
    if(dayList==null) return new Hdr();
    for(int d1=0;d1<dayList.size();d1++)
    {
      DayItem item = (DayItem)dayList.elementAt(d1);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();
      int x1       = bounds.x+5;
      int y1       = bounds.y+((int) ((start - topOfPage)* minutesToPixelRatio));
      int h1       = ((int) (duration * minutesToPixelRatio));

      if(y>=y1 && y<=(y1+h1))
      {
        int w1       = bounds.width-(bounds.x+10);
        int maxOccupancy=1;

        Cluster c1   = getCluster(start,duration);
        if(maxOccupancyModel)
        {
          if(c1!=null && c1.size()>maxOccupancy)
            maxOccupancy = c1.size();
        }
        else
          maxOccupancy = getMaxOccupancy(c1);
        w1            = (bounds.width-(bounds.x+10))/maxOccupancy;
        int occupant = getOccupancyIndex(dayList,d1,start,end);
        x1            = x1 + occupant*w1;
        int offset   = getOffsetToNextOccupant(dayList,d1,occupant,start,end);
        if(offset<=0 )
        {
          w1 = bounds.width-(x1+5);
        }
        else
        {
          int offset2 = getOffsetToLastOccupant(dayList,d1,occupant,start,end);
          if(offset2<=0)
          {
            w1 = x1+offset*w1-bounds.x;
            x1 = bounds.x;
          }
          else
            w1= offset*w1;
        }
        if(x>=x1 && x<=(x1+w1))
        {
          Object obj = item.getData();
          if(obj instanceof Hashtable)
          {
            Hashtable table = (Hashtable) obj;
            Object keys     = table.get("keys");
            Object vals     = table.get("values");

            if(keys!=null && vals!=null)
            {
              Hdr h = new Hdr();
              String[] _keys    = (String[]) keys;
              String[] _vals    = (String[]) vals;
              for(int k=0;k<_keys.length;k++)
              {
                h.put(_keys[k],_vals[k]);
              }
              // Boxes narrower than 40 or shorter than 50 pixels are flagged so the caller can
              // show the details as a tooltip.
              if(w1 < 40 || h1 < 50)
              {
                h.put("needsToolTip","true");
              }
              return h;
            }
          }
        }
      }
    }
    return new Hdr();
  }

  public void clear()
  {
    dayList.clear();
    dayItems.clear();
    clusters.clear();
    occupancy.clear();
    occupancyIndex.clear();
  }
  public void setIconForFieldname(String fname)
  {
    iconField = fname;
  }

  /**
   * Ids are compared with equals. A null id never matches, so it returns -1.
   */
  public int dayListIndexOf(Object id)
  {
    for(int i=0;i<dayList.size();i++)
    {
      DayItem item = (DayItem) dayList.elementAt(i);
      if(item.isID(id))return i;
    }
    return -1;
  }
  // column index of an item within its cluster, cached by "index,start,end"
  private int getOccupancyIndex(Vector dayList, int this_d, int this_start, int this_end)
  {
    Integer count = (Integer)occupancyIndex.get(""+this_d+","+this_start+","+this_end);
    if(count!=null)return count.intValue();
    int occupant = 0;

    Cluster c = getCluster(this_start,this_end - this_start);
    if(c==null)return occupant;

    for(int d1=0;d1<this_d;d1++)
    {
      DayItem item = (DayItem)dayList.elementAt(d1);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();
      Cluster c1   = getCluster(start,duration);
      if(c1==c)
      {
        if((this_start <start && this_end > start)
            ||( this_start>=start && this_start<start+duration)
          )
        {
          occupant = Math.max(occupant, getOccupancyIndex(dayList,d1,start,end)+1);
        }
      }
    }
    occupancyIndex.put(""+this_d+","+this_start+","+this_end,new Integer(occupant));
    return occupant;
  }
  /**
   * Returns the smallest column gap to a later overlapping event in a higher column of the same
   * cluster, or -1 when there is none. A span with no cluster gives 1.
   */
  private int getOffsetToNextOccupant(Vector dayList, int this_d, int occupant, int this_start, int this_end)
  {
    Cluster c = getCluster(this_start,this_end - this_start);
    if(c==null)return 1;
    int offset = -1;
    for(int d1=this_d+1;d1<dayList.size();d1++)
    {
      DayItem item = (DayItem)dayList.elementAt(d1);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();

      if((this_start <start && this_end > start)
          ||( this_start>=start && this_start<end)
        )
      {
        if(c==getCluster(start,duration))
        {
          int tmp = getOccupancyIndex(dayList,d1,start,end);

          if(tmp > occupant)
          {
            int off2  = tmp - occupant;
            if(offset<1)
            {
              offset = off2;
            }
            else if(off2 < offset)
            {
              offset = off2;
            }
          }
        }
      }
    }
    return offset;
  }
  /**
   * Returns the smallest column gap to an earlier overlapping event in a lower column of the same
   * cluster, or -1 when there is none. This overlap test also counts an event ending exactly at
   * this_start.
   */
  private int getOffsetToLastOccupant(Vector dayList, int this_d, int occupant, int this_start, int this_end)
  {
    Cluster c = getCluster(this_start,this_end - this_start);
    if(c==null)return 1;
    int offset = -1;
    for(int d1=this_d-1;d1>=0;d1--)
    {
      DayItem item = (DayItem)dayList.elementAt(d1);
      int start    = item.getStart();
      int duration = item.getDuration();
      int end      = item.getEnd();

      if((start>= this_start && start< this_end)||
         (end  >= this_start &&   end< this_end)||
         (start<this_start &&  end >= this_end ))
      {
        if(c==getCluster(start,duration))
        {
          int tmp = getOccupancyIndex(dayList,d1,start,end);

          if(tmp >=0 && tmp < occupant)
          {
            int off2  = occupant - tmp;
            if(offset<1)
            {
              offset = off2;
            }
            else if(off2 < offset)
            {
              offset = off2;
            }
          }
        }
      }
    }
    return offset;
  }
  public void setEventVisible(Object key, boolean vis)
  {
    Object x = dayItems.get(key);
    if(x==null)
    {
      System.out.println("DiaryDayModel setEventVisible "+vis+" for Event "+key+" which does not exist!");
      return;
    }
    ((DayItem)x).setVisible(vis);
  }


  /**
   * Unknown keys are ignored. The new times are stored without the negative check or the minimum
   * duration that addItem applies, and then all clusters are rebuilt.
   */
  public void updateEvent(Object key, int start_time, int duration)
  {
    Object x = dayItems.get(key);
    if(x!=null)
    {
      DayItem item = (DayItem) x;
      item.setStart(start_time);
      item.setDuration(duration);
      recalc();
    }
  }
  /**
   * Rebuilds the clusters from scratch in dayList order, repeating addItem's cluster steps for
   * every event.
   */
  private void recalc()
  {
    clusters.clear();
    occupancy.clear();
    occupancyIndex.clear();

    for(int d=0;d<dayList.size();d++)
    {
      DayItem item = (DayItem)dayList.elementAt(d);
      if(getCluster(item.getStart(),item.getDuration()) == null)
      {
        addCluster(item.getStart(),item.getDuration());
      }
      else
      {
        extendCluster(item.getStart(),item.getDuration());
        joinOverLappingClusters();
      }
    }
  }
  /**
   * One event: its id, opaque data (a Hashtable of "keys", "values", "display" and "mouse" where
   * rendering is concerned), its time span and its visibility flag. The end is always derived as
   * start plus duration.
   */
  private class DayItem
  {
    private int start;
    private int duration;
    private Object id;
    private Object data;
    private boolean visible = true;

    public DayItem(Object id, Object data, int start, int duration)
    {
      this.id = id;
      this.data = data;
      this.start = start;
      this.duration = duration;
    }
    public int getStart()
    {
      return start;
    }
    public void setStart(int x)
    {
      start = x;
    }
    public int getEnd()
    {
      return start + duration;
    }
    public int getDuration()
    {
      return duration;
    }
    public void setDuration(int x)
    {
      duration=x;
    }
    public Object getData()
    {
      return data;
    }
    public Object getID()
    {
      return id;
    }
    public boolean isID(Object _id)
    {
      if(_id!=null&&id!=null)
        if(_id.equals(id))
          return true;
      return false;
    }
    public void setVisible(boolean yorn)
    {
      visible=yorn;
    }
    public boolean isVisible()
    {
      return visible;
    }
  }
  /**
   * Drops the item and cache collections. After this, the methods that use them fail with null
   * references. Each clear is guarded separately, so one failure does not stop the rest.
   */
  public void dispose()
  {
    try
    {
      dayItems.clear();
    }
    catch(Exception e)
    {

    }
    dayItems = null;
    try
    {
      dayList.clear();
    }
    catch(Exception e)
    {

    }
    dayList = null;
    try
    {
      occupancy.clear();
    }
    catch(Exception e)
    {

    }
    occupancy = null;
    try
    {
      occupancyIndex.clear();
    }
    catch(Exception e)
    {

    }
    occupancyIndex = null;

  }
}
