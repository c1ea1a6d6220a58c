// Stand-in for the Northwind Go server (the real one does not exist): the menu pages service on
// marker 2, serving the page tree of stubs/data/pages.txt to the client's core.Handler.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * (2,1) page request: key 1 page key (string) or key 2 page id (int32). Answer (2,2) page: key 2
 * the id, key 3 one nested field each (key 1 hash, key 2 number, key 3 text, key 4 the nested
 * list: 215 id, 207 type, 208 total, blob 12; or the banner's: 1 image id, 2 version), key 4
 * one nested node each (key 1 text, key 2 kind, key 3 type, key 4 flags, key 5 linked page id,
 * key 6 value, key 7 one nested attribute each: key 1 hash, key 2 number, key 3 text, key 4 image
 * bytes). A page not in the file is answered
 * with page 0's content under the id asked for (0 when asked by key).
 * At login an account not registered for wagers gets (2,5): key 1 the event code, key 2 the texts
 * of the registration line and then the user name. Format of the file: see its head.
 */
public final class PageService implements Service {

    public static final int MARKER = 2;
    public static final int REQUEST = 1;
    public static final int PAGE = 2;
    public static final int EVENT = 5;

    /** A field or attribute: hash, number, text, and a list or image. */
    static final class Entry {
        int hash;
        int number = -1;
        String text;
        int[] list; // id, type, total
        int[] banner; // image id, version
        byte[] bytes;
    }

    static final class Node {
        String text;
        int kind, type, flags, id, value;
        final List<Entry> attributes = new ArrayList<Entry>();
    }

    static final class Page {
        int id;
        String key;
        final List<Entry> fields = new ArrayList<Entry>();
        final List<Node> nodes = new ArrayList<Node>();
    }

    private final StubServer server;
    private final Map<Integer, Page> byId = new HashMap<Integer, Page>();
    private final Map<String, Page> byKey = new HashMap<String, Page>();
    private String[] registration;

    public PageService(StubServer server) throws IOException {
        this.server = server;
        load(new File(server.dataDir(), "pages.txt"));
    }

    private void load(File file) throws IOException {
        Page page = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String rest = line.substring(f[0].length() + 1);
            try {
                if (f[0].equals("registration")) {
                    registration = new String[] {f[1], f[2], f[3]};
                } else if (f[0].equals("page")) {
                    page = new Page();
                    page.id = Integer.parseInt(f[1]);
                    page.key = f[2];
                    byId.put(page.id, page);
                    if (!page.key.isEmpty()) {
                        byKey.put(page.key, page);
                    }
                } else if (f[0].equals("title") || f[0].equals("text")) {
                    page.fields.add(field(1, -1, rest));
                } else if (f[0].equals("layout")) {
                    page.fields.add(field(4, Integer.parseInt(f[1]), null));
                    page.fields.add(field(6, Integer.parseInt(f[2]), null));
                    page.fields.add(field(6, Integer.parseInt(f[3], 16), null));
                    page.fields.add(field(6, Integer.parseInt(f[4], 16), null));
                } else if (f[0].equals("banner")) {
                    Entry banner = field(8, -1, null);
                    banner.banner = new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])};
                    page.fields.add(banner);
                } else if (f[0].equals("list")) {
                    Entry list = field(5, -1, null);
                    list.list = new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])};
                    list.bytes = hex(f[4]);
                    page.fields.add(list);
                } else {
                    page.nodes.add(node(file, f));
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e, e);
            }
        }
    }

    private static Entry field(int hash, int number, String text) {
        Entry e = new Entry();
        e.hash = hash;
        e.number = number;
        e.text = text;
        return e;
    }

    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Node node(File file, String[] f) throws IOException {
        Node node = new Node();
        node.kind = List.of("item", "soft", "check", "message").indexOf(f[0]);
        if (node.kind < 0) {
            throw new IllegalArgumentException("unknown line " + f[0]);
        }
        node.text = f[1];
        for (int i = 2; i < f.length; i++) {
            String name = f[i].substring(0, f[i].indexOf('='));
            String value = f[i].substring(name.length() + 1);
            switch (name) {
            case "link": node.id = Integer.parseInt(value); break;
            case "type": node.type = Integer.parseInt(value); break;
            case "digit": node.flags |= 0x100 << Integer.parseInt(value); break;
            case "flags": node.flags |= Integer.parseInt(value); break;
            case "value": node.value = Integer.parseInt(value); break;
            case "icon": node.attributes.add(field(3, Integer.parseInt(value), null)); break;
            case "keyword": node.attributes.add(field(1, -1, value)); break;
            case "image":
                Entry image = field(2, -1, null);
                image.bytes = Files.readAllBytes(new File(file.getParentFile(), value).toPath());
                node.attributes.add(image);
                break;
            default: throw new IllegalArgumentException("unknown attribute " + name);
            }
        }
        return node;
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) {
        if (tag != REQUEST) {
            server.log("session " + session.id() + ": unexpected page record tag " + tag);
            return;
        }
        String key = Records.string(record, 1);
        int id = key != null ? 0 : Records.integer(record, 2, 0);
        Page page = key != null ? byKey.get(key) : byId.get(id);
        boolean found = page != null;
        if (found) {
            id = page.id;
        } else {
            page = byId.get(0);
        }
        RecordBuffer reply = session.record();
        reply.add(Records.INT32, (short) 2, Integer.valueOf(id));
        for (Entry field : page.fields) {
            reply.add(Records.NESTED, (short) 3, entry(field));
        }
        for (Node node : page.nodes) {
            RecordBuffer n = new RecordBuffer(null, 7 + node.attributes.size());
            n.add(Records.STRING, (short) 1, Records.text(node.text));
            n.add(Records.BYTE, (short) 2, Integer.valueOf(node.kind));
            n.add(Records.INT16, (short) 3, Integer.valueOf(node.type));
            n.add(Records.INT32, (short) 4, Integer.valueOf(node.flags));
            n.add(Records.INT32, (short) 5, Integer.valueOf(node.id));
            n.add(Records.INT32, (short) 6, Integer.valueOf(node.value));
            for (Entry attribute : node.attributes) {
                n.add(Records.NESTED, (short) 7, entry(attribute));
            }
            reply.add(Records.NESTED, (short) 4, n);
        }
        session.send(reply, marker, PAGE);
        server.log("session " + session.id() + ": page " + (key != null ? key : Integer.toString(id))
                + (found ? "" : " not found"));
    }

    private static RecordBuffer entry(Entry e) {
        RecordBuffer r = new RecordBuffer(null, 4);
        r.add(Records.INT16, (short) 1, Integer.valueOf(e.hash));
        if (e.number != -1) {
            r.add(Records.INT32, (short) 2, Integer.valueOf(e.number));
        }
        if (e.text != null) {
            r.add(Records.STRING, (short) 3, Records.text(e.text));
        }
        if (e.list != null) {
            RecordBuffer list = new RecordBuffer(null, 4);
            list.add(Records.INT32, (short) 215, Integer.valueOf(e.list[0]));
            list.add(Records.INT16, (short) 207, Integer.valueOf(e.list[1]));
            list.add(Records.INT32, (short) 208, Integer.valueOf(e.list[2]));
            if (e.bytes.length > 0) {
                list.add(Records.BLOB, (short) 12, e.bytes);
            }
            r.add(Records.NESTED, (short) 4, list);
        } else if (e.banner != null) {
            RecordBuffer banner = new RecordBuffer(null, 2);
            banner.add(Records.INT32, (short) 1, Integer.valueOf(e.banner[0]));
            banner.add(Records.INT32, (short) 2, Integer.valueOf(e.banner[1]));
            r.add(Records.NESTED, (short) 4, banner);
        } else if (e.bytes != null) {
            r.add(Records.BLOB, (short) 4, e.bytes);
        }
        return r;
    }

    public void opened(Session session) {
        if (registration == null || session.account().registered) {
            return;
        }
        RecordBuffer event = session.record();
        event.add(Records.INT32, (short) 1, Integer.valueOf(Integer.parseInt(registration[0])));
        event.add(Records.STRING, (short) 2, Records.text(registration[1]));
        event.add(Records.STRING, (short) 2, Records.text(registration[2]));
        event.add(Records.STRING, (short) 2, Records.text(session.account().user));
        session.send(event, MARKER, EVENT);
    }
}
