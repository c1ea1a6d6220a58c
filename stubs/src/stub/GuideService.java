// Stand-in for the Northwind Go server (the real one does not exist): the TV guide, service 6
// (core.ScreenHost on the client), with its listings made from stubs/data/guide.txt.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * Requests (6,tag): 1 guide page: key 1 channel number (0 the first channel) or key 2 top row,
 * 3 rows, 4 minutes shown, 5 day (0 today, up to 7), 6 minute of the day (without key 2: today
 * from the current half hour); 2 programme details and 3 record: key 2 row, 7 programme id;
 * 4 programme search: 8 name, 9 channel name or number, 10 date, 6 minute of the day (all but 8
 * optional; the time matches programmes on air then), 3 rows, 11 offset; 5 guide help page;
 * 6 programme search help page.
 *
 * Replies (6,tag): 1 guide page: 1 top row, 20 day, 19 minute, 32 weekday (0 Sunday), 22 day
 * label, 29 and 28 title lines, then per channel a nested 26 (1 row, 2 "number name", then per
 * programme in the time shown a nested 3: 4 id, 5 start and 6 end in minutes of the day, 7 title);
 * 2 search results: 48 total, 42 offset, per result a nested 49 (1 row, 2 "weekday number", one
 * nested 3 as above); 3 programme: 33 details, 34 phone number if it has one, and for a recording
 * 27 the answer (with 23 code 3 when it is refused because the programme has ended); 4 refusal:
 * 27 text, 23 code (1 no such channel, 2 no such programme);
 * 6 guide help and 7 programme search help: 33 text. (The client also takes 5, a reply with text
 * 27, which this stand-in has no use for.)
 *
 * A programme id is (epoch day * 48 + start / 30) * 100 + row. Recordings are kept per session.
 */
public final class GuideService implements Service {

    public static final int GUIDE = 1;
    public static final int DETAILS = 2;
    public static final int RECORD = 3;
    public static final int SEARCH = 4;
    public static final int GUIDE_HELP = 5;
    public static final int SEARCH_HELP = 6;

    public static final int PAGE = 1;
    public static final int RESULTS = 2;
    public static final int PROGRAMME = 3;
    public static final int REFUSED = 4;
    public static final int GUIDE_HELP_PAGE = 6;
    public static final int SEARCH_HELP_PAGE = 7;

    public static final int NO_CHANNEL = 1;
    public static final int NO_PROGRAMME = 2;
    public static final int ENDED = 3;

    /** The last day the guide offers, counted from today (the phone allows up to 7). */
    public static final int DAYS = 7;

    private final StubServer server;
    private final List<Channel> channels = new ArrayList<Channel>();
    private String guideHelp = "";
    private String searchHelp = "";
    private volatile Clock clock = Clock.systemDefaultZone();

    public GuideService(StubServer server) throws IOException {
        this.server = server;
        load(new File(server.dataDir(), "guide.txt"));
    }

    /** The clock the listings and the ended-programme check go by (tests set a fixed one). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    // ---- the data file ----

    static final class Programme {
        final int start;
        int end = 1440;
        final String title;
        final String details;
        final String phone;

        Programme(int start, String title, String details, String phone) {
            this.start = start;
            this.title = title;
            this.details = details;
            this.phone = phone;
        }
    }

    static final class Channel {
        final int number;
        final String name;
        // per day of the week (0 Monday .. 6 Sunday), the programmes of that day in order
        @SuppressWarnings("unchecked")
        final List<Programme>[] days = new List[7];

        Channel(int number, String name) {
            this.number = number;
            this.name = name;
        }

        String label() {
            return number + " " + name;
        }
    }

    private void load(File file) throws IOException {
        Channel channel = null;
        List<Programme> block = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = file + ":" + lineNo + ": ";
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("help") && words.length == 3) {
                String text = words[2].replace("\\n", "\n");
                if (words[1].equals("guide")) {
                    guideHelp = text;
                } else {
                    searchHelp = text;
                }
            } else if (words[0].equals("channel") && words.length == 3) {
                channel = new Channel(Integer.parseInt(words[1]), words[2]);
                channels.add(channel);
                block = null;
            } else if (words[0].equals("days") && channel != null && words.length >= 2) {
                block = new ArrayList<Programme>();
                for (int day : days(line.substring(4).trim(), where)) {
                    channel.days[day] = block;
                }
            } else if (line.matches("\\d\\d:[03]0\\s.*") && block != null) {
                String[] parts = line.substring(5).split("\\|", -1);
                int start = Integer.parseInt(line.substring(0, 2)) * 60 + Integer.parseInt(line.substring(3, 5));
                Programme programme = new Programme(start, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "",
                        parts.length > 2 && !parts[2].trim().isEmpty() ? parts[2].trim() : null);
                if (start >= 1440 || (!block.isEmpty() && block.get(block.size() - 1).start >= start)) {
                    throw new IOException(where + "programmes must start in order within the day");
                }
                if (!block.isEmpty()) {
                    block.get(block.size() - 1).end = start;
                }
                block.add(programme);
            } else {
                throw new IOException(where + "not a help, channel, days or HH:MM programme line");
            }
        }
    }

    private static final String[] WEEKDAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private static List<Integer> days(String spec, String where) throws IOException {
        List<Integer> days = new ArrayList<Integer>();
        for (String part : spec.toLowerCase(Locale.ROOT).split(",")) {
            part = part.trim();
            if (part.equals("all")) {
                part = "mon-sun";
            }
            String[] range = part.split("-");
            int from = weekday(range[0], where);
            int to = weekday(range[range.length - 1], where);
            for (int day = from; ; day = (day + 1) % 7) {
                days.add(day);
                if (day == to) {
                    break;
                }
            }
        }
        return days;
    }

    private static int weekday(String name, String where) throws IOException {
        for (int i = 0; i < WEEKDAYS.length; i++) {
            if (WEEKDAYS[i].equals(name.trim())) {
                return i;
            }
        }
        throw new IOException(where + "unknown day " + name);
    }

    // ---- the listings relative to today ----

    private LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    private ZoneId zone() {
        return clock.getZone();
    }

    /** The programmes of a channel on a date (empty when the data file gives that day none). */
    private static List<Programme> listing(Channel channel, LocalDate date) {
        List<Programme> list = channel.days[date.getDayOfWeek().getValue() - 1];
        return list == null ? new ArrayList<Programme>() : list;
    }

    private static int id(LocalDate date, Programme programme, int row) {
        return (int) ((date.toEpochDay() * 48 + programme.start / 30) * 100 + row);
    }

    private boolean ended(LocalDate date, Programme programme) {
        return !date.atStartOfDay().plusMinutes(programme.end).isAfter(now());
    }

    /** As the phone writes times: 615 is "10.15am", 0 "12.00am". */
    private static String time(int minutes) {
        int hour = minutes / 60 % 12;
        return String.format("%d.%02d%s", hour == 0 ? 12 : hour, minutes % 60, minutes % 1440 < 720 ? "am" : "pm");
    }

    // ---- requests ----

    public void handle(Session session, TaggedRecord record, int marker, int tag) {
        switch (tag) {
            case GUIDE:
                guide(session, record, marker);
                break;
            case DETAILS:
            case RECORD:
                programme(session, record, marker, tag == RECORD);
                break;
            case SEARCH:
                search(session, record, marker);
                break;
            case GUIDE_HELP:
            case SEARCH_HELP:
                RecordBuffer reply = session.record();
                reply.add(Records.STRING, (short) 33, Records.text(tag == GUIDE_HELP ? guideHelp : searchHelp));
                session.send(reply, marker, tag == GUIDE_HELP ? GUIDE_HELP_PAGE : SEARCH_HELP_PAGE);
                break;
            default:
                server.log("session " + session.id() + ": unexpected guide record tag " + tag);
        }
    }

    private void refuse(Session session, int marker, String text, int code) {
        RecordBuffer reply = session.record();
        reply.add(Records.STRING, (short) 27, Records.text(text));
        reply.add(Records.INT16, (short) 23, Integer.valueOf(code));
        session.send(reply, marker, REFUSED);
        server.log("session " + session.id() + ": guide request refused: " + text);
    }

    private void guide(Session session, TaggedRecord record, int marker) {
        int rows = Math.max(1, Records.integer(record, 3, 1));
        int span = Math.max(30, Records.integer(record, 4, 30));
        int top;
        int day;
        int minute;
        int number = Records.integer(record, 1, -1);
        if (number >= 0) {
            top = -1;
            for (int row = 0; row < channels.size(); row++) {
                if (number == 0 && row == 0 || channels.get(row).number == number) {
                    top = row;
                    break;
                }
            }
            if (top < 0) {
                refuse(session, marker, "The Channel number you have entered is not valid. "
                        + "Please retry with a valid channel number", NO_CHANNEL);
                return;
            }
            day = 0;
            minute = now().getHour() * 60 + now().getMinute() / 30 * 30;
        } else {
            top = Records.integer(record, 2, 0);
            // Above the first page the guide wraps round to the last one; below the last, to the first.
            if (top < 0) {
                top = top + rows <= 0 ? Math.max(0, channels.size() - rows) : 0;
            } else if (top >= channels.size()) {
                top = 0;
            }
            day = Math.min(DAYS, Math.max(0, Records.integer(record, 5, 0)));
            minute = Math.min(1410, Math.max(0, Records.integer(record, 6, 0))) / 30 * 30;
        }
        LocalDate date = now().toLocalDate().plusDays(day);
        RecordBuffer reply = session.record();
        reply.add(Records.INT32, (short) 1, Integer.valueOf(top));
        reply.add(Records.INT16, (short) 20, Integer.valueOf(day));
        reply.add(Records.INT16, (short) 19, Integer.valueOf(minute));
        reply.add(Records.INT16, (short) 32, Integer.valueOf(date.getDayOfWeek().getValue() % 7));
        reply.add(Records.STRING, (short) 22, Records.text(day == 0 ? "Today"
                : date.format(DateTimeFormatter.ofPattern("EEE d", Locale.UK))));
        reply.add(Records.STRING, (short) 29, Records.text("Northwind TV Guide"));
        reply.add(Records.STRING, (short) 28, Records.text(date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK))));
        for (int row = top; row < channels.size() && row < top + rows; row++) {
            Channel channel = channels.get(row);
            List<RecordBuffer> shown = new ArrayList<RecordBuffer>();
            for (Programme programme : listing(channel, date)) {
                if (programme.end > minute && programme.start < minute + span) {
                    shown.add(entry(date, programme, row));
                }
            }
            RecordBuffer entry = new RecordBuffer(null, 2 + shown.size());
            entry.add(Records.INT32, (short) 1, Integer.valueOf(row));
            entry.add(Records.STRING, (short) 2, Records.text(channel.label()));
            for (RecordBuffer programme : shown) {
                entry.add(Records.NESTED, (short) 3, programme);
            }
            reply.add(Records.NESTED, (short) 26, entry);
        }
        session.send(reply, marker, PAGE);
    }

    private static RecordBuffer entry(LocalDate date, Programme programme, int row) {
        RecordBuffer entry = new RecordBuffer(null, 4);
        entry.add(Records.INT32, (short) 4, Integer.valueOf(id(date, programme, row)));
        entry.add(Records.INT16, (short) 5, Integer.valueOf(programme.start));
        entry.add(Records.INT16, (short) 6, Integer.valueOf(programme.end));
        entry.add(Records.STRING, (short) 7, Records.text(programme.title));
        return entry;
    }

    private void programme(Session session, TaggedRecord record, int marker, boolean recording) {
        int id = Records.integer(record, 7, -1);
        int row = id % 100;
        int half = id / 100;
        LocalDate date = LocalDate.ofEpochDay(half / 48);
        Programme programme = null;
        if (id >= 0 && row < channels.size()) {
            for (Programme p : listing(channels.get(row), date)) {
                if (p.start == half % 48 * 30) {
                    programme = p;
                }
            }
        }
        if (programme == null) {
            refuse(session, marker, "No information for this programme", NO_PROGRAMME);
            return;
        }
        Channel channel = channels.get(row);
        String when = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.UK) + " "
                + date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.UK)) + ", "
                + time(programme.start) + " - " + time(programme.end);
        RecordBuffer reply = session.record();
        if (recording) {
            String answer;
            if (ended(date, programme)) {
                answer = programme.title + " has already ended, so it can no longer be recorded.";
                reply.add(Records.INT16, (short) 23, Integer.valueOf(ENDED));
            } else {
                @SuppressWarnings("unchecked")
                Set<Integer> recordings = (Set<Integer>) session.get("guide.recordings");
                if (recordings == null) {
                    recordings = new HashSet<Integer>();
                    session.put("guide.recordings", recordings);
                }
                answer = recordings.add(Integer.valueOf(id))
                        ? "Your Northwind box will record " + programme.title + " on " + channel.label() + ", " + when + "."
                        : programme.title + " is already set to record.";
            }
            reply.add(Records.STRING, (short) 27, Records.text(answer));
            server.log("session " + session.id() + ": remote record of " + programme.title + " on " + channel.label() + ", " + when + ": " + answer);
        }
        reply.add(Records.STRING, (short) 33, Records.text(channel.label() + ", " + when + "\n" + programme.details));
        if (programme.phone != null) {
            reply.add(Records.STRING, (short) 34, Records.text(programme.phone));
        }
        session.send(reply, marker, PROGRAMME);
    }

    private void search(Session session, TaggedRecord record, int marker) {
        String name = lower(Records.string(record, 8));
        String channelName = lower(Records.string(record, 9));
        Date date = (Date) record.getValue(3, 10, null);
        LocalDate on = date == null ? null : date.toInstant().atZone(zone()).toLocalDate();
        int minute = Records.integer(record, 6, -1);
        int rows = Math.max(1, Records.integer(record, 3, 1));
        LocalDate today = now().toLocalDate();
        // Matches in the order shown: by day, start time, then channel.
        List<Match> found = new ArrayList<Match>();
        for (int day = 0; day <= DAYS; day++) {
            LocalDate d = today.plusDays(day);
            if (on != null && !on.equals(d)) {
                continue;
            }
            int first = found.size();
            for (int row = 0; row < channels.size(); row++) {
                Channel channel = channels.get(row);
                if (!lower(channel.label()).contains(channelName)) {
                    continue;
                }
                for (Programme p : listing(channel, d)) {
                    if (lower(p.title).contains(name) && (minute < 0 || p.start <= minute && minute < p.end)) {
                        found.add(new Match(d, p, row));
                    }
                }
            }
            found.subList(first, found.size()).sort((a, b) -> a.programme.start - b.programme.start);
        }
        // The offset stays within the results: past the last page it is the last page.
        int offset = Math.max(0, Math.min(Records.integer(record, 11, 0), (found.size() - 1) / rows * rows));
        RecordBuffer reply = session.record();
        reply.add(Records.INT32, (short) 48, Integer.valueOf(found.size()));
        reply.add(Records.INT32, (short) 42, Integer.valueOf(offset));
        for (Match match : found.subList(Math.min(offset, found.size()), Math.min(offset + rows, found.size()))) {
            RecordBuffer entry = new RecordBuffer(null, 3);
            entry.add(Records.INT32, (short) 1, Integer.valueOf(match.row));
            entry.add(Records.STRING, (short) 2, Records.text(match.day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.UK)
                    + " " + channels.get(match.row).number));
            entry.add(Records.NESTED, (short) 3, entry(match.day, match.programme, match.row));
            reply.add(Records.NESTED, (short) 49, entry);
        }
        session.send(reply, marker, RESULTS);
        server.log("session " + session.id() + ": programme search for \"" + name + "\": " + found.size() + " found");
    }

    private record Match(LocalDate day, Programme programme, int row) {
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
