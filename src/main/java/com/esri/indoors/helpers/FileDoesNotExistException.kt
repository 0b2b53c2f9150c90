/*
 * Exception subclass that only forwards an optional, possibly null message to Exception.
 */
package com.esri.indoors.helpers

class FileDoesNotExistException(message: String? = null):
    Exception(message) {
}
