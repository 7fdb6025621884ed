package com.lanmeria.uniplugin.getuipush;

public final class R {
    private R() {
    }
}
