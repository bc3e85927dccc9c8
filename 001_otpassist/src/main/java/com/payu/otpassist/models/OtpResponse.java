/*
 * Groups the redirect, metaData, binData and result objects; all start null.
 */
package com.payu.otpassist.models;

public final class OtpResponse {

  public SdkLessResponse redirect;

  public OtpFieldValues metaData;

  public OtpStatusInfo binData;

  public OtpTransactionDetails result;

}
