// Replacement for the core that the capture module plugs into: reads each module's config items from
// the module's JSON config file on the classpath, loaded once, and keeps one session id.
package com.ibm.eo;

import com.ibm.eo.model.EOLifecycleObject;
import com.ibm.eo.util.LogInternal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class EOCore {

    private static final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();
    private static String currentSessionId;

    private EOCore() {
    }

    private static synchronized JSONObject getConfig(EOLifecycleObject module) {
        String fileName = module.getConfigFileName();
        JSONObject config = configs.get(fileName);

        if (config == null) {
            config = new JSONObject();
            try (InputStream in = EOCore.class.getClassLoader().getResourceAsStream(fileName)) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                LogInternal.log("Could not read " + fileName + ": " + e);
            }
            configs.put(fileName, config);
        }

        return config;
    }

    /**
     * The item as text, a JSON object as its JSON text; null when the key is missing.
     */
    public static String getConfigItemString(String key, EOLifecycleObject module) {
        Object value = getConfig(module).opt(key);
        return (value == null) ? null : value.toString();
    }

    public static int getConfigItemInt(String key, EOLifecycleObject module) {
        return getConfig(module).optInt(key);
    }

    public static boolean getConfigItemBoolean(String key, EOLifecycleObject module) {
        return getConfig(module).optBoolean(key);
    }

    public static synchronized String getCurrentSessionId() {
        if (currentSessionId == null) {
            currentSessionId = UUID.randomUUID().toString();
        }
        return currentSessionId;
    }
}
