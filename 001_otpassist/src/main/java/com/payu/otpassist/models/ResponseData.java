package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

/**
 * This class defines the scheme for data that will be received as response
 */
public final class ResponseData {
    /**
     * Every part is nullable and starts null when not set.
     */
    @Nullable
    public ResponseStatus binData;
    @Nullable
    public TransactionDetails result;
    @Nullable
    public PaymentInfo metaData;
}
