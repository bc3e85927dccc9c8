/*
 * Label, hint and value strings, each null until it is assigned.
 */
package com.payu.otpassist.models;

@SuppressWarnings("unused")
public final class OtpFieldValues {

  public String label;

  public String hint;

  public String value;
}
