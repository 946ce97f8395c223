/*
 * Builds a color map of one numeric log field, taken from a "Message.variable" spec, and shows it
 * in a Swing panel with a toolbar. The Redraw button, a slider release or getComponent calls
 * redraw, which posts a background task. That task runs redrawFrame, which calls parseLog when a
 * reparse is needed; parseLog turns each matching sample plus the EstimatedState at its timestamp
 * into circles for the overlay. redrawFrame then waits for the overlay and paints the result into
 * the ImageLabel. The steps share state through params, geoBounds, quadtree, parsedEntityName and
 * bufImage, and the save actions read bufImage and geoBounds, so they only work after a successful
 * redraw.
 */
package de.melsalor.evocolormap;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import de.melsalor.util.Util;

import foxtrot.AsyncTask;
import foxtrot.AsyncWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.lsf.LsfIndex;
import pt.lsts.imc.lsf.LsfIterator;
import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.gui.ColorMapListRenderer;
import pt.lsts.neptus.i18n.I18n;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.mra.MRAPanel;
import pt.lsts.neptus.mra.MRAProperties;
import pt.lsts.neptus.mra.api.BathymetryParser;
import pt.lsts.neptus.mra.api.BathymetryParserFactory;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.mra.visualizations.MRAVisualization;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.util.GuiUtils;
import pt.lsts.neptus.util.ImageUtils;

public class EvoColorMapVisualization extends JPanel implements MRAVisualization, ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Size given to the hidden helper frame in redrawFrame; both save methods change these fields
	 * for a moment and then restore them.
	 */
	private int defaultWidth = 800;
	private int defaultHeight = 600;
	
	private IMraLogGroup logSource;
	/**
	 * "ALL" turns off entity filtering; the constructor maps "*" to it.
	 */
	private String curEntity = "ALL";					// name of currently selected entity
	private String messageName;							// name of main MessageType
	private String varName;								// name of main variable
	/**
	 * Backs the entity combo box; parseLog clears and refills it on every parse, always with "ALL"
	 * first.
	 */
	private Vector<String> entityList = new Vector<String>(); // list of entities

	private JButton redrawButton = new JButton("Redraw");
	/**
	 * The slider runs from 0 to 30 and starts at 22; on release its value is divided by 30, so 22
	 * gives about 0.7333, the same as the initial levelOfDetail.
	 */
	private JSlider levelOfDetailSlider = new JSlider(JSlider.HORIZONTAL, 0, 30, 22);
	private JLabel labelLevel = new JLabel("Level of detail");
	
	// entity combo box
	private JComboBox<String> entCombo = new JComboBox<>();
	private JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);	// toolbar
	private JFrame frame = new JFrame();															// support frame
	private JPanel container = new JPanel(new MigLayout());							// support container
	/**
	 * Both redrawFrame and the save methods read the selected entry, and its toString becomes part
	 * of the saved file names.
	 */
	private JComboBox<?> cmapCombo = new JComboBox<Object>(ColorMap.cmaps);		// color maps combo
	private ImageLabel image = new ImageLabel();												// image label to display result
	
	// Actual BufferedImage
	private BufferedImage bufImage = null;
	
	// Final GeoBounds
	private GeoBounds geoBounds = null;
	
	/**
	 * Rebuilt on each parse, with the previous tree passed to the constructor; redrawFrame uses it
	 * to tell whether a parse has happened yet.
	 */
	private EcoColorMapQuadTree quadtree = null;
	
	/**
	 * Results of the last parse: the value range, the first nonzero value, extremes in degrees (X
	 * for latitude, Y for longitude), the mid point and the parser's corner locations, which
	 * redrawFrame uses as the image extent.
	 */
	public class GeoBounds {
		LocationType midPoint = null;
		LocationType topLeft = null;
		LocationType bottomRight = null;
		float firstValue = 0;
		float minVal = 0;
		float maxVal = 0;
		/**
		 * parseLog treats an exact 0 in these extremes as "not yet set" when it updates them.
		 */
		double maxX = 0;
		double maxY = 0;
		double minX = 0; 
		double minY = 0;
	}
	
	/**
	 * <b>ImageLabel</b> is a paintable JLabel for displaying {@code BufferedImage}s.
	 */
	public class ImageLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		
		public BufferedImage img = null;
		public BufferedImage legendImg = null;
		
		@Override
		public void paint(Graphics g) {
			if (img != null) {
				g.drawImage(img, 0, 0, getWidth(), getHeight(), 0, 0, img.getWidth(), img.getHeight(), null);
				g.drawImage(legendImg, 0, 0, legendImg.getWidth(), legendImg.getHeight(), null);
			}
			else
				super.paint(g);

			g.dispose();
		}
	}
	
	/**
	 * Both save buttons hand the event to savePNG or savePDF, which do the work and show the
	 * result dialogs.
	 */
	private JButton savePng = new JButton(new AbstractAction("Save PNG") {
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			savePNG();
		}
	});
	
	private JButton savePdf = new JButton(new AbstractAction("Save PDF") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			savePDF();
		};
	}); 
	
	/**
	 * Creates a new instance of the <b>EvoColorMapVisualization</b> class.
	 * @param panel
	 * @param defaultEntity
	 * @param fieldToPlot
	 */
	public EvoColorMapVisualization(MRAPanel panel, String defaultEntity, String fieldToPlot) {
		
		logSource = panel.getSource();
		curEntity = "*".equals(defaultEntity) ? "ALL" : defaultEntity;
		setLayout(new MigLayout());
		// fieldToPlot must contain a dot, for example "Temperature.value" gives messageName
		// "Temperature" and varName "value"; with no dot, part[1] throws.
		String part[] = fieldToPlot.split("\\.");
		messageName = part[0];
		varName = part[1];
		entityList.add("ALL");
		redrawButton.addActionListener(this);
		// DefaultComboBoxModel keeps the given Vector itself, so the entries parseLog adds to
		// entityList appear in the combo.
		entCombo.setModel(new DefaultComboBoxModel<String>(entityList));
		
		// adding components and setting layouts here
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(labelLevel);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(levelOfDetailSlider);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(cmapCombo);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(entCombo);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(redrawButton);		
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(savePng);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(savePdf);
		// MigLayout: the toolbar takes full width and 10% height, and "wrap" puts the image
		// container on the next row.
		add(toolbar, "w 100%, h 10%, wrap");		
		add(container, "w 100%, h 100%");

		levelOfDetailSlider.setMajorTickSpacing(1);
		levelOfDetailSlider.setPaintTicks(true);
		
		//Create the label table
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		// Only the two ends of the slider get text labels.
		labelTable.put( new Integer( 0 ), new JLabel("0.1") );
		labelTable.put( new Integer( 30 ), new JLabel("1.0") );
		levelOfDetailSlider.setLabelTable(labelTable);
		levelOfDetailSlider.setPaintLabels(true);
		
		// Listens for mouse release, not value changes, so a drag triggers one redraw. It takes
		// the entity from the combo box the same way actionPerformed does.
		levelOfDetailSlider.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
				JSlider s = (JSlider)e.getSource();
				// For example, a slider value of 15 gives a level of detail of 0.5.
				levelOfDetail = (float)s.getValue() / 30;
				if (((String) entCombo.getSelectedItem()).equals(curEntity)) {
					redraw(true, curEntity);
				}
				else {
					curEntity = (String) entCombo.getSelectedItem();
					redraw(true, curEntity);
				}
			}
			@Override
			public void mousePressed(MouseEvent e) { 	}
			@Override
			public void mouseExited(MouseEvent e) { 	}
			@Override
			public void mouseEntered(MouseEvent e) { 	}
			@Override
			public void mouseClicked(MouseEvent e) { 	}
		});
		
		// set default color map to Jet
		cmapCombo.setSelectedItem(ColorMapFactory.createJetColorMap());
		cmapCombo.setRenderer(new ColorMapListRenderer());
		revalidate();
	}
	
	/**
	 * Entity the current overlay data was parsed for; redrawFrame reparses when a different entity
	 * is requested.
	 */
	private String parsedEntityName = "";
	
	/**
	 * Creates a new EvoColorMapQuadtree based on data in <b>LogSource</b>
	 * Also initializes <b>EvoColorMapCircleParams</b>
	 * @param entityName to generate the quadtree for, "ALL" for all entities
	 */
	private void parseLog(String entityName) {
		// Set before any early return, and params is cleared here. A parse that finds nothing
		// therefore leaves params null, which makes redrawFrame report failure.
		parsedEntityName = entityName;
		params = null;
		evoOverlay.cleanUp();
		// Starts inverted, so the first accepted value sets both minVal and maxVal.
		float minVal = Float.MAX_VALUE;
		float maxVal = -Float.MAX_VALUE;
		LsfIndex index = logSource.getLsfIndex();
		

		BathymetryParser parser = BathymetryParserFactory.build(logSource);
		// Without a bathymetry parser nothing is collected and params stays null.
		if (parser == null) {
			return;
		}
		
		parser.rewind();
		
		entityList.clear();
		entityList.add("ALL");
		
		LocationType topLeft = new LocationType(parser.getBathymetryInfo().topLeft);
		LocationType bottomRight = new LocationType(parser.getBathymetryInfo().bottomRight);
		// The root tree covers the parser's bathymetry bounds and is set as its own parent with
		// weight 1.
		quadtree = new EcoColorMapQuadTree(topLeft, bottomRight, quadtree);
		quadtree.setParent(quadtree);
		quadtree.weigth = 1;
		// The log's time span in milliseconds, used for progress. For example, a start of 100 s
		// and an end of 200 s give first 100000 and time 100000, so a sample at 150 s reports 50%.
		long first = (long)(1000 * index.getStartTime());
		long time = (long)(1000 * index.getEndTime()) - first;
		evoOverlay.setProgressBarVisible(true, "Parsing Bathymetry Data");
		// Compares the version strings; logs below "5.0.0" skip collection, which leaves params
		// null.
		if (index.getDefinitions().getVersion().compareTo("5.0.0") >= 0) {
			// x, y and z sum unit vectors of all accepted positions for the mid point; the X/Y
			// fields track latitude and longitude extremes.
			double maxX=0, maxY=0, minX=0, minY=0, x=0, y=0, z=0;
			IMraLog messageLog = logSource.getLog(messageName);
			if (messageLog == null)
				return;
			
			ArrayList<EvoColorMapCircle> circles = new ArrayList<EvoColorMapCircle>(); 
			// The first entry is read only to get the message class for the index iterator.
			IMCMessage firstMessage = messageLog.nextLogEntry();
			float firstValue = 0;
			for (LsfIterator<?> iterator = index.getIterator(firstMessage.getClass()); iterator.hasNext();) {
				IMCMessage d = (IMCMessage) iterator.next();
				long percent = (100 * (d.getTimestampMillis() - first) / time);
				evoOverlay.setProgressBarPercent((int) percent);
				String entName = logSource.getEntityName(d.getSrc(), d.getSrcEnt());
				if (entName == null)
					continue;
				
				// Every named entity is added to the combo list, including entities the current
				// filter skips, so the user can choose them next time.
				if (!entityList.contains(entName))
					entityList.add(entName);
				// get only values of the selected entity or of all entities
				if (entityName.equalsIgnoreCase("ALL") || entName.equalsIgnoreCase(entityName)) {	
					if (Double.isNaN(d.getDouble(varName)))
						continue;
					
					// The position comes from the EstimatedState at the sample's timestamp: its
					// lat and lon are converted from radians to degrees and then shifted by the
					// state's x and y offsets.
					IMCMessage msg = index.getMessageAt("EstimatedState", d.getTimestamp());
					if (msg != null && msg instanceof EstimatedState) {
						LocationType loc = new LocationType(Math.toDegrees(((EstimatedState) msg).getLat()),Math.toDegrees(((EstimatedState) msg).getLon()));
						loc.translatePosition(((EstimatedState) msg).getX(),((EstimatedState) msg).getY(),0D);
						
						minVal = (float) Math.min(minVal, d.getDouble(varName));
						maxVal = (float) Math.max(maxVal, d.getDouble(varName));
	
							final double lat1 = loc.getLatitudeRads();
							final double lon1 = loc.getLongitudeRads();
							// Adds this position as a unit vector on the sphere; the mid point
							// below is the direction of the sum.
							x += Math.cos(lat1) * Math.cos(lon1);
							y += Math.cos(lat1) * Math.sin(lon1);
							z += Math.sin(lat1);
							
							if (maxX == 0 || loc.getLatitudeDegs() > maxX) {
								maxX = loc.getLatitudeDegs();
							}
							if (maxY == 0 || loc.getLongitudeDegs() > maxY) {
								maxY = loc.getLongitudeDegs();
							}
							if (minX == 0 || loc.getLatitudeDegs() < minX) {
								minX = loc.getLatitudeDegs();
							}
							if (minY == 0 || loc.getLongitudeDegs() < minY) {
								minY = loc.getLongitudeDegs();
							}
						
						// Keeps the first nonzero reading; readings of exactly 0 are passed over.
						if (firstValue == 0) firstValue = (float) d.getDouble(varName);
							
						// Rebuilt for every sample, so the last params object carries the final
						// min and max. Batches flushed earlier got the range known at the time of
						// the flush.
						params = new EvoColorMapCircleParams(MRAProperties.cm, MRAProperties.radius,
								radiusFunction,
								MRAProperties.bathImageResolution,
								minVal, 
								maxVal);
						
						
						EstimatedState estState = (EstimatedState) msg;
						EvoColorMapCircle circleJob = new EvoColorMapCircle(msg.getSourceName(),msg.getTimestampMillis(),d.getDouble(varName), new SystemPositionAndAttitude(estState), params);
						circles.add(circleJob);
						evoOverlay.setMainSystem(msg.getSourceName());
						// Hands circles to the overlay in batches of 1001 so the local list stays
						// small.
						if (circles.size()>1000) {
							evoOverlay.setCircles(circles, params);
							circles.clear();
						}
						
					}
				}
				
			}
			
			// A non-null params means at least one sample was accepted, and the remaining circles
			// are flushed. Otherwise only the progress bar is closed.
			if (params !=null) {
				evoOverlay.setCircles(circles,params);
				circles.clear();
			}
			else evoOverlay.closeProgressBar();
			
			evoOverlay.setDrawPath(true);
			geoBounds=new GeoBounds();
			geoBounds.firstValue=firstValue;
			geoBounds.minVal=minVal;
			geoBounds.maxVal=maxVal;
			geoBounds.maxX=maxX;
			geoBounds.minX=minX;
			geoBounds.maxY=maxY;
			geoBounds.minY=minY;
			
			{
				// geographic mid point of all positions
				double Lon = Math.atan2(y, x);
				double Hyp = Math.sqrt(x * x + y * y);
				double Lat = Math.atan2(z, Hyp);
	
				Lat = Lat * 180. / Math.PI;
				Lon = Lon * 180. / Math.PI;
	
				geoBounds.midPoint = new LocationType(Lat, Lon);
				geoBounds.topLeft = topLeft;
				geoBounds.bottomRight = bottomRight;
			} 
		}
	}
	
	private float levelOfDetail = 0.733333333f;
	/**
	 * With a depth range, the radius is altitude × tan(angle/2); for example, altitude 10 and
	 * angle 90° give 10 × tan 45° = 10. Otherwise the fixed radius property is used.
	 */
	public Function<Double, Double> radiusFunction = new Function<Double, Double>() {
		@Override
		public Double apply(Double altitude) {
			if (MRAProperties.useDepthRange)
				return altitude * Math.tan(Math.toRadians(MRAProperties.angle / 2.0f));
			else
				return (double) MRAProperties.radius;
		}
	};
	
	// circle parameters of the last parse, null if no valid values were found
	private EvoColorMapCircleParams params = null;
	private EvoColorMapOverlay evoOverlay = new EvoColorMapOverlay(false, "statistics_colormap");
	/**
	 * Result of the last redrawFrame call: the worker thread writes it and finish reads it on the
	 * event thread.
	 */
	private boolean redrawFrame = false;
	
	/**
	 * Copied from MRAProperties here and again at each redraw, so property changes take effect on
	 * the next redraw.
	 */
	private boolean ifUseMedianFilterColrmap = MRAProperties.ifUseMedianFilterColrmap;
	private int medianFilterRangeColrmap = MRAProperties.medianFilterRangeColrmap;
	private double bathImageResolution = 5.0;
	
	/**
	 * Tries to recreate the {@code bufImage} buffered image which stores the color map.
	 * Log data will be parsed again only on first use, change of the entity name or when the overlay file is missing
	 * @param entityName 
	 * @return {@code true} if image was successfully created
	 */
	private boolean redrawFrame(String entityName) {
		// Reparses on first use, when the entity changes, or when the overlay reports its file is
		// missing.
		if ((geoBounds == null && quadtree == null) || parsedEntityName.compareTo(entityName) !=0 || !evoOverlay.existFile()) {
			parseLog(entityName);
		}
		
		if (params == null) {
			return false;
		}
		// Passes the slider's level of detail and the current tree to the overlay before it
		// redraws.
		evoOverlay.setQuadtreeLevel(levelOfDetail,quadtree);
		
		//Validate image resolution
		if (MRAProperties.bathImageResolution > 10 || MRAProperties.bathImageResolution < 1) {
			// Clamps the resolution into 1..10 (for example, 12 becomes 10) and tells the user.
			MRAProperties.bathImageResolution = (float) Util.trimValue(MRAProperties.bathImageResolution, 1, 10);
			JOptionPane.showMessageDialog(null, "Image resoulution varies between 1 and 10", "Error", JOptionPane.PLAIN_MESSAGE);
		}
		
		//Validate medianFilterRange
		if (MRAProperties.medianFilterRangeColrmap < 1) {
			// A median window below 1 is raised to 1.
			MRAProperties.medianFilterRangeColrmap = 1;
			JOptionPane.showMessageDialog(null, "Median filter window size is >= 1", "Error", JOptionPane.PLAIN_MESSAGE);
		}
		
		ifUseMedianFilterColrmap = MRAProperties.ifUseMedianFilterColrmap;
		medianFilterRangeColrmap = MRAProperties.medianFilterRangeColrmap;
		bathImageResolution = MRAProperties.bathImageResolution;
		
		EvoColorMapCircleParams paramsU = null;
		
		// The median-filter branch uses the seven-argument constructor with the value bounds
		// passed in the other order; the plain branch passes lowest, then highest.
		if (ifUseMedianFilterColrmap)
			paramsU = new EvoColorMapCircleParams(
					(ColorMap) cmapCombo.getSelectedItem(), MRAProperties.radius,
					radiusFunction, bathImageResolution, params.highestValue, params.lowestValue, 0);
		else 
			paramsU = new EvoColorMapCircleParams(
					(ColorMap) cmapCombo.getSelectedItem(), MRAProperties.radius,
					radiusFunction, bathImageResolution, params.lowestValue, params.highestValue);
		evoOverlay.updateParameters(paramsU, ifUseMedianFilterColrmap, medianFilterRangeColrmap);

		Point legendPosition = new Point(MRAProperties.legendPositionX,MRAProperties.legendPositionY);
		Dimension legendSize= new Dimension(MRAProperties.legendWidth,MRAProperties.legendHeight);
		
		int width = 80; 
		int height = 220; 
		// A fixed 80×220 transparent image that the overlay draws the legend into.
		BufferedImage legendImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); 
		Graphics2D g2dLegend = (Graphics2D) legendImg.getGraphics();
		
		evoOverlay.setOverlayLegendParams(legendPosition,legendSize);
		LocationType topLeft = new LocationType(geoBounds.topLeft);
		LocationType bottomRight = new LocationType(geoBounds.bottomRight);
		
		evoOverlay.setProgressBarVisible(true, "Displaying Bathymetry Layer");		
		// Starts the overlay update, then blocks this worker thread, polling every 100 ms until
		// the overlay stops updating. An interrupt is only printed, and polling continues.
		evoOverlay.updateAll();
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!evoOverlay.isUpdating()) break;
		}
		evoOverlay.drawLegend(g2dLegend);
		BufferedImage img=null;
		// The image is rendered at this panel's current size over the parsed corner bounds.
		img = evoOverlay.paintImg(topLeft,bottomRight,this.getWidth(),this.getHeight());
		
		this.bufImage = img;
		image.img = img;
		image.legendImg = legendImg;
		// The helper frame is created, kept hidden, sized, centered and disposed again within this
		// call; the visible image is the ImageLabel in the container.
		JFrame frm = GuiUtils.testFrame(image, "Creating " + messageName + "/" + varName + " mosaic...");
		frm.setVisible(false);
		frm.getContentPane().setBackground(Color.black);
		frm.setSize(defaultWidth, defaultHeight);
		GuiUtils.centerOnScreen(frm);
		image.repaint();
		img.flush();
		frm.setVisible(false);
		frm.dispose();
		frame.setVisible(false);
		
		return true;
	}

	/**
	 * Immediately redraw the map
	 * @param parseNeeded force reparsing of data (in case entity changed)
	 * @param entityName name of the entity, "ALL" for all entities
	 */
	public void redraw(final boolean parseNeeded, final String entityName) {
		// A disabled Redraw button acts as a busy flag, so only one redraw task runs at a time;
		// finish enables it again.
		if (!redrawButton.isEnabled())
			return;
		
	    redrawButton.setEnabled(false);
		
		// Foxtrot runs run() on its worker thread and finish() on the event thread, so all Swing
		// changes happen in finish.
		AsyncTask task = new AsyncTask() {
			public Object run() throws Exception {
				try {
					// When parseNeeded is false nothing is rebuilt, and redrawFrame keeps its
					// previous value.
					if (parseNeeded)
						redrawFrame = EvoColorMapVisualization.this.redrawFrame(entityName);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				return null;
			}
			
			public void success(Object result) {
			}

			public void failure(Throwable t) {
			}

			public void finish() {
				try {
					// A false result shows the "no valid values" text. getResultOrThrow then
					// rethrows any exception from run, whose message replaces that text.
					if (redrawFrame == false) {
						image.img = null;
						image.repaint();
						image.setText("Error creating colormap: no valid values");
					}
					getResultOrThrow();
				} catch (Exception e) {
					e.printStackTrace();
					image.img = null;
					image.repaint();
					image.setText("Error creating colormap: " + e.getMessage());
				}
				
				frame.setVisible(false);
				container.removeAll();
				// Each redraw replaces the container's content with a new scroll pane around the
				// same image label.
				container.add(new JScrollPane(image), "w 100%, h 100%");
				redrawButton.setEnabled(true);
				
				container.revalidate();
				image.revalidate();
				image.removeAll();
			}
		};
		
		AsyncWorker.getWorkerThread().postTask(task);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// If the combo selection differs from curEntity, the new entity is adopted first; both
		// branches redraw with a reparse check.
		if (((String) entCombo.getSelectedItem()).equals(curEntity)) {
			redraw(true, curEntity);
		}
		else {
			curEntity = (String) entCombo.getSelectedItem();
			redraw(true, curEntity);
		}
		
	}

	@Override
	public Component getComponent(IMraLogGroup source, double timestep) {
		// Each request for the component starts a redraw and returns the panel at once; the image
		// arrives when the task finishes.
		redraw(true, curEntity);
		return this;
	}

	@Override
	public boolean canBeApplied(IMraLogGroup source) {
		// Needs both the plotted message's log and EstimatedState, since positions come from the
		// latter.
		return source.getLog(messageName) != null && source.getLog("EstimatedState") != null;
	}

	@Override
	public String getName() {
		// For example, "Temperature.value Colormap".
		return I18n.textf("%1 Colormap", messageName + "." + varName);
	}

	@Override
	public ImageIcon getIcon() {
		return new ImageIcon(ImageUtils.getScaledImage("images/buttons/colormap.png", 16, 16));
	}

	@Override
	public Double getDefaultTimeStep() {
		return null;
	}

	@Override
	public boolean supportsVariableTimeSteps() {
		return false;
	}

	@Override
	public Type getType() {
		return Type.VISUALIZATION;
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onCleanup() {
		// After cleanup evoOverlay is null, so this panel is not meant to redraw again.
		evoOverlay.cleanUp();
		evoOverlay = null;
		removeAll();
	}
	
	
	/**
	 * Saves the color map image in PNG format to the log directory.
	 * */
	private void savePNG() {
		if (bufImage == null) {
			JOptionPane.showMessageDialog(this, "PNG could not be saved");
			return;
		}
		
		// The 1024×768 defaults hold only during the write; the PNG is bufImage at the size it was
		// rendered.
		int prevWidth = defaultWidth;
		int prevHeight = defaultHeight;
		defaultWidth = 1024;
		defaultHeight = 768;
		
		BufferedImage img = bufImage;
		// Name pattern: <log dir>/<log name>-<message>.<var>.<entity>-<color map>.png.
		File f = new File(logSource.getFile(".") + "/" + logSource.name() +"-" + messageName + "." + varName + "." + curEntity + "-" + cmapCombo.getSelectedItem().toString() + ".png");
		
		try {
			ImageIO.write(img, "png", f);
			JOptionPane.showMessageDialog(this, "PNG saved to log directory");
		}
		catch (Exception ex) {
			// A failed write is only printed to the console, with no dialog.
			ex.printStackTrace();
		}
		
		defaultWidth = prevWidth;
		defaultHeight = prevHeight;
	}

	/**
	 * Saves the color map image in PDF format to the log directory.
	 * */
	private void savePDF() {
		// Both the rendered image and the parsed bounds must exist before a PDF is written.
		if (bufImage == null || geoBounds == null) {
			JOptionPane.showMessageDialog(this, "PDF could not be saved");
			return;
		}
		
		File f = new File(logSource.getFile(".") + "/" + logSource.name() +"-" + messageName + "." + varName + "." + curEntity + "-" + cmapCombo.getSelectedItem().toString() + ".pdf");
		// A4 in landscape orientation; the image is scaled to the page's width and height in
		// points.
		Rectangle pageSize = PageSize.A4.rotate();

		try {
			FileOutputStream out = new FileOutputStream(f);

			Document doc = new Document(pageSize);
			PdfWriter writer = PdfWriter.getInstance(doc, out);
			
			doc.open();
			PdfContentByte cb = writer.getDirectContent();
		
			int width = (int) pageSize.getWidth();
			int height = (int) pageSize.getHeight();
			
			int prevWidth = defaultWidth;
			int prevHeight = defaultHeight;
			Image img = ImageUtils.getScaledImage(bufImage, width, height, true);
			
			defaultWidth = width;
			defaultHeight = height;
			
			// 0.8 is passed as the image encoding quality. Position (0,0) is the page's
			// bottom-left corner in PDF coordinates.
			com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(writer, img, 0.8f);
			pdfImage.setAbsolutePosition(0, 0);
			cb.addImage(pdfImage);
			// Closing the document writes the finished PDF to the output stream.
			doc.close();
			
			defaultWidth = prevWidth;
			defaultHeight = prevHeight;
			
			JOptionPane.showMessageDialog(this, "PDF saved to log directory");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
