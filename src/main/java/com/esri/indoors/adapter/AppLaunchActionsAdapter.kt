/*
 * Shows a fixed list of app launch actions in a RecyclerView, one row per action showing its
 * label. A tap on a row passes that row's action to the optional onItemClick callback. The list is
 * taken once in the constructor and is never changed here, so each position maps straight to one
 * action.
 */
package com.esri.indoors.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.esri.indoors.R
import com.esri.indoors.indoorsModel.AppLaunchAction

class AppLaunchActionsAdapter(private val appLaunchActions: List<AppLaunchAction>) : RecyclerView.Adapter<AppLaunchActionsAdapter.ViewHolder>() {

    /**
     * Assigned by the owner after construction; while it is null, taps do nothing.
     */
    var onItemClick: ((AppLaunchAction) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        parent.context.let {
            val view = LayoutInflater
                .from(it)
                .inflate(R.layout.list_item_app_launch_action, parent, false)
            return ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val floor = appLaunchActions[position]
        holder.textView.text = floor.label

        // The callback is read when the tap happens, not when the row is bound, so assigning it
        // later also affects rows already on screen.
        holder.listItem.setOnClickListener { onItemClick?.invoke(floor) }
    }

    override fun getItemCount() = appLaunchActions.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listItem: LinearLayout = view.findViewById(R.id.app_launch_action_list_layout)
        val textView: TextView = view.findViewById(R.id.app_launch_action_label)
    }

}
