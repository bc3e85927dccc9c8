/*
 * Id, merchant id and amount default to empty strings; pageInfo starts null.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpTransactionDetails {
  public String transactionId = "";

  public String merchantId = "";

  public String amount = "";

  public OtpPageInfo pageInfo;
}
