/*
 * Exception with the fixed message "Canceled", signalling an operation that was cancelled.
 */
package com.esri.indoors.helpers

class CanceledException : Exception("Canceled")
