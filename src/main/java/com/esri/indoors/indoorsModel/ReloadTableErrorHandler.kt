package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * Handles [err] thrown by table reload. Fails [deferred].
 */
internal class ReloadTableErrorHandler(private val deferred: Deferred<Boolean, Exception>) : (Exception) -> Unit {

	override fun invoke(err: Exception) {
		// Hands the table reload error to whoever waits on deferred.
		deferred.reject(err)
	}

}
