// Stand-in for the mapping SDK (com.esri.arcgisruntime): a client certificate (PKI) credential, known by its alias.
package com.esri.arcgisruntime.security;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateCredential extends Credential {
  private final String alias;

  CertificateCredential(String alias) {
    super(null);
    this.alias = alias;
  }

  @Override JSONObject json() throws JSONException { return new JSONObject().put("certificate_alias", alias); }

  /** No token: the certificate is not sent by this stand-in. */
  @Override String token(String url) { return null; }
}
