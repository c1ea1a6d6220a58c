// Stand-in for the Northwind Go server (the real one does not exist): the market lists (marker 4,
// and the list subscriptions the news service passes on from marker 1), read from
// stubs/data/markets.txt, which it watches for changes.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * (4,1) layout request: int32 216 the layout id. Answer (4,1): nested 218 per column, in order:
 * int32 1 kind, 2 cell index, 4 value (0), 5 region (0 hidden, 1 shown), 6 align, 7 background
 * colour (only when set), 8 selected (0), 9 enabled (1: wide), string 3 the heading (core.Pools).
 *
 * (1,1) subscribe: int32 215 the list id, int32 205 and 206 the first and last row (inclusive; both
 * absent: the whole list). Answer: one (4,2) record per row of the range: int32 215 the list id,
 * int32 212 the row index, blob 213 the cells: a count byte, then per cell its index byte, a length
 * byte and the data: 8-bit chars for text (kind 1), packed digits for kind 5 (two a byte, high
 * nibble first, each char - 43, an odd count ends with nibble 0), a little-endian int32 for kinds
 * 10 and 11 (app.news.Table.handleInput). The selection id (cell 6) ends with a NUL, since the
 * client sends back the whole text buffer of that cell (AccountScreen.placeBet).
 * (1,2) release: int32 215 the list id (205/206 may come too): no more changes of that list.
 *
 * When markets.txt changes, each changed row goes as (4,3), in the same form as (4,2) but with only
 * the cells that changed, to the sessions subscribed to a range that holds it (core.Pools reads it
 * into the row shown, where the changed cells flash).
 */
public final class MarketService implements Service {

    /** A column of a layout. */
    static final class Column {
        int index;
        int kind;
        String text;
        boolean hidden;
        boolean wide;
        int align;
        int colour = -1;
    }

    /** A list of markets.txt. */
    public static final class MarketList {
        public final int id;
        public final String event;
        public final String market;
        final List<Column> columns;
        final List<String[]> rows = new ArrayList<String[]>();

        MarketList(int id, List<Column> columns, String event, String market) {
            this.id = id;
            this.columns = columns;
            this.event = event;
            this.market = market;
        }
    }

    /** One row of a list as the data file has it now. */
    public static final class Row {
        public final MarketList list;
        public final int index;
        private final String[] values;

        Row(MarketList list, int index) {
            this.list = list;
            this.index = index;
            this.values = list.rows.get(index);
        }

        /** The value of the cell with this index, or null when the layout has none. */
        public String cell(int cell) {
            for (int i = 0; i < list.columns.size(); i++) {
                if (list.columns.get(i).index == cell) {
                    return values[i];
                }
            }
            return null;
        }

        /** False when the row is suspended (its kind 11 column is 0). */
        public boolean open() {
            for (int i = 0; i < list.columns.size(); i++) {
                if (list.columns.get(i).kind == 11) {
                    return Integer.parseInt(values[i]) != 0;
                }
            }
            return true;
        }
    }

    private static final int SELECTION_ID = 6;

    private final StubServer server;
    private final File file;
    private long readStamp;
    private Map<Integer, List<Column>> layouts;
    private Map<Integer, MarketList> lists;
    // the pages each session is subscribed to: list id -> first and last row
    private final Map<Session, Map<Integer, int[]>> pages = new HashMap<Session, Map<Integer, int[]>>();
    private Thread watcher; // started by the first subscription

    public MarketService(StubServer server) throws IOException {
        this.server = server;
        this.file = new File(server.dataDir(), "markets.txt");
        refresh();
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) throws IOException {
        int list = Records.integer(record, 215, -1);
        if (marker == 4 && tag == 1) {
            layout(session, Records.integer(record, 216, -1));
        } else if (marker == 1 && tag == 1) {
            subscribe(session, list, Records.integer(record, 205, 0), Records.integer(record, 206, Integer.MAX_VALUE));
        } else if (marker == 1 && tag == 2 && release(session, list)) {
            server.log("session " + session.id() + ": released list " + list);
        } else {
            server.log("session " + session.id() + ": market record (" + marker + "," + tag + ") for list " + list + " ignored");
        }
    }

    public synchronized void closed(Session session) {
        pages.remove(session);
    }

    /** The row whose selection id (cell 6) is id, as the data file has it now, or null. */
    public Row selection(String id) throws IOException {
        refresh();
        return find(id);
    }

    private synchronized Row find(String id) {
        for (MarketList list : lists.values()) {
            for (int i = 0; i < list.rows.size(); i++) {
                Row row = new Row(list, i);
                if (id.equals(row.cell(SELECTION_ID))) {
                    return row;
                }
            }
        }
        return null;
    }

    private synchronized void layout(Session session, int id) {
        List<Column> columns = layouts.get(Integer.valueOf(id));
        if (columns == null) {
            server.log("session " + session.id() + ": no layout " + id + " in " + file.getName());
            return;
        }
        RecordBuffer r = session.record();
        for (Column column : columns) {
            RecordBuffer glyph = new RecordBuffer(null, 10);
            glyph.add(Records.INT32, (short) 1, Integer.valueOf(column.kind));
            glyph.add(Records.INT32, (short) 2, Integer.valueOf(column.index));
            glyph.add(Records.STRING, (short) 3, Records.text(column.text));
            glyph.add(Records.INT32, (short) 4, Integer.valueOf(0));
            glyph.add(Records.INT32, (short) 5, Integer.valueOf(column.hidden ? 0 : 1));
            glyph.add(Records.INT32, (short) 6, Integer.valueOf(column.align));
            if (column.colour != -1) {
                glyph.add(Records.INT32, (short) 7, Integer.valueOf(column.colour));
            }
            glyph.add(Records.BYTE, (short) 8, Integer.valueOf(0));
            glyph.add(Records.BYTE, (short) 9, Integer.valueOf(column.wide ? 1 : 0));
            r.add(Records.NESTED, (short) 218, glyph);
        }
        session.send(r, 4, 1);
    }

    private synchronized void subscribe(Session session, int id, int first, int last) throws IOException {
        MarketList list = lists.get(Integer.valueOf(id));
        if (list == null) {
            server.log("session " + session.id() + ": no list " + id + " in " + file.getName());
            return;
        }
        if (watcher == null) {
            watcher = new Thread(this::watch, "stub-markets");
            watcher.setDaemon(true);
            watcher.start();
        }
        Map<Integer, int[]> shown = pages.get(session);
        if (shown == null) {
            pages.put(session, shown = new HashMap<Integer, int[]>());
        }
        shown.put(Integer.valueOf(id), new int[] {first, last});
        for (int i = first; i <= last && i < list.rows.size(); i++) {
            send(session, list.id, i, cells(list, list.rows.get(i), null), 2);
        }
        server.log("session " + session.id() + ": subscribed to list " + id + " rows " + first + "-"
                + Math.min(last, list.rows.size() - 1));
    }

    private synchronized boolean release(Session session, int id) {
        Map<Integer, int[]> shown = pages.get(session);
        return shown != null && shown.remove(Integer.valueOf(id)) != null;
    }

    private static void send(Session session, int list, int index, byte[] cells, int tag) {
        RecordBuffer r = session.record();
        r.add(Records.BLOB, (short) 213, cells);
        r.add(Records.INT32, (short) 215, Integer.valueOf(list));
        r.add(Records.INT32, (short) 212, Integer.valueOf(index));
        session.send(r, 4, tag);
    }

    /** The cells of a row, or only those whose value differs from was when it is not null. */
    private static byte[] cells(MarketList list, String[] values, String[] was) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            Column column = list.columns.get(i);
            if (was != null && values[i].equals(was[i])) {
                continue;
            }
            count++;
            byte[] data;
            if (column.kind == 10 || column.kind == 11) {
                int v = Integer.parseInt(values[i]);
                data = new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
            } else if (column.kind == 5) {
                data = new byte[(values[i].length() + 1) / 2];
                for (int j = 0; j < values[i].length(); j++) {
                    data[j / 2] |= (values[i].charAt(j) - 43) << (j % 2 == 0 ? 4 : 0);
                }
            } else {
                data = Records.bytes(column.index == SELECTION_ID ? values[i] + '\0' : values[i]);
            }
            out.write(column.index);
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        byte[] cells = out.toByteArray();
        cells[0] = (byte) count;
        return cells;
    }

    /** Every half second: reads markets.txt again when it changed. */
    private void watch() {
        while (true) {
            try {
                Thread.sleep(500);
                refresh();
            } catch (Exception e) {
                server.log("markets: " + e);
            }
        }
    }

    /**
     * Reads markets.txt when it changed since the last read, and sends each row whose cells changed
     * to the sessions subscribed to it (after letting go of this service: sending takes the
     * session's lock, which the receive thread holds while it calls in). A file that does not read
     * keeps the lists as they were.
     */
    private void refresh() throws IOException {
        for (Object[] change : reload()) {
            send((Session) change[0], ((Integer) change[1]).intValue(), ((Integer) change[2]).intValue(), (byte[]) change[3], 3);
        }
    }

    /** The changed rows to send: session, list id, row index, cells. */
    private synchronized List<Object[]> reload() throws IOException {
        List<Object[]> changes = new ArrayList<Object[]>();
        long stamp = file.lastModified() ^ file.length() << 40;
        if (stamp == readStamp) {
            return changes;
        }
        readStamp = stamp;
        Map<Integer, List<Column>> newLayouts = new HashMap<Integer, List<Column>>();
        Map<Integer, MarketList> newLists = new LinkedHashMap<Integer, MarketList>();
        List<Column> layout = null;
        MarketList list = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("layout")) {
                layout = new ArrayList<Column>();
                newLayouts.put(Integer.valueOf(f[1].trim()), layout);
                list = null;
            } else if (f[0].equals("column") && layout != null && list == null) {
                layout.add(column(f));
            } else if (f[0].equals("list") && f.length == 5) {
                List<Column> columns = newLayouts.get(Integer.valueOf(f[2].trim()));
                if (columns == null) {
                    throw new IOException(file + ":" + lineNo + ": layout " + f[2] + " is not above this list");
                }
                list = new MarketList(Integer.parseInt(f[1].trim()), columns, f[3], f[4]);
                newLists.put(Integer.valueOf(list.id), list);
            } else if (list != null && f.length == list.columns.size()) {
                list.rows.add(row(f, list.columns, file + ":" + lineNo));
            } else {
                throw new IOException(file + ":" + lineNo + ": not a layout, column, list or row line of the list above");
            }
        }
        Map<Integer, MarketList> old = lists;
        layouts = newLayouts;
        lists = newLists;
        server.log("read " + file.getName() + ": " + lists.size() + " lists");
        for (Map.Entry<Session, Map<Integer, int[]>> shown : pages.entrySet()) {
            for (Map.Entry<Integer, int[]> page : shown.getValue().entrySet()) {
                MarketList was = old.get(page.getKey());
                MarketList now = lists.get(page.getKey());
                int last = now == null ? -1 : Math.min(page.getValue()[1], now.rows.size() - 1);
                boolean same = was != null && now != null && was.columns.size() == now.columns.size();
                for (int i = page.getValue()[0]; i <= last; i++) {
                    byte[] cells = cells(now, now.rows.get(i), same && i < was.rows.size() ? was.rows.get(i) : null);
                    if (cells[0] != 0) {
                        changes.add(new Object[] {shown.getKey(), page.getKey(), Integer.valueOf(i), cells});
                        server.log("session " + shown.getKey().id() + ": list " + now.id + " row " + i + " changed");
                    }
                }
            }
        }
        return changes;
    }

    private static Column column(String[] f) {
        Column column = new Column();
        column.index = Integer.parseInt(f[1].trim());
        column.kind = Integer.parseInt(f[2].trim());
        column.text = f[3];
        for (int i = 4; i < f.length; i++) {
            String option = f[i].trim();
            if (option.equals("hidden")) {
                column.hidden = true;
            } else if (option.equals("wide")) {
                column.wide = true;
            } else if (option.startsWith("align=")) {
                column.align = Integer.parseInt(option.substring(6));
            } else if (option.startsWith("colour=")) {
                column.colour = Integer.parseInt(option.substring(7), 16);
            }
        }
        return column;
    }

    private static String[] row(String[] f, List<Column> columns, String where) throws IOException {
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
            int kind = columns.get(i).kind;
            if (kind == 10 || kind == 11) {
                Integer.parseInt(f[i]);
            } else if (kind == 5 && !f[i].matches("[,\\-./0-9:]+")) {
                throw new IOException(where + ": " + f[i] + " is not digits and , - . /");
            }
        }
        return f;
    }
}
