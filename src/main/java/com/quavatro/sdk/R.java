package com.quavatro.sdk;

public final class R {

    private R() {}
}
