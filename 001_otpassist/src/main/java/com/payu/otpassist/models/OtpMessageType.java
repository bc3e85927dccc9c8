/*
 * Enum with two constants, SECURE and INFO, classifying a message.
 */
package com.payu.otpassist.models;

public enum OtpMessageType {
  SECURE,
  INFO
}
