/*
 * Starts the availability check once a token arrives; its String argument is not used. It splits
 * the emails into chunks of 15 and puts them in a queue. It then starts four
 * AreEmailsAvailableBatch workers that share the queue, the promise list, the per-chunk result
 * lists and a one-time flag, which keeps at most four queries running at once.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import java.util.Calendar
import java.util.LinkedList
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise

internal class AreEmailsAvailableChunkHandler(
    val outer: MicrosoftGraphHelper,
    val validEmails: List<String>,
    val activity: Activity,
    val startDate: Calendar,
    val endDate: Calendar,
    val finalResult: MutableList<MicrosoftGraphHelper.EmailAvailabilityResult>,
    val deferred: Deferred<List<MicrosoftGraphHelper.EmailAvailabilityResult>, MicrosoftGraphError>
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // chunk up the valid email addresses and make batch queries,
        // with at most 4 batches running at the same time
        val promises: MutableList<Promise<List<MicrosoftGraphHelper.EmailAvailabilityResult>, Exception>> = ArrayList()
        val stillNeedToAddPromisesHandler = Ref.BooleanRef()
        stillNeedToAddPromisesHandler.element = true

        // split up into lists of 15 emails
        val allChunkedEmails = validEmails.chunked(15)
        val batchQueryResults: MutableList<MutableList<MicrosoftGraphHelper.EmailAvailabilityResult>> = ArrayList()
        val emailsQueue = LinkedList(allChunkedEmails)
        // Example: 100 emails make 7 chunks; four queries start here and the other three start as
        // earlier ones settle.
        for (i in 0..3) {
            val handler = AreEmailsAvailableBatch(this, emailsQueue, batchQueryResults, promises,
                stillNeedToAddPromisesHandler)
            handler.invoke()
        }
    }
}
