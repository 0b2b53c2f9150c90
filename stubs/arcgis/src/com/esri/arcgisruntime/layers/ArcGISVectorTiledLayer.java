// Stand-in for the mapping SDK (com.esri.arcgisruntime): a vector tile layer (basemap); no tiles are fetched or drawn.
package com.esri.arcgisruntime.layers;

import java.net.URL;

public class ArcGISVectorTiledLayer extends Layer {
  private final String uri;

  public ArcGISVectorTiledLayer(String url) { this.uri = url; }

  public String getUri() { return uri; }

  /** Fails for a URL that isn't one; nothing is downloaded. */
  @Override protected void onLoad() throws Exception {
    new URL(uri);
  }
}
