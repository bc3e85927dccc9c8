package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

public final class TransactionDetails {
    @Nullable
    public String otpPostUrl;
    @Nullable
    public String issuerUrl;
    @Nullable
    public String acsTemplate;
    @Nullable
    public CardInfo postToBank;
    /**
     * Strings start empty, but postToBank is left null until assigned.
     */
    public TransactionDetails() {
        this.otpPostUrl = "";
        this.issuerUrl = "";
        this.acsTemplate = "";
    }
}
