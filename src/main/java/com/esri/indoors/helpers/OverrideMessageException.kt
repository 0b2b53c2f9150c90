/*
 * Exception that carries optional details, a title, a report-dialog flag and a type string
 * alongside its message, all changeable after construction.
 */
package com.esri.indoors.helpers

class OverrideMessageException(
        message: String? = null,
        var details: String? = null,
        var title: String? = null,
        var showReportDialog: Boolean = false,
        var type: String? = null) : Exception(message) {

    companion object {
        const val TOO_MANY_POSITION_RECORDS_ERROR = "TOO_MANY_POSITION_RECORDS_ERROR"
    }
}
