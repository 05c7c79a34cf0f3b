/*
 * Exercises the viewer end to end on synthetic studies: make writes a phantom as a DICOM file and
 * reads it back, show lays it out in a 900x700 SplashPage, and the tests then drive the page with
 * menu actions, mouse and key events sent straight to its layers. Swing work goes through edt,
 * which runs it on the event dispatch thread and waits, so the assertions after it see the
 * finished state. Results are checked on rendered pixels, on the overlay objects each layer holds
 * and on values read from the data files; tests needing a real window are skipped when headless.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import ncase.query.FullScreen;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.Mip;

import org.junit.Assume;
import org.junit.Test;

/**
 * The viewer's jobs, on DICOM files made here and shown by a SplashPage as the program does.
 */
public class ViewerTest {

	/** A phantom: a disc of 1000+10z on a checker board of 100 and 200, written and read back. */
	static DicomFile make(String modality, int frames, String laterality) throws Exception {
		// Each frame is 128x128 with the disc centred at (64,64); its radius grows by one pixel
		// per frame.
		int w = 128, h = 128;
		DicomFile df = new DicomFile(w, h, frames);
		short[] d = (short[]) df.getData();
		// Outside the disc the board alternates in 8-pixel squares: (0,0) gives 0/8+0/8 = 0, even,
		// so 200, and (8,0) gives 1, odd, so 100; inside, frame z holds 1000+10z, so frame 0's
		// centre is 1000.
		for (int z = 0; z < frames; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					d[z * w * h + y * w + x] = (short) (Math.hypot(x - w / 2, y - h / 2) < 40 + z ? 1000 + 10 * z : (x / 8 + y / 8) % 2 == 0 ? 200 : 100);
		df.put("[0x0010][0x0010]", "Test^Patient");
		df.put("[0x0010][0x0020]", "P123");
		df.put("[0x0008][0x0060]", modality);
		df.put("[0x0020][0x000d]", "1.2.3.4");
		// The series UID ends in the modality's length, so "CT" gives 1.2.3.4.2.
		df.put("[0x0020][0x000e]", "1.2.3.4." + modality.length());
		// Orientation 1\0\0\0\1\0 has rows along the patient's x axis and columns along y, a plain
		// axial; marksTheSidesOfAReversedAxial negates both.
		df.put("[0x0020][0x0037]", "1\\0\\0\\0\\1\\0");
		df.put("[0x0028][0x0030]", "0.5\\0.5");
		df.put("[0x0018][0x0050]", "2.0");
		if (laterality != null)
			df.put("[0x0020][0x0060]", laterality);
		df.updateIOD(new Hdr());
		File f = File.createTempFile("viewer", ".dcm");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(df.serializeIOD(true, true, false));
		out.close();
		// The file is read back from disk so each test sees it as loaded, not as built in memory.
		return new DicomFile(f.getPath());
	}

	/**
	 * Runs r on the event dispatch thread and waits; an Error, such as a failed assertion, is
	 * rethrown as it is and any other throwable is wrapped in an Exception, so failures inside the
	 * runnable still fail the test.
	 */
	static void edt(final Runnable r) throws Exception {
		final Throwable[] t = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable e) {
					t[0] = e;
				}
			}
		});
		if (t[0] instanceof Error)
			throw (Error) t[0];
		if (t[0] != null)
			throw new Exception(t[0]);
	}

	/**
	 * Lays out c, then each nested container, parent first, since nothing here sits in a shown
	 * window that would validate it.
	 */
	public static void lay(Container c) {
		c.doLayout();
		for (int i = 0; i < c.getComponentCount(); i++)
			if (c.getComponent(i) instanceof Container)
				lay((Container) c.getComponent(i));
	}

	/** A study page 900x700 showing the files, laid out. */
	static SplashPage show(DicomFile... files) throws Exception {
		final SplashPage[] page = new SplashPage[1];
		final Vector v = new Vector();
		for (int i = 0; i < files.length; i++)
			v.add(files[i]);
		edt(new Runnable() {
			public void run() {
				// The page is sized before setDataSet and laid out afterwards, so its Tvs exist
				// with bounds inside 900x700 before a test reads them.
				page[0] = new SplashPage();
				page[0].setSize(900, 700);
				page[0].setDataSet(v);
				lay(page[0]);
				lay(page[0]);
			}
		});
		return page[0];
	}

	/**
	 * Delivers command to the set as an action whose source menu item carries the target TvObject
	 * and the point in its client properties.
	 */
	static void menu(TvSet set, TvObject target, int x, int y, String command) {
		JMenuItem item = new JMenuItem(command);
		item.putClientProperty("TvObject", target);
		item.putClientProperty("Point", new Point(x, y));
		set.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, command));
	}

	static void mouse(Component c, int id, int x, int y) {
		// A button-1 event with click count 1, dispatched straight to c and handled before this
		// returns.
		c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void drag(Component c, int x0, int y0, int x1, int y1) {
		// A drag from (300,300) to (350,330) passes (325,315) between press and release, so
		// listeners see two drag steps.
		mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0);
		mouse(c, MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x1, y1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1);
	}

	/** The overlay objects of a kind on a layer. */
	static Vector find(JComponent layer, Class kind) {
		// Only direct children of the layer are searched, not nested components.
		Vector v = new Vector();
		for (int i = 0; i < layer.getComponentCount(); i++)
			if (kind.isInstance(layer.getComponent(i)))
				v.add(layer.getComponent(i));
		return v;
	}

	/** One Tv shown 1x1, and painted as on the screen. */
	static Tv single(final SplashPage page) throws Exception {
		final Tv tv = page.getTv().getTv(0);
		edt(new Runnable() {
			public void run() {
				// A 1x1 matrix gives the one Tv the whole view; rendering at 900x680 paints it
				// once before the test acts on it.
				tv.setMatrix(1, 1);
				lay(tv);
				page.getTv().getRendered(true, true, true, true, 900, 680);
			}
		});
		return tv;
	}

	static boolean bright(BufferedImage im, int x, int y) {
		// The low byte of the RGB is blue; on these grey images over 200 means a bright pixel such
		// as the disc.
		return (im.getRGB(x, y) & 0xff) > 200;
	}

	@Test
	public void displaysAStudyWithItsAnnotations() throws Exception {
		SplashPage page = show(make("CT", 12, null));
		TvContainer tvc = page.getTv();
		// Twelve frames of one series make one Tv with a pane per frame.
		assertEquals(1, tvc.getNumTvs());
		assertEquals(12, tvc.getTv(0).getNumPanes());
		BufferedImage im = (BufferedImage) tvc.getRendered(true, true, true, true, 900, 680);
		// pane 1 of the 4x3 screen: the disc at its centre, the board at its corner
		assertTrue(bright(im, 112, 112));
		// At (20,200) the rendering shows the board, not the disc.
		assertTrue(!bright(im, 20, 200));
		boolean name = false;
		// The patient name Test^Patient must appear on the overlay layer as Test Patient.
		Vector oo = find(tvc.getTvLayer(TvSet.OVERLAY), OverlayObject.class);
		for (int i = 0; i < oo.size(); i++)
			name |= "Test Patient".equals(((OverlayObject) oo.get(i)).getValue());
		assertTrue(name);
	}

	@Test
	public void numbersEachImageInItsCorner() throws Exception {
		Assume.assumeFalse("a frame needs a display", GraphicsEnvironment.isHeadless());
		final Vector v = new Vector();
		v.add(make("CT", 4, null));
		v.add(make("MR", 4, null));
		final javax.swing.JFrame f = new javax.swing.JFrame();
		final SplashPage page = new SplashPage();
		edt(new Runnable() {
			public void run() {
				f.setContentPane(page);
				f.setSize(1000, 700);
				f.setVisible(true);
				page.setDataSet(v);
				f.validate();
			}
		});
		// The frame is given a second to be painted and laid out before it is shrunk.
		Thread.sleep(1000);
		final Vector misplaced = new Vector();
		edt(new Runnable() {
			public void run() {
				// After shrinking, each instance-number overlay, [0x0020][0x0013], must lie inside
				// its pane; both rectangles are converted to page coordinates to compare.
				f.setSize(700, 500);
				f.validate();
				Vector oo = find(page.getTv().getTvLayer(TvSet.OVERLAY), OverlayObject.class);
				for (int i = 0; i < oo.size(); i++) {
					OverlayObject o = (OverlayObject) oo.get(i);
					if (!"[0x0020][0x0013]".equals(o.dicomTag()))
						continue;
					Component pane = o.getOverlayParent();
					java.awt.Rectangle r = SwingUtilities.convertRectangle(pane, new java.awt.Rectangle(pane.getSize()), page);
					if (!r.contains(SwingUtilities.convertRectangle(o.getParent(), o.getBounds(), page)))
						misplaced.add(o.getBounds());
				}
				f.dispose();
			}
		});
		// The message lists the bounds of any overlay found outside its pane.
		assertEquals("" + misplaced, 0, misplaced.size());
	}

	@Test(timeout = 20000)
	public void toolChosenInTheExplorerReachesTheStudy() throws Exception {
		ncase.query.StudySelector studies = new ncase.query.StudySelector(null, false);
		SplashPage page = show(make("CT", 1, null));
		studies.addTab("study", null, page);
		// The mode set on the selector must reach the TvSet of the page in its tab.
		studies.setDragMode(TvSet.DRAG_ZOOM, "Point");
		assertEquals(TvSet.DRAG_ZOOM, page.getTv().getTvSet().getDragMode());
	}

	@Test
	public void zoomsPansAndWindows() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final TvContainer tvc = page.getTv();
		final TvSet set = tvc.getTvSet();
		final Tv tv = single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		final double[] window = new double[4];
		edt(new Runnable() {
			public void run() {
				// Zoom 2, then pan mode: the drag from (300,300) to (350,330) moves the pan by
				// (50,30).
				menu(set, tv, 300, 300, "zoom=X 2.0");
				menu(set, tv, 300, 300, "pan");
				drag(img, 300, 300, 350, 330);
				menu(set, tv, 300, 300, "window");
				// The window width is saturation minus background, taken before and after a
				// 100-pixel drag to the left.
				window[0] = tvc.getColorBar().getBar().getAbsSaturation() - tvc.getColorBar().getBar().getAbsBackground();
				drag(img, 300, 300, 200, 300);
				window[1] = tvc.getColorBar().getBar().getAbsSaturation() - tvc.getColorBar().getBar().getAbsBackground();
				// Releasing F3 sets a preset, whose background and saturation are asserted as 200
				// and 2000.
				set.keyReleased(new KeyEvent(set, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED));
				window[2] = tvc.getColorBar().getBar().getAbsBackground();
				window[3] = tvc.getColorBar().getBar().getAbsSaturation();
			}
		});
		assertEquals(2.0, tv.getZoom(), 1e-9);
		assertEquals(new Point(50, 30), tv.getPan());
		assertTrue("dragging left narrows the window", window[1] < window[0]);
		assertEquals("F3 is the bone preset", 200.0, window[2], 1e-9);
		assertEquals(2000.0, window[3], 1e-9);
	}

	@Test
	public void aMaskedWindowStartsAtTheLowestPixelLeft() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final Tv tv = single(page);
		final int[] min = new int[2];
		edt(new Runnable() {
			public void run() {
				// The mask's or sets only buffer[0], masking the image's first pixel, whose board
				// value is 200; the lowest value left is then 100.
				tv.getPane(0).addMask(new Mask() {
					public String getMaskID() { return "corner"; }
					public void mask(byte[] buffer, int width, int height) {}
					public void or(byte[] buffer, int x, int y) { buffer[0] = 1; }
				});
				min[0] = tv.getPane(0).getMaskedMin();
				// the same board signed and below zero: -100 is the highest value left
				DataFile file = tv.getPane(0).getPaneDisplayedDataFile();
				short[] d = (short[]) file.getDisplayData(0);
				for (int i = 0; i < d.length; i++)
					d[i] = (short) -d[i];
				// The file is flagged signed before getMaskedMax reads it.
				file.put("element signed", "1");
				min[1] = tv.getPane(0).getMaskedMax(file);
			}
		});
		// the board's 100 is the lowest value outside the masked corner pixel
		assertEquals(100, min[0]);
		assertEquals(-100, min[1]);
	}

	@Test
	public void windowChangesDuringADragEndOnTheLastOne() throws Exception {
		final ColorBarContainer cbc = new ColorBarContainer();
		// busy tells the test the first delivery has begun; go holds that delivery until the
		// second event has been sent.
		final CountDownLatch busy = new CountDownLatch(1), go = new CountDownLatch(1);
		final Vector got = new Vector();
		cbc.addColorBarListener(new ColorBarEventListener() {
			public void colorBarChange(ColorBarEvent e) {
				got.add(e);
				busy.countDown();
				try {
					go.await();
				} catch (InterruptedException x) {}
			}
		});
		ColorBarEvent last = new ColorBarEvent(cbc.getBar(0), 3);
		// Were colorBarChange to deliver on this thread, the listener would block on go before
		// busy.await returned, so the test needs delivery on another thread.
		cbc.colorBarChange(new ColorBarEvent(cbc.getBar(0), 3));
		busy.await();
		cbc.colorBarChange(last); // while the first is still being delivered
		go.countDown();
		// Waits at most 50 times 100 ms for both events; the second delivered must be the last one
		// sent.
		for (int i = 0; i < 50 && got.size() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, got.size());
		assertTrue(got.get(1) == last);
	}

	@Test
	public void aBackgroundIconSitsBehindTheViewsChildren() throws Exception {
		final BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() {
			public void run() {
				BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
				Graphics g = tile.getGraphics();
				g.setColor(Color.red);
				g.fillRect(0, 0, 8, 8);
				TvObject view = new TvObject();
				view.setLayout(null);
				view.setSize(40, 40);
				view.setTile(new ImageIcon(tile), true);
				JComponent child = new JComponent() {
					protected void paintComponent(Graphics g) {
						g.setColor(Color.green);
						g.fillRect(0, 0, getWidth(), getHeight());
					}
				};
				child.setBounds(10, 10, 20, 20);
				view.add(child);
				view.paint(im.getGraphics());
			}
		});
		// (2,2) lies outside the child, so it shows the red tile; (20,20) shows the green child
		// painted over it.
		assertEquals(0xff0000, im.getRGB(2, 2) & 0xffffff);
		assertEquals(0x00ff00, im.getRGB(20, 20) & 0xffffff);
	}

	@Test
	public void fullScreenLeavesTheViewersColourBarWorking() throws Exception {
		Assume.assumeFalse("a dialog needs a display", GraphicsEnvironment.isHeadless());
		SplashPage page = show(make("CT", 1, null));
		final Tv tv = single(page);
		// The bar container is taken before full screen, so the check is on the same one after the
		// dialog closes: it must still hold one bar.
		final ColorBarContainer bar = tv.getPane(0).getColorBar();
		edt(new Runnable() {
			public void run() {
				FullScreen fs = new FullScreen("FullScreen", tv.getPane(0));
				fs.setVisible(true);
				fs.dispose();
			}
		});
		assertEquals(1, bar.getNumBars());
	}

	@Test
	public void measuresPointLineBoxCircleAndAngle() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final TvSet set = page.getTv().getTvSet();
		single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		final JComponent overlay = set.getTvLayer(TvSet.OVERLAY);
		final String[] kinds = { "Point", "Line", "Box", "Circle", "Angle" };
		final OverlayPointer[] made = new OverlayPointer[kinds.length];
		final String[] measured = new String[kinds.length + 1];
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < kinds.length; i++) {
					// Each kind is made in turn at (448,340), where the rendering shows the disc;
					// a press and release without a drag places it.
					set.setDragMode(TvSet.DRAG_MEASURE, kinds[i]);
					mouse(img, MouseEvent.MOUSE_PRESSED, 448, 340);
					mouse(img, MouseEvent.MOUSE_RELEASED, 448, 340);
					// get(0) is the kind just made, since each new measurement replaces the last.
					made[i] = (OverlayPointer) find(overlay, OverlayPointer.class).get(0);
					measured[i] = made[i].getMeasurement(0);
					// For the box, measurement 4 is its average, checked as Average 1,000 HU over
					// the disc.
					if (i == 2)
						measured[kinds.length] = made[i].getMeasurement(4);
				}
			}
		});
		// one shot: each new measurement replaced the last
		assertEquals(1, find(overlay, OverlayPointer.class).size());
		assertEquals("1000 HU", measured[0]);
		assertTrue(measured[1].startsWith("Length "));
		assertEquals("Average 1,000 HU", measured[5]);
		assertTrue(made[3] instanceof OverlayCircle);
		assertTrue(measured[4].endsWith(" Degrees"));
	}

	@Test
	public void roiStatisticsOfABoxAndACircle() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final TvSet set = page.getTv().getTvSet();
		final Tv tv = single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		final RoiStatistics[] stats = new RoiStatistics[2];
		edt(new Runnable() {
			public void run() {
				String[] kinds = { "Box", "Circle" };
				for (int i = 0; i < 2; i++) {
					set.setDragMode(TvSet.DRAG_MEASURE, kinds[i]);
					mouse(img, MouseEvent.MOUSE_PRESSED, 448, 340);
					mouse(img, MouseEvent.MOUSE_RELEASED, 448, 340);
					// The circle is found as an OverlayBox too, so measureMask gets the shape just
					// drawn in both rounds.
					OverlayBox box = (OverlayBox) find(set.getTvLayer(TvSet.OVERLAY), OverlayBox.class).get(0);
					stats[i] = tv.getPane(0).measureMask(box);
				}
			}
		});
		// The box lies within the disc, so its average is exactly 1000.
		assertEquals(1000.0, stats[0].average, 1e-9);
		// the ellipse covers about pi/4 of its box
		double ratio = stats[1].area / stats[0].area;
		// pi/4 is about 0.785, so 0.7 to 0.86 allows for pixel edges.
		assertTrue("" + ratio, ratio > 0.7 && ratio < 0.86);
	}

	@Test
	public void annotatesLabelLateralityAndOrientation() throws Exception {
		// A mammogram with laterality L gets one laterality mark.
		SplashPage page = show(make("MG", 1, "L"));
		final TvSet set = page.getTv().getTvSet();
		single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		edt(new Runnable() {
			public void run() {
				set.setDragMode(TvSet.DRAG_ANNO, "Label");
				mouse(img, MouseEvent.MOUSE_PRESSED, 300, 500);
				mouse(img, MouseEvent.MOUSE_RELEASED, 300, 500);
			}
		});
		JComponent overlay = set.getTvLayer(TvSet.OVERLAY);
		OverlayObject label = null;
		String marks = "";
		// Orientation marks are joined in child order; the label is matched by exact class, so
		// OverlayObject subclasses are skipped.
		for (int i = 0; i < overlay.getComponentCount(); i++) {
			Component c = overlay.getComponent(i);
			if (c instanceof OrientationOverlayObject)
				marks += ((OverlayObject) c).getValue();
			else if (c.getClass() == OverlayObject.class && ((OverlayObject) c).getValue().startsWith("Label"))
				label = (OverlayObject) c;
		}
		assertNotNull(label);
		// its focus is where it was put
		Point p = SwingUtilities.convertPoint(label, label.getFocus(), img);
		// The label's focus, converted into the image layer, must be within 2 pixels of the click.
		assertEquals(300, p.x, 2);
		assertEquals(500, p.y, 2);
		assertEquals(1, find(overlay, LateralityOverlayObject.class).size());
		// Sorting removes the marks' order; this axial gets all four of A, L, P and R.
		assertEquals("ALPR", sort(marks));
	}

	@Test
	public void marksTheSidesOfAReversedAxial() throws Exception {
		DicomFile df = make("CT", 1, null);
		// The orientation is changed on the read-back file before it is shown.
		df.put("[0x0020][0x0037]", "-1\\0\\0\\0\\-1\\0");
		SplashPage page = show(df);
		single(page);
		Vector marks = find(page.getTv().getTvSet().getTvLayer(TvSet.OVERLAY), OrientationOverlayObject.class);
		String west = "";
		for (int i = 0; i < marks.size(); i++)
			if (((OverlayObject) marks.get(i)).getAnchor() == 7)
				west += ((OverlayObject) marks.get(i)).getValue();
		// rows run to the patient's right, so the left edge is the patient's left
		assertEquals("L", west);
	}

	/** A pane made without a protocol, as the thumbnail lists make it, still numbers its image. */
	@Test
	public void aPaneWithoutAProtocolNumbersItsImage() throws Exception {
		final DicomFile df = make("CT", 1, null);
		// Instance number 7 is set on the file the pane shows.
		df.put("[0x0020][0x0013]", "7");
		final TvPane pane = new TvPane();
		final OverlayObject[][] oo = new OverlayObject[1][];
		edt(new Runnable() {
			public void run() {
				// The pane is built bare and given frame 0; updateAnnotation builds its overlays
				// from the file.
				pane.setData(df, 0);
				pane.updateAnnotation();
				oo[0] = pane.getOverlayObjects();
			}
		});
		String numbers = "";
		for (int i = 0; i < oo[0].length; i++)
			if ("[0x0020][0x0013]".equals(oo[0][i].dicomTag()))
				numbers += oo[0][i].getValue();
		// Joining the values shows a single "7": two such overlays would give "77".
		assertEquals("7", numbers);
	}

	/**
	 * Sorts the characters, so "RALP" gives "ALPR" and only the set of marks matters.
	 */
	static String sort(String s) {
		char[] c = s.toCharArray();
		java.util.Arrays.sort(c);
		return new String(c);
	}

	@Test
	public void magnifierShowsTheImageUnderIt() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final TvSet set = page.getTv().getTvSet();
		final Tv tv = single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		final BufferedImage[] im = new BufferedImage[2];
		final Point[] at = new Point[1];
		edt(new Runnable() {
			public void run() {
				// zoom=Mag at (250,340) puts a magnifier overlay there and the set into
				// DRAG_MAGNIFIER mode.
				menu(set, tv, 250, 340, "zoom=Mag");
				OverlayMagGlass glass = (OverlayMagGlass) find(set.getTvLayer(TvSet.OVERLAY), OverlayMagGlass.class).get(0);
				im[0] = new BufferedImage(glass.getWidth(), glass.getHeight(), BufferedImage.TYPE_INT_RGB);
				glass.paintDirect(im[0].getGraphics(), 0, 0, glass.getWidth(), glass.getHeight());
				at[0] = glass.getFocus();
				im[1] = tv.getPane(0).grabImage();
				// The focus is converted to pane coordinates before being moved by 8; the pane is
				// then sampled 4 pixels off that centre, since at 2x the lens at focus+8 shows
				// pane pixel p+4.
				Point p = SwingUtilities.convertPoint(glass, at[0], tv.getPane(0));
				at[0] = new Point(at[0].x + 8, at[0].y + 8);
				im[1] = im[1].getSubimage(p.x + 4, p.y + 4, 1, 1);
			}
		});
		assertEquals(TvSet.DRAG_MAGNIFIER, set.getDragMode());
		// 8 pixels from the lens centre shows the image 4 pixels from it
		assertEquals(im[1].getRGB(0, 0) & 0xffffff, im[0].getRGB(at[0].x, at[0].y) & 0xffffff);
	}

	@Test
	public void mprShowsCrosshairsThatMoveTheSlices() throws Exception {
		SplashPage page = show(make("PT", 24, null));
		// Twenty-four PT frames make the page a TriangulationSet with an MPR.
		assertTrue(page.getTv() instanceof TriangulationSet);
		final TriangulationTv mpr = ((TriangulationSet) page.getTv()).getMPR(0);
		final Tv sagittal = mpr.getTv("Reference=Sagittal");
		final int[] start = new int[2];
		edt(new Runnable() {
			public void run() {
				start[0] = sagittal.getDataFile().getInteger("axial start");
				// Stepping the plane-1 crosshair by 10 must move the sagittal view's axial start
				// by 10, within one.
				Vector hairs = find(mpr.getTvSet().getTvLayer(TvSet.OVERLAY), Crosshair.class);
				for (int i = 0; i < hairs.size(); i++)
					if (((Crosshair) hairs.get(i)).getPlane() == 1)
						((Crosshair) hairs.get(i)).stepX(10);
				start[1] = sagittal.getDataFile().getInteger("axial start");
			}
		});
		// the axial view's vertical hair picks the sagittal slice
		assertEquals(start[0] + 10, start[1], 1);
	}

	@Test
	public void mprShowsTheSliceItIsSetTo() throws Exception {
		SplashPage page = show(make("PT", 24, null));
		final TriangulationTv mpr = ((TriangulationSet) page.getTv()).getMPR(0);
		final int[] start = new int[1];
		edt(new Runnable() {
			public void run() {
				// Axial limits of 5 make the axial view start at slice 5.
				mpr.setAxialLimits(5, 0, false);
				start[0] = mpr.getTv("Reference=Axial").getDataFile().getInteger("axial start");
			}
		});
		assertEquals(5, start[0]);
	}

	@Test
	public void mipFrontMasksCoverTheWholeProjectionOfDeepSlices() throws Exception {
		// 64 wide, 96 high, 4 frames; the front mask is 96 by 4 with or without distances, as the
		// loop tries both.
		DicomFile axials = new DicomFile(64, 96, 4); // slices deeper than they are wide
		axials.setImageType(5);
		for (int distances = 0; distances < 2; distances++) {
			Mip front = new Mip(axials, 0.0, 10.0, 2, distances == 1);
			Mip back = new Mip(axials, 0.0, 10.0, 2, distances == 1);
			assertEquals(96 * 4, front.getFrontMask(back, 1).length);
		}
	}

	@Test
	public void aPointPickedOnAGatedMipComesFromItsPhase() throws Exception {
		DicomFile gated = new DicomFile(8, 8, 8); // two phases of four slices, interleaved
		gated.setImageType(9);
		// Two gated frames per angle interleave the phases as frame 2*slice+phase, so phase 1 of
		// slice 2 is frame 5, and its pixel (3,5) is 5*64 + 5*8 + 3 = 363.
		gated.put("gated frames per angle", "2");
		((short[]) gated.getData())[(2 * 2 + 1) * 64 + 5 * 8 + 3] = 100; // phase 1, slice 2, x 3, z 5
		Mip mip = new Mip(gated, 0.0, 10.0, 1);
		// frame 1 is the first angle's second phase; row 2 of 4 is its slice 2
		assertEquals(new Point(3, 5), mip.getReferencedPoint(1, 0.56, 0.625));
	}

	@Test
	public void cinesAMultiFrameStudy() throws Exception {
		SplashPage page = show(make("US", 10, null));
		final TvSet set = page.getTv().getTvSet();
		final Tv tv = single(page);
		final int[] frame = new int[2];
		final boolean[] timer = new boolean[2];
		edt(new Runnable() {
			public void run() {
				// Two StepUps move from the first frame to 2; Start runs the cine timer and Stop
				// ends it.
				set.doCineOption(tv, new Point(100, 100), "StepUp");
				set.doCineOption(tv, new Point(100, 100), "StepUp");
				frame[0] = tv.getCineFrame();
				set.doCineOption(tv, new Point(100, 100), "Start");
				timer[0] = set.cineTimerActive();
				set.doCineOption(tv, new Point(100, 100), "Stop");
				timer[1] = set.cineTimerActive();
			}
		});
		assertTrue(tv.getCineable());
		assertEquals(2, frame[0]);
		assertTrue(timer[0]);
		assertTrue(!timer[1]);
	}

	@Test
	public void fusesPetAndCtWithAnOpacitySlider() throws Exception {
		// A CT and a PT of 24 frames each make a PetCTTv that fuses them.
		SplashPage page = show(make("CT", 24, null), make("PT", 24, null));
		final TvContainer tvc = page.getTv();
		assertTrue(tvc instanceof PetCTTv);
		final Tv tv = tvc.getTv(0);
		edt(new Runnable() {
			public void run() {
				// An opacity item with Map "fusion" puts an OverlaySlider on the cursors layer;
				// its JSlider set to 30 becomes the Tv's fusion mix level.
				JMenuItem item = new JMenuItem("opacity");
				item.putClientProperty("TvObject", tv);
				item.putClientProperty("Map", "fusion");
				((PetCTTv) tvc).actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "opacity"));
				OverlaySlider slider = (OverlaySlider) find(tvc.getTvSet().getTvLayer(TvSet.CURSORS), OverlaySlider.class).get(0);
				for (int i = 0; i < slider.getComponentCount(); i++)
					if (slider.getComponent(i) instanceof JSlider)
						((JSlider) slider.getComponent(i)).setValue(30);
			}
		});
		assertEquals(30, tv.fusionMixLevel);
	}

	@Test
	public void rendersWithAnnotationsForSavingAndPrinting() throws Exception {
		SplashPage page = show(make("CT", 1, null));
		final TvContainer tvc = page.getTv();
		final TvSet set = tvc.getTvSet();
		single(page);
		final JComponent img = set.getTvLayer(TvSet.IMAGE);
		edt(new Runnable() {
			public void run() {
				set.setDragMode(TvSet.DRAG_MEASURE, "Box");
				mouse(img, MouseEvent.MOUSE_PRESSED, 200, 150);
				mouse(img, MouseEvent.MOUSE_RELEASED, 200, 150);
			}
		});
		OverlayBox box = (OverlayBox) find(set.getTvLayer(TvSet.OVERLAY), OverlayBox.class).get(0);
		BufferedImage im = (BufferedImage) tvc.getRendered(true, true, true, true, 900, 680);
		// The box's corner is converted into image-layer coordinates; 10 pixels below it lies on
		// the box's edge.
		Point corner = SwingUtilities.convertPoint(box, box.getFocusBounds().getLocation(), img);
		// the box's edge is drawn in its colour over the board
		assertEquals(box.getForeground().getRGB() & 0xffffff, im.getRGB(corner.x, corner.y + 10) & 0xffffff);
		// and a page prints the rendering scaled into the paper
		ComponentPrint print = new ComponentPrint(im);
		// A default PageFormat is letter paper, 612x792 points, with one-inch margins; only page 0
		// exists.
		BufferedImage paper = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		PageFormat pf = new PageFormat();
		assertEquals(Printable.PAGE_EXISTS, print.print(paper.getGraphics(), pf, 0));
		assertEquals(Printable.NO_SUCH_PAGE, print.print(paper.getGraphics(), pf, 1));
		// The imageable area starts at 72 and is 468 wide, so x is 306 and y 74, near the top
		// middle; the pixel there must not be black.
		int x = (int) (pf.getImageableX() + pf.getImageableWidth() / 2);
		assertTrue(paper.getRGB(x, (int) pf.getImageableY() + 2) != 0);
	}

	@Test
	public void savesACineAsAvi() throws Exception {
		Assume.assumeFalse("JMF needs a display", GraphicsEnvironment.isHeadless());
		SplashPage page = show(make("US", 10, null));
		final Tv tv = single(page);
		final File f = File.createTempFile("viewer", ".avi");
		f.deleteOnExit();
		final boolean[] ok = new boolean[2];
		final TvOverlay overlay = (TvOverlay) page.getTv().getTvSet().getTvLayer(TvSet.OVERLAY);
		edt(new Runnable() {
			public void run() {
				TvAviRenderer avi = new TvAviRenderer(tv, overlay, f.getPath(), 10);
				ok[0] = avi.init();
				ok[1] = avi.processImages();
			}
		});
		assertTrue(ok[0] && ok[1]);
		// The file must exceed ten frames of 3 bytes per pixel at the Tv's size.
		assertTrue(f.length() > 10 * tv.getWidth() * tv.getHeight() * 3);
	}

	@Test
	public void analysesTheDicomFile() throws Exception {
		Assume.assumeFalse("a dialog needs a display", GraphicsEnvironment.isHeadless());
		final DicomFile df = make("CT", 1, null);
		final int[] rows = new int[1];
		edt(new Runnable() {
			public void run() {
				FileAnalyzerDialog dlg = new FileAnalyzerDialog(new java.awt.Frame(), df);
				javax.swing.JTree tree = ComponentFinder.find(dlg, javax.swing.JTree.class).get(0);
				// Expanding row 1 shows its children, so the row count includes them.
				tree.expandRow(1);
				rows[0] = tree.getRowCount();
				dlg.dispose();
			}
		});
		// the modules, the IODs found with their tags, the KVPs
		assertTrue(rows[0] > 10);
	}

	@Test
	public void eachStandardModuleRowShowsItsOwnEntry() throws Exception {
		Assume.assumeFalse("a dialog needs a display", GraphicsEnvironment.isHeadless());
		final DicomFile df = make("CT", 1, null);
		final Vector wrong = new Vector();
		final int[] rows = new int[1];
		edt(new Runnable() {
			public void run() {
				FileAnalyzerDialog dlg = new FileAnalyzerDialog(new java.awt.Frame(), df);
				javax.swing.JTree tree = ComponentFinder.find(dlg, javax.swing.JTree.class).get(0);
				// The root's second child holds the modules; j starts at -1 so each module node is
				// checked along with its children.
				javax.swing.tree.TreeNode modules = ((javax.swing.tree.TreeNode) tree.getModel().getRoot()).getChildAt(1);
				for (int i = 0; i < modules.getChildCount(); i++) {
					javax.swing.tree.TreeNode module = modules.getChildAt(i);
					for (int j = -1; j < module.getChildCount(); j++) {
						Object n = j < 0 ? module : module.getChildAt(j);
						if (!(n instanceof ncase.tree.PatientTreeNode))
							continue;
						ncase.tree.PatientTreeNode p = (ncase.tree.PatientTreeNode) n;
						// Each node checked is counted, so an empty tree cannot pass with no wrong
						// rows.
						rows[0]++;
						// the module and tag rows are read from their list by index
						if (p.getIndexInList() >= p.getListModel().getSize()
							|| !p.toString().equals(p.getListModel().getElementAt(p.getIndexInList())))
							wrong.add(p.toString());
					}
				}
				dlg.dispose();
			}
		});
		assertTrue(rows[0] > 10);
		assertEquals(new Vector(), wrong);
	}

	@Test
	public void changesTheScreenFormat() throws Exception {
		SplashPage page = show(make("CT", 1, null), make("PT", 1, null), make("MR", 1, null));
		final TvSet set = page.getTv().getTvSet();
		edt(new Runnable() {
			public void run() {
				set.screenFormat("2x2");
			}
		});
		// 2x2 gives four cells for three series, and the format is kept as given.
		assertEquals(4, set.getLayoutManager().getCellCount());
		assertEquals("2x2", set.getScreenFormat());
	}

	@Test
	public void showsCurvesAsGraphs() throws Exception {
		final ncase.util.CurveFile curves = new ncase.util.CurveFile();
		curves.createCurves(50, 2);
		float[] d = (float[]) curves.getData();
		// Two curves of 50 points: the first rises 0 to 49, the second, d[50..99], twice as steep.
		for (int i = 0; i < 100; i++)
			d[i] = (i % 50) * (i < 50 ? 1 : 2);
		final TvGraphSet graphs = new TvGraphSet();
		final BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() {
			public void run() {
				// White comes first, red and green after; over 100 pixels of each of red and green
				// show both curves were drawn.
				graphs.setColors(new Color[] { Color.white, Color.red, Color.green }, null);
				graphs.addCurveSet(curves);
				graphs.setSize(400, 300);
				lay(graphs);
				graphs.paint(im.getGraphics());
			}
		});
		int red = 0, green = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++) {
				red += (im.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
				green += (im.getRGB(x, y) & 0xffffff) == 0x00ff00 ? 1 : 0;
			}
		assertTrue(red > 100 && green > 100);
	}
}
