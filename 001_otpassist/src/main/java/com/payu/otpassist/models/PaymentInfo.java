package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

/**
 * All three fields are nullable and start null, with no defaults.
 */
public final class PaymentInfo {
    @Nullable
    public String primary;
    @Nullable
    public String secondary;
    @Nullable
    public String tertiary;
}
