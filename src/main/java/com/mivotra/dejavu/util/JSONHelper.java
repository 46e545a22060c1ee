package com.mivotra.dejavu.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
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
