// Stand-in for the host app's script runtime (io.dcloud.uts), which no registry serves:
// script-style objects read and written by key, and JSON over Android's org.json.
package io.dcloud.uts

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** Base of the value classes: `obj[key]` reads and `obj[key] = v` writes the property of that name. */
open class UTSObject {
    internal fun fields(): List<Field> {
        val list = mutableListOf<Field>()
        var c: Class<*>? = javaClass
        while (c != null && c != UTSObject::class.java && c != UTSJSONObject::class.java) {
            c.declaredFields.filterTo(list) { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            c = c.superclass
        }
        return list.onEach { it.isAccessible = true }
    }

    internal fun field(key: String): Field? = fields().firstOrNull { it.name == key }

    open operator fun get(key: String): Any? = field(key)?.get(this)

    open operator fun set(key: String, value: Any?) {
        field(key)?.set(this, value)
    }
}

/** A script object: its declared properties, and any other key in a map. */
open class UTSJSONObject : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    override fun get(key: String): Any? {
        val field = field(key)
        return if (field != null) field.get(this) else values[key]
    }

    override fun set(key: String, value: Any?) {
        val field = field(key)
        if (field != null) field.set(this, value) else values[key] = value
    }

    companion object {
        fun keys(obj: UTSJSONObject): UTSArray<String> =
            UTSArray<String>().apply { obj.fields().mapTo(this) { it.name }; addAll(obj.values.keys) }
    }
}

object JSON {
    fun stringify(value: Any?): String = toJson(value).toString()

    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    /**
     * A function outside an object or map is not skipped but falls through to toString, where
     * script JSON.stringify writes null for a function in an array.
     */
    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Number, is Boolean -> value
        is UTSObject -> JSONObject().also { json ->
            val keys = if (value is UTSJSONObject) UTSJSONObject.keys(value) else value.fields().map { it.name }
            // A NaN or infinite number makes org.json's put throw JSONException here, where script
            // JSON.stringify writes null.
            keys.forEach { key -> value[key].let { if (!isFunction(it)) json.put(key, toJson(it)) } }
        }
        is kotlin.collections.Map<*, *> -> JSONObject().also { json ->
            value.forEach { (k, v) -> if (!isFunction(v)) json.put(k.toString(), toJson(v)) }
        }
        is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
        is Array<*> -> toJson(value.asList())
        else -> value.toString()
    }

    private fun isFunction(value: Any?) = value is Function<*> || value is UTSCallback

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { arr -> (0 until value.length()).forEach { arr.add(fromJson(value.get(it))) } }
        else -> value
    }
}
