/*
 * Appends each block lasting at least intervalInMilliseconds to the shared list; with 1800000, a
 * 09:00–09:30 block is kept because the check is inclusive.
 */
package com.esri.indoors.customComponents

internal class AvailableBlockCollector(private val intervalInMilliseconds: Int, private val availableBlocks: MutableList<InternalAgendaEvent>) : (InternalAgendaEvent) -> Unit {
    override fun invoke(block: InternalAgendaEvent) {
        if (block.agendaEndTime.timeInMillis - block.agendaStartTime.timeInMillis >= intervalInMilliseconds) {
            availableBlocks.add(block)
        }
    }
}
