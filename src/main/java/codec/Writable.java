/*
 * Lets an object write itself to a Connection in one call.
 */
package codec;

public interface Writable {
    void write(Connection out);
}
