/*
 * Receives converted positions and headings in degrees from IndoorsManager.
 */
package com.esri.elss.listeners;

import com.esri.elss.Position;

public interface PositionListener {

    void onPositionChanged(Position position);

    void onHeadingChanged(double degrees);

}
