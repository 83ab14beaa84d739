package com.tl.uic;

import com.ibm.eo.model.EOLifecycleObject;

/**
 * The capture module as the core sees it; its config file is TealeafLayoutConfig.json.
 */
public final class TealeafEOLifecycleObject implements EOLifecycleObject {

    /**
     * The single instance serves as this module's key for every config lookup.
     */
    private static final TealeafEOLifecycleObject _myInstance = new TealeafEOLifecycleObject();

    private TealeafEOLifecycleObject() {
    }

    public static TealeafEOLifecycleObject getInstance() {
        return _myInstance;
    }

    @Override
    public String getConfigFileName() {
        // CaptureTest's setConfig edits the config entry stored under this exact name.
        return "TealeafLayoutConfig.json";
    }
}
