package dev.obbenia.eidolonkeystore;

public final class R {
    private R() {}
}
