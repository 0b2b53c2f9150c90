// Stand-in for the mapping SDK (com.esri.arcgisruntime): an event on the way of a maneuver (e.g. leaving an elevator).
package com.esri.arcgisruntime.tasks.networkanalysis;

public final class DirectionEvent {
  private final String eventText;

  DirectionEvent(String eventText) { this.eventText = eventText; }

  public String getEventText() { return eventText; }
}
