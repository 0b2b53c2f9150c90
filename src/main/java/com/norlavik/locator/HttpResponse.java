/*
 * Holds an HTTP response natively: status code, headers map, body and download file name, each
 * read and written through accessor pairs on cPtr. The code is a plain int rather than an
 * HttpStatus, so any value passes through here unchecked. getHeaders returns a non-owning map
 * view, or null.
 */
package com.norlavik.locator;

public class HttpResponse
{
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected HttpResponse(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(HttpResponse paramHttpResponse)
  {
    if (paramHttpResponse == null)
      return 0L;
    return paramHttpResponse.cPtr;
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
        indoorslocatorJNI.delete_HttpResponse(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof HttpResponse)) && 
      (((HttpResponse)paramObject).cPtr == this.cPtr);
  }

  public int hashCode()
  {
    return (int)this.cPtr;
  }

  /**
   * The new native response is owned, so delete or finalize frees it.
   */
  public HttpResponse() {
    this(indoorslocatorJNI.new_HttpResponse(), true);
  }

  /**
   * Accepts any int; a later HttpStatus.swigToEnum on a code not listed there, such as 418,
   * throws.
   */
  public void setCode(int paramInt) {
    indoorslocatorJNI.HttpResponse_code_set(this.cPtr, this, paramInt);
  }

  public int getCode() { return indoorslocatorJNI.HttpResponse_code_get(this.cPtr, this); }

  public void setHeaders(CppMapOfStringsAndStrings paramCppMapOfStringsAndStrings) {
    indoorslocatorJNI.HttpResponse_headers_set(this.cPtr, this, CppMapOfStringsAndStrings.getCPtr(paramCppMapOfStringsAndStrings), paramCppMapOfStringsAndStrings);
  }

  /**
   * Non-owning wrapper: deleting it never frees the native map; a 0 handle yields null.
   */
  public CppMapOfStringsAndStrings getHeaders()
  {
    long l = indoorslocatorJNI.HttpResponse_headers_get(this.cPtr, this);
    return l == 0L ? null : new CppMapOfStringsAndStrings(l, false);
  }

  public void setBody(String paramString)
  {
    indoorslocatorJNI.HttpResponse_body_set(this.cPtr, this, paramString);
  }

  public String getBody() {
    return indoorslocatorJNI.HttpResponse_body_get(this.cPtr, this);
  }

  public void setDownload_file_name(String paramString) {
    indoorslocatorJNI.HttpResponse_download_file_name_set(this.cPtr, this, paramString);
  }

  public String getDownload_file_name() {
    return indoorslocatorJNI.HttpResponse_download_file_name_get(this.cPtr, this);
  }
}
