/*
 * Checks a receipt request and schedules it as background work that AlertReceiptWorker later
 * sends. Only "received" or "clicked" receipts with a non-blank delivery id and token are queued.
 * Each job waits for a network connection.
 */
package net.solvivia.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Queues an alert receipt for delivery by [AlertReceiptWorker]; invalid input is ignored.
 */
internal object AlertReceiptQueue {
    fun enqueue(context: Context, kind: String, deliveryId: String?, receiptToken: String?) {
        val normalizedKind = kind.lowercase()
        val id = deliveryId?.trim().orEmpty()
        val token = receiptToken?.trim().orEmpty()
        // The kind is lowercased before the check, so "Clicked" is accepted. A blank id or token
        // drops the receipt silently, with no error reported.
        if (normalizedKind !in setOf("received", "clicked") || id.isBlank() || token.isBlank()) return
        val input = Data.Builder()
            .putString(AlertReceiptWorker.KEY_KIND, normalizedKind)
            .putString(AlertReceiptWorker.KEY_DELIVERY_ID, id)
            .putString(AlertReceiptWorker.KEY_RECEIPT_TOKEN, token)
            .build()
        val request = OneTimeWorkRequestBuilder<AlertReceiptWorker>()
            .setInputData(input)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // The unique name comes from the kind and id, and KEEP is used. A second "received" for
        // delivery 42 is ignored while the first is still pending, but "clicked" for 42 runs as
        // its own job.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "solvivia-alert-receipt-$normalizedKind-$id",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
