/*
 * A Swing label that draws one area-of-interest rectangle on a layered pane and lets the user
 * select, move or resize it with the mouse. The constructor creates two floating MarkerJLabel
 * companions on the parent's modal layer, one for the label text and one for the confidence. It
 * sizes the marker to the rectangle plus an addS margin and installs the press/release and motion
 * listeners. Drags change bounds through dragCorner or setLocation, and each change is converted
 * to image coordinates, divided by the sizes given to setBackgroundSize, and written into aoi.
 * paintComponent picks the color from upload, moving and selection state, then repositions the
 * companions through checkMarkerBounds.
 */
package de.melsalor.aoi;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;

public class AOIEditorMarker extends JLabel{
	
	private int width;
	private int height;
	/**
	 * Shared with the inner MarkerJLabels, which draw the label name and confidence text through
	 * it.
	 */
	private AOIDrawnRectangle aoiDrawnRectangle = new AOIDrawnRectangle(false);
	private String type;
	private JLayeredPane parent = null;

	private boolean selected = false;
	private Color initColor =  Color.blue;
	private Color color;
	public float confidence = 0.0f;
	private double oW;
	private double oH;
	/**
	 * Pixel margin added to the drawn rectangle's size and also the size of each corner's hit
	 * zone; with w = 100 the marker is 107 wide and the rectangle starts at offset addS/2 = 3.
	 */
	private int addS = 7;
	public AOIJSONUtil.AOIJSONObj aoi = null;
	private boolean movingEnabled = false;
	private boolean uploadEnabled = false;
	private boolean transformEnabled = false;
	/**
	 * Markers whose selection deselectAllOther clears; it is replaced by the list given to
	 * setMovingEnabled or setUploadEnabled.
	 */
	private ArrayList<AOIEditorMarker> group = new ArrayList<AOIEditorMarker>();
	/**
	 * Press position in this marker's own coordinates; every drag delta is measured from it.
	 */
	private Point panelPressedPoint = null;
	private boolean drawCorners = false;

	private MarkerJLabel markerLabel = null;
	private MarkerJLabel cofidenceLabel = null;

	public boolean pressed = false;
	private boolean dragging = false;
	
	private enum MarkerType{LABEL, CONFIDENCE};
	
	public class MarkerJLabel extends JLabel{
		public int textWidth = 0;
		private boolean paint = true;
		private MarkerType type;

	      /**
	       * The label starts at (-200,-200), so its paintComponent draws nothing until
	       * checkMarkerBounds moves it onto the parent.
	       */
	      public MarkerJLabel(MarkerType type) {
			this.type = type;
			Rectangle r2D = getBounds(); 
			Rectangle mr = AOIEditorMarker.this.getBounds();
			setBounds(-200, -200, 200, 200);
			if(type == MarkerType.LABEL)setFont(new Font("TimesRoman", Font.PLAIN, 14));
			else setFont(new Font("TimesRoman", Font.PLAIN, 12));
	      }

	      protected void paintComponent(Graphics g) {
	         super.paintComponent(g);
	         Point loc = getLocation();
	         // Drawing is skipped while the label's top-left lies outside the parent, for example
	         // at its starting position.
	         if(loc.getX()<0 || loc.getX()>parent.getWidth() || loc.getY()<0 || loc.getY()>parent.getHeight()) return;
		         if(type == MarkerType.LABEL){
		        	// The drawn width is kept so checkMarkerBounds can center this label over the
		        	// marker.
		        	textWidth = aoiDrawnRectangle.drawLabelName((Graphics2D)g, 0, 0, aoi.label, aoi.tag, color);
		         }else if(type == MarkerType.CONFIDENCE){
			         // Confidence text is drawn only for "daoi" markers, with at most two
			         // decimals, so 0.8567 shows as "0.86".
			         if(type == MarkerType.CONFIDENCE && AOIEditorMarker.this.type.compareTo("daoi") == 0){
			        	 DecimalFormat df = new DecimalFormat("#.##");
			        	 String fdConfidence = df.format(confidence);
			        	 textWidth = aoiDrawnRectangle.drawConfMarker((Graphics2D)g, 0, 0, fdConfidence, Color.white);
			         } 
		         }
	      }
	}
	
	private enum Corner{TL, TR, BL, BR, NONE};
	private Corner selectedCorner = Corner.NONE;

	public AOIEditorMarker(JLayeredPane parent, Point2D.Double pD, int w, int h, AOIJSONUtil.AOIJSONObj aoi) {
		Point initPoint = new Point((int) pD.x, (int) pD.y);
		this.width = w+addS;
		this.height = h+addS;
		this.aoi = aoi;
		this.parent = parent;
		this.type = aoi.type;
		
		markerLabel = new MarkerJLabel(MarkerType.LABEL);
		cofidenceLabel = new MarkerJLabel(MarkerType.CONFIDENCE);
		parent.add(markerLabel, JLayeredPane.MODAL_LAYER, 0);
		parent.add(cofidenceLabel, JLayeredPane.MODAL_LAYER, 0);
		
		aoiDrawnRectangle.setFont(new Font("TimesRoman", Font.PLAIN, 14));
		
		// The rectangle is inset by addS/2 so it sits inside the margin; pD = (10,20) puts it at
		// (13,23).
		Point defaultPoint = new Point((int)pD.x + addS/2, (int)pD.y + addS/2);
		setBounds(initPoint.x, initPoint.y, width, height);
		aoiDrawnRectangle.createRectangle(defaultPoint, w,h);

		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				// In upload mode a press only toggles pressed, which paintComponent shows as
				// green; in moving mode it picks a corner and toggles selection.
				if(uploadEnabled){
					pressed = !pressed;
					parent.repaint();
				}else if(movingEnabled){
					panelPressedPoint = e.getPoint();
					drawCorners = true;
					Rectangle r = getBounds();
					// A press within addS pixels of a corner picks that corner; on bounds 107
					// wide, x > 100 with y < 7 gives TR.
					if(panelPressedPoint.x < addS && panelPressedPoint.y< addS){
						selectedCorner = Corner.TL;
					}else if(panelPressedPoint.x > r.width -addS && panelPressedPoint.y<addS){
						selectedCorner = Corner.TR;
					}else if(panelPressedPoint.x < addS && panelPressedPoint.y > r.height-addS){
						selectedCorner = Corner.BL;
					}else if(panelPressedPoint.x > r.width -addS && panelPressedPoint.y > r.height-addS){
						selectedCorner = Corner.BR;
					}else{
						selectedCorner = Corner.NONE;
					}
					transformEnabled = true;
					parent.moveToFront(AOIEditorMarker.this);
					
					// The toggled value is taken before deselectAllOther, which would otherwise
					// clear this marker's own flag if the group contains it.
					boolean selectedTmp = !selected;
					deselectAllOther();
					selected = selectedTmp;
					

					drawCorners = true;
					parent.repaint();
				}

			}

			public void mouseReleased(MouseEvent e) {
				dragging = false;
				// On release an unselected marker goes back behind the others and hides its
				// corners.
				if(movingEnabled && !selected){
					parent.moveToBack(AOIEditorMarker.this);
					selected = false;
					drawCorners = false;
					parent.repaint();
				}
			}

			public void mouseEntered(MouseEvent e) {
				getParent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Add Mouse Motion Listener
		addMouseMotionListener(new MouseMotionAdapter() {
			
			private Point zPanelClickPoint = null; // last pointer position in image coordinates
			
			public void mouseMoved(MouseEvent e) {
				// A drag is ignored until a mouse move over the marker has set this point.
				zPanelClickPoint = markerPoint2ParentPoint(e.getPoint());
				getParent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// Resize cursors are shown only on a selected marker whose corners are drawn.
				if(!selected || !drawCorners) return;
				Rectangle r = getBounds();
				Point mPos = e.getPoint();
				if(mPos.x < addS && mPos.y < addS){
					getParent().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
				}else if(mPos.x > r.width-addS && mPos.y < addS){
					getParent().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				}else if(mPos.x<addS && mPos.y > r.height-addS){
					getParent().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
				}else if(mPos.x >r.width-addS && mPos.y > r.height-addS){
					getParent().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				}
			}
			
			public void mouseDragged(MouseEvent e) {
				if(zPanelClickPoint == null){
					return;
				}
				
				if(movingEnabled){
					if(zPanelClickPoint == null){
						return;
					}
						
					dragging = true;
					Rectangle r = getBounds();
					Point newPanelClickPoint = e.getPoint();

				    // For TL and BL the left edge follows the delta and the width shrinks by it,
				    // so the right edge stays put; for TR and BR the new width or height is the
				    // pointer's local position, so a BR drag to (150,80) gives a 150 by 80 marker.
				    int dx = newPanelClickPoint.x - panelPressedPoint.x;
				    int dy = newPanelClickPoint.y - panelPressedPoint.y;
				    
				    if(selectedCorner == Corner.TL){
				    	dragCorner(r.x+dx, r.y+dy, r.width-dx, r.height-dy);
				    	
				    }else if(selectedCorner == Corner.TR){
				    	dragCorner(r.x, r.y+dy, newPanelClickPoint.x, r.height-dy);
				    	
				    }else if(selectedCorner == Corner.BL){
				    	dragCorner(r.x+dx, r.y, r.width-dx,  newPanelClickPoint.y);
				    	
				    }else if(selectedCorner == Corner.BR){
				    	dragCorner(r.x, r.y, newPanelClickPoint.x, newPanelClickPoint.y);
				    	
				    }else{
					    // Moving the marker by dx,dy carries the press point back under the
					    // pointer, so the next event's delta is only the step since this one.
					    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					    drawCorners = false;

					    // the pointer's move on the panel, at any zoom
					    double zNewX = getBounds().x + dx;
					    double zNewY = getBounds().y + dy;
					    
					    setLocation((int)zNewX, (int)zNewY);

						// The moved bounds are written back to aoi on every drag step.
						double[] coordinates = bounds2ParentPoint(new Point2D.Double(zNewX, zNewY), new Point2D.Double(zNewX+r.width ,zNewY+r.height));
						aoi.setCoordinates(coordinates);
				    }

					revalidate();
					repaint();

				}
			}
		});

	}

	

	// Converts panel corner points to image coordinates normalized by the background size.
	private double[] bounds2ParentPoint(Point2D.Double pT, Point2D.Double pB){
		NavigableLayeredPane nParent = (NavigableLayeredPane) parent;
		Point2D.Double pTopLeft = nParent.panelToImageCoords(pT);
		Point2D.Double pBottomRight = nParent.panelToImageCoords(pB);

		double newXTL = pTopLeft.getX();
		double newYTL = pTopLeft.getY();
		double newXBR = pBottomRight.getX();
		double newYBR = pBottomRight.getY();
		
		// Divides by the sizes from setBackgroundSize, which start at zero, so an image x of 320
		// on a 640 wide background gives 0.5.
		return new double[]{(newXTL/oW), (newYTL/oH), (newXBR/oW), (newYBR/oH)};
	}
	
	/**
	 * Runs p through the parent's panel-to-image mapping and truncates both axes to int.
	 */
	private Point markerPoint2ParentPoint(Point p){
		NavigableLayeredPane nParent = (NavigableLayeredPane) parent;
		Point2D.Double pp = nParent.panelToImageCoords(new Point2D.Double(p.getX(), p.getY()));
		return new Point((int)pp.x, (int)pp.y);
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	/**
	 * Marks the marker selected even when a width or height of zero or less makes it skip the
	 * resize; the drawn rectangle is addS smaller than the bounds.
	 */
	public void dragCorner(int x, int y, int w, int h){
		drawCorners = true;
		selected = true;
		if(w<=0 || h<=0) return;
		aoiDrawnRectangle.createRectangle(new Point(x,y), w-addS, h-addS);
		setBounds(x,y,w,h);
		
		double[] coordinates = bounds2ParentPoint(new Point2D.Double(x,y), new Point2D.Double(x+w ,y+h));
		aoi.setCoordinates(coordinates);
		
	}

	public ArrayList<MarkerJLabel> getLayers() {
		ArrayList<MarkerJLabel> p = new ArrayList<MarkerJLabel>();
		p.add(markerLabel);
		p.add(cofidenceLabel);
		return p;
	}
	
	public void removeLayers(){
		parent.remove(markerLabel);
		parent.remove(cofidenceLabel);
	}

	public void setTag(String tag) {
		aoi.tag = tag;
	}

	/**
	 * Clears selection and restores the initial color of every marker in group.
	 */
	public void deselectAllOther() {

		for (int i = 0; i < group.size(); i++) {
			AOIEditorMarker cMark = group.get(i);
			cMark.selected = false;
			cMark.color = group.get(i).initColor;
		}

	}

	public void setBackgroundSize(int w, int h) {
		oW = w;
		oH = h;
	}

	public void setColor(Color color){
		this.initColor = color;
		this.color = color;
	}

	public void setMovingEnabled(boolean enabled, ArrayList<AOIEditorMarker> markLabels){
		movingEnabled = enabled;
		group = markLabels;
	}
	
	public void setUploadEnabled(boolean enabled, ArrayList<AOIEditorMarker> markLabels){
		uploadEnabled = enabled;
		group = markLabels;
	}
	
	public void setConfidence(float confidence) {
		this.confidence = confidence;
	}

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * Sets bounds and rebuilds the rectangle only; aoi's coordinates are left unchanged.
	 */
	public void zoom(int x, int y, int w, int h, double scale){
		aoiDrawnRectangle.createRectangle(new Point(x,y), w-addS, h-addS);
		setBounds(x,y,w,h);
	}

	public void checkMarkerBounds() {
		Rectangle rB = getBounds();
		// Centers the label over the marker and puts it addS + 37 pixels above the top, 44 with
		// addS = 7.
		markerLabel.setLocation(rB.x+ rB.width/2-(markerLabel.textWidth/2)  ,  rB.y-addS -7-20-3);
		if(type.compareTo("daoi") == 0){
			// Right-aligns the confidence text inside the marker's bottom edge.
			cofidenceLabel.setLocation(rB.x + rB.width - cofidenceLabel.textWidth -addS  , rB.y + rB.height -addS -7);
		}
	}


	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if(aoi == null){
			return;
		}
		Rectangle b = getBounds();
		// Green for a pressed marker in upload mode wins over orange for a selected or dragged one
		// in moving mode; otherwise the color set by setColor is used.
		if(uploadEnabled && isPressed()){
			color = Color.green;
		}else if ((movingEnabled && selected) || (movingEnabled && dragging)) {
			color = Color.orange;
		}else{
			color = initColor ;
		}
		
		if(selected && drawCorners) aoiDrawnRectangle.drawMarkedCorners((Graphics2D) g, color);
		aoiDrawnRectangle.draw((Graphics2D) g, addS/2, addS/2, AOIObject.RECT_TYPE.RESIZED, color, 2);

		// Companion labels follow the marker on each repaint.
		checkMarkerBounds();
		
	}
	
}
