package app.core;

/**
 * What a download (core.Dispatcher) reports to the one who asked for it.
 */
public interface Observer {
    /**
     * Both data calls pass a slice: length bytes of data from offset.
     */
    void onData(byte[] data, int offset, int length);
    void onError(String msg);
    void onDataChunk(byte[] data, int offset, int length);
}
