/*
 * Wraps a JSON object's text in square brackets, giving a one-element array string such as
 * [{"a":1}].
 */
package com.zenlalio.appdata.common;

import org.json.JSONObject;

public class JsonUtil
{
  public static String write2JSON(JSONObject object)
  {
    StringBuilder sb = new StringBuilder();
    String jsonStr = object.toString();
    if (jsonStr == null) {
      jsonStr = "";
    }
    sb.append("[").append(jsonStr).append("]");
    return sb.toString();
  }
}
