package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

/**
 * Same three-string shape as PaymentInfo; all fields start null.
 */
public final class CardInfo {
    @Nullable
    public String primary;
    @Nullable
    public String secondary;
    @Nullable
    public String tertiary;
}
