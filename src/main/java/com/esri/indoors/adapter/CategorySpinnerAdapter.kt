/*
 * Feeds a list of BaseCategory items to a spinner-style view, inflating the given resource for
 * each new row and writing the category's name into its android.R.id.text1 view after passing it
 * through Utilities.ellipsize with a limit of 20.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.BaseCategory

open class CategorySpinnerAdapter
constructor(context: Context, var resource: Int, var list: List<BaseCategory>) : ArrayAdapter<BaseCategory>(context, resource, list) {
    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // The holder is stored in the view's tag on first inflation, so a recycled convertView skips
    // findViewById; if the resource has no text1 view, text stays null and the row shows no name.
    class ViewHolder {
        var text: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val category: BaseCategory = list[position]
        var view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(resource, null)
            holder = ViewHolder()
            holder.text = view.findViewById(android.R.id.text1)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.text?.text = Utilities.ellipsize(category.name, 20)

        return view
    }
}
