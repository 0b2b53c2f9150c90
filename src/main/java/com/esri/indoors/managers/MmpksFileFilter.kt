/*
 * Accepts files whose path ends in .mmpk, ignoring case, such as MAP.MMPK.
 */
package com.esri.indoors.managers

import java.io.File
import java.io.FileFilter

object MmpksFileFilter : FileFilter {

    override fun accept(file: File): Boolean {
        return file.path.endsWith(".mmpk", true)
    }

}
