// Stand-in for the mapping SDK (com.esri.arcgisruntime): a domain of coded values.
package com.esri.arcgisruntime.data;

import java.util.Collections;
import java.util.List;

public final class CodedValueDomain extends Domain {
  private final List<CodedValue> codedValues;

  public CodedValueDomain(String name, List<CodedValue> codedValues) {
    super(name);
    this.codedValues = Collections.unmodifiableList(codedValues);
  }

  public List<CodedValue> getCodedValues() { return codedValues; }
}
