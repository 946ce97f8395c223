/*
 * Holds one process-wide ImageGeneratorControlInterface behind static methods, so other code can
 * reach the image generator without passing an instance around. create builds and initializes it
 * only when none exists. While none exists, most other methods simply return, but getBus and
 * getLastErrorMessage need create to have run first.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;

import pt.lsts.neptus.console.ConsolePanel;

public class ImageGeneratorControlUtil {
    private static ImageGeneratorControlInterface imageGeneratorControlInterface = null;

    /**
     * Host and port are set between construction and init because init hands them to the
     * connector, which keeps its own copy; a later setHostPort does not reach a running connector.
     */
    public static void create(String imageGeneratorHost, int imageGeneratorPort) {
        if (imageGeneratorControlInterface != null) {
            return;
        }
        imageGeneratorControlInterface = new ImageGeneratorControlInterface();
        setHostPort(imageGeneratorHost, imageGeneratorPort);
        imageGeneratorControlInterface.init();
    }

    public static void create() {
        if (imageGeneratorControlInterface != null) {
            return;
        }
        imageGeneratorControlInterface = new ImageGeneratorControlInterface();
        imageGeneratorControlInterface.init();
    }

    public static EventBus getBus() {
        return imageGeneratorControlInterface.getBus();
    }

    /**
     * cleanInterface stops the instance but keeps it, so create stays a no-op; clean also drops
     * it, so the next create builds a fresh one.
     */
    public static void clean() {
        cleanInterface();
        imageGeneratorControlInterface = null;
    }

    public static void cleanInterface() {
        if (imageGeneratorControlInterface == null) {
            return;
        }
        imageGeneratorControlInterface.clean();
    }

    public static void setHostPort(String imageGeneratorHost, int imageGeneratorPort) {
        if (imageGeneratorControlInterface == null) {
            return;
        }
        imageGeneratorControlInterface.imageGeneratorHost = imageGeneratorHost;
        imageGeneratorControlInterface.imageGeneratorPort = imageGeneratorPort;
    }

    public static String getLastErrorMessage() {
        return imageGeneratorControlInterface.getLastErrorMessage();
    }

    public static void sendResumeRequest() {
        if (imageGeneratorControlInterface == null) {
            return;
        }
        imageGeneratorControlInterface.sendResumeRequest();
    }

    public static void sendPauseRequest() {
        if (imageGeneratorControlInterface == null) {
            return;
        }
        imageGeneratorControlInterface.sendPauseRequest();
    }

    public static void openPluginSettings(ConsolePanel panel) {
        if (imageGeneratorControlInterface == null) {
            return;
        }
        imageGeneratorControlInterface.openPluginSettings(panel);
    }

}
