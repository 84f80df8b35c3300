package app.brividor.companion.voice;

public final class R {
    private R() {}
}
