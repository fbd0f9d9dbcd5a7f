/*
 * Encodes Flutter channel messages as UTF-8 JSON, each value wrapped in a one-element array that
 * decodeMessage strips again. Method calls travel as a map holding method and args, which
 * decodeMethodCall rebuilds; reply envelopes are lists sent the same way. unwrap turns org.json
 * values back into plain maps and lists.
 */
package bytes

import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/**
 * Method calls and replies as UTF-8 JSON: a call is {"method": name, "args": arguments}, a success
 * envelope [result] and an error envelope [code, message, details].
 */
object JsonMethodCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ExposedByteArrayStream()
        stream.write(JSONArray().put(JSONObject.wrap(message)).toString().toByteArray(Charsets.UTF_8))
        // The array wrapper lets a bare string or number stand as a JSON document.
        return ByteBuffer.allocateDirect(stream.size()).put(stream.getRawBuffer(), 0, stream.size()).also { it.flip() }
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining())
        // duplicate() reads the bytes without moving the caller's buffer position.
        message.duplicate().get(bytes)
        // A top level that is not an array fails the cast; an empty array yields null.
        return unwrap((JSONTokener(String(bytes, Charsets.UTF_8)).nextValue() as JSONArray).opt(0))
    }

    fun encodeMethodCall(call: MethodCall): ByteBuffer? =
        encodeMessage(mapOf("method" to call.method, "args" to call.arguments))

    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val map = decodeMessage(message) as? Map<*, *> ?: throw IllegalArgumentException("Invalid method call")
        // A missing or non-string method name throws; missing args simply become null.
        return MethodCall(map["method"] as? String ?: throw IllegalArgumentException("Invalid method call"), map["args"])
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer? = encodeMessage(listOf(result))

    fun encodeErrorEnvelope(errorCode: String?, errorMessage: String?, errorDetails: Any?): ByteBuffer? =
        encodeMessage(listOf(errorCode, errorMessage, errorDetails))

    fun unwrap(value: Any?): Any? = when (value) {
        // JSONObject.NULL becomes null, so {"a":[1,null]} decodes to a map whose "a" is the list
        // [1, null].
        JSONObject.NULL, null -> null
        is JSONObject -> LinkedHashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = unwrap(value.opt(it)) } }
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        else -> value
    }
}
