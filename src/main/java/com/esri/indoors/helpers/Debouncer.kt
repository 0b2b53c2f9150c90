/*
 * Wraps f so that each call waits delayMs in a new CoroutineScope on coroutineContext and cancels
 * the pending job of the previous call. Only the last call within the window runs f.
 */
package com.esri.indoors.helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object Debouncer {
    fun <T> debounce(
        delayMs: Long = 500L,
        coroutineContext: CoroutineContext,
        f: (T) -> Unit
    ): (T) -> Unit {
        var debounceJob: Job? = null
        return { param: T ->
            if (debounceJob != null) {
                debounceJob?.cancel()
            }
            debounceJob = CoroutineScope(coroutineContext).launch {
                delay(delayMs)
                f(param)
            }
        }
    }
}
