/*
 * The issuer form's MD, PaReq and TermUrl strings, each null until assigned.
 */
package com.payu.otpassist.models;

public final class OtpPageInfo {

  public String md;

  public String paReq;

  public String termUrl;
}
