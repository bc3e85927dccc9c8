/*
 * Declares a final class with no members, so it holds nothing.
 */
package com.payu.otpassist;

public final class PayUOtpAssistConstants {
}
