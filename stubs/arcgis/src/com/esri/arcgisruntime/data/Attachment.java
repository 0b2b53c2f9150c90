// Stand-in for the mapping SDK (com.esri.arcgisruntime): a file attached to a feature.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import java.io.InputStream;
import java.util.concurrent.Callable;

public final class Attachment {
  private final String name;
  private final String contentType;
  private final long size;
  private final Callable<InputStream> data;

  /** data opens the attachment's bytes each time they are fetched. */
  public Attachment(String name, String contentType, long size, Callable<InputStream> data) {
    this.name = name;
    this.contentType = contentType;
    this.size = size;
    this.data = data;
  }

  public String getName() { return name; }

  public String getContentType() { return contentType; }

  public long getSize() { return size; }

  public ListenableFuture<InputStream> fetchDataAsync() { return SettableListenableFuture.of(data); }
}
