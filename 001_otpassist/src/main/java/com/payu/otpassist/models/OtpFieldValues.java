/*
 * Reference id, transaction status and unmapped status strings, each null until it is assigned.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpFieldValues {

  public String referenceId;

  public String txnStatus;

  public String unmappedStatus;
}
