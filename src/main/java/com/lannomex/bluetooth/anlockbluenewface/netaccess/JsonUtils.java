/*
 * Treats text as usable JSON only when Gson parses it to an object or array.
 */
package com.lannomex.bluetooth.anlockbluenewface.netaccess;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonUtils {

    /**
     * True unless the text is a JSON object or array.
     */
    public static boolean isBadJson(String json) {
        if (json == null) {
            return true;
        }
        try {
            JsonElement element = new JsonParser().parse(json);
            // A bare number such as 42, a quoted string or a JSON null parses without error but
            // still counts as bad.
            return !(element.isJsonObject() || element.isJsonArray());
        } catch (Exception e) {
            return true;
        }
    }
}
