// Stand-in for the Northwind Go server (the real one does not exist): the news service (marker 3)
// and the subscriptions to news lists (marker 1), read from stubs/data/news.txt.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import codec.CacheEntry;
import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * Marker 1: (1,1) int32 215 = list id subscribes to a news list of news.txt, (1,2) releases it; the
 * records of other list ids go on to the service at marker 4 (the other lists), if there is one.
 * The headlines come as (3,2) records, a vidiprinter's later ones as (3,3), one headline a record:
 * int32 3 list id, int32 223 cache id (the story id), int32 211 story id, string 225 headline, date
 * 201, int32 226 ready (0: no story to ask for), for a picture int32 221 its download id, int32 8 its
 * size and int32 236 = 1, blob 6 the icon. No headline at all: one record without 225 (the client
 * shows its "no news" text).
 *
 * (3,1) story: int32 211 story id, int32 223 cache id; or (HeadlineCell.store) u8 11, int32 211 and
 * string 10 the name of a summary. Answer (3,1): int32 211, string 225 headline, date 201, string 1
 * the text, blob 6 the thumbnail. A story the stand-in does not have: a (3,2) record for the cache id
 * asked for without headline.
 *
 * (3,2) My News: per keyword int32 211 and string 4 the keyword, int32 206 the most headlines, dates
 * 202 and 203 the time span. Answer: the newest matching headlines of all lists with list id 0.
 */
public final class NewsService implements Service {

    private static final class Story {
        int id;
        int list;
        long date;
        String icon;
        Set<String> keywords = new HashSet<String>();
        String headline;
        String text;
        String thumbnail;
        int picture = -1;
    }

    private final StubServer server;
    private final File pictures;
    private final Map<Integer, int[]> lists = new HashMap<Integer, int[]>(); // seconds, first
    private final List<Story> stories = new ArrayList<Story>();
    private final Map<String, Story> summaries = new HashMap<String, Story>();
    private Thread ticker; // the vidiprinter's, started by a subscription

    public NewsService(StubServer server) throws IOException {
        this.server = server;
        this.pictures = new File(server.dataDir(), "pictures");
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(new File(server.dataDir(), "news.txt").toPath(),
                StandardCharsets.ISO_8859_1)) {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("list")) {
                lists.put(Integer.valueOf(f[1]), new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            } else if (f[0].equals("story") || f[0].equals("summary")) {
                boolean summary = f[0].equals("summary");
                Story story = new Story();
                story.id = Integer.parseInt(f[summary ? 2 : 1]);
                story.date = start - Long.parseLong(f[3]) * 60000L;
                story.headline = f[summary ? 4 : 6];
                story.text = f[summary ? 5 : 7].replace("\\n", "\n");
                if (summary) {
                    summaries.put(f[1], story);
                    continue;
                }
                story.list = Integer.parseInt(f[2]);
                story.icon = f[4].equals("-") ? null : f[4];
                if (!f[5].equals("-")) {
                    story.keywords.addAll(Arrays.asList(f[5].toLowerCase().split(",")));
                }
                story.thumbnail = f[8].equals("-") ? null : f[8];
                story.picture = f[9].equals("-") ? -1 : Integer.parseInt(f[9]);
                stories.add(story);
            }
        }
        // oldest first: the client puts each headline that comes on top of the ones before
        stories.sort(Comparator.comparingLong((Story s) -> s.date));
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) throws Exception {
        if (marker == 1 && !lists.containsKey(Integer.valueOf(Records.integer(record, 215, -1)))) {
            Service others = server.service(4); // the other lists' service, if there is one
            if (others != null) {
                others.handle(session, record, marker, tag);
            }
        } else if (marker == 1) {
            subscription(session, Records.integer(record, 215, -1), tag == 1);
        } else if (tag == 1) {
            String name = Records.string(record, 10);
            story(session, name != null ? summaries.get(name) : find(Records.integer(record, 211, -1)),
                    Records.integer(record, 223, 0));
        } else if (tag == 2) {
            myNews(session, record);
        }
    }

    private Story find(int id) {
        for (Story story : stories) {
            if (story.id == id) {
                return story;
            }
        }
        return null;
    }

    private List<Story> list(int id) {
        List<Story> list = new ArrayList<Story>();
        for (Story story : stories) {
            if (story.list == id) {
                list.add(story);
            }
        }
        return list;
    }

    private synchronized void subscription(Session session, int id, boolean subscribe) throws IOException {
        int[] live = lists.get(Integer.valueOf(id));
        if (ticker == null || !ticker.isAlive()) {
            ticker = new Thread(this::vidiprinter, "stub-vidiprinter");
            ticker.setDaemon(true);
            ticker.start();
        }
        if (subscribe) {
            List<Story> list = list(id);
            int count = live[0] > 0 ? Math.min(live[1], list.size()) : list.size();
            session.put("news.list", Integer.valueOf(id));
            session.put("news.sent", Integer.valueOf(count));
            session.put("news.due", Long.valueOf(System.currentTimeMillis() + live[0] * 1000L));
            send(session, list.subList(0, count), id, 2);
        } else if (Integer.valueOf(id).equals(session.get("news.list"))) {
            session.put("news.list", null);
        }
    }

    /** Every second: the next headline of each subscribed vidiprinter that is due; ends with the last session. */
    private void vidiprinter() {
        while (!server.loggedInSessions().isEmpty()) {
            try {
                Thread.sleep(1000);
                for (Session session : server.loggedInSessions()) {
                    Integer id = (Integer) session.get("news.list");
                    int[] live = id == null ? null : lists.get(id);
                    if (live == null || live[0] == 0
                            || System.currentTimeMillis() < ((Long) session.get("news.due")).longValue()) {
                        continue;
                    }
                    List<Story> list = list(id.intValue());
                    int sent = ((Integer) session.get("news.sent")).intValue();
                    if (sent < list.size()) {
                        session.put("news.sent", Integer.valueOf(sent + 1));
                        session.put("news.due", Long.valueOf(System.currentTimeMillis() + live[0] * 1000L));
                        send(session, list.subList(sent, sent + 1), id.intValue(), 3);
                    }
                }
            } catch (Exception e) {
                server.log("vidiprinter: " + e);
            }
        }
    }

    /** The headlines as records of the given list id and tag; none: one record without headline. */
    private void send(Session session, List<Story> headlines, int list, int tag) throws IOException {
        if (headlines.isEmpty()) {
            RecordBuffer r = session.record();
            r.add(Records.INT32, (short) 3, Integer.valueOf(list));
            session.send(r, 3, tag);
        }
        Service downloads = server.service(5);
        for (Story story : headlines) {
            RecordBuffer r = session.record();
            r.add(Records.INT32, (short) 3, Integer.valueOf(list));
            r.add(Records.INT32, (short) 223, Integer.valueOf(story.id));
            r.add(Records.INT32, (short) 211, Integer.valueOf(story.id));
            r.add(Records.STRING, (short) 225, Records.text(story.headline));
            r.add(Records.DATE, (short) 201, new Date(story.date));
            r.add(Records.INT32, (short) 226, Integer.valueOf(story.text.equals("-") ? 0 : 1));
            if (story.picture >= 0) {
                File file = downloads instanceof DownloadService ? ((DownloadService) downloads).file(1, story.picture) : null;
                r.add(Records.INT32, (short) 221, Integer.valueOf(story.picture));
                r.add(Records.INT32, (short) 8, Integer.valueOf(file == null ? 0 : (int) file.length()));
                r.add(Records.INT32, (short) 236, Integer.valueOf(1));
            }
            if (story.icon != null) {
                r.add(Records.BLOB, (short) 6, Files.readAllBytes(new File(pictures, story.icon).toPath()));
            }
            session.send(r, 3, tag);
        }
    }

    private void story(Session session, Story story, int cacheId) throws IOException {
        RecordBuffer r = session.record();
        if (story == null || story.text.equals("-") || story.text.equals("?")) {
            Object list = session.get("news.list");
            r.add(Records.INT32, (short) 3, list == null ? Integer.valueOf(0) : (Integer) list);
            r.add(Records.INT32, (short) 223, Integer.valueOf(cacheId));
            session.send(r, 3, 2);
            server.log("session " + session.id() + ": no story for cache id " + cacheId);
            return;
        }
        r.add(Records.INT32, (short) 211, Integer.valueOf(story.id));
        r.add(Records.STRING, (short) 225, Records.text(story.headline));
        r.add(Records.DATE, (short) 201, new Date(story.date));
        r.add(Records.STRING, (short) 1, Records.text(story.text));
        if (story.thumbnail != null) {
            r.add(Records.BLOB, (short) 6, Files.readAllBytes(new File(pictures, story.thumbnail).toPath()));
        }
        session.send(r, 3, 1);
    }

    private void myNews(Session session, TaggedRecord record) throws IOException {
        Set<String> wanted = new HashSet<String>();
        CacheEntry entry = new CacheEntry();
        Object keyword;
        while ((keyword = record.getValue(1, 4, entry)) != null) {
            wanted.add(new String((char[]) keyword).toLowerCase());
        }
        Date from = (Date) record.getValue(3, 202, null);
        Date to = (Date) record.getValue(3, 203, null);
        int most = Records.integer(record, 206, 15);
        List<Story> found = new ArrayList<Story>();
        for (int i = stories.size(); --i >= 0; ) { // newest first, up to the count asked for
            Story story = stories.get(i);
            if (found.size() < most && !Collections.disjoint(wanted, story.keywords)
                    && (from == null || story.date >= from.getTime()) && (to == null || story.date <= to.getTime())) {
                found.add(0, story);
            }
        }
        session.put("news.list", Integer.valueOf(0));
        send(session, found, 0, 2);
        server.log("session " + session.id() + ": My News " + wanted + ": " + found.size() + " headlines");
    }
}
