package com.galvevo.booklinggear.api.button;

import org.jetbrains.annotations.Nullable;

/** Supplies an optional context id for button positions. */
public interface ButtonPositionContextSource {
    /**
     * May return null when there is no context id to offer.
     */
    @Nullable String buttonPositionContextId();
}
