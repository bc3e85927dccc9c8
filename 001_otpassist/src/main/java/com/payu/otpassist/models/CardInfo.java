package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

/**
 * The issuer form's MD, PaReq and TermUrl; all fields start null.
 */
public final class CardInfo {
    @Nullable
    public String md;
    @Nullable
    public String paReq;
    @Nullable
    public String termUrl;
}
