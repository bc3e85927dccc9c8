package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

public final class ResponseStatus {
    @Nullable
    public String issuingBank;
    @Nullable
    public String category;
    public boolean pureS2SSupported;

    /**
     * issuingBank and category start empty, not null; pureS2SSupported starts false.
     */
    public ResponseStatus() {
        this.issuingBank = "";
        this.category = "";
    }
}
