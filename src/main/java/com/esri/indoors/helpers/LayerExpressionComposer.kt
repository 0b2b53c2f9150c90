/*
 * Joins an extra clause onto a definition expression.
 */
package com.esri.indoors.helpers

internal object LayerExpressionComposer {
  operator fun invoke(defExp: String, clause: String?): String {
    var newDefExp = defExp

    // A null or blank clause leaves the expression unchanged; "a=1" plus "b=2" gives "a=1 AND
    // (b=2)".
    if (null != clause && !clause.isBlank()) {
      if (newDefExp.isNotEmpty()) {
        newDefExp += " AND "
      }
      newDefExp += "($clause)"
    }

    return newDefExp
  }
}
