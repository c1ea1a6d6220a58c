package codec;

public interface Writable {
    void write(Connection2 out);
}
