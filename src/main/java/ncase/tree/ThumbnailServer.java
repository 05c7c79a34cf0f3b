/*
 * Contract for a source that builds Thumbnail icons by type and path, optionally at a preferred
 * size, and lists the ones it holds. It also adds icons from data files and applies shared
 * background, transparency and color-scale settings.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;

import ncase.util.DataFile;
import ncase.util.ListFields;

public interface ThumbnailServer
{
    public void init( String thumbnailType );
    public Thumbnail getThumbnail( String type,
            String path,
            ListFields extraInfo );
    public Thumbnail getThumbnail( String type,
            String path,
            ListFields extraInfo,
            Dimension preferredSize );
    public Thumbnail[] getAllThumbnails();
    public Thumbnail[] getAllThumbnails( String type );
    public void addIcon( String type, DataFile df );
    public void setThumbnailBackground( Color c );
    public void setThumbnailTransparent( boolean b );
    public void setThumbnailColorScale( int scaleNum );
}
