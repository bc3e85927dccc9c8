package com.payu.otpassist;

import com.payu.otpassist.listeners.PayUOtpAssistCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Global class for exposing PayUOtpAssistConfig and PayUOtpAssistCallback for other classes
 * For global access, make it static
 *
 */
public final class OtpAssistGlobals {

    /**
     * @see PayUOtpAssistCallback
     */
    @Nullable
    public static PayUOtpAssistCallback callback;

    /**
     * @see PayUOtpAssistConfig
     */
    @Nullable
    public static PayUOtpAssistConfig config;

    /**
     * Both fields are static, so this instance carries no state; values stay set until overwritten
     * and are shared.
     */
    @NotNull
    public static final OtpAssistGlobals instance = new OtpAssistGlobals();

}
