// Stand-in for the mapping SDK (com.esri.arcgisruntime): one page of portal search results.
package com.esri.arcgisruntime.portal;

import java.util.List;

public final class PortalQueryResultSet<T> {
  private final List<T> results;
  private final int totalResults;
  private final PortalQueryParameters nextQueryParameters;

  PortalQueryResultSet(List<T> results, int totalResults, PortalQueryParameters nextQueryParameters) {
    this.results = results;
    this.totalResults = totalResults;
    this.nextQueryParameters = nextQueryParameters;
  }

  public List<T> getResults() { return results; }

  /** All matches, on every page. */
  public int getTotalResults() { return totalResults; }

  /** The query of the next page, or null on the last one. */
  public PortalQueryParameters getNextQueryParameters() { return nextQueryParameters; }
}
