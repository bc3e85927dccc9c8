/*
 * Error record of source, message and a boxed code that may be null.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpErrorResponse {

  public String errorSource;

  public String errorMessage;

  public Integer errorCode;
}
