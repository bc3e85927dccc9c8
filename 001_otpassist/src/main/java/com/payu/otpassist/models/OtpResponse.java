/*
 * Groups footer, header, meta and body objects; all start null.
 */
package com.payu.otpassist.models;

public final class OtpResponse {

  public SdkLessResponse footer;

  public OtpFieldValues header;

  public OtpStatusInfo meta;

  public OtpTransactionDetails body;

}
