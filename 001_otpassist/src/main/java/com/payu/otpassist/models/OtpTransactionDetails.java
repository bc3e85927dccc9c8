/*
 * The OTP post URL, issuer URL and ACS template default to empty strings; postToBank starts null.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpTransactionDetails {
  public String otpPostUrl = "";

  public String issuerUrl = "";

  public String acsTemplate = "";

  public OtpPageInfo postToBank;
}
