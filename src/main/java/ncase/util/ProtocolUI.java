package ncase.util;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An interface to allow retrieval of key-value settings for the given image
 * hierarchy information. The ProtocolUI class is (optionally) constructed
 * with the name of a protocol, then the current screen and display cell
 * indexes. Values that are set for the current screen/cell get first preference,
 * then the screen level values are used, then the protocol level, then the modality
 * and image type, then the modality level with the given key, and finally a
 * given name value without a prefix.
 * <p>
 * The local properties come either from a loaded properties file or from the
 * elements of an image file. Because of the combined sources, the getValue
 * method returns raw strings, so various getXXXValue methods perform the
 * appropriate parsing.
 * <p>
 * The formatting value options are:<li>
 * %d: integer conversion <li>
 * %s: string conversion <li>
 * %f: floating point conversion <li>
 * !!: the unconverted value <li>
 * anything else: just use the given value
 * <p>
 * A "&lt;key&gt;.value" setting beginning with "$" redirects the lookup to the
 * named key instead.
 */
public class ProtocolUI extends NCaseUI {

    private String modalityName = "*", protocolName = "*", typeName = "*", screenName = "*", cellName = "*";
    private Properties local = new Properties();

    private static String[][] valueFormatLookUp = {
        { "[0x0008][0x1010]", getTranslation( "Station" )+": %s" },
        { "[0x0010][0x0030]", getTranslation( "DOB" )+": %s" },
        { "[0x0008][0x0022]", getTranslation( "ACQ" )+": %s" },
        { "[0x0008][0x0050]", getTranslation( "Acc" )+": %s" },
        { "[0x0018][0x1061]", getTranslation( "Method" )+":%s" },
        { "[0x0018][0x1062]", getTranslation( "Av.Beats" )+":%s" },
        { "[0x0018][0x1083]", getTranslation( "Accepted" )+":%d" },
        { "[0x0018][0x1084]", getTranslation( "Rejected" )+":%d" },
        { "[0x0018][0x0087]", getTranslation( "Field" )+": %f T" },
        { "[0x0020][0x0012]", getTranslation( "Acq#" )+": %s" },
        { "[0x0020][0x0011]", getTranslation( "Se#" )+": %s" },
        { "[0x0018][0x0091]", getTranslation( "Echo Train" )+": %s" },
        { "[0x0018][0x0081]", getTranslation( "TE" )+": %f" },
        { "[0x0018][0x0080]", getTranslation( "TR" )+": %f" },
        { "[0x0018][0x1250]", getTranslation( "COIL" )+": %s" },
        { "[0x0018][0x0050]", getTranslation( "THK" )+": %f mm" },
        { "[0x0018][0x0088]", getTranslation( "SPC" )+": %f mm" },
        { "[0x0018][0x6000]", getTranslation( "Sens" )+": %s" },
        { "[0x0018][0x1260]", getTranslation( "Plate" )+": %s" },
        { "[0x0018][0x1261]", getTranslation( "Phosphor" )+": %s" },
    };

    /**
     * Constructs a ProtocolUI object parsing the given properties file URL.
     *
     * @param   url         properties file URL.
     * @param   protocol    protocol name.
     */
    public ProtocolUI( URL url, String protocol )
    throws IOException {
        // The URL constructor sets screen and cell to the protocol name, so only protocol-level
        // keys differ from the other levels.
        protocolName = modalityName+"."+protocol;
        screenName = protocolName;
        cellName = screenName;
        //
        InputStream iStream = url.openConnection().getInputStream();
        // If load throws, the stream is never closed. If it succeeds, the stream is closed.
        local.load( iStream );
        iStream.close();
        Properties loaded = local;
        local = new Properties();
        for( Enumeration e = loaded.keys(); e.hasMoreElements(); ) {
            String k = (String)e.nextElement();
            putValue( k, loaded.get( k ) );
        }
    }

    /** Constructs a ProtocolUI object sharing the local properties of the given one. */
    public ProtocolUI( ProtocolUI p, int currentScreen, int currentCell ) {
        this( p.getProtocolName(), currentScreen, currentCell );
        // The Properties object is shared, not copied. A putValue on either instance is visible to
        // both.
        local = p.getLocalProperties();
    }

    /** Constructs a ProtocolUI object for the given protocol, screen and cell. */
    public ProtocolUI( String protocol, int currentScreen, int currentCell ) {
        protocolName = modalityName+"."+protocol;
        screenName = protocolName+".Screen["+currentScreen+"]";
        cellName = screenName+".Cell["+currentCell+"]";
    }

    /**
     * Constructs a ProtocolUI object parsing the elements in the given
     * target image, which is typically an image being opened.
     *
     * @param   targetImage            image.
     */
    public ProtocolUI( DataFile targetImage ) {
        if( targetImage != null ) {
            // The protocol name comes from element (0018,0015), with "*" when it is absent. This
            // name is not prefixed with the modality, unlike the (String,int,int) constructor.
            protocolName = targetImage.getString( "[0x0018][0x0015]", "*" );
        }
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        // This is called only after the names are set. The modality name may then change inside
        // it, but the names built before that keep the "*" modality.
        initFromDataFile( targetImage );
    }

    public ProtocolUI( DataFile targetImage, String protocol ) {
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        // The protocol given here is used as it stands, with no modality prefix.
        protocolName = protocol;
        // note: ignore any name in the DataFile
        initFromDataFile( targetImage );
    }

    private void initFromDataFile( DataFile targetImage ) {
        if( targetImage == null ) {
            return;
        }
        typeName = ImageFile.getImageType( targetImage.subtype );
        //
        // expand our private tag, if any
        Object o = targetImage.get( "[0x0009][0x1200]" );
        if( (o != null) && (o instanceof byte[]) ) {
            Hdr hdr = new Hdr();
            hdr.load( (byte[])o );
            targetImage.copy( hdr );
        }
        //
        Enumeration keys = targetImage.keys();
        // This walks keys() and elements() side by side. It relies on both enumerations producing
        // entries in the same order.
        Enumeration elems = targetImage.elements();
        String key;
        while( keys.hasMoreElements() ) {
            // Keys are lower-cased here to match the lower-cased lookups in getValue.
            key = ((String)keys.nextElement()).toLowerCase( NCaseUI.getSystemLocale() );
            local.put( key, elems.nextElement() );
        }
        // tidy up our private tags, if any (text tag)
        o = targetImage.get( "[0x0009][0x1201]" );
        // This replaces the raw byte[] copied above with its String form, decoded in the platform
        // charset. The key is already lower-case, so it overwrites that entry.
        if( (o != null) && (o instanceof byte[]) ) {
            local.put( "[0x0009][0x1201]", new String( (byte[])o ) );
        }

        String modality = targetImage.getModalityName();
        if( modality != null ) {
            modalityName = modality;
        }
    }

    /**
     * Constructs a ProtocolUI object based on the given modality and image
     * type.
     *
     * @param   modality    MR, CT etc. as per the DICOM (0008,0060) tag.
     * @param   type        the type as an int as per the target value.
     */
    public ProtocolUI( String modality, int type ) {
        this( modality, ImageFile.getImageType( type ) );
    }

    /**
     * Constructs a ProtocolUI object based on the given modality and image
     * type.
     *
     * @param   modality    MR, CT etc. as per the DICOM (0008,0060) tag.
     * @param   type        the type as a String as per the target value.
     */
    public ProtocolUI( String modality, String type ) {
        if( modality != null ) {
            modalityName = modality;
        }
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        typeName = type;
    }

    public ProtocolUI( String protocol, String modality, String type ) {
        if( modality != null ) {
            modalityName = modality;
        }
        protocolName = protocol;
        // The protocol is used without a modality prefix, and the screen and cell levels are
        // always wildcards.
        screenName = protocolName+".Screen[*]";
        cellName = screenName+".Cell[*]";
        typeName = type;
    }

    /** Sets the given name value in our local protocol instance. */
    public void putValue( String name, Object value ) {
        local.put( name.toLowerCase( NCaseUI.getSystemLocale() ), value );
    }

    /**
     * Returns the value from our local protocol instance for the given
     * name. Null is returned if the name is not found.
     * <p>
     * The current cell name is tried first, then the current screen level
     * name, then the current protocol level, then the modality level with
     * the current image type, then the name with the modality prefix, and
     * finally a plain old name. A leading "*." is stripped from each key,
     * and each key is looked up locally before the global settings.
     *
     * @param   name        the name to look for.
     *
     * @return  The value, or Null if not found.
     */
    public String getValue( String name ) {
        return getValue( name, null );
    }
    /**
     * Keys run from most to least specific, and the first hit wins. With protocol "Brain" from the
     * (String,int,int) constructor, cell 1, screen 0, and name "font", the first key is
     * "*.brain.screen[0].cell[1].font". Because it starts with "*.", it is looked up as
     * "brain.screen[0].cell[1].font".
     */
    public String getValue( String name, String defaultValue ) {
        String value;
        // Any field still at "*" gives a key beginning "*.", which is stripped below. The key then
        // falls back to the bare name, for example "screen[*].font".
        String key[] = { cellName+"."+name,
                         screenName+"."+name,
                         protocolName+"."+name,
                         "Default."+modalityName+"."+typeName+"."+name,
                         modalityName+"."+name,
                         name };
        String lastKey = null;
        for( int k=0; k<key.length; k++ ) {
            // Every key is lower-cased. Entries stored by putValue and initFromDataFile are
            // lower-cased too, so lookups ignore case.
            key[k] = key[k].toLowerCase( NCaseUI.getSystemLocale() );
            if( key[k].startsWith( "*." ) ) {
                key[k] = key[k].substring( 2 ); // 2 is length of "*."
            }
            // This only compares against the key just before it. If neighbouring levels build the
            // same string, such as screen and cell names in the URL constructor, it is skipped
            // instead of looked up twice.
            if( key[k].equals( lastKey ) ) {
                continue;
            }
            // The local properties always come before the global settings for the same key. The
            // global lookup is only tried once the local one misses.
            if( (value = local.getProperty( key[k] )) != null ) {
                return( value );
            }
            // can't find it - try elsewhere
            if( (value = getString( key[k], null )) != null ) {
                return( value );
            }
            lastKey = key[k];
        }
        return( defaultValue );
    }

    /**
     * Returns a vector of Strings of header label names, optionally of the
     * form &lt;DICOM NAME&gt;=&lt;txt format&gt;, for the modality and image
     * type of the given image (or of this instance if no image is given).
     *
     * @param   target      the image to extract label values from.
     */
    public Vector getSeriesLabelSet( DataFile target ) {
        Vector v = new Vector();
        String modality = getModalityName();
        String type = getTypeName();
        // A given image overrides this instance's modality and type. The instance type comes from
        // typeName.
        if( target != null ) {
            modality = target.getModalityName();
            type = ImageFile.getImageType( target.subtype );
        }
        // Each base entry is rewritten in place to "key=format" before it is added, for example
        // "[0x0010][0x0030]=DOB: %s". Keys with no entry in the table get "%s".
        String baseSet[] = {
            "[0x0008][0x0080]",     // institution
            "[0x0008][0x1010]",     // station name
            "[0x0008][0x0050]",     // accession number
            "[0x0010][0x0010]",     // name
            "[0x0010][0x0030]",     // DOB
            "[0x0010][0x0040]",     // Sex
            "[0x0010][0x0020]",     // Patient ID
            "[0x0008][0x0020]",     // Study date
            "[0x0008][0x0032]",     // Time
            "[0x0008][0x1030]",     // Study description
            "[0x0018][0x0015]",     // Body part
            "[0x0008][0x0022]",     // Acquisition date
        };
        for( int a=0; a<baseSet.length; a++ ) {
            v.addElement( baseSet[a]=baseSet[a]+"="+getDefaultValueFormat( baseSet[a] ) );
        }
        // modality specific/additional set
        if( "NM".equals( modality ) ) {
            v.addElement( "[0x0008][0x103e]" );     // series desc
            //
            if( "gated".equals( type ) ) {
                v.addElement( "[0x0018][0x1061]="+getTranslation( "Method" )+":%s" );
                v.addElement( "[0x0018][0x1062]="+getTranslation( "Av.Beats" )+":%s" );
                v.addElement( "[0x0018][0x1083]="+getTranslation( "Accepted" )+":%d" );
                v.addElement( "[0x0018][0x1084]="+getTranslation( "Rejected" )+":%d" );
            }
        } else if( "MR".equals( modality ) ) {
            v.addElement( "[0x0020][0x1041]" );     // slice location
            v.addElement( "[0x0008][0x103e]" );     // series desc
            v.addElement( "[0x0018][0x0087]="+getTranslation( "Field" )+": %f T" );
            v.addElement( "[0x0020][0x0012]="+getTranslation( "Acq#" )+": %s" );
            v.addElement( "[0x0020][0x0011]="+getTranslation( "Se#" )+": %s" );
            v.addElement( "[0x0020][0x4000]" );     // image comments
            v.addElement( "[0x0018][0x0091]="+getTranslation( "Echo Train" )+": %s" );
            v.addElement( "[0x0018][0x0081]="+getTranslation( "TE" )+": %f" );
            v.addElement( "[0x0018][0x0080]="+getTranslation( "TR" )+": %f" );
            v.addElement( "[0x0018][0x1250]="+getTranslation( "COIL" )+": %s" );
            v.addElement( "[0x0018][0x0050]="+getTranslation( "THK" )+": %f mm" );
            v.addElement( "[0x0018][0x0088]="+getTranslation( "SPC" )+": %f mm" );
        } else if( "PT".equals( modality ) ) {
            if( "axial".equals( type ) ) {
                v.addElement( "[0x0020][0x1041]" );     // slice location
            }
        } else if( "CT".equals( modality ) ) {
            v.addElement( "[0x0020][0x1041]" );     // slice location
            v.addElement( "[0x0008][0x103e]" );     // series desc
            v.addElement( "[0x0020][0x0012]="+getTranslation( "Acq#" )+": %s" );
            v.addElement( "[0x0020][0x0011]="+getTranslation( "Se#" )+": %s" );
            v.addElement( "[0x0020][0x4000]" );     // image comments
            v.addElement( "[0x0018][0x0050]="+getTranslation( "THK" )+": %f mm" );
        } else if( "CR".equals( modality ) ) {
            v.addElement( "[0x0018][0x5101]" );     // View Position
            v.addElement( "[0x0008][0x0070]" );     // Manufacturer
            v.addElement( "[0x0018][0x1402]" );
            v.addElement( "[0x0018][0x1403]" );
            v.addElement( "[0x0018][0x6000]="+getTranslation( "Sens" )+": %s" );
            v.addElement( "[0x0018][0x1260]="+getTranslation( "Plate" )+": %s" );
            v.addElement( "[0x0018][0x1261]="+getTranslation( "Phosphor" )+": %s" );
        } else if( "DX".equals( modality ) ) {
            v.addElement( "[0x0018][0x5101]" );     // View Position
            v.addElement( "[0x0008][0x0070]" );     // Manufacturer
            v.addElement( "[0x0018][0x6000]="+getTranslation( "Sens" )+": %s" );
            v.addElement( "[0x0018][0x1260]="+getTranslation( "Plate" )+": %s" );
        }

        return( v );
    }

    /**
     * Returns the given name from our local protocol instance, parsed
     * as an integer (decimal, or hex with a "0x" prefix).
     *
     * @param   name        the name to look for.
     *
     * @return  0 if the value is Null, otherwise the resulting integer.
     */
    public int getIntegerValue( String name ) {
        return( getIntegerValue( name, 0 ) );
    }

    /**
     * A value such as "0x1F" fails decimal parsing and is retried as hex, giving 31. Uppercase
     * "0X" is not recognised. A null or unparseable value gives defaultValue.
     */
    public int getIntegerValue( String name, int defaultValue ) {
        String value = getValue( name, null );
        try {
            return( Integer.parseInt( value ) );
        } catch( Exception N ) {
            // possibly a hex value
            if( (value != null) && value.startsWith( "0x" ) ) {
                try {
                    return( Integer.parseInt( value.substring( 2 ).trim(), 16 ) );
                } catch( Exception e ) {
                }
            }
        }
        return( defaultValue );
    }

    /**
     * Returns the given name from our local protocol instance, parsed
     * as a double.
     *
     * @param   name        the name to look for.
     *
     * @return  0 if the value is Null, otherwise the resulting double.
     */
    public double getDoubleValue( String name ) {
        return( getDoubleValue( name, 0 ) );
    }

    public double getDoubleValue( String name, double defaultValue ) {
        try {
            // A null or non-numeric value throws here and falls through to defaultValue.
            return( (new Double( getValue( name ) )).doubleValue() );
        } catch( Exception e ) {
        }
        return( defaultValue );
    }

    /**
     * Returns the given name from our local protocol instance as a
     * Point. If Null, the given default is used.
     *
     * @param   name        the name to look for.
     * @param   def         the default value.
     *
     * @return  A Point instance containing the resulting values.
     */
    public Point getPointValue( String name, String def ) {
        String value = getValue( name );
        if( value == null ) {
            return( toPoint( def ) );
        }
        return( toPoint( value ) );
    }

    /**
     * Returns the boolean value for the given name/string.
     *
     * @param   name    the name to look for.
     * @param   def     the default boolean value.
     *
     * @return  The parsed value, or def if not defined.
     */
    public boolean getBooleanValue( String name, boolean def ) {
        String value = getValue( name );
        if( value != null ) {
            return( toBoolean( value ) );
        }
        return( def );
    }

    /**
     * If the given name is defined for this protocol, its value is parsed
     * as an integer RGB colour. If not, the colour is looked up with
     * getColor().
     *
     * @param   name        the name to look for.
     *
     * @return  The colour.
     */
    public Color getColorValue( String name ) {
        // checking the local definitions first
        if( getValue( name ) != null ) {
            // if anything is defined
            return( new Color( getIntegerValue( name ) ) );
        }
        // now try the global definitions
        return( getColor( name ) );
    }

    /**
     * Returns the protocol name of this ProtocolUI instance, without
     * its modality prefix.
     *
     * @return  The protocol as a string.
     */
    public String getProtocolName() {
        try {
            // With no "." in the name, indexOf returns -1, so the whole name is returned. For
            // example, "MR.Brain" gives "Brain".
            return( protocolName.substring( protocolName.indexOf( "." ) + 1 ) );
        } catch( Exception E ) {
        }
        return( protocolName );
    }

    /**
     * Returns the modality of this ProtocolUI instance.
     *
     * @return  The modality as a string.
     */
    public String getModalityName() {
        return( modalityName );
    }

    /**
     * Returns the typeName of this ProtocolUI instance.
     *
     * @return  The type as a string.
     */
    public String getTypeName() {
        return( typeName );
    }

    /**
     * Returns the image type of this ProtocolUI instance.
     *
     * @return  The type as a string.
     */
    public String getImageType() {
        try {
            // For "Screen[*].Cell[*]" this returns "Cell[*]". With no "." the whole cell name is
            // returned. It throws only when the cell name is null, which happens after dispose.
            return( cellName.substring( cellName.lastIndexOf( "." ) + 1 ) );
        } catch( Exception E ) {
        }
        return( "static" );
    }

    /**
     * Returns our local Properties object. This is typically to pass
     * on to another ProtocolUI instance and avoid the overhead of
     * reparsing the properties file.
     *
     * @return  Our internal Properties object.
     */
    public Properties getLocalProperties() {
        return( local );
    }

    /**
     * Translates the given DICOM name to its default screen location,
     * based on its DICOM group.
     *
     * @param   name    the name to look for.
     *
     * @return  An Integer for the location.
     */
    public Integer getDefaultLocation( String name ) {
        getModalityName();
        // The location is chosen by DICOM group. Groups 0x08, 0x10 and 0x38 go top-left, 0x18 and
        // 0x54 go bottom-left, and 0x20, 0x28, 0x32 and 0x40 go bottom-right. Any other group goes
        // top-left.
        switch( DicomDict.getDicomGroup( name ) ) {
            case 0x08:
                return( new Integer( toAnchor( "tl" ) ) );
            case 0x10:
            case 0x38:
                return( new Integer( toAnchor( "tl" ) ) );
            case 0x18:
            case 0x54:
                return( new Integer( toAnchor( "bl" ) ) );
            case 0x20:
            case 0x28:
            case 0x32:
            case 0x40:
                return( new Integer( toAnchor( "br" ) ) );
        }
        return( new Integer( toAnchor( "tl" ) ) );
    }

    /**
     * Returns the location from the "&lt;key&gt;.position" setting for the
     * given key. A value containing a comma gives a Point, any other value
     * an anchor Integer; if not defined, the default location is used.
     *
     * @param   key     the name to look for, with or without the value.
     *
     * @return  A Point or Integer instance.
     */
    public Object getLocation( String key ) {
        int idx;
        String name;

        // An "=" at index 0 is not treated as a separator, so the whole key is used as the name.
        if( (idx = key.indexOf( "=" )) > 0 ) {
            name = key.substring( 0, idx );
        } else {
            name = key;
        }

        String loc = getValue( name+".position" );
        if( loc == null ) {
            return( getDefaultLocation( name ) );
        } else if( loc.indexOf( "," ) > 0 ) {
            // The point is read from the ".position" value itself.
            return( toPoint( loc ) );
        }
        return( new Integer( toAnchor( loc ) ) );
    }

    /**
     * Returns the "&lt;key&gt;.show" setting for the given key.
     *
     * @param   key     the name to look for, with or without the value.
     *
     * @return  True if the given name is to be rendered, false if
     *          if not to be shown.
     */
    public boolean getVisible( String key ) {
        int idx;
        String name;

        if( (idx = key.indexOf( "=" )) > 0 ) {
            name = key.substring( 0, idx );
        } else {
            name = key;
        }

        String shown = getValue( name+".show" );
        if( shown == null ) {
            return( true );
        }
        else if( "false".equalsIgnoreCase( shown ) ) {
            return( false );
        }
        return( true );
    }

    /**
     * Returns the "&lt;key&gt;.format" setting for the given key. If not
     * defined, the default format for the key is returned.
     *
     * @param   key      the key to look for, with or without the value.
     *
     * @return  The formatting value.
     */
    public String getValueFormat( String key ) {
        int idx;
        String name;

        if( (idx = key.indexOf( "=" )) > 0 ) {
            name = key.substring( 0, idx );
        } else {
            name = key;
        }

        String format = getValue( name+".format" );
        if( format == null ) {
            return( getDefaultValueFormat( name ) );
        }
        return( format );
    }

    public String getDefaultValueFormat( String key ) {
        // This is a linear scan with an exact, case-sensitive match, so hex digits must be written
        // in the same case as in the table.
        for( int g=0; g<valueFormatLookUp.length; g++ ) {
            String[] entry = valueFormatLookUp[g];
            if( entry[0].equals( key ) ) {
                return( entry[1] );
            }
        }
        return( "%s" );
    }


    /**
     * Returns the attribute value with the given key formatted according
     * to the format options. Keys may be of the form "name=format". A
     * "&lt;key&gt;.value" setting gives a constant value, or with a "$"
     * prefix another key name to read instead. A non-negative step selects
     * the value for that step from the file.
     *
     * @param   key       the key to look for.
     * @param   file      the file to read.
     *
     * @return  The formatted value for the given aliases.
     */
    public String getFormattedValue( DataFile file, String key ) {
        return( getFormattedValue( file, key, -1 ) );
    }
    /**
     * A step below 0 reads the plain element. A step of 0 or more reads the per-step value. In
     * both cases the first alias with a non-null value wins.
     */
    public String getFormattedValue( DataFile file, String key, int step ) {
        int idx;
        String name, format = null;
        String value;

        if( (idx = key.indexOf( "=" )) > 0 ) {
            format = key.substring( idx+1 );
            key = key.substring( 0, idx );
        }
        // can be const or key name
        value = getValue( key+".value" );
        name = key;
        // A value such as "$[0x0008][0x0020]" redirects the read to that element. The element name
        // then controls the sex, date, time and name conversions below.
        if( (value != null) && (value.startsWith( "$" )) ) {
            name = value.substring( 1 );
            value = null;
        }
        if( value == null ) {
            String names[] = DicomDict.getAllAliases( name );
            if( step >= 0 ) {
                for( int n=0; n<names.length; n++ ) {
                    if( (value = file.getString( names[n], step )) != null ) {
                        break;
                    }
                }
            } else {
                for( int n=0; n<names.length; n++ ) {
                    if( (value = file.getString( names[n] )) != null ) {
                        break;
                    }
                }
            }
        }

        if( value != null ) {
            // For this element, "F" and "M" become translated words. Any other non-blank code is
            // shown in parentheses after "Sex Unknown".
            if( "[0x0010][0x0040]".equals( name ) ) {
                if( value.equalsIgnoreCase( "F" ) ) {
                    value = getTranslation( "FEMALE" );
                } else if( value.equalsIgnoreCase( "M" ) ) {
                    value = getTranslation( "MALE" );
                } else {
                    if( value.trim().length() > 0 ) {
                        value = getTranslation( "Sex Unknown" )+"("+value+")";
                    } else {
                        value = getTranslation( "Sex Unspecified" );
                    }
                }
            } else if( DicomDict.isDate( name ) ) {
                value = getFormattedDate( value );
            } else if( DicomDict.isTime( name ) ) {
                value = getFormattedTime( value );
            } else if( DicomDict.isName( name ) ) {
                // In a name such as "DOE^JOHN", "^" becomes a space, giving "DOE JOHN". Any "="
                // becomes a comma.
                value = value.replace( '^', ' ' );
                value = value.replace( '=', ',' );
            }
        }

        // A missing value becomes an empty string, so the format is still applied and any literal
        // text around the placeholder still appears.
        if( value == null ) {
            value = "";
        }

        // if we have a format override, use it
        String override2 = getValue( key+".format" );
        if( override2 != null ) {
            format = override2;
        }

        if( format == null ) {
            return( value );
        }
        // else use format
        String ret = "";
        int s = 0;

        try {
            int c=0;
            int e;
            // Whichever of "%" or "!!" comes first is handled next. For example, with value "1.5"
            // the format "TE: %f" gives "TE: 1.5".
            while( ((e = format.indexOf( "%", s )) >= 0) || (format.indexOf( "!!", s ) >= 0) ) {
                int e2;
                if( ((e2 = format.indexOf( "!!", s )) >= s) && ((e < 0) || (e > e2)) ) {
                    // "!!" inserts the unconverted value
                    if( e2 > s ) {
                        ret = ret+format.substring( s, e2 );
                    }
                    ret = ret+value;
                    s = e2+2;
                } else {
                    //
                    if( e > s ) {
                        ret = ret+format.substring( s, e );
                    }
                    // A "%" as the last character makes substring throw. The catch below then
                    // returns the text built so far, without the remaining tail.
                    String kind = format.substring( e, e+2 );
                    if( kind.equals( "%d" ) ) {
                        try {
                            // If the value does not parse for %d or %f, the raw text is inserted
                            // instead.
                            ret = ret+Integer.parseInt( value );
                        } catch( Exception E ) {
                            ret = ret+value;
                        }
                    } else if( kind.equals( "%s" ) ) {
                        ret = ret+value;
                    } else if( kind.equals( "%f" ) ) {
                        try {
                            ret = ret+(new Double( value )).doubleValue();
                        } catch( Exception N ) {
                            ret = ret+value;
                        }
                    } else {
                        // Any other "%x" pair is copied through as it is. For example, "%%" stays
                        // "%%".
                        ret = ret+kind;
                    }
                    s = e+2;
                }
            }
            ret = ret+format.substring( s );
            return( ret );
        } catch( Exception any ) {
        }
        return( ret );
    }

    /**
     * Returns the label colour index for the given key, falling back to
     * the general colour settings and then to "Tv.annotationColorIndex".
     *
     * @return The colour index, or 0 if the value cannot be parsed.
     */
    public int getLabelColour( String key ) {
        String value = getValue( key+".color" );
        if( value == null ) {
            value = getValue( key+".colour" );
            if( value == null ) {
                value = getValue( "color" );
                if( value == null ) {
                    value = getValue( "colour" );
                    if( value == null ) {
                        // The lookup tries the key's ".color", then ".colour", then the general
                        // "color" and "colour". Only when all four are missing is the global index
                        // used. A value that is found but cannot be parsed gives 0.
                        return( getInteger( "Tv.annotationColorIndex" ) );
                    }
                }
            }
        }
        try {
            return( Integer.parseInt( value ) );
        } catch( Exception E ) {
        }
        return( 0 );
    }

    /** Returns a brief description of our contents. */
    public String toString() {
        return( "ProtocolUI["+
            protocolName+","+
            modalityName+","+
            typeName+","+
            screenName+","+
            cellName+
            "]"
        );
    }

    public void dispose() {
        try {
            local.clear();
        } catch( Exception ignored ) {
        }
        // After this call, any lookup or name getter will throw a NullPointerException.
        local = null;
        modalityName = null;
        protocolName = null;
        typeName = null;
        screenName = null;
        cellName = null;
    }
}
