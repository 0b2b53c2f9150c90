/*
 * Describes an HTTP request held natively: method, URL, headers map, body, upload file and
 * download path, each reached through a native accessor pair on cPtr. The method crosses JNI as
 * its integer code and is rebuilt with HttpMethod.swigToEnum; strings cross as Java strings.
 * getHeaders gives a non-owning view of the native map, while getHeaderKeys returns a new owned
 * vector.
 */
package com.norlavik.locator;

public class HttpRequest
{
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected HttpRequest(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(HttpRequest paramHttpRequest)
  {
    if (paramHttpRequest == null)
      return 0L;
    return paramHttpRequest.cPtr;
  }

  protected void finalize()
  {
    delete();
  }

  public synchronized void delete()
  {
    if (this.cPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        indoorslocatorJNI.delete_HttpRequest(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof HttpRequest)) && 
      (((HttpRequest)paramObject).cPtr == this.cPtr);
  }

  public int hashCode()
  {
    return (int)this.cPtr;
  }

  public HttpRequest() {
    this(indoorslocatorJNI.new_HttpRequest(), true);
  }

  /**
   * Sends swigValue(), so a null method throws NullPointerException before any native call.
   */
  public void setMethod(HttpMethod paramHttpMethod) {
    indoorslocatorJNI.HttpRequest_method_set(this.cPtr, this, paramHttpMethod.swigValue());
  }

  /**
   * A code from native outside 0 to 4 makes swigToEnum throw IllegalArgumentException.
   */
  public HttpMethod getMethod() { return HttpMethod.swigToEnum(indoorslocatorJNI.HttpRequest_method_get(this.cPtr, this)); }

  public void setUrl(String paramString)
  {
    indoorslocatorJNI.HttpRequest_url_set(this.cPtr, this, paramString);
  }

  public String getUrl() {
    return indoorslocatorJNI.HttpRequest_url_get(this.cPtr, this);
  }

  public void setHeaders(CppMapOfStringsAndStrings paramCppMapOfStringsAndStrings) {
    indoorslocatorJNI.HttpRequest_headers_set(this.cPtr, this, CppMapOfStringsAndStrings.getCPtr(paramCppMapOfStringsAndStrings), paramCppMapOfStringsAndStrings);
  }

  /**
   * Ownership false, so deleting the returned map never frees native memory; a 0 handle yields
   * null.
   */
  public CppMapOfStringsAndStrings getHeaders()
  {
    long l = indoorslocatorJNI.HttpRequest_headers_get(this.cPtr, this);
    return l == 0L ? null : new CppMapOfStringsAndStrings(l, false);
  }

  public void setBody(String paramString)
  {
    indoorslocatorJNI.HttpRequest_body_set(this.cPtr, this, paramString);
  }

  public String getBody() {
    return indoorslocatorJNI.HttpRequest_body_get(this.cPtr, this);
  }

  public void setUpload_file(String paramString) {
    indoorslocatorJNI.HttpRequest_upload_file_set(this.cPtr, this, paramString);
  }

  public String getUpload_file() {
    return indoorslocatorJNI.HttpRequest_upload_file_get(this.cPtr, this);
  }

  public void setDownload_path(String paramString) {
    indoorslocatorJNI.HttpRequest_download_path_set(this.cPtr, this, paramString);
  }

  public String getDownload_path() {
    return indoorslocatorJNI.HttpRequest_download_path_get(this.cPtr, this);
  }

  /**
   * Ownership true, so the caller's wrapper frees this key vector on delete or finalize.
   */
  public CppVectorOfStrings getHeaderKeys() {
    return new CppVectorOfStrings(indoorslocatorJNI.HttpRequest_getHeaderKeys(this.cPtr, this), true);
  }
}
