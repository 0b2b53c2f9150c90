package com.esri.indoors.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Workorder

internal class WorkorderShareClickListener(
		private val workorder: Workorder,
		private val activityContext: FragmentActivity) : View.OnClickListener {
	override fun onClick(view: View) {
		// A Workorder is a Poi, so it is shared as one.
		SmartLaunch.shareLocation(workorder, activityContext)
	}
}
