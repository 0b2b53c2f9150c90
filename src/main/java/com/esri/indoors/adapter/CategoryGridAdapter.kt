/*
 * Binds categories to grid cells. A cell shows the category's bitmap icon when there is one.
 * Otherwise it shows a default-coloured icon, with the category's first letter as backup text.
 * Cells are recycled through a ViewHolder kept in the view tag, so the bitmap branch clears the
 * tint list and backup text that a reused cell may carry from the fallback branch. Default
 * colouring is handed to the shared MapManager instance, keyed by a layer name or the category
 * name.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.BaseCategory

class CategoryGridAdapter(context: Context, private val dataSource: List<BaseCategory>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get data item for this position
        val category = dataSource[position]

        // Reuse the view if possible, otherwise inflate
        var rowView = convertView
        val holder: ViewHolder
        // A new cell looks up its icon, label and backup views once and caches them in the tag for
        // later reuse.
        if (null == rowView) {
            rowView = inflater.inflate(R.layout.grid_item_category, parent, false)

            holder = ViewHolder()
            holder.iconImageView = rowView
                    .findViewById(R.id.category_icon) as ImageView
            holder.labelTextView = rowView
                    .findViewById(R.id.category_name) as TextView
            holder.iconImageBackupView = rowView
                    .findViewById(R.id.category_icon_backup) as TextView
            rowView.tag = holder

        } else {
            holder = rowView.tag as ViewHolder
        }

        val iconImageView = holder.iconImageView
        val labelTextView = holder.labelTextView
        val iconImageBackupView = holder.iconImageBackupView

        // Set icon and name text fields
        val categoryIcon = category.icon
        if (categoryIcon != null) {
            iconImageView?.imageTintList = null
            iconImageView?.setImageBitmap(category.icon)
            iconImageBackupView?.text = ""
        } else {
            val layers = category.layers
            // Only a category with exactly one layer keys its colour by that layer's name. With
            // zero layers, or several (for example two), the value is null and the category name
            // is used instead.
            val layerName = if (layers.size == 1) layers.firstOrNull()?.name else null
            MapManager.instance.setDefaultPoiIconColor(layerName ?: category.name, iconImageView, iconImageBackupView)
            // The category name must be non-empty here, since substring(0, 1) throws on an empty
            // string. For example, "Cafe" gives "C".
            iconImageBackupView?.text = category.name.substring(0, 1)
        }

        labelTextView?.text = category.name

        return rowView
    }

    private class ViewHolder {
        var iconImageView: ImageView? = null
        var labelTextView: TextView? = null
        var iconImageBackupView: TextView? = null
    }
}
