/*
 * Issuing bank and category default to empty strings; pureS2SSupported defaults to false.
 */
package com.payu.otpassist.models;

public final class OtpStatusInfo {

  public String issuingBank = "";

  public boolean pureS2SSupported;

  public String category = "";

}
