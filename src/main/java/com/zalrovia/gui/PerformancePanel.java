/*
 * Shows a live performance view of a remote service on a panel laid out with absolute positions. A
 * one-second Swing timer drives everything: each tick advances a shared tick counter, starts a
 * background thread if none is running, and scrolls the two history graphs. That thread fetches a
 * text report from the server address plus "/perfo" and reads it up to an end marker. It then
 * posts the text to the event thread, where the parser fills the input and output labels, feeds
 * each CvLabel graph and sets the four BarPanel gauges. Hiding the panel stops the timer and
 * clears all graph, gauge and tick state; showing it restarts the timer.
 */
package com.zalrovia.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.util.NCaseUI;

/**
 * 服务实时执行性能报安功能实现类
 */
public class PerformancePanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 8097779692896457461L;
	/**
	 * Path appended to the server address in loadReport() to form the report URL.
	 */
	private static final String PERFO = "/perfo";
	/**
	 * Tick counter, raised by one on every timer tick and reset to 0 when the panel is hidden;
	 * CvLabel.addElements stores it as each new point's x key. Being volatile, a write on one
	 * thread is visible to reads on any other.
	 */
	private volatile int current = 0;
	/**
	 * Outer panel size; the constructor and setPanelSize derive every child position from it.
	 */
	private Dimension dimension = null;
	private JButton startButton = null;
	private JLabel runtimeLabel = null, iHostTit = null, iHostLabel = null, iConTit = null,
			iConLabel = null, iConPeakTit = null, iConPeakLabel = null, iSessionTit = null,
			iSessionLabel = null, iCPMTit = null, iCPMLabel = null, oHostTit = null,
			oHostLabel = null, oConTit = null, oConLabel = null, oConPeakTit = null,
			oConPeakLabel = null, oSessionTit = null, oSessionLabel = null, oCPMTit = null,
			oCPMLabel = null, oQueTit = null, oQueLabel = null, oBokTit = null, oBokLabel = null;
	private JPanel inputPanel = null, outputPanel = null;
	private BarPanel inputSession = null, inputCPM = null, outputSession = null, outputCPM = null;
	private CvPanel inputCv = null, outputCv = null;
	private JTextField serverField = null;
	private String runtimeTitle = NCaseUI.getTranslation("Service Runtime: "),
			inputTitle = NCaseUI.getTranslation("Input Connections"),
			outputTitle = NCaseUI.getTranslation("Output Connections"),
			inputCvTitle = NCaseUI.getTranslation("Input History"),
			inputSessionTitle = NCaseUI.getTranslation("Session"),
			inputCPMTitle = NCaseUI.getTranslation("CPM"),
			outputCvTitle = NCaseUI.getTranslation("Output History");
	/**
	 * Address that is polled. While it is null or empty, loadReport() returns without fetching. It
	 * starts from NCaseUI.getServer() and is replaced by the text field's contents when the button
	 * is pressed.
	 */
	private String serverString = null;
	/**
	 * Fires actionPerformed on the event thread; setVisible stops and restarts it.
	 */
	private Timer timer = null;
	/** The fetch now running; ticks start no other until it ends, as when it ran on the event thread. */
	private Thread fetch = null;

	/**
	 * 在Dimension指定的大小的面板上构造Pfo的控制页签
	 * 
	 * @param d
	 *            面板大小
	 */
	@SuppressWarnings("deprecation")
	public PerformancePanel(Dimension d) {
		super();
		this.dimension = d;
		// 设计面板，使用自定义布局
		this.setSize(this.dimension);
		this.setPreferredSize(this.dimension);
		this.setMaximumSize(this.dimension);
		this.setMinimumSize(this.dimension);
		this.setLayout(null);
		// A configured server is kept only if it begins with "http" (case-sensitive here).
		// Otherwise the field starts empty and nothing is polled until the user types an address
		// and presses the button.
		serverString = NCaseUI.getServer();
		if (serverString != null && !serverString.startsWith("http")) {
			serverString = null;
		}
		serverField = new JTextField(serverString);
		// The field leaves 450 px on the right for the button and the runtime label. With width
		// 1000, the field covers x 10..560, the button 565..665 and the right-aligned runtime
		// label 670..990.
		serverField.setSize(this.dimension.width - 450, 20);
		serverField.setLocation(10, 10);
		this.add(serverField, 0);
		startButton = new JButton(NCaseUI.getTranslation("Monitoring"));
		startButton.setSize(100, 20);
		startButton.setLocation(this.dimension.width - 435, 10);
		startButton.addActionListener(this);
		this.add(startButton, 1);
		runtimeLabel = new JLabel(runtimeTitle);
		runtimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		runtimeLabel.setSize(320, 20);
		runtimeLabel.setLocation(this.dimension.width - 330, 10);
		this.add(runtimeLabel, 2);
		// Each connection box is half the width minus margins and a quarter of the height below
		// the 40 px top row. For example, 1000x800 gives 485x190.
		Dimension popDimension = new Dimension((this.dimension.width - 30) / 2,
				(this.dimension.height - 40) / 4);
		inputPanel = new JPanel();
		inputPanel.setBorder(BorderFactory.createTitledBorder(inputTitle));
		inputPanel.setSize(popDimension);
		inputPanel.setPreferredSize(popDimension);
		inputPanel.setMaximumSize(popDimension);
		inputPanel.setMinimumSize(popDimension);
		inputPanel.setLayout(null);
		inputPanel.setLocation(10, 30);
		this.add(inputPanel, 3);
		iHostTit = new JLabel(NCaseUI.getTranslation("Unique Hosts Connected:"));
		iHostTit.setHorizontalAlignment(SwingConstants.LEFT);
		iHostTit.setSize(150, 20);
		iHostTit.setLocation(20, 20);
		inputPanel.add(iHostTit, 0);
		iConTit = new JLabel(NCaseUI.getTranslation("Connections now/total:"));
		iConTit.setHorizontalAlignment(SwingConstants.LEFT);
		iConTit.setSize(150, 20);
		iConTit.setLocation(20, 40);
		inputPanel.add(iConTit, 1);
		iConPeakTit = new JLabel(NCaseUI.getTranslation("Max Concurrent Connections:"));
		iConPeakTit.setHorizontalAlignment(SwingConstants.LEFT);
		iConPeakTit.setSize(150, 20);
		iConPeakTit.setLocation(20, 60);
		inputPanel.add(iConPeakTit, 2);
		iSessionTit = new JLabel(NCaseUI.getTranslation("Session average/peak (ms):"));
		iSessionTit.setHorizontalAlignment(SwingConstants.LEFT);
		iSessionTit.setSize(150, 20);
		iSessionTit.setLocation(20, 80);
		inputPanel.add(iSessionTit, 3);
		iCPMTit = new JLabel(NCaseUI.getTranslation("CPM current/peak:"));
		iCPMTit.setHorizontalAlignment(SwingConstants.LEFT);
		iCPMTit.setSize(150, 20);
		iCPMTit.setLocation(20, 100);
		inputPanel.add(iCPMTit, 4);
		iHostLabel = new JLabel();
		iHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iHostLabel.setSize(150, 20);
		// Values are right-aligned in a 150 px label whose right edge sits 20 px inside the box:
		// width - 170 + 150.
		iHostLabel.setLocation(popDimension.width - 170, 20);
		inputPanel.add(iHostLabel, 5);
		iConLabel = new JLabel();
		iConLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iConLabel.setSize(150, 20);
		iConLabel.setLocation(popDimension.width - 170, 40);
		inputPanel.add(iConLabel, 6);
		iConPeakLabel = new JLabel();
		iConPeakLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iConPeakLabel.setSize(150, 20);
		iConPeakLabel.setLocation(popDimension.width - 170, 60);
		inputPanel.add(iConPeakLabel, 7);
		iSessionLabel = new JLabel();
		iSessionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iSessionLabel.setSize(150, 20);
		iSessionLabel.setLocation(popDimension.width - 170, 80);
		inputPanel.add(iSessionLabel, 8);
		iCPMLabel = new JLabel();
		iCPMLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iCPMLabel.setSize(150, 20);
		iCPMLabel.setLocation(popDimension.width - 170, 100);
		inputPanel.add(iCPMLabel, 9);
		// The right half holds a 200 px history graph and two 90 px gauges. With width 1000 and a
		// box width of 485, the graph starts at x 505, the session gauge at 710 and the CPM gauge
		// at 800.
		inputCv = new CvPanel(this, inputCvTitle, new Dimension(200, popDimension.height));
		inputCv.setLocation(this.dimension.width - popDimension.width - 10, 30);
		this.add(inputCv, 4);
		inputSession = new BarPanel(this, inputSessionTitle, new Dimension(90, popDimension.height));
		inputSession.setLocation(this.dimension.width - popDimension.width + 195, 30);
		this.add(inputSession, 5);
		inputCPM = new BarPanel(this, inputCPMTitle, new Dimension(90, popDimension.height));
		inputCPM.setLocation(this.dimension.width - popDimension.width + 285, 30);
		this.add(inputCPM, 6);
		outputPanel = new JPanel();
		outputPanel.setBorder(BorderFactory.createTitledBorder(outputTitle));
		// The output box sits directly below the input box, at y = box height + 30. Its height
		// then grows by 40 for the two extra rows (queue size and broken connections). With 190 it
		// is placed at y 220 and is 230 tall.
		outputPanel.setLocation(10, popDimension.height + 30);
		popDimension.height += 40;
		outputPanel.setSize(popDimension);
		outputPanel.setPreferredSize(popDimension);
		outputPanel.setMaximumSize(popDimension);
		outputPanel.setMinimumSize(popDimension);
		outputPanel.setLayout(null);
		this.add(outputPanel, 4);
		oHostTit = new JLabel(NCaseUI.getTranslation("Unique Hosts Connected:"));
		oHostTit.setHorizontalAlignment(SwingConstants.LEFT);
		oHostTit.setSize(150, 20);
		oHostTit.setLocation(20, 20);
		outputPanel.add(oHostTit, 0);
		oConTit = new JLabel(NCaseUI.getTranslation("Connections now/total:"));
		oConTit.setHorizontalAlignment(SwingConstants.LEFT);
		oConTit.setSize(150, 20);
		oConTit.setLocation(20, 40);
		outputPanel.add(oConTit, 1);
		oConPeakTit = new JLabel(NCaseUI.getTranslation("Max Concurrent Connections:"));
		oConPeakTit.setHorizontalAlignment(SwingConstants.LEFT);
		oConPeakTit.setSize(150, 20);
		oConPeakTit.setLocation(20, 60);
		outputPanel.add(oConPeakTit, 2);
		oSessionTit = new JLabel(NCaseUI.getTranslation("Session average/peak (ms):"));
		oSessionTit.setHorizontalAlignment(SwingConstants.LEFT);
		oSessionTit.setSize(150, 20);
		oSessionTit.setLocation(20, 80);
		outputPanel.add(oSessionTit, 3);
		oCPMTit = new JLabel(NCaseUI.getTranslation("CPM current/peak:"));
		oCPMTit.setHorizontalAlignment(SwingConstants.LEFT);
		oCPMTit.setSize(150, 20);
		oCPMTit.setLocation(20, 100);
		outputPanel.add(oCPMTit, 4);
		oQueTit = new JLabel(NCaseUI.getTranslation("Current queue size:"));
		oQueTit.setHorizontalAlignment(SwingConstants.LEFT);
		oQueTit.setSize(150, 20);
		oQueTit.setLocation(20, 120);
		outputPanel.add(oQueTit, 5);
		oBokTit = new JLabel(NCaseUI.getTranslation("Broken connections:"));
		oBokTit.setHorizontalAlignment(SwingConstants.LEFT);
		oBokTit.setSize(150, 20);
		oBokTit.setLocation(20, 140);
		outputPanel.add(oBokTit, 6);
		oHostLabel = new JLabel();
		oHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oHostLabel.setSize(150, 20);
		oHostLabel.setLocation(popDimension.width - 170, 20);
		outputPanel.add(oHostLabel, 7);
		oConLabel = new JLabel();
		oConLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oConLabel.setSize(150, 20);
		oConLabel.setLocation(popDimension.width - 170, 40);
		outputPanel.add(oConLabel, 8);
		oConPeakLabel = new JLabel();
		oConPeakLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oConPeakLabel.setSize(150, 20);
		oConPeakLabel.setLocation(popDimension.width - 170, 60);
		outputPanel.add(oConPeakLabel, 9);
		oSessionLabel = new JLabel();
		oSessionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oSessionLabel.setSize(150, 20);
		oSessionLabel.setLocation(popDimension.width - 170, 80);
		outputPanel.add(oSessionLabel, 10);
		oCPMLabel = new JLabel();
		oCPMLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oCPMLabel.setSize(150, 20);
		oCPMLabel.setLocation(popDimension.width - 170, 100);
		outputPanel.add(oCPMLabel, 11);
		oQueLabel = new JLabel();
		oQueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oQueLabel.setSize(150, 20);
		oQueLabel.setLocation(popDimension.width - 170, 120);
		outputPanel.add(oQueLabel, 12);
		oBokLabel = new JLabel();
		oBokLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		oBokLabel.setSize(150, 20);
		oBokLabel.setLocation(popDimension.width - 170, 140);
		outputPanel.add(oBokLabel, 13);
		outputCv = new CvPanel(this, outputCvTitle, new Dimension(200, popDimension.height));
		// The y coordinate uses the enlarged height: (h + 40) - 10 equals h + 30, the output box's
		// own y. With h = 190, both are at 220, so the graph row lines up with the output box.
		outputCv.setLocation(this.dimension.width - popDimension.width - 10,
				popDimension.height - 10);
		this.add(outputCv, 7);
		// The output gauges reuse the input titles because both rows show the same Session and CPM
		// measures.
		outputSession = new BarPanel(this, inputSessionTitle, new Dimension(90,
				popDimension.height));
		outputSession.setLocation(this.dimension.width - popDimension.width + 195,
				popDimension.height - 10);
		this.add(outputSession, 8);
		outputCPM = new BarPanel(this, inputCPMTitle, new Dimension(90, popDimension.height));
		outputCPM.setLocation(this.dimension.width - popDimension.width + 285,
				popDimension.height - 10);
		this.add(outputCPM, 9);
		popDimension = null;
		// The timer fires on the event thread once a second; the HTTP fetch runs on a thread of
		// its own and hands the report back to the event thread for the label updates.
		timer = new Timer(1000, this);
		timer.start();
	}

	/**
	 * 从指定的字符串中的报安数据信息，装载到实时报安界面
	 * 
	 * @param page
	 *            报安信息，格式：
	 *            RUNTIME[runt<天,小时,分钟,秒>ipin<独立主机数,当前数,峰值,总数,会话平均,会话峰值,CPM,峰值CPM>ipout<独立主机数,当前数,峰值,总数,会话平均,会话峰值,CPM,峰值CPM,队列,损坏连接数>]
	 */
	private void loadReport(String page) {
		// Runs on the event thread. It strips "RUNTIME[" and the final "]", splits the rest on ">"
		// into tagged sections, and dispatches each by prefix. For example,
		// "RUNTIME[runt<0,1,5,0>ipin<...>ipout<...>]" yields sections "runt<0,1,5,0", "ipin<..."
		// and "ipout<...". Values are taken by position after splitting on commas.
		String reportData = null;
		String[] timeArray = null;
		String[] fields = null;
		int self;
		// A page without the wrapper is ignored entirely, including the empty text a failed fetch
		// produces. The labels and graphs then keep their last values.
		if (page.startsWith("RUNTIME[") == false || page.endsWith("]") == false) {
			return;
		}
		reportData = page.substring(8);
		reportData = reportData.substring(0, reportData.length() - 1);
		// Passing false drops an empty piece after a trailing ">". Unknown tags fall through every
		// branch and are skipped.
		timeArray = split(reportData, ">", false);
		for (self = 0; self < timeArray.length; self++) {
			// 处理数据接收
			if (timeArray[self].startsWith("ipin<") == true) {
				timeArray[self] = timeArray[self].substring(5);
				fields = split(timeArray[self], ",", false);
				/*
				 * 格式：{"独立主机数","当前数","峰值","总数","会话平均","会话峰值","CPM","峰值CPM"}
				 */
				iHostLabel.setText(fields[0]);
				iConLabel.setText(fields[1] + "/" + fields[3]);
				iConPeakLabel.setText(fields[2]);
				// The graph takes the total count as its vertical scale, and the current and peak
				// counts as the values of its two lines.
				inputCv.label.addElements(fields[3], fields[1], fields[2]);
				iSessionLabel.setText(fields[4] + "/" + fields[5]);
				inputSession.setValue(fields[4], fields[5]);
				iCPMLabel.setText(fields[6] + "/" + fields[7]);
				inputCPM.setValue(fields[6], fields[7]);
				fields = null;
				// 处理数据发送
			} else if (timeArray[self].startsWith("ipout<") == true) {
				timeArray[self] = timeArray[self].substring(6);
				fields = split(timeArray[self], ",", false);
				/*
				 * 格式：{"独立主机数","当前数","峰值","总数","会话平均","会话峰值","CPM","峰值CPM","队列","损坏"}
				 */
				oHostLabel.setText(fields[0]);
				oConLabel.setText(fields[1] + "/" + fields[3]);
				oConPeakLabel.setText(fields[2]);
				outputCv.label.addElements(fields[3], fields[1], fields[2]);
				oSessionLabel.setText(fields[4] + "/" + fields[5]);
				outputSession.setValue(fields[4], fields[5]);
				oCPMLabel.setText(fields[6] + "/" + fields[7]);
				outputCPM.setValue(fields[6], fields[7]);
				oQueLabel.setText(fields[8]);
				oBokLabel.setText(fields[9]);
				fields = null;
			} else if (timeArray[self].startsWith("rdcs<") == true) {
			} else if (timeArray[self].startsWith("runt<") == true) {
				// runtCount records that a larger unit was already written, so every smaller unit
				// is then written even when zero. "0,2,0,5" gives "2 hours 0 minute 5 seconds".
				// "0,0,0,0" writes nothing, leaving only the title.
				int runtCount = 0;
				timeArray[self] = timeArray[self].substring(5);
				fields = split(timeArray[self], ",", false);
				reportData = "";
				/*
				 * 格式：{"天","小时","分钟","秒"}
				 */
				if (fields[0].equals("0") == false) {
					// Counts of "1" or "0" take the singular word and every other value takes the
					// plural. The "0" test matters only for the hour, minute and second branches,
					// which a nonzero larger unit can force.
					if (fields[0].equals("1") || fields[0].equals("0")) {
						reportData = reportData + fields[0]
								+ NCaseUI.getTranslation(" day ");
					} else {
						reportData = reportData + fields[0]
								+ NCaseUI.getTranslation(" days ");
					}
					runtCount = 1;
				}
				if (fields[1].equals("0") == false || runtCount == 1) {
					if (fields[1].equals("1") || fields[1].equals("0")) {
						reportData = reportData + fields[1]
								+ NCaseUI.getTranslation(" hour ");
					} else {
						reportData = reportData + fields[1]
								+ NCaseUI.getTranslation(" hours ");
					}
					runtCount = 1;
				}
				if (fields[2].equals("0") == false || runtCount == 1) {
					if (fields[2].equals("1") || fields[2].equals("0")) {
						reportData = reportData + fields[2]
								+ NCaseUI.getTranslation(" minute ");
					} else {
						reportData = reportData + fields[2]
								+ NCaseUI.getTranslation(" minutes ");
					}
					runtCount = 1;
				}
				if (fields[3].equals("0") == false || runtCount == 1) {
					if (fields[3].equals("1") || fields[3].equals("0")) {
						reportData = reportData + fields[3]
								+ NCaseUI.getTranslation(" second");
					} else {
						reportData = reportData + fields[3]
								+ NCaseUI.getTranslation(" seconds");
					}
				}
				runtimeLabel.setText(runtimeTitle + reportData);
				reportData = null;
				fields = null;
			}
		}
		timeArray = null;
		this.repaint();
	}

	/**
	 * 从给出的连接读取返回的报安数据，解析后并装载到报安面板
	 * 
	 * @param inputStream
	 *            输入流
	 * @param serverConnection
	 *            服务器连接
	 * @param serverURL
	 *            监控接口
	 */
	private void loadReport(InputStream inputStream, HttpURLConnection serverConnection,
			URL serverURL) {
		// Runs on the fetch thread. It reads 2048-byte chunks, appending each as a String in the
		// platform default charset, until the text ends with the marker or the stream ends. It
		// then removes every marker occurrence and posts the text to the event thread with
		// invokeLater, so Swing components are touched only there. If reading throws, whatever was
		// read so far, possibly nothing, is still posted.
		byte[] readArray = new byte[2048];
		int readCount = -1;
		String reportString = "";
		try {
			boolean reading = true;
			while (reading == true && (readCount = inputStream.read(readArray)) > -1) {
				// The test runs on the whole accumulated text, so a marker split across two reads
				// is still found.
				reportString = reportString + new String(readArray, 0, readCount);
				// 读到结束标记后停止读取
				if (reportString.endsWith("$WANG$")) {
					reading = false;
				}
			}
			inputStream.close();
			serverConnection.disconnect();
			inputStream = null;
			serverConnection = null;
			serverURL = null;
		} catch (IOException e) {
		} catch (Exception e) {
		}
		// The page must be final to be captured by the Runnable.
		final String page = reportString.replaceAll("\\$WANG\\$", "");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadReport(page);
			}
		});
		readArray = null;
		reportString = null;
	}

	/**
	 * 装载指定服务的报安信息到报安页面
	 */
	@SuppressWarnings("deprecation")
	public void loadReport() {
		// Runs on the fetch thread that actionPerformed starts. It reads serverString once, so a
		// new address from the button takes effect on a later fetch. Every failure, from a
		// malformed URL to a refused connection, is caught and swallowed, which leaves the display
		// unchanged until the next tick.
		String url = serverString;
		if (url == null || url.length() <= 0) {
			url = null;
			return;
		}
		if (!url.toLowerCase().startsWith("http")) {
			url = "http://" + url;
		}
		URL webServer = null;
		InputStream inputStream = null;
		HttpURLConnection serverConnection = null;
		try {
			webServer = new URL(url + PERFO);
			try {
				serverConnection = (HttpURLConnection) webServer.openConnection();
				try {
					inputStream = serverConnection.getInputStream();
					loadReport(inputStream, serverConnection, webServer);
				} catch (IOException e) {
				} catch (Exception e) {
				}
			} catch (IOException e) {
			} catch (Exception e) {
			}
		} catch (MalformedURLException e) {
		} catch (Exception e) {
		}
		inputStream = null;
		serverConnection = null;
		webServer = null;
		url = null;
	}

	/**
	 * 设置PFO性能页签面板的大小
	 * 
	 * @param d
	 *            面板大小
	 */
	@SuppressWarnings("deprecation")
	public void setPanelSize(Dimension d) {
		// Lays out the children differently from the constructor. The boxes become width - 400
		// wide, and the graph and gauges are pinned at fixed offsets from the right edge. With
		// width 1000, the boxes span 10..610, the graph starts at 610, the session gauge at 810
		// and the CPM gauge at 900. Only setSize is called, so preferred, minimum and maximum
		// sizes keep their constructor values. The title labels are not moved because they sit at
		// fixed left offsets.
		this.dimension = d;
		this.setSize(d);
		serverField.setSize(this.dimension.width - 450, 20);
		startButton.setLocation(this.dimension.width - 435, 10);
		runtimeLabel.setLocation(this.dimension.width - 330, 10);
		Dimension popDimension = new Dimension(this.dimension.width - 400,
				(this.dimension.height - 40) / 4);
		inputPanel.setSize(popDimension);
		iHostLabel.setLocation(popDimension.width - 170, 20);
		iConLabel.setLocation(popDimension.width - 170, 40);
		iConPeakLabel.setLocation(popDimension.width - 170, 60);
		iSessionLabel.setLocation(popDimension.width - 170, 80);
		iCPMLabel.setLocation(popDimension.width - 170, 100);
		inputCv.setSize(new Dimension(200, popDimension.height));
		inputCv.setLocation(this.dimension.width - 390, 30);
		inputSession.setSize(new Dimension(90, popDimension.height));
		inputSession.setLocation(this.dimension.width - 190, 30);
		inputCPM.setSize(new Dimension(90, popDimension.height));
		inputCPM.setLocation(this.dimension.width - 100, 30);
		outputPanel.setLocation(10, popDimension.height + 30);
		popDimension.height += 40;
		outputPanel.setSize(popDimension);
		oHostLabel.setLocation(popDimension.width - 170, 20);
		oConLabel.setLocation(popDimension.width - 170, 40);
		oConPeakLabel.setLocation(popDimension.width - 170, 60);
		oSessionLabel.setLocation(popDimension.width - 170, 80);
		oCPMLabel.setLocation(popDimension.width - 170, 100);
		oQueLabel.setLocation(popDimension.width - 170, 120);
		oBokLabel.setLocation(popDimension.width - 170, 140);
		outputCv.setSize(new Dimension(200, popDimension.height));
		outputCv.setLocation(this.dimension.width - 390, popDimension.height - 10);
		outputSession.setSize(new Dimension(90, popDimension.height));
		outputSession.setLocation(this.dimension.width - 190, popDimension.height - 10);
		outputCPM.setSize(new Dimension(90, popDimension.height));
		outputCPM.setLocation(this.dimension.width - 100, popDimension.height - 10);
		popDimension = null;
	}

	/**
	 * 将源始的字符串按给出的分隔符，更分成数组
	 * 
	 * @param source
	 *            源字符串
	 * @param dot
	 *            分隔符
	 * @param hasEmptyString
	 *            结果中是否允许存在长度为零的字符串
	 * @return 数组
	 */
	public static String[] split(String source, String dot, boolean hasEmptyString) {
		// Splits on the literal delimiter (indexOf, not a regular expression). Empty pieces
		// between or before delimiters are always kept; the flag only decides whether a trailing
		// empty piece is added. For example, "a,,b," gives ["a","","b"] with false and
		// ["a","","b",""] with true. Text without the delimiter gives a one-element array holding
		// the source, and a null source or delimiter gives null.
		if (source != null && dot != null) {
			String[] result = null;
			int pos = 0;
			Vector<String> list = null;
			pos = -1;
			if (source.indexOf(dot) >= 0) {
				list = new Vector<String>();
				int start = 0, len = dot.length();
				while ((pos = source.indexOf(dot, start)) > -1) {
					list.add(source.substring(start, pos));
					start = pos + len;
				}
				if (start < source.length()) {
					list.add(source.substring(start));
				} else if (start == source.length() && hasEmptyString) {
					list.add("");
				}
				list.copyInto(result = new String[list.size()]);
				list = null;
			} else {
				result = new String[1];
				result[0] = source;
			}
			return result;
		}
		return null;
	}

	/**
	 * 指定时间事件处理
	 */
	@SuppressWarnings("deprecation")
	public void actionPerformed(ActionEvent evt) {
		// The order on each tick matters. The tick counter is bumped first so that points added
		// when the report arrives carry the new tick. moveGraphic then shifts the graph and
		// projects every stored point; those of a report still being fetched are projected on
		// the next tick.
		Object ev = evt.getSource();
		if (ev.equals(timer) == true) {
			current++;
			// When a fetch is still running, this tick polls nothing, but the graphs below still
			// scroll by one pixel.
			if (fetch == null || fetch.isAlive() == false) {
				fetch = new Thread("Performance Fetch") {
					public void run() {
						loadReport();
					}
				};
				fetch.start();
			}
			inputCv.label.moveGraphic();
			outputCv.label.moveGraphic();
			this.repaint();
		} else if (ev.equals(startButton)) {
			serverString = serverField.getText();
		}
		ev = null;
	}

	/**
	 * 设置窗口是否可见
	 */
	public void setVisible(boolean visible) {
		// Hiding stops the timer and returns each graph to its starting state. That means a scroll
		// origin equal to its width, no stored points and no projected lines. It also zeroes the
		// gauges and the tick counter, so showing the panel again begins a fresh history.
		super.setVisible(visible);
		if (visible == false) {
			timer.stop();
			// With start reset to the width and the tick counter reset to 0, the first new point
			// again appears at the right edge.
			inputCv.label.start = inputCv.label.dimension.width;
			inputCv.label.total = 0;
			inputCv.label.curLineX = null;
			inputCv.label.curLineY = null;
			inputCv.label.peakLineX = null;
			inputCv.label.peakLineY = null;
			inputCv.label.currentX = null;
			inputCv.label.currentY = null;
			inputCv.label.peakX = null;
			inputCv.label.peakY = null;
			outputCv.label.start = outputCv.label.dimension.width;
			outputCv.label.total = 0;
			outputCv.label.curLineX = null;
			outputCv.label.curLineY = null;
			outputCv.label.peakLineX = null;
			outputCv.label.peakLineY = null;
			outputCv.label.currentX = null;
			outputCv.label.currentY = null;
			outputCv.label.peakX = null;
			outputCv.label.peakY = null;
			inputSession.current = 0;
			inputSession.total = 0;
			inputSession.value = 0;
			inputCPM.current = 0;
			inputCPM.total = 0;
			inputCPM.value = 0;
			outputSession.current = 0;
			outputSession.total = 0;
			outputSession.value = 0;
			outputCPM.current = 0;
			outputCPM.total = 0;
			outputCPM.value = 0;
			current = 0;
		} else {
			timer.start();
		}
	}

	/**
	 * A vertical gauge. It draws a black frame, a dark green track h - 60 tall starting at y 30,
	 * and a bright green fill rising from the track bottom in proportion to current/total. Black
	 * rules every 5 px and a centre line cross it. The "current/total" label is never added as a
	 * child; paintComponent draws it by hand in the bottom strip.
	 */
	private static class BarPanel extends JPanel {
		private static final long serialVersionUID = 5846647215059630778L;
		private int current = 0, total = 0, value = 0;
		private Color bgColor = new Color(0, 128, 0), color = new Color(0, 255, 0);
		private Dimension dimension = null;
		private JLabel label = null;
		private final PerformancePanel owner;

		@SuppressWarnings("deprecation")
		private BarPanel(PerformancePanel o, String border, Dimension d) {
			this.owner = o;
			this.dimension = d;
			this.setBorder(BorderFactory.createTitledBorder(border));
			this.setSize(d);
			this.setPreferredSize(d);
			this.setMaximumSize(d);
			this.setMinimumSize(d);
			this.setLayout(null);
			label = new JLabel();
			label.setSize(this.dimension.width, 20);
			label.setForeground(color);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
		}

		private void setValue(String c, String t) {
			current = Integer.parseInt(c);
			total = Integer.parseInt(t);
			// Scales current/total to the track height. For height 190 the track is 130; current
			// 40 and total 100 give a fill of 52 px from y 108 down to y 160, the track bottom.
			// With both values 0, the division yields NaN, which casts to 0, and the bar is empty.
			value = (int) ((double) current * (this.dimension.height - 60) / (double) total);
			label.setText(current + "/" + total);
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.BLACK);
			g2d.fillRect(10, 20, this.dimension.width - 20, this.dimension.height - 30);
			g2d.setColor(bgColor);
			g2d.fillRect(20, 30, this.dimension.width - 40, this.dimension.height - 60);
			g2d.setColor(color);
			// The fill's top is the track bottom (height - 30) minus value, so the bar grows
			// upward.
			g2d.fillRect(20, this.dimension.height - 30 - value, this.dimension.width - 40, value);
			g2d.setColor(Color.BLACK);
			// Horizontal rules every 5 px over the track give the bar its segmented look.
			for (int self = 30; self < this.dimension.height - 30; self += 5) {
				g2d.drawLine(10, self, this.dimension.width - 20, self);
			}
			g2d.drawLine(this.dimension.width / 2, 30, this.dimension.width / 2,
					this.dimension.height - 30);
			label.validate();
			// The label is not in the component tree, so it is validated and painted into a 30 px
			// sub-graphics at the bottom, below the track.
			label.paint(g2d.create(0, this.dimension.height - 30, this.dimension.width, 30));
			g2d = null;
		}

		/**
		 * Overridden so the stored dimension used by paintComponent and setValue follows resizes.
		 * The null check is needed because the constructor calls setSize before the label exists.
		 */
		public void setSize(Dimension d) {
			this.dimension = d;
			if (label != null) {
				label.setSize(this.dimension.width, 20);
			}
			super.setSize(d);
		}
	}

	/**
	 * A titled frame holding one CvLabel graph, inset 10 px from the left and 20 px from the top,
	 * and 20 px narrower and 30 px shorter than the frame.
	 */
	private static class CvPanel extends JPanel {
		private static final long serialVersionUID = 5846647215059630778L;
		private Dimension dimension = null;
		private CvLabel label = null;
		private final PerformancePanel owner;

		@SuppressWarnings("deprecation")
		private CvPanel(PerformancePanel o, String border, Dimension d) {
			this.owner = o;
			this.dimension = d;
			this.setBorder(BorderFactory.createTitledBorder(border));
			this.setSize(d);
			this.setPreferredSize(d);
			this.setMaximumSize(d);
			this.setMinimumSize(d);
			this.setLayout(null);
			// The graph is given the frame size minus the border insets used by setSize.
			label = new CvLabel(o, this.dimension.width - 20, this.dimension.height - 30);
			label.setLocation(10, 20);
			this.add(label, 0);
		}

		public void setSize(Dimension d) {
			this.dimension = d;
			if (label != null) { // 构造函数中设置大小时，label尚未创建
				label.setSize(this.dimension.width - 20, this.dimension.height - 30);
			}
			super.setSize(d);
		}
	}

	/**
	 * A scrolling two-line graph, with current values in green and peak values in yellow. Each
	 * point is stored as a (tick, value) pair of strings. Its screen x is start + tick, and start
	 * falls by one on every tick, so points age one pixel left per second. Its y is height - value
	 * * height / total, using the latest reported total for every point. For example, height 160,
	 * total 200 and value 50 give y 120. Points are projected into int arrays by moveGraphic and
	 * drawn by paintComponent.
	 */
	private static class CvLabel extends JLabel {
		private static final long serialVersionUID = -7981141458145752185L;
		private int start = 0, total = 0, curLineX[] = null, curLineY[] = null,
				peakLineX[] = null, peakLineY[] = null;
		private Color netCr = new Color(0, 128, 64), lneCr = new Color(0, 255, 0),
				pekCr = new Color(255, 255, 0);
		private Dimension dimension = null;
		private Vector currentX = null, currentY = null, peakX = null, peakY = null;
		private final PerformancePanel owner;

		@SuppressWarnings("deprecation")
		private CvLabel(PerformancePanel o, int w, int h) {
			this.owner = o;
			dimension = new Dimension(w, h);
			this.setSize(dimension);
			start = dimension.width;
		}

		@SuppressWarnings("deprecation")
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.BLACK);
			g2d.fillRect(0, 0, dimension.width, dimension.height);
			// Vertical grid lines begin at start - width and move left with the data, repeating
			// every 10 ticks. For example, start = width - 3 puts them at -3, 7, 17 and so on.
			// Horizontal lines stay fixed. The loop continues until both directions pass their
			// edge.
			int self = start - dimension.width, other = 0;
			g2d.setColor(netCr);
			while (self <= dimension.width || other <= dimension.height) {
				g2d.drawLine(self, 0, self, dimension.height);
				g2d.drawLine(0, other, dimension.width, other);
				self += 10;
				other += 10;
			}
			// The arrays stay null until moveGraphic has projected at least one point, so nothing
			// is drawn before the first report.
			if (curLineX != null && curLineY != null) {
				Stroke s = g2d.getStroke();
				g2d.setStroke(new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2d.setColor(lneCr);
				g2d.drawPolyline(curLineX, curLineY, curLineX.length);
				g2d.setStroke(s);
				s = null;
			}
			if (peakLineX != null && peakLineY != null) {
				Stroke s = g2d.getStroke();
				g2d.setStroke(new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2d.setColor(pekCr);
				g2d.drawPolyline(peakLineX, peakLineY, peakLineX.length);
				g2d.setStroke(s);
				s = null;
			}
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, dimension.width, dimension.height);
			g2d = null;
		}

		/**
		 * Called from the report parser on the event thread. A null total keeps the previous
		 * scale. Each new point takes the outer tick counter as its x key. Old points are pruned
		 * only here, when a point is added to that line.
		 */
		private void addElements(String total, String current, String peak) {
			if (total != null) {
				this.total = Integer.parseInt(total);
			}
			if (current != null) {
				if (currentX == null) {
					currentX = new Vector();
					currentY = new Vector();
				}
				currentX.add(owner.current + "");
				currentY.add(current);
				// Drops the oldest points while their x would fall left of 0. Because keys grow
				// with the tick counter, only the front of each Vector can be off-screen.
				while (currentX.size() > 0 && start + Integer.parseInt(currentX.get(0).toString()) < 0) {
					currentX.remove(0);
					currentY.remove(0);
				}
			}
			if (peak != null) {
				if (peakX == null) {
					peakX = new Vector();
					peakY = new Vector();
				}
				peakX.add(owner.current + "");
				peakY.add(peak);
				while (peakX.size() > 0 && start + Integer.parseInt(peakX.get(0).toString()) < 0) {
					peakX.remove(0);
					peakY.remove(0);
				}
			}
		}

		/**
		 * Called once per tick after the counter is raised. It scrolls by one and rebuilds both
		 * point arrays from the stored Vectors. A line whose Vector is empty keeps its previous
		 * arrays.
		 */
		private void moveGraphic() {
			start--;
			if (currentX != null) {
				int size = currentX.size();
				if (size > 0) {
					curLineX = new int[size];
					curLineY = new int[size];
					for (int i = 0; i < size; i++) {
						curLineX[i] = start + Integer.parseInt(currentX.get(i).toString());
						// Y is flipped because screen y grows downward; a value equal to total
						// lands on the top edge.
						curLineY[i] = dimension.height
								- (int) ((double) Integer.parseInt(currentY.get(i).toString())
										* (double) dimension.height / (double) total);
					}
				}
			}
			if (peakX != null) {
				int size = peakX.size();
				if (size > 0) {
					peakLineX = new int[size];
					peakLineY = new int[size];
					for (int i = 0; i < size; i++) {
						peakLineX[i] = start + Integer.parseInt(peakX.get(i).toString());
						peakLineY[i] = dimension.height
								- (int) ((double) Integer.parseInt(peakY.get(i).toString())
										* (double) dimension.height / (double) total);
					}
				}
			}
		}

		/**
		 * Overridden so the graph's stored dimension, used for grid extent and y scaling, follows
		 * CvPanel.setSize. The scroll origin start is not changed here.
		 */
		public void setSize(int width, int height) {
			dimension = new Dimension(width, height);
			super.setSize(width, height);
		}
	}
}
