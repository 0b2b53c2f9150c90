/*
 * Dispatches a conflict dialog button press to one of three callbacks by button type; the positive
 * callback is required, while negative and neutral may be null.
 */
package com.esri.indoors.managers

import com.esri.indoors.helpers.MessageHelper

/**
 * ConflictDialogButtonHandler - handles clicks on the buttons of the 'meeting room conflict' dialog.
 *
 */

internal class ConflictDialogButtonHandler(private var positiveHandler: () -> Unit,
                                          private var negativeHandler: (() -> Unit)?,
                                          private var neutralHandler: (() -> Unit)?) :
        ((MessageHelper.ButtonType) -> Unit) {

    override fun invoke(buttonType: MessageHelper.ButtonType) {
        when(buttonType) {
            MessageHelper.ButtonType.POSITIVE -> this.positiveHandler.invoke()
            // A null negative or neutral handler makes that button press do nothing.
            MessageHelper.ButtonType.NEGATIVE -> this.negativeHandler?.invoke()
            MessageHelper.ButtonType.NEUTRAL -> this.neutralHandler?.invoke()
            else -> {}
        }
    }
}
