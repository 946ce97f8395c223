/*
 * Enumerates the echosounder models the program knows. Each constant carries its list of
 * selectable ranges and four fixed properties: whether data needs correction, whether autorange is
 * offered, a display name, and whether the dead zone is removed. Several constants share a display
 * name, so the name alone does not identify a constant.
 */
package de.melsalor.echosounder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum EchosounderDeviceType {
    S2C_VERSION_1(Arrays.asList(2, 15, 30, 60), true, true, "MelsaLor S2C Echosounder", false),
    S2C_VERSION_2(Arrays.asList(2, 15, 30, 250), false, true, "MelsaLor S2C Echosounder", false),
    HYDRA(Arrays.asList(2, 15, 30), false, false, "Hydra Echosounder", true),
    HYDRA_700KHz(Arrays.asList(2, 15, 30, 60, 75, 100), false, false, "Hydra Echosounder", true),
    HYDRA_1000KHz(Arrays.asList(2, 5, 10, 15, 20, 25, 30), false, false, "Hydra Echosounder", true),
    SIMULATED(Arrays.asList(2, 15, 30, 250), false, false, "MelsaLor S2C Echosounder", false);

    /**
     * This is a fixed-size list built by Arrays.asList and shared by every user of the constant.
     * The values are ascending in every constant.
     */
    private List<Integer> supportedRanges;
    private boolean needCorrection;
    private boolean supportsAutorange;
    private String entityName;
    private boolean removeDeadZone;

    EchosounderDeviceType(List<Integer> supportedRanges, boolean needCorrection, boolean supportsAutorange, String entityName, boolean removeDeadZone) {
        this.supportedRanges = supportedRanges;
        this.needCorrection = needCorrection;
        this.supportsAutorange = supportsAutorange;
        this.entityName = entityName;
        this.removeDeadZone = removeDeadZone;
    }

    /**
     * Returns a fresh, mutable copy, so a caller may sort or extend it without altering the
     * constant's own list.
     */
    public List<Integer> getSupportedRanges() {
        return new ArrayList<>(supportedRanges);
    }

    public boolean isCorrectionNeeded() {
        return needCorrection;
    }

    public boolean isAutorangeSupported() {
        return supportsAutorange;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isRemoveDeadZone() {
        return removeDeadZone;
    }
}
