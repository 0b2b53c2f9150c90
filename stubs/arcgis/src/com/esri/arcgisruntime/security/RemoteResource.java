// Stand-in for the mapping SDK (com.esri.arcgisruntime): a resource reached over the network (portal, service table).
package com.esri.arcgisruntime.security;

public interface RemoteResource {
  String getUri();
}
