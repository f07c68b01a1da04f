/*
 * Holds one Gson instance, built once at class load by JsonUtils.getGson(false), and returns that
 * same instance to every caller.
 */
package com.ixtavex.ypos.terminal.common.network.json;

import com.google.gson.Gson;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;

public class GsonProvider {
    private static Gson gson = JsonUtils.getGson(false);

    public static Gson getGson() {
        return gson;
    }
}
