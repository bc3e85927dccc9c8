package com.payu.otpassist.models;

import org.jetbrains.annotations.Nullable;

public final class ResponseStatus {
    @Nullable
    public String title;
    @Nullable
    public String description;
    public boolean success;

    /**
     * title and description start empty, not null; success starts false.
     */
    public ResponseStatus() {
        this.title = "";
        this.description = "";
    }
}
