package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

/**
 * The reference id, transaction status and unmapped status are nullable and start null, with no defaults.
 */
public final class PaymentInfo {
    @Nullable
    public String referenceId;
    @Nullable
    public String txnStatus;
    @Nullable
    public String unmappedStatus;
}
