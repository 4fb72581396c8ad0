/*
 * Posts one delivery receipt to the server from a background job. Its input data is stored under
 * the companion's keys by AlertReceiptQueue. The input is checked again, the token goes into a
 * JSON body, and the delivery id and kind form the request path. The HTTP outcome becomes success,
 * retry or failure, and retry uses the backoff set when the work was queued.
 */
package net.solvivia.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AlertReceiptWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val kind = inputData.getString(KEY_KIND)?.lowercase() ?: ""
        val deliveryId = inputData.getString(KEY_DELIVERY_ID).orEmpty()
        val receiptToken = inputData.getString(KEY_RECEIPT_TOKEN).orEmpty()
        // The kind is also the last path segment. An unknown kind fails permanently, because
        // retrying the same input cannot succeed.
        val endpoint = kind.takeIf { it in setOf("received", "clicked") }
            ?: return Result.failure()
        if (deliveryId.isBlank() || receiptToken.isBlank()) return Result.failure()
        val base = "https://live.trainwatch.example"
        val body = JSONObject().put("receipt_token", receiptToken).toString()
        val request = Request.Builder()
            .url("$base/api/notifications/deliveries/$deliveryId/$endpoint")
            .post(body.toRequestBody(JSON))
            .build()
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // Any exception, such as a timeout or network error, becomes retry rather than
            // failure.
            runCatching {
                client.newCall(request).execute().use { response ->
                    // Rate limits and server errors are retried; other client errors fail permanently.
                    when {
                        response.isSuccessful -> Result.success()
                        response.code == 429 || response.code >= 500 -> Result.retry()
                        else -> Result.failure()
                    }
                }
            }.getOrDefault(Result.retry())
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One client is shared by every worker run in the process.
         */
        private val client = OkHttpClient()
        const val KEY_KIND = "kind"
        const val KEY_DELIVERY_ID = "delivery_id"
        const val KEY_RECEIPT_TOKEN = "receipt_token"
    }
}
