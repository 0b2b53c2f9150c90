package com.esri.indoors.helpers

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.resolve

/**
 * Recursive call returns promise of query success.
 */
internal class DistanceBufferQueryCheck(private val fromPoint: Point, private val queryParams: QueryParameters, private val table: FeatureTable, private val maxResults: Long, private val minResults: Int, private val startBufferSize: Double, private val increaseBufferRate: Double) {

  /**
   * Searches for a buffer whose count lies in bounds. A null buffer uses queryParams as given. Too
   * few results grows the buffer by increaseBufferRate until one gives too many, then halves
   * between min and max.
   */
  operator fun invoke(currentBuffer: Double?, minBuffer: Double = 0.0, maxBuffer: Double? = null, deferred: Deferred<Unit, Exception>? = null): Promise<Unit, Exception> {

    // The same deferred is passed down every recursive call, so the caller's single promise
    // settles only once.
    val defd = deferred ?: nl.komponents.kovenant.deferred<Unit, Exception>()

    // when a buffer is given, limit the query to an envelope of that size around fromPoint
    if (null != currentBuffer) {
      // new geometry for query
      val bufferedQueryEnvelope = Envelope(fromPoint, currentBuffer, currentBuffer)
      // This changes the shared queryParams, so the last geometry set stays on it for the caller.
      queryParams.spatialRelationship = QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS
      queryParams.geometry = bufferedQueryEnvelope
    }

    // A null future returns a promise that is already rejected.
    val future: ListenableFuture<Long> = table.queryFeatureCountAsync(queryParams) ?: return defd.promise.apply { defd.reject(Exception("Unable to create listenable future.")) }

    future.addDoneListener {
      try {
        if (future.isDone) {

          val resultCount: Long = future.get() ?: return@addDoneListener defd.reject(Exception("checkQuerySize: Result count is null."))

          // check resultCount returned
          // if resultCount was within the minimum and maximum then resolve
          // if resultCount was outside of bounds, then query again
          if (resultCount <= maxResults && (null == currentBuffer || resultCount >= minResults)) {
            return@addDoneListener defd.resolve()
          } else {

            // get to new buffer size
            var min = minBuffer
            var max = maxBuffer
            if (resultCount <= minResults) {
              min = currentBuffer ?: 0.0
            } else {
              max = currentBuffer
            }

            // Example: startBufferSize 100, rate 2. Too few at 100 gives 200. Too many at 200 then
            // gives (200+100)/2 = 150.
            val newBufferSize = if (null != max) ((max + min) / 2) else if (null != currentBuffer) (currentBuffer * increaseBufferRate) else startBufferSize // if no maxBuffer, increase buffer size

            // stop narrowing once the step is below 10 and use the lower bound if there is one
            if (newBufferSize - min < 10) {
              // Example: min 80, max 90 gives 85, and 85-80 < 10, so 80 is used. A positive min
              // last gave no more than maxResults.
              val realSize = if (min > 0) {
                min
              } else {
                newBufferSize
              }
              // new geometry for query
              val bufferedQueryEnvelope = Envelope(fromPoint, realSize, realSize)
              queryParams.spatialRelationship = QueryParameters.SpatialRelationship.INTERSECTS
              queryParams.geometry = bufferedQueryEnvelope

              // Resolves without querying the count at realSize.
              return@addDoneListener defd.resolve()
            }

            // Each retry adds a new done listener. The recursion depth depends on how many steps
            // it takes to converge.
            invoke(newBufferSize, min, max, defd) // try again with either greater or smaller buffer
          }
        } else {
          return@addDoneListener defd.reject(Exception("checkQuerySize: Query result not done."))
        }

      } catch (e: Exception) {
        // Also catches errors thrown by get() when the count query failed.
        return@addDoneListener defd.reject(e)
      }
    }
    return defd.promise
  }
}
