package com.mivotra.dejavu.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
  /**
   * One Gson for the app; Gson is thread-safe, so it is shared.
   */
  private static final Gson gson = new Gson();

  public static Gson getGson() {
    return gson;
  }

  /**
   * Returns json unchanged if it is not a JSON object. A null value removes the key.
   */
  public static String putJsonField(String name, String value, String json) {
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(json);
      jsonObject.put(name, value);
      return jsonObject.toString();
    } catch (JSONException e) {
    }
    return json;
  }
}
