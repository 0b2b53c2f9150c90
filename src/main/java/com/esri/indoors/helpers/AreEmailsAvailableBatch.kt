/*
 * Runs one worker of the batched email availability check. Each call takes the next chunk from the
 * shared queue, starts a room availability query for it and registers itself to run again when
 * that query settles. This way each worker works through chunks one after another.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import java.util.LinkedList
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Promise

internal class AreEmailsAvailableBatch(
    val outer: AreEmailsAvailableChunkHandler,
    val emailsQueue: LinkedList<List<String>>,
    val batchQueryResults: MutableList<MutableList<MicrosoftGraphHelper.EmailAvailabilityResult>>,
    val promises: MutableList<Promise<List<MicrosoftGraphHelper.EmailAvailabilityResult>, Exception>>,
    val stillNeedToAddPromisesHandler: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        if (emailsQueue.isNotEmpty()) {
            val emails = emailsQueue.pop()

            // create list to store results from this batch
            val batchResults: MutableList<MicrosoftGraphHelper.EmailAvailabilityResult> = ArrayList()
            // The result list is added before its query starts, so batchQueryResults keeps chunk
            // order and the flattened result comes out in that order.
            batchQueryResults.add(batchResults)
            promises.add(
                outer.outer.performAvailableRoomsQuery(outer.activity, emails, outer.startDate, outer.endDate,
                batchResults).always(this)
            )

        } else {
            // Once the queue is empty, the first worker to see the shared flag still set clears it
            // and attaches the completion check to every collected promise, so the check is
            // attached only once.
            if (stillNeedToAddPromisesHandler.element) {
                stillNeedToAddPromisesHandler.element = false
                val whenAllSettled = object: () -> Unit {
                    override fun invoke() {
                        synchronized(promises) {
                            // This runs as each promise settles. Holding the lock and checking
                            // both conditions means it resolves only when no query is pending and
                            // the deferred is not already done.
                            if (promises.any { !it.isDone() } || outer.deferred.promise.isDone()) return
                            outer.finalResult.addAll(batchQueryResults.flatten())
                            outer.deferred.resolve(outer.finalResult)
                        }
                    }

                }
                promises.forEach { it.always(whenAllSettled) }
            }
        }
    }
}
