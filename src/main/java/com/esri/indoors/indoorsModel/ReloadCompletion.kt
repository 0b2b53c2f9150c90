package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.indoors.managers.MapManager

/**
 * Called when the reload started by [task] succeeds or fails.
 */
internal class ReloadCompletion(private val task: ReloadIfNeededTask) : () -> Unit {

	override fun invoke() {
		complete()
	}

	fun complete() {

		// Only a loaded layer becomes available, but every waiting deferred still resolves true.
		if (task.layer.layer.loadStatus == LoadStatus.LOADED) {
			task.layer.unfilteredFeatureTable = null

			task.layer.setIsAvailable(true)
		}

		MapManager.instance.updateMapLayerErrorBanner()

		task.layer.isReloading = false

		//resolve initial promise, and also any that came in while we were reloading
		task.deferred.resolve(true)
		for (deferred in task.layer.isReloadingDefds) {
			// Skips deferreds already settled, so each resolves at most once.
			if (!deferred.promise.isDone()) {
				deferred.resolve(true)
			}
		}
		task.layer.isReloadingDefds.clear()
	}

}
