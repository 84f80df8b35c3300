package org.gallerel.llamakotlin;

public final class R {

    private R() {}
}
