/*
 * Sends JSON POST requests with a bearer token to one fixed host. It returns the status code
 * together with the reply parsed as JSON, when that parse is possible.
 */
package net.solvivia.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal object ApiClient {
    data class Response(val code: Int, val body: JSONObject?)

    @Throws(IOException::class)
    fun post(path: String, token: String, body: JSONObject): Response {
        /**
         * The path is appended to the host unchanged, so it must begin with "/".
         */
        val connection = (URL("https://live.trainwatch.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading the code waits for the reply. A connection failure throws IOException, which
            // post passes on to its caller.
            val code = connection.responseCode
            // For non-2xx codes the error stream may be null, which yields an empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes null instead of throwing, so callers should check
            // the code first.
            return Response(code, text.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() })
        } finally {
            connection.disconnect()
        }
    }
}
