/*
 * Draws an AOI outline with a short animation driven by linear interpolation. A daemon Timer
 * repaints the attached panel every 20 ms, and each paint call advances one step and draws.
 * `animateValues` sets the start state on the first call only; `animate` moves the rectangle
 * and/or stroke width toward its target. When the animation ends, the parent's `animated` flag is
 * cleared and the timer is cancelled. The default BORDER_ANIM_BOTH mode widens the stroke to six
 * times its base width and back while the rectangle stays fixed.
 */
package de.melsalor.aoi;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

class AnimatedRectTask {

	private enum ANIMATION_TYPE {
		GROWING, DECREASING, BORDER_ANIM_DECREASING, BORDER_ANIM_BOTH, DECREASING_BORDER_ANIM_BOTH, GROWING_BORDER_ANIM_BOTH
	}

	private Rectangle currentRect = null;
	private float stroke;
	/**
	 * Field initializers run before the constructor body, so these copy 0; the constructor then
	 * sets the real values.
	 */
	private float currentStroke = stroke;
	private float initStroke = stroke;
	private float maxStroke = stroke;
	private float strokeScale = 6f;
	
	private boolean stopped = false;
	private boolean back = false;

	/**
	 * Fraction of the remaining distance covered on each step.
	 */
	private double percentGeneral = .05;

	private double percentX = percentGeneral;
	private double percentY = percentGeneral;
	private double percentW = percentGeneral;
	private double percentH = percentGeneral;
		
	private long lastStatusTimestamp = 0;
	
	private JPanel panel;
	
	private final static int UPDATE_STATE_INTERVAL_MS = 20;

	private ANIMATION_TYPE animType = ANIMATION_TYPE.BORDER_ANIM_BOTH;

	/**
	 * A daemon timer, so it does not keep the JVM running.
	 */
	private Timer animationTimer = new Timer(true);
	
	public AnimatedRectTask(float stroke) {
		this.stroke = stroke;
		this.currentStroke = stroke;
		this.initStroke = stroke;
		this.maxStroke = stroke;
		
		// Repaints start immediately but do nothing until `animate` supplies a panel.
		animationTimer.schedule(repaintTask, 0, UPDATE_STATE_INTERVAL_MS);
	}

	private TimerTask repaintTask = new TimerTask() {
		@Override
		public void run() {
			if(AnimatedRectTask.this.panel != null)
				AnimatedRectTask.this.panel.repaint();
		}
	};
	
	
	/**
	 * Called from painting: the first call fixes the start state, and each call advances one step
	 * and draws the frame.
	 */
	public void animate(AOIDrawnRectangle parent, JPanel panel, Graphics2D g2d, Rectangle lastDrawnRect) {
		if (g2d == null || panel == null)
			return;

		this.panel = panel;
		
		// running the animation
		this.animateValues(panel, lastDrawnRect);
		this.animate(parent, g2d, lastDrawnRect);
	}
	
	/**
	 * f=0 gives a and f=1 gives b; for example, lerp(10, 20, 0.05) = 10.5.
	 */
	public double lerp(double a, double b, double f) {
	    return a + f * (b - a);
	}
	
	public void animateValues(JPanel panel, Rectangle lastDrawnRect) {
		// The start state is set once per instance; later calls keep interpolating from wherever
		// the animation has reached.
		if(currentRect != null) return;
		
		if(animType == ANIMATION_TYPE.DECREASING) {
			currentRect = panel.getBounds();
		}
		else if(animType == ANIMATION_TYPE.GROWING) {
			// Growing modes start from a zero-size rectangle at the target's centre.
			currentRect = new Rectangle(lastDrawnRect.x + lastDrawnRect.width / 2, 
					lastDrawnRect.y + lastDrawnRect.height / 2, 0, 0);
		}
		else if(animType == ANIMATION_TYPE.DECREASING_BORDER_ANIM_BOTH) {
			currentRect = panel.getBounds();
			
			this.maxStroke = stroke * strokeScale;
			this.currentStroke = this.stroke;
			this.initStroke = this.stroke;
		}
		else if(animType == ANIMATION_TYPE.GROWING_BORDER_ANIM_BOTH) {
			currentRect = new Rectangle(lastDrawnRect.x + lastDrawnRect.width / 2, 
					lastDrawnRect.y + lastDrawnRect.height / 2, 0, 0);
			
			this.maxStroke = stroke * strokeScale;
			this.currentStroke = this.stroke;
			this.initStroke = this.stroke;
		}
		else if(animType == ANIMATION_TYPE.BORDER_ANIM_DECREASING) {
			// Border-only modes keep the rectangle fixed at the target and animate just the stroke
			// width.
			currentRect = lastDrawnRect;
			this.currentStroke = stroke * strokeScale;
			this.initStroke = this.stroke;
		}
		else if(animType == ANIMATION_TYPE.BORDER_ANIM_BOTH) {
			currentRect = lastDrawnRect;
			this.maxStroke = stroke * strokeScale;
			this.currentStroke = this.stroke;
			this.initStroke = this.stroke;
		}
		
	}
	
	public void animate(AOIDrawnRectangle parent, Graphics2D g2d, Rectangle lastDrawnRect) {
		if(lastDrawnRect == null)
			return;
	
		if(animType == ANIMATION_TYPE.GROWING || animType == ANIMATION_TYPE.DECREASING ||
				animType == ANIMATION_TYPE.DECREASING_BORDER_ANIM_BOTH || animType == ANIMATION_TYPE.GROWING_BORDER_ANIM_BOTH) {
			// Each step covers 5% of the remaining gap, so the gap shrinks geometrically without
			// reaching zero; the stop tests below therefore use thresholds.
			double cX = lerp(currentRect.x, lastDrawnRect.x, percentX);
			double cY = lerp(currentRect.y, lastDrawnRect.y, percentY);
			double cW = lerp(currentRect.width, lastDrawnRect.width, percentW);
			double cH = lerp(currentRect.height, lastDrawnRect.height, percentH);
			
			// Casting to int truncates each interpolated value.
			currentRect = new Rectangle((int)cX, (int)cY, (int)cW, (int)cH);
			
			// Size-only modes stop once width and height are within 10 px of the target; the
			// combined modes stop through the stroke phase instead.
			if(Math.abs(lastDrawnRect.width - cW) < 10 && Math.abs(lastDrawnRect.height - cH) < 10
					&& animType != ANIMATION_TYPE.DECREASING_BORDER_ANIM_BOTH && animType != ANIMATION_TYPE.GROWING_BORDER_ANIM_BOTH) {
				stopped = true;
			}
		}
		
		if(animType == ANIMATION_TYPE.BORDER_ANIM_DECREASING) {
			stroke = (float) lerp(currentStroke, initStroke, percentGeneral);
			currentStroke = stroke;
			
			System.out.println(currentStroke + " " + initStroke);
			if(Math.abs(currentStroke - initStroke) < 1) 
				stopped = true;		
		}
		else if(animType == ANIMATION_TYPE.BORDER_ANIM_BOTH || animType == ANIMATION_TYPE.DECREASING_BORDER_ANIM_BOTH
				|| animType == ANIMATION_TYPE.GROWING_BORDER_ANIM_BOTH) {
			// Example with a base stroke of 2: the maximum is 12, and the first step gives 2 +
			// 0.05·10 = 2.5. The stroke grows until it is within 1 of 12, then shrinks back and
			// stops within 1 of 2.
			if(!back) 
				stroke = (float) lerp(currentStroke, maxStroke, percentGeneral);
			else 
				stroke = (float) lerp(currentStroke, initStroke, percentGeneral);
			
			currentStroke = stroke;
			
			if(!back && Math.abs(currentStroke - maxStroke) < 1)
				back = true;
			
			if(back && Math.abs(currentStroke - initStroke) < 1) {
				percentGeneral /= 2;
				stopped = true;
			}
		}
		
		// The final frame is still drawn below; after the timer is cancelled, no further automatic
		// repaints occur.
		if(stopped) {
			parent.animated = false;
			animationTimer.cancel(); // the animation is over: no more repaints
		}
		
		// In border-only modes this is the rectangle captured on the first call, not the latest
		// `lastDrawnRect`.
		Rectangle rect = currentRect;
				
		Stroke str = new BasicStroke(stroke);
		g2d.setStroke(str);
		g2d.drawRect(rect.x, rect.y, rect.width, rect.height);
	}

}
