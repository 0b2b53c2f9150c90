package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * Reloads [layer] as a table or as a feature layer and runs [ReloadCompletion] once the reload has finished.
 */
internal class ReloadIfNeededTask(val layer: IndoorsLayer, val deferred: Deferred<Boolean, Exception>) : () -> Unit {

	override fun invoke() {
		reload()
	}

	/**
	 * Runs ReloadCompletion whether the reload succeeds or fails, so reload state is always
	 * cleared.
	 */
	fun reload() {
		(if (layer.isTable) layer.reloadTable() else layer.reloadFeatureLayer())
			.always(ReloadCompletion(this))
	}

}
