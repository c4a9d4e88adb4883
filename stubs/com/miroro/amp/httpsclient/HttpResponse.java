// Replacement for the maker's HTTPS client library (see README): the reply body, or null.
package com.miroro.amp.httpsclient;

public class HttpResponse {
  private final String mResponse;

  public HttpResponse(String response) {
    mResponse = response;
  }

  public String getResponse() {
    return mResponse;
  }
}
