package com.esri.indoors.fragment

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Workorder

internal class WorkorderShareClickListener(
		private val workorder: Workorder,
		private val activityContext: FragmentActivity) : View.OnClickListener {
	override fun onClick(view: View) {
		// Casts the work order to Poi; a Workorder that is not a Poi throws ClassCastException.
		SmartLaunch.shareLocation(workorder as Poi, activityContext as Activity)
	}
}
