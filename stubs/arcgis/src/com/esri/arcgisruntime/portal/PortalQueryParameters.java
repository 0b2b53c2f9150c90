// Stand-in for the mapping SDK (com.esri.arcgisruntime): the query of a portal item search.
package com.esri.arcgisruntime.portal;

import java.util.ArrayList;
import java.util.List;

public final class PortalQueryParameters {
  public enum SortOrder { ASCENDING, DESCENDING }

  private String query = "";
  private boolean canSearchPublic = true;
  private int limit = 10;
  private String sortField;
  private SortOrder sortOrder;
  private int startIndex = 1;

  public PortalQueryParameters() {}

  public PortalQueryParameters(String query) { this.query = query == null ? "" : query; }

  /** The search string: one of the types, the group and organisation when given, and the query, all required. */
  public void setQuery(List<PortalItem.Type> types, String groupId, String orgId, String query) {
    List<String> parts = new ArrayList<>();
    List<String> typeTerms = new ArrayList<>();
    for (PortalItem.Type t : types == null ? new ArrayList<PortalItem.Type>() : types) {
      if (t == PortalItem.Type.WEBMAP) typeTerms.add("type:\"Web Map\"");
      else if (t == PortalItem.Type.MOBILE_MAP_PACKAGE) typeTerms.add("type:\"Mobile Map Package\"");
    }
    if (!typeTerms.isEmpty()) parts.add("(" + String.join(" OR ", typeTerms) + ")");
    if (groupId != null && !groupId.isEmpty()) parts.add("group:" + groupId);
    if (orgId != null && !orgId.isEmpty()) parts.add("orgid:" + orgId);
    if (query != null && !query.trim().isEmpty()) parts.add("(" + query + ")");
    this.query = String.join(" AND ", parts);
  }

  public String getQuery() { return query; }

  /** false: only the portal's organisation is searched. */
  public void setCanSearchPublic(boolean canSearchPublic) { this.canSearchPublic = canSearchPublic; }

  public boolean isCanSearchPublic() { return canSearchPublic; }

  public int getLimit() { return limit; }

  public void setLimit(int limit) { this.limit = limit; }

  public String getSortField() { return sortField; }

  public void setSortField(String sortField) { this.sortField = sortField; }

  public SortOrder getSortOrder() { return sortOrder; }

  public void setSortOrder(SortOrder sortOrder) { this.sortOrder = sortOrder; }

  /** 1-based index of the first result. */
  int getStartIndex() { return startIndex; }

  /** A copy asking for the page that starts at that index. */
  PortalQueryParameters startingAt(int start) {
    PortalQueryParameters p = new PortalQueryParameters(query);
    p.canSearchPublic = canSearchPublic;
    p.limit = limit;
    p.sortField = sortField;
    p.sortOrder = sortOrder;
    p.startIndex = start;
    return p;
  }
}
