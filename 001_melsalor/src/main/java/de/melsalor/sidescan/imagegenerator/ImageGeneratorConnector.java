/*
 * Bridges an event bus to a remote image generator service. Request events reach the @Subscribe
 * handlers, which turn them into HTTP calls and post the results back on the same bus as response
 * events. Image requests that the server accepts are queued in downloadQueue. The run loop of this
 * thread takes them off the queue, fetches the metadata and image files over FTP into the output
 * directory, and posts a second response whose URI points at the local file. Model update events
 * upload a file over FTP and then send a control request naming it.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.melsalor.aoi.UpdateModelEvent;
import de.melsalor.sidescan.imagegenerator.message.AoiImageRequest;
import de.melsalor.sidescan.imagegenerator.message.IdImageRequest;
import de.melsalor.sidescan.imagegenerator.message.ImageResponse;
import de.melsalor.sidescan.imagegenerator.message.ObjectDetectorInfoEvent;
import de.melsalor.sidescan.imagegenerator.message.ObjectDetectorInfoRequest;
import de.melsalor.sidescan.imagegenerator.message.SystemControlRequest;
import de.melsalor.sidescan.imagegenerator.message.SystemControlResponse;
import de.melsalor.sidescan.imagegenerator.message.SystemStatusRequest;
import de.melsalor.sidescan.imagegenerator.message.SystemStatusResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.javalite.http.Get;
import org.javalite.http.Http;
import org.javalite.http.HttpException;
import org.javalite.http.Post;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;

/**
 * Extends Thread so the FTP downloads run outside the bus handlers, which only enqueue; nothing is
 * downloaded until start has been called.
 */
public class ImageGeneratorConnector extends Thread {
    private EventBus bus;
    private String imageGeneratorHost;
    private int imageGeneratorPort;
    /**
     * Where downloaded images land; when null, both image request handlers drop their requests.
     */
    private File outputDirectory;

    /**
     * Hand-off between the bus handlers, which offer accepted responses, and run, which polls
     * them; a LinkedBlockingQueue built without a capacity only refuses an offer after
     * Integer.MAX_VALUE entries.
     */
    private BlockingQueue<ImageResponse> downloadQueue = new LinkedBlockingQueue<>();

    public ImageGeneratorConnector(EventBus bus, String imageGeneratorHost,
                                   int imageGeneratorPort, File outputDirectory) {
        // The bus is used for registration and for every reply, so a null bus is rejected up
        // front; host, port and directory are stored as given and not checked.
        if (bus == null) {
            throw new NullPointerException();
        }
        this.bus = bus;
        this.imageGeneratorHost = imageGeneratorHost;
        this.imageGeneratorPort = imageGeneratorPort;
        this.outputDirectory = outputDirectory;
        // Registration makes the handlers live from this point, before start, so image requests
        // can already be queued while the download loop is not yet running.
        bus.register(this);
    }

    /**
     * Turns a JSON body into an ImageResponse and never throws for malformed JSON: a
     * ParseException becomes a failure response carrying the original request id.
     */
    private ImageResponse parseImageResponse(long requestId, String body) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject resp = (JSONObject) parser.parse(body);
            ImageResponse response = ImageResponse.fromJson(resp);
            // Only successful responses have their id checked, and a server-reported failure is
            // passed on even if its id differs. For request 7 answered with a success for id 8,
            // the caller gets a failure for id 7 instead.
            if (response.getStatus().equals(ImageResponse.Status.SUCCESS)
                    && response.getRequestId() != requestId) {
                NeptusLog.pub().error("Request IDs in request and server response do not match");
                return ImageResponse.failure(requestId, "Internal error [unmatched request IDs]");
            } else {
                return response;
            }
        } catch (ParseException pe) {
            NeptusLog.pub().error("Failed to parse JSON response", pe);
            return ImageResponse.failure(requestId, "JSON error [" + pe.getMessage() + "]");
        }
    }

    /**
     * Posts the serialized image request and maps every outcome to an ImageResponse. Status 200
     * goes through parseImageResponse, and any other status or a connection error becomes a
     * failure whose message holds the code or the exception text, so callers only need to inspect
     * getStatus.
     */
    private ImageResponse postHttpImageRequest(long requestId, String body) {
        try {
            Post post = Http.post(Util.getRestUri(imageGeneratorHost, imageGeneratorPort,
                    "/image_request"), body).header("Accept", "application/json").
                    header("Content-Type","application/json");
            if (post.responseCode() == 200) {
                return parseImageResponse(requestId, post.text());
            } else {
                NeptusLog.pub().error("Failed to post request, server response code: " + post.responseCode());
                NeptusLog.pub().error("Response message:" + post.responseMessage());
                return ImageResponse.failure(requestId, "Server error [" + post.responseCode() + "]");
            }
        } catch (HttpException he) {
            NeptusLog.pub().error("Could not connect to the server" , he);
            return ImageResponse.failure(requestId, "HTTP error [" + he.getMessage() + "]");
        }
    }

    /**
     * Same pattern for the status endpoint: each error path yields a SystemStatusResponse failure
     * instead of an exception, so handleSystemStatusRequest always has something to post.
     */
    private SystemStatusResponse getHttpSystemStatusRequest() {
        try {
            Get get = Http.get(Util.getRestUri(imageGeneratorHost, imageGeneratorPort, "status"));
            if (get.responseCode() == 200) {
                JSONObject json;
                try {
                    JSONParser jsonParser = new JSONParser();
                    json = (JSONObject) jsonParser.parse(get.text());
                    return SystemStatusResponse.fromJson(json);
                } catch (ParseException pe) {
                    return SystemStatusResponse.failure("JSON error [" + pe.getMessage() + "]");
                }
            } else {
                NeptusLog.pub().error("Failed to get data, server response code: " + get.responseCode());
                NeptusLog.pub().error("Response message:" + get.responseMessage());
                return SystemStatusResponse.failure("Server error [" + get.responseCode() + "]");
            }
        } catch (HttpException he) {
            NeptusLog.pub().error("Could not connect to the server" , he);
            return SystemStatusResponse.failure("HTTP error [" + he.getMessage() + "]");
        }
    }

    /**
     * Sends a control action body and returns the parsed SystemControlResponse; used both by
     * handleSystemControlRequest and by the model update step.
     */
    private SystemControlResponse postHttpSystemControlRequest(String body) {
        try {
            Post post = Http.post(Util.getRestUri(imageGeneratorHost, imageGeneratorPort,
                    "/control"), body).header("Accept", "application/json").
                    header("Content-Type","application/json");
            if (post.responseCode() == 200) {
                JSONObject json;
                try {
                    JSONParser jsonParser = new JSONParser();
                    json = (JSONObject) jsonParser.parse(post.text());
                    return SystemControlResponse.fromJson(json);
                } catch (ParseException pe) {
                    return SystemControlResponse.failure("JSON error [" + pe.getMessage() + "]");
                }
            } else {
                NeptusLog.pub().error("Failed to post request, server response code: " + post.responseCode());
                NeptusLog.pub().error("Response message:" + post.responseMessage());
                return SystemControlResponse.failure("Server error [" + post.responseCode() + "]");
            }
        } catch (HttpException he) {
            NeptusLog.pub().error("Could not connect to the server" , he);
            return SystemControlResponse.failure("HTTP error [" + he.getMessage() + "]");
        }
    }

    /**
     * Fetches detector information and re-posts it as an ObjectDetectorInfoEvent holding the
     * re-serialized JSON. Unlike the other handlers, failures are only logged and no event is
     * posted, so listeners receive nothing on error.
     */
    @Subscribe
    public void handleObjectDetectorInfoRequest(ObjectDetectorInfoRequest request) {
        try {
            Get get = Http.get(Util.getRestUri(imageGeneratorHost, imageGeneratorPort, "detector_info"));
            if (get.responseCode() == 200) {
                JSONObject json = null;
                JSONParser jsonParser = new JSONParser();
                json = (JSONObject) jsonParser.parse(get.text());
                bus.post(new ObjectDetectorInfoEvent(json.toJSONString()));
            } else {
                NeptusLog.pub().error("Failed to get data, server response code: " + get.responseCode());
                NeptusLog.pub().error("Response message:" + get.responseMessage());
            }
        } catch (ParseException pe) {
            NeptusLog.pub().error("Invalid JSON response" , pe);
        } catch (HttpException he) {
            NeptusLog.pub().error("Could not connect to Image Generator" , he);
        }
    }

    /**
     * Server-side failures (HTTP error, bad JSON, id mismatch) are posted at once. Successes are
     * queued, so the final answer for this request arrives later from run, carrying a local file
     * URI.
     */
    @Subscribe
    public void handleIdImageRequest(IdImageRequest request) {
        if (outputDirectory == null) {
            NeptusLog.pub().warn("Ignoring image request, output directory is not configured");
            return;
        }
        ImageResponse response = postHttpImageRequest(request.getRequestId(),
                request.toJson().toJSONString());
        if (response.getStatus().equals(ImageResponse.Status.FAILURE)) {
            bus.post(response);
        } else {
            downloadQueue.offer(response);
        }
    }

    /**
     * Same flow as handleIdImageRequest; both requests go to the same endpoint and differ only in
     * the JSON they produce.
     */
    @Subscribe
    public void handleAoiImageRequest(AoiImageRequest request) {
        if (outputDirectory == null) {
            NeptusLog.pub().warn("Ignoring image request, output directory is not configured");
            return;
        }
        ImageResponse response = postHttpImageRequest(request.getRequestId(),
                request.toJson().toJSONString());
        if (response.getStatus().equals(ImageResponse.Status.FAILURE)) {
            bus.post(response);
        } else {
            downloadQueue.offer(response);
        }
    }


    /**
     * The status and control handlers are synchronous round trips: each blocks the calling bus
     * thread for the HTTP call and posts exactly one response.
     */
    @Subscribe
    public void handleSystemStatusRequest(SystemStatusRequest systemStatusRequest) {
        SystemStatusResponse response = getHttpSystemStatusRequest();
        bus.post(response);
    }

    @Subscribe
    public void handleSystemControlRequest(SystemControlRequest systemControlRequest) {
        SystemControlResponse response = postHttpSystemControlRequest(
                systemControlRequest.toJson().toJSONString());
        bus.post(response);
    }

    /**
     * Uploads the model file under its own name to the FTP login directory, then uses a control
     * action to ask the server to apply it from a storage path built from that same name. The
     * control response is only logged, not posted on the bus. The FTP connection is closed
     * afterwards whether or not the upload worked.
     */
    @Subscribe
    public void handleUpdateModelEvent(UpdateModelEvent event) {
        FTPClient client = getFtpClient(imageGeneratorHost, FTP.DEFAULT_PORT, 1000, "neptus", "<FTP_PASSWORD>", true);
        if (client != null && uploadFile(client, event.getFilePath().getName(), event.getFilePath())) {
            SystemControlRequest.UpdateModelAction action = new SystemControlRequest.UpdateModelAction();
            action.putParameter("file_path", "/mnt/storage/updates/" + event.getFilePath().getName());
            SystemControlResponse response = postHttpSystemControlRequest(
                    new SystemControlRequest(action).toJson().toJSONString());
            NeptusLog.pub().info("Posted model update request: " + response.getStatus());
            if (response.getStatus().equals(SystemControlResponse.Status.FAILURE)) {
                NeptusLog.pub().error(response.getMessage());
            }
        } else {
            NeptusLog.pub().error("Could not upload model update file");
        }
        if (client != null) {
            try {
                client.disconnect();
            } catch (IOException e) {
                NeptusLog.pub().error("Could not cleanly disconnect from FTP-server", e);
            }
        }
    }

    /**
     * Returns a connected, logged-in client in binary mode, or null. On a failed login or an
     * IOException the connection is closed before null is returned; on success the caller owns the
     * client and must disconnect it.
     */
    private static FTPClient getFtpClient(String host, int port, int timeoutMillis,
                                          String login, String password, boolean activeMode) {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.setDataTimeout(timeoutMillis);
            ftpClient.setControlEncoding("UTF-8"); // before connecting: the control connection is set up with it
            ftpClient.connect(host, port);
            if (activeMode) {
                ftpClient.enterLocalActiveMode();
            } else {
                ftpClient.enterLocalPassiveMode();
            }
            if (!ftpClient.login(login, password)) {
                NeptusLog.pub().error(String.format("Could not login to server (%s:%d)", host, port));
                ftpClient.disconnect();
                return null;
            }
            // Binary type keeps the image bytes unchanged, because FTP's default ASCII type may
            // rewrite line endings.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            return ftpClient;
        } catch (IOException e) {
            NeptusLog.pub().error("Could not create FTP client or connect to server", e);
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * Streams a remote file into local and returns local only when the transfer succeeds,
     * otherwise null. FileOutputStream creates or truncates the target first, so a failed transfer
     * can leave an empty or partial file behind.
     */
    private static File downloadFile(FTPClient client, String remote, File local) {
        try (OutputStream os = new FileOutputStream(local)) {
            if (client.retrieveFile(remote, os)) {
                return local;
            } else {
                return null;
            }
        } catch (IOException e) {
            NeptusLog.pub().error("Could not download file", e);
            return null;
        }
    }

    /**
     * Returns the server's success flag for the store; a local read error is logged and reported
     * as false.
     */
    private static boolean uploadFile(FTPClient client, String remote, File local) {
        try (InputStream is = new FileInputStream(local)) {
            return client.storeFile(remote, is);
        } catch (IOException e) {
            NeptusLog.pub().error("Could not upload file", e);
            return false;
        }
    }

    /**
     * Resolves a server-supplied name inside outputDirectory and returns null unless the canonical
     * result lies strictly below it. With the directory /data/out, "abc.png" gives
     * /data/out/abc.png. "../abc.png" canonicalizes to /data/abc.png, which is outside /data/out
     * and is rejected, and "." resolves to the directory itself and is rejected by the second
     * check.
     */
    private File localFile(String fileName) {
        File file = new File(outputDirectory.getAbsolutePath(), fileName);
        try {
            if (file.getCanonicalFile().toPath().startsWith(outputDirectory.getCanonicalFile().toPath())
                    && !file.getCanonicalFile().equals(outputDirectory.getCanonicalFile())) {
                return file;
            }
            NeptusLog.pub().error("Image file name points outside the output directory: " + fileName);
        } catch (IOException e) {
            NeptusLog.pub().error("Could not resolve local file for " + fileName, e);
        }
        return null;
    }

    /**
     * Downloads the metadata JSON first and then the PNG, over anonymous FTP from the host named
     * in the response's image URI; returns the local image file only when both succeed, otherwise
     * null.
     */
    private File downloadImage(ImageResponse response) {
        URL imageUri;
        try {
            imageUri = new URL(response.getImageUri());
        } catch (MalformedURLException e) {
            NeptusLog.pub().error("Could not download file", e);
            return null;
        }
        // URLs without an explicit port report -1
        int port = imageUri.getPort() != -1 ? imageUri.getPort() : imageUri.getDefaultPort();
        FTPClient client = getFtpClient(imageUri.getHost(), port,
                1000, "anonymous", "", true);
        if (client != null) {
            try {
                // Local names come from the image id, not from the remote file name, so the image
                // id alone determines where the files land locally.
                String jsonFileName = response.getImageId() + ".json";
                String imageFileName = response.getImageId() + ".png";
                // The JSON path is derived from this with String.replace, which swaps every ".png"
                // in it: /img/abc.png becomes /img/abc.json.
                String remoteImagePath = imageUri.getPath();
                // The metadata file sits next to the image on the server
                String remoteJsonPath = remoteImagePath.replace(".png", ".json");
                File localJsonFile = localFile(jsonFileName);
                File localImageFile = localFile(imageFileName);
                // Both names are checked before any transfer, so a rejected id downloads nothing.
                if (localJsonFile == null || localImageFile == null) {
                    return null;
                }
                // If the JSON download fails, the image is not attempted.
                File jsonFile = downloadFile(client, remoteJsonPath, localJsonFile);
                if (jsonFile != null) {
                    return downloadFile(client, remoteImagePath, localImageFile);
                } else {
                    return null;
                }
            } finally {
                try {
                    // Runs on every path once a client was obtained, including the early return
                    // for rejected names.
                    client.disconnect();
                } catch (IOException e) {
                    NeptusLog.pub().error("Could not cleanly disconnect from FTP-server", e);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Consumer loop that polls with a 50 ms timeout, so the interrupt flag is rechecked regularly
     * even while the queue is empty; it posts exactly one ImageResponse for each dequeued entry.
     */
    @Override
    public void run() {
        NeptusLog.pub().info("Starting image generator connector thread ...");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ImageResponse imageResponse = downloadQueue.poll(50, TimeUnit.MILLISECONDS);
                if (imageResponse != null) {
                    File imageFile = downloadImage(imageResponse);
                    if (imageFile != null) {
                        bus.post(new ImageResponse(imageResponse.getRequestId(), imageResponse.getStatus(),
                                imageResponse.getMessage(), imageResponse.getImageId(),
                                "file://" + imageFile.getAbsolutePath()));
                    } else {
                        // A failure after acceptance reuses the request id, so listeners can match
                        // it to the earlier request.
                        bus.post(ImageResponse.failure(imageResponse.getRequestId(), "Could not download image files"));
                    }
                }
            } catch (InterruptedException ie) {
                // Restoring the interrupt flag cleared by poll makes the while condition false, so
                // an interrupt ends the loop.
                Thread.currentThread().interrupt();
            }
        }
        NeptusLog.pub().info("Stopping image generator connector thread ...");
    }
}
