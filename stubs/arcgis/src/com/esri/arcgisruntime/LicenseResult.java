// Stand-in for the mapping SDK (com.esri.arcgisruntime): the answer of a licence call.
package com.esri.arcgisruntime;

public final class LicenseResult {
  private final LicenseStatus licenseStatus;

  LicenseResult(LicenseStatus licenseStatus) { this.licenseStatus = licenseStatus; }

  public LicenseStatus getLicenseStatus() { return licenseStatus; }
}
