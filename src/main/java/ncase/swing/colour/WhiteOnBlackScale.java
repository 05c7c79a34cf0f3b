package ncase.swing.colour;

import java.awt.Color;

public class WhiteOnBlackScale extends ColorScale
{
  /**
  * The name of this color scale.
  **/
  public static final String NAME = "White on Black";

  public WhiteOnBlackScale() {
    this( 256, null, -1 );
  }

  /**
  * Create a new White-on-Black colour scale.
  *
  * @param max        The number of scale colours.
  * @param tint       The tint for all the colours.
  * @param percent    The perecentage strength of the tint.
  **/
  public WhiteOnBlackScale( int max, Color tint, int percent ) {

    super();
    name = NAME;

    init( max, tint, percent );
  }

  /**
  * Get the overlay colours, with white placed first.
  **/
  public Color[] getOverlayColors() {
    // The result is one entry longer than overlays. White sits at index 0 and every overlay moves
    // up one place, so three overlays give four colours.
    Color[] colors = new Color[ overlays.length+1 ];
    colors[0] = Color.white;
    System.arraycopy( overlays, 0, colors, 1, overlays.length );
    return colors;
  }

}
