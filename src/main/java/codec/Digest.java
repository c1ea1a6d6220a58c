/*
 * Writable hash: update feeds bytes, finishDigest completes the result.
 */
package codec;

public interface Digest extends Writable {

    void update(byte[] data);

    byte[] finishDigest(Connection stream);
}
