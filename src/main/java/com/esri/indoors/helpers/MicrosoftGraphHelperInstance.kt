/*
 * Returns the shared helper held in MicrosoftGraphHelper.Holder when invoked.
 */
package com.esri.indoors.helpers

internal object MicrosoftGraphHelperInstance : () -> MicrosoftGraphHelper {
    override fun invoke(): MicrosoftGraphHelper {
        return MicrosoftGraphHelper.Holder.helper
    }

}
