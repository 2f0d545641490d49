package net.ralleria.roularta.rmgmagazine.ui.reader;

/**
 * The reader a user prefers; the code is what the settings keep.
 */
public enum Reader {
    MAGAZINE(0), TABLET(1), NOPREF(2);

    private final int readerPrefCode;

    Reader(int readerPrefCode) {
        this.readerPrefCode = readerPrefCode;
    }

    public int getReaderPrefCode() {
        return readerPrefCode;
    }
}
