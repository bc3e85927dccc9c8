package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

public final class TransactionDetails {
    @Nullable
    public String primary;
    @Nullable
    public String secondary;
    @Nullable
    public String tertiary;
    @Nullable
    public CardInfo nested;
    /**
     * Strings start empty, but nested is left null until assigned.
     */
    public TransactionDetails() {
        this.primary = "";
        this.secondary = "";
        this.tertiary = "";
    }
}
