/*
 * Status record; the boxed statusCode stays null until it is assigned.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpStatusResponse {

  public Integer statusCode;

  public String statusMessage;
}
