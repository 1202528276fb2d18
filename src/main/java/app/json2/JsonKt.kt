package app.json2

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts org.json values into plain maps, lists and doubles; [JSONObject.NULL] becomes null.
 */
fun unwrap(o: Any?): Any? {
  var result = o
  when (result) {
    is JSONObject -> result = result.toMap()
    is JSONArray -> result = result.toList()
    is BigDecimal -> result = result.toDouble()
    // NULL is not a JSONObject, so only this branch catches it.
    JSONObject.NULL -> result = null
  }
  return result
}

/**
 * Converts maps and lists (recursively) into org.json objects and arrays; other values are returned as they are.
 */
fun wrap(o: Any?): Any? {
  var result = o
  when (result) {
    is Map<*, *> -> result = toJsonObject(result)
    is List<*> -> result = toJsonArray(result)
  }
  return result
}

fun toJsonArray(list: List<*>?): JSONArray? {
  // A null input gives null, not an empty array.
  if (list == null) {
    return null
  }
  val array = JSONArray()
  for (item in list) {
    // Each element goes through wrap, so nested maps and lists are converted at any depth.
    array.put(wrap(item))
  }
  return array
}

fun toJsonObject(map: Map<*, *>?): JSONObject? {
  if (map == null) {
    return null
  }
  val obj = JSONObject()
  val mappedObj: Map<*, *> = map
  val entries = mappedObj.entries
  for (e in entries) {
    // Entries without a String key are skipped
    val stringKey = e.key as? String ?: continue
    obj.put(stringKey, wrap(e.value))
  }
  return obj
}

fun JSONArray.toList(): List<Any?> {
  val result = mutableListOf<Any?>()
  val max = length()
  if (max > 0) {
    var i = 0
    while (i < max) {
      // get returns JSONObject.NULL for a JSON null. unwrap turns it into null, so the list may
      // hold nulls.
      result.add(unwrap(get(i++)))
    }
  }
  return result
}

fun JSONObject.toMap(): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()

  val keys = keys()
  for (key in keys) {
    result[key] = unwrap(get(key))
  }

  return result
}

/**
 * Maps each key to its object value converted to a map; any other value becomes an empty map.
 */
fun JSONObject.toNestedMap(): Map<String, Map<String, Any?>> {
  val result = mutableMapOf<String, Map<String, Any?>>()

  val keys = keys()
  for (key in keys) {
    val item = get(key)
    // Arrays, nulls and scalars all map to an empty map, so callers cannot tell them from an empty
    // object.
    result[key] = when (item) {
      is JSONObject -> item.toMap()
      is JSONArray -> mapOf()
      JSONObject.NULL -> mapOf()
      else -> mapOf()
    }
  }

  return result
}
