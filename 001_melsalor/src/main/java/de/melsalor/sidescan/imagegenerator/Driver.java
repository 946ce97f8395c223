/*
 * Runs the side-scan image generator: it reads settings, starts worker tasks on a thread pool,
 * serves HTTP routes through Spark and reacts to events posted on a shared Guava event bus. main
 * parses arguments, can edit the stored property sets, loads the model list, and then runs one of
 * two modes. In export mode a log is replayed until every worker is done. In live mode the workers
 * run until any one of them stops. State is shared through the GlobalContext and SharedConfig
 * singletons and through the Neptus host field, which a timer refreshes and which the forwarding
 * methods use to POST detector info and raw detections to Neptus.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.Subscribe;

import de.melsalor.sidescan.imagegenerator.message.DetectionEvent;
import de.melsalor.sidescan.imagegenerator.message.ImageGeneratedEvent;
import de.melsalor.sidescan.imagegenerator.message.ObjectDetectorInfoEvent;
import de.melsalor.sidescan.imagegenerator.message.RawDetectionEvent;
import de.melsalor.sidescan.imagegenerator.message.SystemControlRequest;
import de.melsalor.sidescan.imagegenerator.server.ImageRequestRoute;
import de.melsalor.sidescan.imagegenerator.server.ObjectDetectorInfoRoute;
import de.melsalor.sidescan.imagegenerator.server.ProcessDetectionsRoute;
import de.melsalor.sidescan.imagegenerator.server.SystemControlRequestRoute;
import de.melsalor.sidescan.imagegenerator.server.SystemStatusRequestRoute;

import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.javalite.http.Http;
import org.javalite.http.HttpException;
import org.javalite.http.Post;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginUtils;

import spark.Spark;

/**
 * Fields marked NeptusProperty are filled by PluginUtils.loadProperties from the "default"
 * property set, so each mode loads them before reading any of them.
 */
public class Driver {

    /**
     * Picks the ping reader that start() launches: SDS_LOG uses LogPingReader on logFile, and any
     * other value uses UdpPingReader on localUdpPort.
     */
    enum SssDataSource {
        SDS_LOG,
        SDS_UDP,
    }

    @NeptusProperty(name = "Side-scan Data Source", category = "Side-scan Data Source")
    private SssDataSource operationMode = SssDataSource.SDS_UDP;

    /**
     * Read only by start() in SDS_LOG mode; exportLog works out its own Data.lsf path from the
     * directory argument.
     */
    @NeptusProperty(name = "Log File", category = "Side-scan Data Source")
    public File logFile = new File("");

    @NeptusProperty(name = "Local UDP Port", category = "Side-scan Data Source")
    private int localUdpPort = 6003;

    @NeptusProperty(name = "Object Detector Host", category = "Object Detector")
    private String objectDetectorHost = "localhost";

    @NeptusProperty(name = "Object Detector Port", category = "Object Detector")
    private int objectDetectorPort = 5012;

    /**
     * Passed as-is to ObjectDetectorConnector in start().
     */
    @NeptusProperty(name = "Use Image Path for Sending Images", category = "Object Detector")
    private boolean useImagePath = false;

    /**
     * Port on which start() serves the Spark routes.
     */
    @NeptusProperty(name = "Local Server Port", category = "Server")
    private int localServerPort = 5013;

    /**
     * When true, classes.txt is written on detector info and one .txt label file is written per
     * image on each detection event.
     */
    @NeptusProperty(name = "Generate YOLO Files")
    private boolean generateYoloFiles = false;

    @NeptusProperty(name = "Neptus Port", category = "Neptus")
    private int neptusPort = 5014;

    /**
     * Maps each label to its position in the detector's model_classes array, which is the class
     * number written in YOLO lines; it is filled only by handleObjectDetectorInfo while
     * generateYoloFiles is true.
     */
    private HashMap<String, Integer> modelClasses = new HashMap<>();

    /**
     * Assigned in start() before its worker is submitted; restartObjectDetector calls through it,
     * so it relies on start() having run.
     */
    private volatile ObjectDetectorConnector objectDetectorConnector = null;

    private String neptusHost = null;
    /**
     * The accessors are synchronized because the timer thread writes the host while event handlers
     * read it.
     */
    private synchronized void setNeptusHost(String newHost) { neptusHost = newHost; }
    private synchronized String getNeptusHost() { return neptusHost; }

    /**
     * Each run copies the host from GlobalContext and pushes detector info only when a non-null
     * host differs from the previous one. With old null and new "b" it logs and pushes; with old
     * "a" and new "a" it does nothing more. A null new host still overwrites the field, which
     * turns forwarding off until a host comes back.
     */
    private TimerTask updateNeptusHostTask = new TimerTask() {
        @Override
        public void run() {
            var newHost = GlobalContext.getInstance().getNeptusHost();
            var oldHost = getNeptusHost();
            boolean clientChanged = (newHost != null
                    && (oldHost == null || !oldHost.equals(newHost)));
            if (clientChanged)
                NeptusLog.pub().info("Using new client IP-address: " + newHost);
            setNeptusHost(newHost);
            if (clientChanged)
                pushObjectDetectorInfo();
        }
    };

    /**
     * Daemon timer, so it cannot keep the JVM alive on its own; start() schedules the host task on
     * it and cancels it during teardown.
     */
    private Timer timer = new Timer(true);

    @Subscribe
    public void handleGeneratedImage(ImageGeneratedEvent image) {
        NeptusLog.pub().info("Generated image with ID: " + image.getImageId());
    }

    /**
     * The state is set to ACTIVE before parsing, so a parse failure returns with the state ACTIVE
     * but the stored info unchanged. Any other exception, including a failed cast of
     * model_classes, lands in the outer catch and skips storing and forwarding.
     */
    @Subscribe
    public void handleObjectDetectorInfo(ObjectDetectorInfoEvent objectDetectorInfo) {
        GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.ACTIVE);
        try {
            NeptusLog.pub().info("Object detector info: " + objectDetectorInfo.getJsonInfo());
            var jsonParser = new JSONParser();
            JSONObject jsonInfo;
            try {
                jsonInfo = (JSONObject) jsonParser.parse(objectDetectorInfo.getJsonInfo());
            } catch (ParseException e) {
                NeptusLog.pub().error("Could not parse JSON with the Object detector info", e);
                return;
            }

            if (generateYoloFiles) {
                try {
                    JSONArray yoloClasses = (JSONArray) jsonInfo.get("model_classes");
                    if (yoloClasses != null) {
                        // Writes one label per line in array order with no trailing newline, so a
                        // line's index matches its map value: ["rock","tire"] gives "rock\ntire",
                        // with rock→0 and tire→1.
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(GlobalConfig.getInstance().outputDirectory, "classes.txt")))) {
                            for (int i = 0; i < yoloClasses.size(); ++i) {
                                modelClasses.put(yoloClasses.get(i).toString(), i);
                                bw.write(yoloClasses.get(i).toString());
                                if (i < yoloClasses.size() - 1) {
                                    bw.newLine();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    NeptusLog.pub().error("Could not create classes.txt", e);
                }
            }

            // The raw JSON string is stored, and that stored string is what pushObjectDetectorInfo
            // sends.
            GlobalContext.getInstance().setObjectDetectorInfo(objectDetectorInfo.getJsonInfo());
            SharedConfig.getInstance().updateFromObjectDetectorInfo(jsonInfo);
            pushObjectDetectorInfo();
        } catch (Exception e) {
            NeptusLog.pub().error("Problem handling OD info", e);
        }
    }

    /**
     * POSTs the info last stored in GlobalContext to Neptus's detector_info route. It does nothing
     * while no host is known, logs only on a 200 response and only logs an HttpException.
     */
    private void pushObjectDetectorInfo() {
        if (getNeptusHost() != null) {
            try {
                var post = Http.post(
                        Util.getRestUri(getNeptusHost(), neptusPort, "detector_info"),
                        GlobalContext.getInstance().getObjectDetectorInfo()
                ).header("Accept", "application/json").header("Content-Type", "application/json");
                if (post.responseCode() == 200) {
                    NeptusLog.pub().info("Forwarded object detector info to Neptus");
                }
            } catch (HttpException he) {
                NeptusLog.pub().error("Error forwarding object detector info to Neptus", he);
            }
        }
    }

    @Subscribe
    public void handleDetectionEvent(DetectionEvent detectionEvent) {
        NeptusLog.pub().info("Detection event: " + detectionEvent.getImageId());
        var imageId = detectionEvent.getImageId();

        // update metadata

        try {
            // The whole read-modify-write of the metadata file is done under the lock. Any earlier
            // detected_objects array is replaced with the detections of this event.
            synchronized (Util.class) { // as the AOIs added to the JSON by image requests
                var metadata = Util.readJson(detectionEvent.getImageId(), Util.getDirectoryByImageId(imageId));

                JSONArray detections = new JSONArray();
                for (var detection : detectionEvent.getDetections()) {
                    detections.add(Util.detectionToJson(detection));
                }

                metadata.put("detected_objects", detections);
                Util.writeJson(metadata, imageId, Util.getDirectoryByImageId(imageId));
            }
        } catch(Exception e) {
            NeptusLog.pub().error("Could not save file with metadata", e);
        }

        // save YOLO file

        if (generateYoloFiles) {
            // The label file sits in the image's directory as <imageId>.txt and is overwritten on
            // each event for that image.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(Util.getDirectoryByImageId(imageId), imageId + ".txt")))) {
                for (var d : detectionEvent.getDetections()) {
                    // The arithmetic uses the rectangle's width and height fields as the second
                    // corner, not as a size. For x=0.2, y=0.3, width=0.6, height=0.5 it gives
                    // w=0.4, h=0.2, cx=0.4, cy=0.4, and the line reads "<class> 0.400000 0.400000
                    // 0.400000 0.200000".
                    var box = d.getRelativeCorners();
                    double x1 = box.x;
                    double y1 = box.y;
                    double x2 = box.width;
                    double y2 = box.height;
                    double w = x2 - x1;
                    double h = y2 - y1;
                    double cx = (x1 + x2) / 2;
                    double cy = (y1 + y2) / 2;
                    // The class number comes from modelClasses, so it depends on detector info
                    // having arrived earlier with generateYoloFiles on.
                    bw.write(String.format("%d %.6f %.6f %.6f %.6f\n", modelClasses.get(d.getLabel()), cx, cy, w, h));
                }
            } catch (IOException e) {
                NeptusLog.pub().error("Could not save YOLO file", e);
            }
        }
    }

    /**
     * Forwards the body to Neptus's process_detections route without changing it; the event is
     * dropped when no Neptus host is known yet.
     */
    @Subscribe
    public void handleRawDetectionEvent(RawDetectionEvent detectionEvent) {
        var host = getNeptusHost();
        if (host != null) {
            try {
                var post = Http.post(
                        String.format("http://%s:%d/%s", host, neptusPort, "process_detections"),
                        detectionEvent.getBody()
                ).header("Accept", "application/json").header("Content-Type", "application/json");
                if (post.responseCode() == 200) {
                    NeptusLog.pub().info("Forwarded detection event to Neptus");
                }
            } catch (HttpException he) {
                NeptusLog.pub().error("Error forwarding a detection to Neptus", he);
            }
        }
    }

    /**
     * Dispatches on the action's concrete subtype. GetParametersAction is accepted without doing
     * anything here, and any other unknown type is logged as unsupported.
     */
    @Subscribe
    public void handleSystemControlRequest(SystemControlRequest.Action action) {
        if (action instanceof SystemControlRequest.PauseAction) {
            NeptusLog.pub().info("Pausing ...");
            GlobalContext.getInstance().setPaused(true);
        } else if (action instanceof SystemControlRequest.ResumeAction) {
            NeptusLog.pub().info("Resuming ...");
            GlobalContext.getInstance().setPaused(false);
        } else if (action instanceof SystemControlRequest.SaveParametersAction) {
            NeptusLog.pub().info("Saving parameters ...");
            SharedConfig.getInstance().save();
        } else if (action instanceof SystemControlRequest.LoadParametersAction) {
            NeptusLog.pub().info("Loading parameters ...");
            SharedConfig.getInstance().load();
        } else if (action instanceof SystemControlRequest.SetParametersAction) {
            NeptusLog.pub().info("Updating parameters ...");
            SharedConfig.getInstance().update(action.getParameters(), false);

            // The model is switched only when the requested model differs from the active one and
            // no update is running. The state stays UPDATING during the switch and is reset to
            // NOT_CONNECTED by finally whether or not the switch works, until new detector info
            // sets it to ACTIVE.
            if (!SharedConfig.getInstance().getActiveModel().equals(Util.getActiveModel())
                    && !GlobalContext.getInstance().getSystemState().equals(GlobalContext.SystemState.UPDATING)) {
                GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.UPDATING);
                try {
                    NeptusLog.pub().info("Setting active model to " + SharedConfig.getInstance().getActiveModel());
                    Util.setActiveModel(SharedConfig.getInstance().getActiveModel());
                    restartObjectDetector();
                } finally {
                    GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.NOT_CONNECTED);
                }
            }
        } else if (action instanceof SystemControlRequest.UpdateModelAction) {
            // Uses the same UPDATING guard as a model switch, so a second update or switch that
            // arrives during one is ignored. The file_path parameter is read as a String path.
            if (!GlobalContext.getInstance().getSystemState().equals(GlobalContext.SystemState.UPDATING)) {
                NeptusLog.pub().info("Updating model ...");
                GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.UPDATING);

                try {
                    var modelUpdateFile = new File((String) action.getParameter("file_path"));

                    if (modelUpdateFile.canRead()) {
                        if (updateModel(modelUpdateFile)) {
                            // The model lists are refreshed from Util before the restart, so
                            // SharedConfig reports the updated models.
                            SharedConfig.getInstance().setAvailableModelList(Util.getAvailableModels());
                            SharedConfig.getInstance().setActiveModel(Util.getActiveModel());
                            NeptusLog.pub().info("Active model: " + SharedConfig.getInstance().getActiveModel());
                            NeptusLog.pub().info("Available models: " + SharedConfig.getInstance().getAvailableModelList());
                            restartObjectDetector();
                        }
                    } else {
                        NeptusLog.pub().error("Cannot update model: file is not readable: " + modelUpdateFile.toString());
                    }
                } finally {
                    GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.NOT_CONNECTED);
                }
            }
        } else if (!(action instanceof SystemControlRequest.GetParametersAction)) {
            NeptusLog.pub().error("Unsupported control action: " + action.getActionName());
        }
    }

    /**
     * The detector info is flushed whatever Util returns, and GlobalContext holds "{}" until the
     * restarted detector sends new info through handleObjectDetectorInfo.
     */
    private boolean restartObjectDetector() {
        boolean result = Util.restartObjectDetector();

        // Flush the detector info
        objectDetectorConnector.resetObjectDetectorInfo();
        GlobalContext.getInstance().setObjectDetectorInfo("{}");

        return result;
    }

    private boolean updateModel(File file) {
        return Util.updateModel(file);
    }

    /**
     * Waits with no limit by using the -1 sentinel of the overload below.
     */
    private boolean joinExecutor(ExecutorService executor) throws InterruptedException {
        return joinExecutor(executor, -1);
    }

    /**
     * -1 means poll awaitTermination once a second until it succeeds and then return true. Any
     * other value makes one bounded wait and returns whether the executor terminated in time.
     */
    private boolean joinExecutor(ExecutorService executor, int timeoutMillis) throws InterruptedException {
        if (timeoutMillis == -1) {
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
            }
            return true;
        } else {
            return executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Offline mode: the properties are loaded, the log in the directory is replayed through a
     * Generator, and images are written under the directory. This instance is never registered on
     * the bus, so its event handlers do not run in this mode.
     */
    private void exportLog(String directoryPath) {
        PluginUtils.loadProperties(this, "default");

        NeptusLog.pub().info("Exporting data from " + directoryPath);
        File logFile = new File(new File(directoryPath), "Data.lsf");
        // If Data.lsf is missing, Data.lsf.gz is extracted; a null result from that step ends the
        // export.
        if (!logFile.exists()) { // attempt to autoextract compressed files
            logFile = de.melsalor.util.Util.extractGzip(new File(new File(directoryPath), "Data.lsf.gz"));
        }
        if (logFile == null) {
            NeptusLog.pub().error("Could not find log file in the specified directory");
            return;
        }

        // Set before the Generator is built; for "/logs/run1" output goes to
        // "/logs/run1/mra/image_generator".
        GlobalConfig.getInstance().outputDirectory = Paths.get(directoryPath, "mra", "image_generator").toFile();

        // Cleared so that a paused state does not hold back the export.
        GlobalContext.getInstance().setPaused(false);

        ExecutorService e = Executors.newFixedThreadPool(2);
        List<Future<?>> workers = new ArrayList<>();

        try {
            // The second constructor argument is given only in export mode; live mode uses the
            // one-argument constructor.
            Generator generator = new Generator(MessageBus.INSTANCE.getBus(), 1000);
            MessageBus.INSTANCE.getBus().register(generator); // before the reader posts its first ping
            workers.add(e.submit(new LogPingReader(logFile, MessageBus.INSTANCE.getBus(), false)));
            workers.add(e.submit(generator));

            try {
                // Polls every 100 ms until Util.allDone reports all workers finished. An interrupt
                // ends the wait quietly and falls through to shutdown.
                while (!Util.allDone(workers))
                    Thread.sleep(100); } catch (InterruptedException ie) { }
        } catch (Exception exc) {
            NeptusLog.pub().error("Something went wrong during initialization", exc);
        } finally {
            // shutdownNow interrupts any worker still running, and joinExecutor then waits with no
            // limit until the pool has terminated.
            e.shutdownNow();
            try {
                joinExecutor(e);
            } catch (InterruptedException ie) { }
        }

        NeptusLog.pub().info("Done");
    }

    /**
     * Live mode: this instance is registered on the bus before the routes and workers start, so
     * events they post reach the handlers above. The pool has three threads, one for each
     * submitted worker.
     */
    private void start() {
        PluginUtils.loadProperties(this, "default");

        MessageBus.INSTANCE.getBus().register(this);

        Spark.port(localServerPort);
        // The route receives the output directory as GlobalConfig holds it at this moment.
        Spark.post("/image_request", new ImageRequestRoute(GlobalConfig.getInstance().outputDirectory));
        Spark.post("/process_detections", new ProcessDetectionsRoute(MessageBus.INSTANCE.getBus()));
        Spark.get("/detector_info", new ObjectDetectorInfoRoute(MessageBus.INSTANCE.getBus()));
        Spark.get("/status", new SystemStatusRequestRoute());
        Spark.post("/control", new SystemControlRequestRoute(MessageBus.INSTANCE.getBus()));

        ExecutorService e = Executors.newFixedThreadPool(3);
        List<Future<?>> workers = new ArrayList<>();

        try {
            workers.add(e.submit(new Generator(MessageBus.INSTANCE.getBus())));
            // Stored in the field before submission so restartObjectDetector can reach the running
            // connector.
            objectDetectorConnector = new ObjectDetectorConnector(
                    objectDetectorHost, objectDetectorPort, useImagePath, MessageBus.INSTANCE.getBus());
            workers.add(e.submit(objectDetectorConnector));

            if (operationMode.equals(SssDataSource.SDS_LOG))
                workers.add(e.submit(new LogPingReader(logFile, MessageBus.INSTANCE.getBus(), true)));
            else
                workers.add(e.submit(new UdpPingReader(localUdpPort, MessageBus.INSTANCE.getBus())));

            // The first host check runs after 1 s and then repeats every 2 s.
            timer.schedule(updateNeptusHostTask, 1000, 2000);

            try {
                // Keeps running while Util.allWorking is true, so the service tears down once that
                // check fails for any worker.
                while (Util.allWorking(workers))
                    Thread.sleep(100); } catch (InterruptedException ie) { }
        } catch (Exception exc) {
            NeptusLog.pub().error("Something went wrong during initialization", exc);
        } finally {
            // Teardown order: stop host polling, interrupt the workers and wait for them, then
            // stop the HTTP server and unregister from the bus.
            timer.cancel();
            e.shutdownNow();
            try {
                joinExecutor(e);
            } catch (InterruptedException ie) { }
        }

        Spark.stop();

        MessageBus.INSTANCE.getBus().unregister(this);

        NeptusLog.pub().info("Done");
    }

    /**
     * -s/--settings opens four property editors in turn (GlobalConfig, SharedConfig, Driver,
     * Generator), and canceling any of them exits without launching. -l needs a following
     * directory and selects export mode. Other arguments are ignored, and a later -l replaces an
     * earlier one.
     */
    public static void main(String[] args) {
        // Process arguments

        boolean editSettings = false;
        boolean exportLog = false;
        String logDirectory = null;

        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-s") || args[i].equals("--settings")) {
                editSettings = true;
            } else if (args[i].equals("-l")) {
                if (i == args.length - 1) {
                    NeptusLog.pub().error("Invalid parameter: -l requires log directory path");
                    return;
                }
                exportLog = true;
                // The pre-increment consumes the path so the loop does not read it as a flag.
                logDirectory = args[++i];
            }
        }

        // Edit settings

        if (editSettings) {
            var canceled = PluginUtils.editPluginProperties(GlobalConfig.getInstance(), true);
            if (!canceled)
                PluginUtils.saveProperties(GlobalConfig.getInstance(), "default");
            else
                return;

            canceled = PluginUtils.editPluginProperties(SharedConfig.getInstance(), true);
            if (!canceled)
                PluginUtils.saveProperties(SharedConfig.getInstance(), "default");
            else
                return;

            Driver engine = new Driver();
            PluginUtils.loadProperties(engine, "default");
            canceled = PluginUtils.editPluginProperties(engine, true);
            if (!canceled)
                PluginUtils.saveProperties(engine, "default");
            else
                return;

            // Built without a bus only to edit and save its properties; it is never run.
            Generator generator = new Generator(null);
            PluginUtils.loadProperties(generator, "default");
            canceled = PluginUtils.editPluginProperties(generator, true);
            if (!canceled)
                PluginUtils.saveProperties(generator, "default");
            else
                return;
        }

        // Init model stuff

        SharedConfig.getInstance().setAvailableModelList(Util.getAvailableModels());
        // Runs in both modes, so SharedConfig reflects the models reported by Util before any
        // worker or route starts.
        SharedConfig.getInstance().setActiveModel(Util.getActiveModel());
        NeptusLog.pub().info("Active model: " + SharedConfig.getInstance().getActiveModel());
        NeptusLog.pub().info("Available models: " + SharedConfig.getInstance().getAvailableModelList());

        // Launch

        if (exportLog)
            (new Driver()).exportLog(logDirectory);
        else
            (new Driver()).start();
    }
}
