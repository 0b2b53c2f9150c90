/*
 * Resolves the certificate deferred with false when its dialog button is clicked, while
 * TrustCertificateClickListener resolves the same kind of deferred with true.
 */
package com.esri.indoors.helpers

import android.content.DialogInterface
import nl.komponents.kovenant.Deferred

internal class DoNotTrustCertificateClickListener(private val deferred: Deferred<Boolean, Exception>) :
        DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) = deferred.resolve(false)
}
