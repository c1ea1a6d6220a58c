// Stand-in for the Northwind Go server (the real one does not exist): downloads (service 5) of
// pictures and banner images, read from stubs/data/downloads.txt and the files it names.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * (5,1) request: int32 1 id, int32 2 kind (0 banner image, 1 picture), int32 3 param (the banner's
 * image height; logged only), int32 4 offset (the bytes the client has). Answers (5,2) chunk: int32
 * 1 id, int32 4 offset, int32 5 total length, blob 6 at most `chunk` bytes of the file from offset;
 * or (5,3) failed: int32 1 id, string 24 reason (unknown id, or an offset past the end). The client
 * asks for the next chunk when one has come, so nothing is kept per session.
 */
public final class DownloadService implements Service {

    public static final int REQUEST = 1;
    public static final int CHUNK = 2;
    public static final int FAILED = 3;

    private static final String[] KINDS = {"banner", "picture"};

    private final StubServer server;
    private final File pictures;
    private final Map<String, File> files = new HashMap<String, File>();
    private int chunk = 2000;

    public DownloadService(StubServer server) throws IOException {
        this.server = server;
        this.pictures = new File(server.dataDir(), "pictures");
        for (String line : Files.readAllLines(new File(server.dataDir(), "downloads.txt").toPath(),
                StandardCharsets.ISO_8859_1)) {
            String[] f = line.trim().split("\\|");
            if (line.startsWith("#")) {
                continue;
            } else if (f[0].equals("chunk")) {
                chunk = Integer.parseInt(f[1]);
            } else if (f.length == 3) {
                files.put(f[0] + "|" + f[1], new File(pictures, f[2]));
            }
        }
    }

    /** The file of a download (kind 0 banner, 1 picture), or null when there is none. */
    public File file(int kind, int id) {
        return kind < 0 || kind >= KINDS.length ? null : files.get(KINDS[kind] + "|" + id);
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) throws IOException {
        int id = Records.integer(record, 1, -1);
        int kind = Records.integer(record, 2, -1);
        int offset = Records.integer(record, 4, 0);
        File file = file(kind, id);
        byte[] data = file == null ? null : Files.readAllBytes(file.toPath());
        RecordBuffer reply = session.record();
        reply.add(Records.INT32, (short) 1, Integer.valueOf(id));
        if (tag != REQUEST || data == null || offset < 0 || offset >= data.length) {
            String reason = data == null ? "no download " + id + " of kind " + kind
                    : "offset " + offset + " outside download " + id;
            reply.add(Records.STRING, (short) 24, Records.text(reason));
            session.send(reply, marker, FAILED);
            server.log("session " + session.id() + ": download failed: " + reason);
            return;
        }
        int end = Math.min(data.length, offset + chunk);
        reply.add(Records.INT32, (short) 4, Integer.valueOf(offset));
        reply.add(Records.INT32, (short) 5, Integer.valueOf(data.length));
        reply.add(Records.BLOB, (short) 6, Arrays.copyOfRange(data, offset, end));
        session.send(reply, marker, CHUNK);
        server.log("session " + session.id() + ": download " + id + " (" + file.getName() + ", param "
                + Records.integer(record, 3, -1) + ") bytes " + offset + ".." + end + " of " + data.length);
    }
}
