package com.esri.indoors.helpers

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.adapter.PortalItemListAdapter

/**
 * Lets a downloaded map row be swiped away to delete its map package. Only the rows the adapter
 * allows can be swiped.
 */
class SwipeToDeleteCallback(private val adapter: PortalItemListAdapter) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION || !adapter.canSwipeToDelete(position)) {
            return 0
        }
        return super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        adapter.deleteItem(position)
        // A row that was not deleted (e.g. the open map) is drawn back in place.
        if (position < adapter.itemCount) {
            adapter.notifyItemChanged(position)
        }
    }
}
