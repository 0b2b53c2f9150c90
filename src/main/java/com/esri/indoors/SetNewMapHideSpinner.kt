/*
 * Hides the activity's progress spinner; SetNewMapFailure runs it after every outcome.
 */
package com.esri.indoors


class SetNewMapHideSpinner(val outer: SetNewMapFailure) : Function0<Unit> {
    override fun invoke() {
        outer.activity.hideProgressSpinner()
    }
}
