// Stand-in for the mapping SDK (com.esri.arcgisruntime): runtime environment; the licence check always refuses.
package com.esri.arcgisruntime;

import java.util.List;

public final class ArcGISRuntimeEnvironment {
  private ArcGISRuntimeEnvironment() {}

  /** No key passes here: the licence stays invalid whatever is given. */
  public static LicenseResult setLicense(String licenseKey, List<String> extensionKeys) {
    return new LicenseResult(LicenseStatus.INVALID);
  }
}
