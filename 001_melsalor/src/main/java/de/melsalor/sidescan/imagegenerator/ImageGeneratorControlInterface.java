/*
 * Owns a private asynchronous event bus with an ImageGeneratorConnector attached to it, and turns
 * UI actions into control requests on that bus. A timer posts a status request every second and a
 * parameter fetch every five seconds. The connector's answers come back on the same bus to
 * handleSystemStatusResponse and handleSystemControlResponse, which track the generator's state
 * and last error and re-post the state enum for other listeners. init must run before requests are
 * answered, and clean stops the connector thread, the timer and the bus executor.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.melsalor.sidescan.imagegenerator.message.SystemControlRequest;
import de.melsalor.sidescan.imagegenerator.message.SystemControlResponse;
import de.melsalor.sidescan.imagegenerator.message.SystemStatusRequest;
import de.melsalor.sidescan.imagegenerator.message.SystemStatusResponse;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.plugins.NeptusProperty;

public class ImageGeneratorControlInterface {
    public enum ImageGeneratorStatus {
        RUNNING,
        PAUSED,
        ERROR,
        UNKNOWN
    }

    @NeptusProperty(name = "Image Generator Host")
    public String imageGeneratorHost = "192.168.42.51";

    @NeptusProperty(name = "Image Generator Port")
    public int imageGeneratorPort = 5013;

    private ImageGeneratorConnector imageGeneratorConnector;
    /**
     * Changed only by the two response handlers; stays UNKNOWN until the first status or control
     * reply.
     */
    private ImageGeneratorStatus imageGeneratorStatus = ImageGeneratorStatus.UNKNOWN;

    private EventBus localBus;
    private ExecutorService busService;
    private Timer timer = new Timer();
    /**
     * Keeps a repeated init on the same instance from scheduling the two tasks a second time.
     */
    private boolean timerScheduled = false;

    private String lastErrorMessage = "";

    /**
     * The timer tasks only post to the bus; the HTTP work runs on the bus executor, so a slow
     * server does not block the timer thread.
     */
    private TimerTask updateIgStatus = new TimerTask() {
        @Override
        public void run() {
        localBus.post(new SystemStatusRequest());
        }
    };

    private TimerTask updateIgParameters = new TimerTask() {
        @Override
        public void run() {
        localBus.post(new SystemControlRequest(new SystemControlRequest.GetParametersAction()));
        }
    };

    private ImageGeneratorSettingsPanel settingsPanel = null;

    public ImageGeneratorControlInterface() {
        busService = Executors.newSingleThreadExecutor(runnable -> { // one thread: requests reach the generator in the order posted
            Thread thread = new Thread(runnable);
            thread.setName("IG connector bus thread");
            thread.setDaemon(true);
            return thread;
        });
        // Handlers of both this object and the connector run on that single executor thread, so
        // one slow HTTP call delays every later event.
        localBus = new AsyncEventBus(busService);
        localBus.register(this);
    }

    public EventBus getBus() {
        return localBus;
    }

    public void init() {
        // With a null output directory, the connector drops every image request posted on this
        // bus.
        imageGeneratorConnector = new ImageGeneratorConnector(localBus,
                imageGeneratorHost, imageGeneratorPort, null);
        imageGeneratorConnector.start();
        if (!timerScheduled) {
            timer.schedule(updateIgStatus, 1000, 1000);
            timer.schedule(updateIgParameters, 5000, 5000);
            timerScheduled = true;
        }
    }

    public void clean() {
        if (imageGeneratorConnector != null) {
            imageGeneratorConnector.interrupt();
        }
        // Timer.cancel discards both tasks; shutdown lets bus events already queued finish but
        // accepts no new ones.
        timer.cancel();
        timerScheduled = false;
        busService.shutdown();
    }

    public void refreshPluginSettings() {
        SystemControlRequest.SetParametersAction action = new
                SystemControlRequest.SetParametersAction();
        action.setParameters(SharedConfig.getInstance().toHashMap());
        localBus.post(new SystemControlRequest(action));
    }

    public void openPluginSettings(ConsolePanel panel) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                settingsPanel = new ImageGeneratorSettingsPanel(
                        ImageGeneratorControlInterface.this, panel);
                settingsPanel.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                settingsPanel.setVisible(true);
        }
        }, "Image Generator Settings")).run();
    }

    public void sendSaveParametersRequest() {
        localBus.post(new SystemControlRequest(new SystemControlRequest.SaveParametersAction()));
    }

    public void sendLoadParametersRequest() {
        localBus.post(new SystemControlRequest(new SystemControlRequest.LoadParametersAction()));
    }

    public void sendResumeRequest() {
        localBus.post(new SystemControlRequest(new SystemControlRequest.ResumeAction()));
    }

    public void sendPauseRequest() {
        localBus.post(new SystemControlRequest(new SystemControlRequest.PauseAction()));
    }

    @Subscribe
    public void handleSystemStatusResponse(SystemStatusResponse response) {
        // Status is polled every second, so the error is logged only on entering ERROR rather than
        // on every failed poll; lastErrorMessage is still refreshed each time.
        if (!response.getStatus().equals(SystemStatusResponse.Status.SUCCESS)) {
            if (!imageGeneratorStatus.equals(ImageGeneratorStatus.ERROR)) {
                NeptusLog.pub().error("Image generator error: " + response.getMessage());
            }
            imageGeneratorStatus = ImageGeneratorStatus.ERROR;
            lastErrorMessage = response.getMessage();
        } else {
            if (response.isPaused()) {
                imageGeneratorStatus = ImageGeneratorStatus.PAUSED;
            } else {
                imageGeneratorStatus = ImageGeneratorStatus.RUNNING;
            }
            lastErrorMessage = "";
        }
        localBus.post(imageGeneratorStatus);
    }

    @Subscribe
    public void handleSystemControlResponse(SystemControlResponse response) {
        NeptusLog.pub().info(response.getAction());
        if (!response.getStatus().equals(SystemControlResponse.Status.SUCCESS)) {
            if (!imageGeneratorStatus.equals(ImageGeneratorStatus.ERROR)) {
                NeptusLog.pub().error("Image generator error: " + response.getMessage());
            }
            imageGeneratorStatus = ImageGeneratorStatus.ERROR;
            lastErrorMessage = response.getMessage();
        } else {
            // Fetched parameters are applied to SharedConfig and the settings panel on the Swing
            // event thread, because this handler runs on the bus thread.
            if (response.getAction().equals("get_parameters")) {
                SwingUtilities.invokeLater(() -> {
                    if (response != null) {
                        SharedConfig.getInstance().update(response.getResponse(), true);
                    }
                    if (settingsPanel != null) {
                        settingsPanel.update();
                    }
                });
            }
        }
        // Posted even after successful actions other than get_parameters, so listeners receive the
        // current state after every control reply.
        localBus.post(imageGeneratorStatus);
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

}
