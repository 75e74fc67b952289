package com.renvevia.shared;

public final class R {
    private R() {}
}
