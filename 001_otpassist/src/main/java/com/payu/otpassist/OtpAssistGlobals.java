/*
 * Both fields start null; PaymentTimeoutTimer checks config for null before building its cancel
 * URL.
 */
package com.payu.otpassist;

import com.payu.otpassist.listeners.PayUOtpAssistCallback;

/**
 * Global holder for the active config and callback.
 */
public abstract class OtpAssistGlobals {
  public static PayUOtpAssistConfig config;

  public static PayUOtpAssistCallback callback;
}
