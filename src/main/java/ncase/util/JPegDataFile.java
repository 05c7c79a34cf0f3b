/*
 * Decodes JPEG, JPEG 2000, other ImageIO formats or GIF data into a single Image. That image is
 * then turned into a short[] of one value per pixel, stored in the inherited data field. The class
 * also encodes a Swing component or BufferedImage into JPEG or JPEG 2000 byte arrays. Byte-array
 * constructors decode at once, while path-based instances wait for load, which reads a file or
 * falls back to a Toolkit URL image whose late pixels arrive through imageUpdate. Every route ends
 * by setting images[0], the dimension array with its matching "dimension[n]" keys, and calling
 * toShort.
 */
package ncase.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.gif.GIFImageReaderSpi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.swing.JComponent;

/**
 * DataFile for holding JPeg/Jpeg compressed Image data.
 *
 * <P>This DataFile will attempt to load an Image file through the
 * available ImageIO readers, the Sun JPEGCodec or a GIF reader,
 * and store it as a 16 bit, bitmapped Image.
 *
 * <P>To save memory, it will create a short[], indexed as y*width+x)
 * and store the data as a Radius, i.e sqrt(R*R+G*G+B*B)/sqrt(3)
 *
 * <P>Uses the javax.imageio classes; CodecLib extensions, if present,
 * provide Jpeg2000 capability.
 * For backwards compatibility, we still do Jpeg1 encoding with the Sun
 * JPEGCodec Provider pair.  See createJPeg(...)
 */
public class JPegDataFile extends ImageFile implements ImageObserver {
  /**
   * Reports true only when the javax.imageio classes load and at least one writer is registered
   * for the "jpeg2000" format name; any exception along the way yields false.
   */
  static public boolean writesWavelet() {
    try {
      Class.forName("javax.imageio.IIOImage");
      return ImageIO.getImageWritersByFormatName("jpeg2000").hasNext();
    } catch (Exception e) {
      return false;
    }
  }

  static public boolean readsWavelet() {
    try {
      Class.forName("javax.imageio.IIOImage");
      return ImageIO.getImageReadersByFormatName("jpeg2000").hasNext();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Paints the component at its current size into an RGB image and encodes that; a component with
   * zero width or height, e.g. one not yet laid out, gives null instead of bytes.
   */
  static public byte[] createJPeg(JComponent comp, double quality) throws IOException {
    Dimension d = comp.getSize();
    if (d.width>0 && d.height>0) {
      BufferedImage b = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
      Graphics g = b.getGraphics();
      comp.paint(g);
      g.dispose();

      return createJPeg(b, quality);
    }
    else
      return null;
  }

  /**
   * Same painting step as createJPeg, but the pixels go to the JPEG 2000 path, with quality used
   * as the minimum quality.
   */
  static public byte[] createJPeg2000(JComponent comp, double quality) throws IOException {
    Dimension d = comp.getSize();
    if (d.width>0 && d.height>0) {
      BufferedImage b = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
      Graphics g = b.getGraphics();
      comp.paint(g);
      g.dispose();

      return createJPeg2000(b, quality);
    }
    else
      return null;
  }

  /**
   * Create a MemoryOutputStream "file" of the specified
   * BufferedImage, in JPEG format using the Sun JPEGCodec.
   * Byte[] is returned as a "file".
   */
  static public byte[] createJPeg(BufferedImage bi, double quality) throws IOException {
    // The encoder writes into this in-memory stream, and its accumulated bytes become the returned
    // "file".
    MemoryOutputStream mo = new MemoryOutputStream();

    try {
      com.sun.image.codec.jpeg.JPEGImageEncoder encoder =
          com.sun.image.codec.jpeg.JPEGCodec.createJPEGEncoder(mo);
      com.sun.image.codec.jpeg.JPEGEncodeParam param =
          encoder.getDefaultJPEGEncodeParam(bi);
      // The second argument forces baseline JPEG output; quality is narrowed to float and used as
      // the encoder's quality setting.
      param.setQuality((float)quality, true);
      encoder.setJPEGEncodeParam(param);
      encoder.encode(bi);
    } catch (com.sun.image.codec.jpeg.ImageFormatException ix) {
      ix.printStackTrace();
      throw new IOException("JpegStream: Image Format Exception");
    }

    return mo.getOutput();
  }

  /**
   * Create a MemoryOutputStream "file" of the specified
   * BufferedImage, in JPEG2000 format using an ImageIO "jpeg2000"
   * writer.  Byte[] is returned as a "file".
   */
  static public byte[] createJPeg2000(BufferedImage bi, double minQuality) throws IOException {
    return createJPeg2000(bi, minQuality, Double.MAX_VALUE, null);
  }

  static public byte[] createJPeg2000(BufferedImage bi, double minQuality, double maxQuality) throws IOException {
    return createJPeg2000(bi, minQuality, maxQuality, null);
  }

  /**
   * Lossless raises the minimum quality from .95 to 1.0; bytesPerPixel is handed on in the
   * maxQuality position.
   */
  static public byte[] createJPeg2000(BufferedImage bi, boolean lossless, double bytesPerPixel) throws IOException {
    double minQuality = .95;
    if (lossless)
      minQuality = 1.0;

    return createJPeg2000(bi, minQuality, bytesPerPixel, null);
  }

  /**
   * Picks a jpeg2000 writer for this image type, sets explicit compression where offered, applies
   * JPeg2000Params, and writes the image into memory. Any failure, including there being no writer
   * at all, surfaces as an IOException.
   */
  static public byte[] createJPeg2000(BufferedImage bi, double minQuality, double maxQuality, int[] savedColors) throws IOException {

    MemoryOutputStream mo = new MemoryOutputStream();

    try {
      DataOutputStream dat = new DataOutputStream(mo);

      ImageWriter imageWriter = null;
      Iterator iw =
          javax.imageio.ImageIO.getImageWriters(javax.imageio.ImageTypeSpecifier.createFromRenderedImage(bi),
          "jpeg2000");
      // next() throws when no jpeg2000 writer matches the image type, which the outer catch turns
      // into an IOException. The loop below stops at the first writer whose toString contains
      // "CodecLib", or else keeps the last one listed.
      imageWriter = (ImageWriter)iw.next();
      String info = imageWriter.toString();
      // prefer the CodecLib writer if one is available
      while (info.indexOf("CodecLib")<0 && iw.hasNext()) {
        imageWriter = (ImageWriter) iw.next();
        info = imageWriter.toString();
      }

      javax.imageio.stream.ImageOutputStream io =
          javax.imageio.ImageIO.createImageOutputStream(dat);
      imageWriter.setOutput(io);

      ImageWriteParam imageWriteParam = imageWriter.getDefaultWriteParam();

      // When the writer advertises compression types, the first one is chosen in explicit mode;
      // otherwise the default parameters are kept.
      String[] types = imageWriteParam.getCompressionTypes();
      if (types != null && types.length > 0) {

        imageWriteParam = imageWriteParam;
        imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        imageWriteParam.setCompressionType(types[0]);
      }

      try {
        // If building the tuned parameters throws, the exception is swallowed and the defaults
        // chosen above are used.
        imageWriteParam = JPeg2000Params.createJPeg2000Params(imageWriteParam,bi,minQuality,maxQuality,savedColors);
      } catch (Exception ec) {
      }

      imageWriter.write(null, new IIOImage(bi, null, null), imageWriteParam);
      // Flushing, disposing and closing must all happen before getOutput, or buffered bytes could
      // be missing from the result.
      io.flush();
      imageWriter.dispose();
      io.close();
    } catch (Exception j2e) {
      j2e.printStackTrace();
      throw new IOException("JpegStream: JPeg2000 Exception:"+j2e);
    }

    return mo.getOutput();
  }

  /**
   * Decode a JPeg compressed data stream.  If the CodecLib extensions
   * are loaded and jpeg2000 support is available, this will also
   * (try to) decode Jpeg2000 compressed streams.
   */
  static public Image decodeJpeg(byte[] bytes) {
    return decodeJpeg(bytes,false);
  }

  /**
   * Decode a JPeg compressed data stream.  If the CodecLib extensions
   * are loaded and jpeg2000 support is available, and our forceJpeg1
   * parameter is false, this will also
   * (try to) decode Jpeg2000 compressed streams.
   */
  static public Image decodeJpeg(byte[] bytes, boolean forceJpeg1) {
    // Wraps the array so the stream-based decoder can reset it between reader attempts.
    MemoryInputStream input = new MemoryInputStream(bytes);
    return decodeJpeg(input,forceJpeg1);
  }

  /**
   * Decode a JPeg compressed data stream.  If the CodecLib extensions
   * are loaded and jpeg2000 support is available, this will also
   * (try to) decode Jpeg2000 compressed streams.
   */
  static public Image decodeJpeg(InputStream input) {
    return decodeJpeg(input,false);
  }

  /**
   * Decode a JPeg compressed data stream.  If the CodecLib extensions
   * are loaded and jpeg2000 support is available, and our forceJpeg1
   * parameter is false, this will also
   * (try to) decode Jpeg2000 compressed streams.
   */
  static public Image decodeJpeg(InputStream input, boolean forceJpeg1) {

    // Stage one, skipped when forceJpeg1 is true: try each ImageIO reader that recognises the
    // stream, then ImageIO.read. Stage two uses the com.sun JPEGCodec. Stage three runs only on a
    // "Not a JPEG file" error and retries the ImageIO readers, then a GIF reader.
    if (!forceJpeg1) {
      try {
        Class.forName("javax.imageio.IIOImage");
        {
          javax.imageio.ImageReader imageReader = null;
          java.awt.image.BufferedImage bi = null;
          javax.imageio.stream.ImageInputStream ii =
              javax.imageio.ImageIO.createImageInputStream(input);
          Iterator reads = ImageIO.getImageReaders(ii);
          while (reads != null && reads.hasNext()) {
            try {
              imageReader = (ImageReader) reads.next();
              String info = imageReader.toString();
              // A reader naming jpeg2000 but not CodecLib is passed over while other readers
              // remain; the last reader is always tried.
              if (info.indexOf("jpeg2000") > 0 && info.indexOf("CodecLib") < 0 && reads.hasNext()) {
                // skip non-CodecLib jpeg2000 readers while other readers remain
                continue;
              } else {
                imageReader.setInput(ii);
                bi = imageReader.read(0);
                if (bi != null) {
                  return bi;
                }
              }
            } catch (Exception ecL) {
              System.out.println("JPeg:"+ecL);
            }
            // Both the raw stream and the image stream are rewound after a failed or empty read.
            // Reset errors are ignored, so a stream that cannot rewind continues from wherever the
            // last reader left it.
            try {
              input.reset();
            } catch (Exception e) {
            }
            try {
              ii.reset();
            } catch (Exception e) {
            }
          }
          // Falls back to ImageIO.read, rejecting results with zero or negative width or height so
          // later code never sees an empty image.
          try {
            bi = ImageIO.read(input);
            if (bi==null || bi.getWidth()<=0 || bi.getHeight()<=0) {
              bi = null;
            }
            if (bi != null)
              return bi;
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
      }
    }

    try {
      try {
        input.reset();
      } catch (Exception e) {
      }
      // Reached when forceJpeg1 is set or every ImageIO attempt failed; decodes baseline JPEG from
      // the rewound stream.
      return JPEGCodec.createJPEGDecoder(input).decodeAsBufferedImage();
    }
    catch (Exception e) {
      // The error text decides the path: only "Not a JPEG file" leads to the other readers, and
      // any other decoder error returns null.
      if (e.toString().indexOf("Not a JPEG file")>=0) {
        try {
          input.reset();
        } catch (Exception e2) {
        }
        try {
          Class.forName("javax.imageio.IIOImage");
          {
            javax.imageio.ImageReader imageReader = null;
            java.awt.image.BufferedImage bi = null;
            javax.imageio.stream.ImageInputStream ii =
                javax.imageio.ImageIO.createImageInputStream(input);
            Iterator reads = ImageIO.getImageReaders(ii);
            // Unlike the first pass, a reader that throws here ends the whole attempt through the
            // outer catch rather than moving on to the next reader.
            while (reads != null && reads.hasNext()) {
              imageReader = (ImageReader) reads.next();
              imageReader.setInput(ii);
              bi = imageReader.read(0);
              if (bi != null) {
                return bi;
              }
              try {
                input.reset();
              } catch (Exception e2) {
              }
            }
            try {
              input.reset();
            } catch (Exception e2) {
            }
            java.awt.image.BufferedImage gi = null;
            javax.imageio.stream.ImageInputStream gii =
                javax.imageio.ImageIO.createImageInputStream(input);
            try {
              // The GIF reader is built directly rather than looked up, and both of its failure
              // catches return null.
              GIFImageReader gir = new GIFImageReader(new GIFImageReaderSpi());
              gir.setInput(gii,true,true);
              gi = gir.read(0);
              if (gi != null) {
                return gi;
              }
              else {
                return null;
              }
            }
            catch (IIOException e23) {
              return null;
            }
            catch (Exception e24) {
              return null;
            }
          }
        } catch (Exception e2) {
          NCaseUI.trace("JPegDataFile","decodeJpeg unsupported type:"+e+" => "+e2, 2);
          return null;
        }
      } else {
        NCaseUI.trace("JPegDataFile","decodeJpeg:"+e, 2);
        return null;
      }
    }
  }

  // Instance data
  private String jpeg;
  /**
   * Set only by load, so imageUpdate can report progress to whoever asked for the asynchronous
   * load.
   */
  private transient DataFileListener listener;
  /**
   * Multiplier applied to every converted pixel value in toShort; 1.0 leaves values unchanged.
   */
  private double rescale=1.0;
  /**
   * Compared in toShort against two identifiers for which negative values are removed after
   * rescaling.
   */
  private String codec;

  public JPegDataFile(byte[] bytes) {
    this(bytes,1.0);
  }
  /**
   * Decodes immediately; dimension[2] of 1 marks a single frame, and the short data is built only
   * when both width and height are positive.
   */
  public JPegDataFile(byte[] bytes, double rescale, String codec) {
    this.codec = codec;
    this.rescale = rescale;
    images = new Image[1];
    images[0] = decodeJpeg(bytes);
    // Passing this as the observer lets imageUpdate fill in sizes later for an image that is not
    // yet ready, whose getWidth returns -1.
    dimension[0] = images[0].getWidth(this);
    dimension[1] = images[0].getHeight(this);
    putInteger("dimension[0]",dimension[0]);
    putInteger("dimension[1]",dimension[1]);
    dimension[2] = 1;
    putInteger("dimension[2]",dimension[2]);
    if (dimension[0] > 0 && dimension[1] > 0) {
      dataComplete = true;
      percentLoaded = 100;
      toShort(rescale);
    }
  }

  public JPegDataFile(byte[] bytes, double rescale) {
    this(bytes,rescale,null);
  }

  public JPegDataFile(Hdr header, Image image) {
    this(null,header, image);
  }

  /**
   * Either a path to load later or an already decoded image; header values are copied in first so
   * the dimension keys written below override any from the header.
   */
  public JPegDataFile(String jpeg, Hdr header, Image image) {
    this.jpeg = jpeg;
    preserveColors = true;
    subtype = 0;
    putInteger("image type", subtype);

    if (header != null) {
      copy(header);
    }
    images = new Image[1];
    images[0] = image;
    dimension[2] = 1;
    putInteger("dimension[2]", dimension[2]);
    // With no image the dimension values are left as they were, e.g. from the header, and no short
    // data is built until load.
    if (image != null) {
      dimension[0] = image.getWidth(null);
      dimension[1] = image.getHeight(null);
      toShort();
    }

    putInteger("dimension[0]", dimension[0]);
    putInteger("dimension[1]", dimension[1]);
  }

  public JPegDataFile(String jpeg) {
    this(jpeg,(Image)null);
  }

  public JPegDataFile(String jpeg, Image image) {
    this(jpeg, null, image);
  }

  public JPegDataFile() {
  }

  // implement DataFile
  public Image load(DataFileListener listener) {
    // Already decoded images are returned at once, so load is cheap to call repeatedly and the
    // listener is not replaced.
    if (images != null && images[0] != null) {
      return images[0];
    }
    if (this.jpeg == null) {
      return null;
    }
    // Kept so imageUpdate can notify this caller when an asynchronous Toolkit image finishes.
    this.listener = listener;
    try {
      String s = jpeg;
      // The "file:" scheme is stripped, so "file:/tmp/a.jpg" becomes "/tmp/a.jpg".
      if (jpeg.startsWith("file:/")) {
        s = jpeg.substring(5);
        images[0] = decodeJpeg(new FileInputStream(s));
      } else {
        images[0] = decodeJpeg(new FileInputStream(jpeg));
      }
      // For non-"file:" strings s still equals jpeg, so path holds whatever was opened.
      path = s;
    }
    catch (Exception e1) {
      System.out.println("JpegDataFile "+jpeg+" stream error = "+e1);

      // If the file cannot be opened or decoded, the string is tried as a URL. The Toolkit image
      // loads asynchronously, and its pixels come back through imageUpdate.
      try {
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        images[0] = toolKit.getImage(new URL(jpeg));
      } catch (Exception e2) {
        System.out.println("JpegDataFile.load = "+e2);
      }
    }
    // Returns null if both the file and the URL attempts left images[0] null.
    if (images[0] == null) {
      return null;
    }
    // For a Toolkit image still loading these return -1, so dataComplete stays false until
    // imageUpdate sees ALLBITS.
    dimension[0] = images[0].getWidth(this);
    dimension[1] = images[0].getHeight(this);
    putInteger("dimension[0]",dimension[0]);
    putInteger("dimension[1]",dimension[1]);
    dimension[2] = 1;
    putInteger("dimension[2]",dimension[2]);
    if (dimension[0] > 0 && dimension[1] > 0) {
      dataComplete = true;
      percentLoaded = 100;
      toShort();
    }
    return images[0];
  }

  /**
   * Return an image component.  Throws exception if frame is not 0
   */
  public Image getImage(int frame) throws DataFileException {
    // Loading is routed through load with no listener, so a first call here decodes the image.
    if (frame != 0)
      throw new DataFileException("JPegDataFile has only one frame");
    return load((DataFileListener) null);
  }

  /**
   * Returns a non-empty images array, loading if necessary.
   * returns null if failure
   */
  public Image[] getAllImages() {
    // Load failures are swallowed; a null return is the caller's only signal of failure.
    try { getImage(0); } catch (Exception e) { }
    if (images != null && images[0] != null) {
      return images;
    } else {
      return null;
    }
  }

  // Implement ImageObserver
  public boolean imageUpdate(Image img, int infoflags,
                          int x, int y, int width, int height) {
    // On ABORT the listener gets an event with progress 0, and returning false stops further
    // updates for this image.
    if ((infoflags & ABORT) != 0) {
      if (listener != null) {
        listener.dataUpdate(new DataFileEvent(this, img, 0, 3));
      }
      return false;
    }

    // ALLBITS means the full image is available: sizes are recorded, pixels converted, the
    // listener told 100, and false returned since no more updates are needed.
    if ((infoflags & ALLBITS) != 0) {
      dataComplete = true;
      percentLoaded = 100;
      dimension[0] = width;
      putInteger("dimension[0]",dimension[0]);
      dimension[1] = height;
      putInteger("dimension[1]",dimension[1]);
      images[0] = img;
      toShort();
      if (listener != null) {
        listener.dataUpdate(new DataFileEvent(this, img, 100));
      }
      return false;
    }
    return true;
  }

  public String getModalityName() {
    // Returns the stored string under this key, or "OT" when it is missing or only whitespace.
    String s = getString("[0x0008][0x0060]");
    if (s==null || s.trim().length()<1)
      return "OT";
    else
      return s;
  }

  protected void toShort() {
    toShort(rescale);
  }

  protected void toShort(double rescale) {
    // Conversion happens once; when data already holds a short[], later calls do nothing, even
    // with a different rescale.
    if (data != null && data instanceof short[]) {
      return;
    }
    if (images[0] == null) {
      return;
    }
    // The cached minimum and maximum no longer match the new pixel data, so both are marked for
    // recomputation.
    maximumIsValid = false;
    minimumIsValid = false;
    short[] sdat = null;
    int w = images[0].getWidth(null);
    int h = images[0].getHeight(null);
    if (w>0 && h>0) {
      if (images[0] instanceof BufferedImage) {
        BufferedImage bi = (BufferedImage) images[0];
        // Gray, 555-RGB and custom images are read straight from their raster. Every other type,
        // and every non-BufferedImage, goes to the PixelGrabber path below.
        if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY ||
                bi.getType() == BufferedImage.TYPE_BYTE_GRAY ||
                bi.getType() == BufferedImage.TYPE_USHORT_555_RGB ||
                bi.getType() == BufferedImage.TYPE_CUSTOM
                ) {
          Raster r = bi.getData();
          DataBuffer b = r.getDataBuffer();
          if (b instanceof DataBufferUShort) {
            sdat = new short[w*h];
            sdat = (short[]) r.getDataElements(0,0,w,h,sdat);
            // Java shorts are signed, so products beyond 32767 wrap when cast back. For example
            // 20000 at rescale 2.0 becomes 40000, stored as -25536.
            if (rescale!=1.0) {
              for (int i=0; i<sdat.length; i++) {
                sdat[i] = (short)(sdat[i]*rescale);
              }
              if (null!=codec && (codec.equals("1.2.840.10008.1.2.4.90") ||
                                  codec.equals("1.2.840.10008.1.2.4.91"))) {
                //If this is a kind of jpeg 2000 file, remove negative values that shouldn't be there.
                removeNegatives(sdat);
              }
            }
            this.data = sdat;
            return;
          } else {
            if (b instanceof DataBufferByte) {
              try {
                byte[] bdat = new byte[w*h];
                bdat = (byte[]) r.getDataElements(0,0,w,h,bdat);
                // Byte rasters are widened by doBytesToShorts before scaling. If this step throws,
                // the code falls through to the PixelGrabber path.
                sdat = doBytesToShorts(bdat);
                if (rescale!=1.0) {
                  for (int i=0; i<sdat.length; i++) {
                    sdat[i] = (short)(sdat[i]*rescale);
                  }
                }
                this.data = sdat;
                return;
              } catch (Exception e) {
                // fall back to grabbing the pixels
              }
            } else {
              NCaseUI.trace("JPegDatFile","toShort Unexpected "+b, 3);
            }
          }
        }
      }
      int[] dat = new int[w*h];
      // Grabs the image as packed ARGB ints, one per pixel in row-major order with scan width w.
      PixelGrabber t = new PixelGrabber(images[0],0,0,w,h,dat,0,w);
      try {
        t.grabPixels();
        short[] d2 = new short[w*h];
        try {
          for (int i=0; i<d2.length; i++) {
            int r = (dat[i] >> 16) & 0xFF;
            int g = (dat[i] >> 8) & 0xFF;
            int b = (dat[i]) & 0xFF;
            // Each pixel becomes the RGB magnitude divided by about sqrt(3), times rescale. White
            // (255,255,255) gives 441.67/1.732 ≈ 255, while pure red gives 255/1.732 ≈ 147.
            d2[i] = (short)(Math.sqrt(r*r+g*g+b*b)/1.732*rescale);
          }
        }
        catch (Exception e) { }
        // Assigned even if the loop stopped early, leaving any unconverted pixels at zero.
        this.data = d2;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else {
      System.out.println("JPegDataFile: size <= 0");
    }
  }

  public String toString() {
    return "JPegDataFile["+super.toString()+"]";
  }
}
