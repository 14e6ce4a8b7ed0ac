package com.velladex.zeoy_phonepe;

public final class R {
    private R() {
    }
}
