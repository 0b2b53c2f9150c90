/*
 * Resolves the certificate deferred with true when its dialog button is clicked, the counterpart
 * of DoNotTrustCertificateClickListener's false.
 */
package com.esri.indoors.helpers

import android.content.DialogInterface
import nl.komponents.kovenant.Deferred

internal class TrustCertificateClickListener(private val deferred: Deferred<Boolean, Exception>) :
        DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) = deferred.resolve(true)
}
