package com.mivorio.dev686881.app843150;

/** The ad networks a helper reports from getAdType. */
final class AdTypes {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdTypes() {
    }
}
