/*
 * Selects full or partial styling for the span that BookedDecorator adds.
 */
package com.esri.indoors.customComponents

enum class BookedDecoratorType {
    FULL,
    PARTIAL
}
