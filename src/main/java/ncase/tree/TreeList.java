/*
 * Swing list model that also exposes column fields, a membership test, column auto-fitting and
 * field copying from another model. It holds a thumbnail server and an image server, and can be
 * cloned.
 */
package ncase.tree;

import javax.swing.ListModel;

import ncase.util.ListFields;

public interface TreeList extends ListModel, Cloneable
{
    public ListFields getFields();
    public boolean contains( Object item );
    public void autoFitColumns( int numRows );
    public void cloneFieldsFromModel( TreeList model );
    
    public void setThumbnailServer( ThumbnailServer ts );
    public ThumbnailServer getThumbnailServer();
    
    public void setImageServer( ImageServer ds );
    public ImageServer getImageServer();
    
    public Object clone();
}
