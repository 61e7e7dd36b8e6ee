/*
 * Converts between React Native bridge maps and arrays and org.json objects, in both directions
 * and recursively through nested values. It also rewrites one malformed shape of error text so
 * that it parses as JSON. reactToJSON builds request bodies from JavaScript data, and jsonToReact
 * turns parsed response JSON back into bridge values. The string rewrite runs before a failure's
 * status is read. Numbers are narrowed by value: whole doubles become longs on the way out, and
 * whole values within int range become ints on the way back.
 */
package com.valvora;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class with handy methods.
 */
public abstract class Utils {

    private static final String TAG = Utils.class.getName();

    /**
     * Walks every key once, and the key's ReadableType picks how its value is read. Maps and
     * arrays recurse through the matching overload. Errors while reading or putting a value are
     * not caught, except in the number case, and reach the caller.
     */
    public static JSONObject reactToJSON(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator readableMapKeySetIterator = readableMap.keySetIterator();

        while (readableMapKeySetIterator.hasNextKey()) {
            String key = readableMapKeySetIterator.nextKey();
            ReadableType readableType = readableMap.getType(key);

            switch (readableType) {
                // Null values are stored as JSONObject.NULL so the key stays in the body as null
                // instead of being dropped.
                case Null:
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    try {
                        double value = readableMap.getDouble(key);
                        // JS numbers arrive as doubles. A whole value such as 3.0 is put as long 3,
                        // while 2.5 stays a double.
                        if (Math.floor(value) == value) {
                            jsonObject.put(key, (long) value);
                        } else {
                            jsonObject.put(key, value);
                        }
                    } catch (Exception e) {
                        // If reading the number as a double throws, it is read as an int instead.
                        jsonObject.put(key, readableMap.getInt(key));
                    }
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    jsonObject.put(key, Utils.reactToJSON(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, Utils.reactToJSON(readableMap.getArray(key)));
                    break;
            }
        }

        return jsonObject;
    }

    /**
     * Applies the same per-type rules as the map version, by index, and keeps element order.
     */
    public static JSONArray reactToJSON(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType readableType = readableArray.getType(i);

            switch (readableType) {
                case Null:
                    jsonArray.put(JSONObject.NULL);
                    break;
                case Boolean:
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    try {
                        double value = readableArray.getDouble(i);
                        // For example, [1.0, 1.5] becomes [1, 1.5] in the output array.
                        if (Math.floor(value) == value) {
                            jsonArray.put((long) value);
                        } else {
                            jsonArray.put(value);
                        }
                    } catch (Exception e) {
                        jsonArray.put(readableArray.getInt(i));
                    }
                    break;
                case String:
                    jsonArray.put(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.put(Utils.reactToJSON(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.put(Utils.reactToJSON(readableArray.getArray(i)));
                    break;
            }
        }

        return jsonArray;
    }

    /**
     * Checks each key's runtime value class. Float and Double always stay doubles, even 2.0, and
     * other Number types are narrowed as below. A value of any other class is skipped without
     * error.
     */
    public static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        Iterator iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = jsonObject.get(key);

            if (value instanceof Float || value instanceof Double) {
                writableMap.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Number) {
                try {
                    double dbl = jsonObject.getDouble(key);
                    // A whole value within int range goes through getInt, e.g. Integer 7 gives
                    // putInt 7; a larger one, such as a millisecond timestamp, stays a double.
                    if ((int) dbl == dbl) {
                        writableMap.putInt(key, jsonObject.getInt(key));
                    } else {
                        writableMap.putDouble(key, dbl);
                    }
                } catch (Exception e) {
                    // If reading the value as a double throws, it is written as an int instead.
                    writableMap.putInt(key, jsonObject.getInt(key));
                }

            } else if (value instanceof String) {
                writableMap.putString(key, jsonObject.getString(key));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, jsonObject.getBoolean(key));
            } else if (value instanceof JSONObject) {
                writableMap.putMap(key, Utils.jsonToReact(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, Utils.jsonToReact(jsonObject.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }

        return writableMap;
    }

    /**
     * Array counterpart, working index by index. An element of an unhandled class is skipped, so
     * the output can be shorter than the input.
     */
    public static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = Arguments.createArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            if (value instanceof Float || value instanceof Double) {
                writableArray.pushDouble(jsonArray.getDouble(i));
            } else if (value instanceof Number) {
                try {
                    double dbl = jsonArray.getDouble(i);
                    // For example, Integer 3 is pushed as int 3. Long 3000000000 is outside int
                    // range, so the cast changes it and it is pushed as a double.
                    if ((int) dbl == dbl) {
                        writableArray.pushInt(jsonArray.getInt(i));
                    } else {
                        writableArray.pushDouble(dbl);
                    }
                } catch (Exception e) {
                    writableArray.pushInt(jsonArray.getInt(i));
                }
            } else if (value instanceof String) {
                writableArray.pushString(jsonArray.getString(i));
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean(jsonArray.getBoolean(i));
            } else if (value instanceof JSONObject) {
                writableArray.pushMap(Utils.jsonToReact(jsonArray.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(Utils.jsonToReact(jsonArray.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                writableArray.pushNull();
            }
        }

        return writableArray;
    }

    /**
     * Rewrites a doubly quoted field value following "errors" in an error response
     * that carries an errorCode, so that the response can be parsed as JSON.
     */
    public static String convertMessageFieldValToSingleDoubleQuotes(String errorMessageResponse){

            if(errorMessageResponse != null && errorMessageResponse != "") {
                // Text without errorCode is returned unchanged.
                if (errorMessageResponse.contains("errorCode")) {
                    Log.e(TAG, "convertMessageFieldValToSingleDoubleQuotes processing start");
                    // For example, {"errorCode":"E1","message":""Bad value"","errors":[]} splits
                    // into {"errorCode":"E1"," and :""Bad value"","errors":[]}. Splitting the
                    // second part on "errors gives :""Bad value"", and ":[]}.
                    String[] messageArray = errorMessageResponse.split("message\"");
                    String convertedResponse = errorMessageResponse;
                    for (String message : messageArray) {
                        if (message.contains("errors")) {
                            String[] errorArray = message.split("\"errors");
                            for(String responseObject :errorArray) {
                                // Only a piece that holds two adjacent quotes and no responseType
                                // is rewritten. In the example, ":[]} has no adjacent quotes and
                                // is skipped.
                                if (responseObject.contains("\"\"") && !responseObject.contains("responseType")) {
                                    // Dropping the colon before and the comma after the value gives
                                    // ""Bad value"" in that example.
                                    String messageSource = responseObject.replaceAll("^[\\s:]+|[\\s,]+$", "");
                                    Log.e(TAG, "convertMessageFieldValToSingleDoubleQuotes src " + messageSource);
                                    // All quotes inside are removed and one pair wraps the result,
                                    // so ""Bad value"" becomes "Bad value".
                                    String messageSourceReplacement = "\""+ messageSource.replace("\"", "") + "\"";
                                    Log.e(TAG, "convertMessageFieldValToSingleDoubleQuotes replace to " + messageSourceReplacement);
                                    // Replaces every occurrence of that piece in the whole
                                    // response, not just the one found. The example becomes
                                    // {"errorCode":"E1","message":"Bad value","errors":[]}.
                                    convertedResponse = convertedResponse.replace(messageSource, messageSourceReplacement);
                                }
                            }
                        }
                    }
                    Log.e(TAG, "convertMessageFieldValToSingleDoubleQuotes processing end");
                    return convertedResponse;
                }
            }
            return errorMessageResponse;
    }
}
