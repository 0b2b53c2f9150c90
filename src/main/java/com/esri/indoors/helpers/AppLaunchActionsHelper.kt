package com.esri.indoors.helpers

import android.app.AlertDialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.adapter.AppLaunchActionsAdapter
import com.esri.indoors.indoorsModel.AppLaunchAction
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi

class AppLaunchActionsHelper {

    fun setUpAppLaunchButton(appLaunchButton: AppLaunchButton, poi: Poi, activity: AppCompatActivity) {
        // Take the app launch actions of the map, falling back to the ones of the application configuration.
        // Keep only the actions that are valid for the particular POI.
        var actions: List<AppLaunchAction>? = MapManager.getInstance().indoorsMap?.appLaunchActions
        // The config fallback is taken when the map has no list or an empty one, not only when it
        // has none.
        if (actions.isNullOrEmpty()) actions = MapManager.getInstance().indoorsConfig?.appLaunchActions
        // Filtering comes after the fallback, so map actions that all fail for this POI hide the
        // button rather than falling back to the config actions.
        actions = actions?.filter { it.isValidForPoi(poi) }

        if (actions.isNullOrEmpty()) {
            // If there are no actions then the button will disappear.
            setButtonNoActions(appLaunchButton)
        } else if (actions.size == 1) {
            // If there's just one action then the button will be relabeled and will do that one action.
            setButtonOneAction(appLaunchButton, actions[0], poi, activity)
        } else {
            // When there are more than one actions all will be offered as clickable list.
            setButtonMultipleActions(appLaunchButton, actions, poi, activity)
        }
    }

    private fun setButtonNoActions(appLaunchButton: AppLaunchButton) {
        // Make the button disappear when there are no actions.
        appLaunchButton.button?.visibility = View.GONE
        // Clearing the listener keeps a reused button from still running an earlier POI's action.
        appLaunchButton.button?.setOnClickListener(null)
    }

    private fun setButtonOneAction(
        appLaunchButton: AppLaunchButton, appLaunchAction: AppLaunchAction, poi: Poi,
        activity: AppCompatActivity
    ) {
        // Make the button visible but when clicked immediately start the app launch action.
        appLaunchButton.button?.visibility = View.VISIBLE
        // Icon and label are set on every call because the same button may switch between the
        // one-action and many-action forms.
        appLaunchButton.icon?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_open_external_page))
        appLaunchButton.text?.text = appLaunchAction.label
        appLaunchButton.button?.setOnClickListener {
            appLaunchAction.doTheLaunchAction(poi, activity)
        }
    }

    private fun setButtonMultipleActions(
        appLaunchButton: AppLaunchButton, appLaunchActions: List<AppLaunchAction>,
        poi: Poi, activity: AppCompatActivity
    ) {
        appLaunchButton.button?.visibility = View.VISIBLE
        appLaunchButton.icon?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dots_horizontal))
        appLaunchButton.text?.text = activity.getText(R.string.more)
        appLaunchButton.button?.setOnClickListener {
            showActionsDialog(appLaunchActions, poi, activity)
        }
    }

    private fun showActionsDialog(messages: List<AppLaunchAction>, poi: Poi, activity: AppCompatActivity) {
        var messagesListView: RecyclerView? = null
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setView(R.layout.dialog_app_launch_actions)
        var dialog: AlertDialog? = null
        // Showing a dialog on a finishing or destroyed activity can fail, so the dialog is skipped
        // then.
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Must run on the UI thread: runOnUiThread then runs the block at once, so dialog is
            // set before the check below.
            activity.runOnUiThread { dialog = builder.show() }
        }
        if (dialog != null) {
            messagesListView = dialog?.findViewById(R.id.app_launch_actions_list)
        }
        val adapter = AppLaunchActionsAdapter(messages)
        adapter.onItemClick = { appLaunchAction ->
            dialog?.dismiss()
            appLaunchAction.doTheLaunchAction(poi, activity)
        }
        messagesListView?.layoutManager = LinearLayoutManager(activity)
        messagesListView?.adapter = adapter
    }
}
