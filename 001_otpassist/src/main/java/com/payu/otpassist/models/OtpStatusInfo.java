/*
 * Message and detail default to empty strings; enabled defaults to false.
 */
package com.payu.otpassist.models;

public final class OtpStatusInfo {

  public String message = "";

  public boolean enabled;

  public String detail = "";

}
