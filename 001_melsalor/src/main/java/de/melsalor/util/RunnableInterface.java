package de.melsalor.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.renderer2d.LayerPriority;
import pt.lsts.neptus.renderer2d.Renderer2DPainter;
import pt.lsts.neptus.renderer2d.StateRenderer2D;

/**
 * - base for a layer's control elements: clear button, settings button, update progress bar and
 * legend
 */
public abstract class RunnableInterface {

	public OverlayButton clearBtn;
	public OverlayButton settingsBtn;
	/**
	 * - stays null until the child creates it; setUpdateProgressBarPosition has no effect before
	 * that
	 */
	public OverlayProgressBar updatingAllProgressBar = null;
	public Point clearBtnLoc = new Point(5, 100);// - initial value
	public Point settingBtnLoc = new Point(5, 130);// - initial value
	public Dimension legendSize = new Dimension(15, 80);// - initial value
	public Point legendPosition = new Point(5, 5);// - initial value
	/**
	 * - built from the initial legendPosition and legendSize, so both must stay declared above
	 * this field
	 */
	public OverlayLegend overlayLegend = new OverlayLegend(legendPosition, legendSize);
	public Point progressUpdateBarPos = new Point(5, 170);// - the position of the progress bar, this can be overridden
															// via
															// setUpdateProgressBarPosition
	public boolean isLayerPainted = false; // - this flag is set to true when layer is being painted
											// e.g.
											// to show the control elements
	public ButtonsRenderPainter buttonsRenderPainter = null;

	// - abstract call to be overridden by the child class
	public abstract void setClearAll(boolean clearAll);

	// - abstract call to be overridden by the child class
	public abstract boolean getUpdateAll();

	// - the class shows the control elements if isLayerPainted set to true (from the child class)
	@LayerPriority(priority = 200)
	public class ButtonsRenderPainter implements Renderer2DPainter {
		@Override
		public void paint(Graphics2D g, StateRenderer2D renderer) {
			// - the buttons may not exist yet, and they are hidden on every frame where the flag
			// is false
			if (clearBtn != null)
				clearBtn.setVisible(isLayerPainted);
			if (settingsBtn != null)
				settingsBtn.setVisible(isLayerPainted);
			if (isLayerPainted) {
				paintLayerControlElms(g, renderer);
			}
			// - the flag is cleared after every paint, so the child must set it true again before
			// each repaint or the buttons are hidden on the next frame
			isLayerPainted = false;
		}
	}

	// - to be overridden by the child class
	public abstract void paintLayerControlElms(Graphics2D g, StateRenderer2D r);

	// - layer custom setup
	public void initPainter(StateRenderer2D renderer, String name) {
		// - registers the painter with the renderer only once; on later calls the name is ignored
		if (buttonsRenderPainter == null) {
			buttonsRenderPainter = new ButtonsRenderPainter();
			renderer.addPostRenderPainter(buttonsRenderPainter, name);
		}
	}

	// - updates the overlay legend and remembers its position and size
	public void setOverlayLegendParams(Point legendPositionSet, Dimension legendSizeSet) {
		// - position and size are remembered only while the legend exists, otherwise the call has
		// no effect
		if (overlayLegend != null) {
			overlayLegend.setParameters(legendPositionSet, legendSizeSet);
			this.legendPosition = legendPositionSet;
			this.legendSize = legendSizeSet;
		}
	}

	// - updates the clear button, has no effect until the button exists
	public void setClearButtonParams(Point pos, String text) {
		if (clearBtn != null) {
			clearBtn.setPosition(pos);
			clearBtn.setLabel(text);
			clearBtnLoc = pos;
		}
	}

	// - updates the settings button, has no effect until the button exists
	public void setSettingsButtonParams(Point pos, String text) {
		if (settingsBtn != null) {
			settingsBtn.setPosition(pos);
			settingsBtn.setLabel(text);
			settingBtnLoc = pos;
		}
	}

	// - executed for the progress bar indicating the progress of update of the markers
	public void setUpdateProgressBarPosition(Point pos) {
		if (updatingAllProgressBar != null) {
			updatingAllProgressBar.setPosition(pos);
			progressUpdateBarPos = pos;
		}
	}

	// - paints the control elements only when the given layer owns them
	public void drawClearButton(Graphics2D g, StateRenderer2D r, ConsoleLayer layer) {

		// - clearBtn, settingsBtn and updatingAllProgressBar must already exist when this runs
		if (!clearBtn.getParentLayer().equals(layer))
			return;

		// - each element paints on its own copy, so a translate or other state change stays out of
		// the others and out of g
		Graphics2D gClearBtn = (Graphics2D) g.create();
		Graphics2D gSettingsBtn = (Graphics2D) g.create();
		Graphics2D gProgressBar = (Graphics2D) g.create();

		// - init and r.add happen once per element, on its first draw
		if (!clearBtn.initialized) {
			clearBtn.init();
			r.add(clearBtn);
		}
		if (!settingsBtn.initialized) {
			settingsBtn.init();
			r.add(settingsBtn);
		}
		if (!updatingAllProgressBar.initialized) {
			updatingAllProgressBar.init();
			r.add(updatingAllProgressBar);
		}
		clearBtn.paint(gClearBtn, r);
		settingsBtn.paint(gSettingsBtn, r);

		if (updatingAllProgressBar.isVisible()) {
			// - only the progress bar copy is moved, to progressUpdateBarPos
			gProgressBar.translate(progressUpdateBarPos.getX(), progressUpdateBarPos.getY());
			updatingAllProgressBar.paint(gProgressBar, layer.getConsole().getMainSystem());
		}
		gClearBtn.dispose();
		gSettingsBtn.dispose();
		gProgressBar.dispose();
	}

	// - methods indicating the size / position of the overlay legend
	public Dimension getOverlayLegendDimension() {
		// - returns the stored instance, so a caller changing it changes the remembered size
		return this.legendSize;
	}

	public Point getOverlayLegendPosition() {
		return this.legendPosition;
	}

	// - get start position, this can be overridden by the child
	public Point getUpdateProgressBarPostion() {
		return this.progressUpdateBarPos;
	}
}
