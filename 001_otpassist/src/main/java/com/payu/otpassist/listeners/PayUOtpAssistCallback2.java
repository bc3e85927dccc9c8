/*
 * Interface with no methods, so implementing it requires nothing at all.
 */
package com.payu.otpassist.listeners;

public interface PayUOtpAssistCallback2 {
}
