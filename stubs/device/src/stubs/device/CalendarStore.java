// Stand-in for the phone's calendar store and calendar app: CalendarContract calendars, events and instances in an in-memory SQLite database.
package stubs.device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The device calendar: one local account with a work calendar and two of today's events. Calendars
 * and events are read and written through the content resolver (reads need READ_CALENDAR, writes
 * WRITE_CALENDAR); instances are the events overlapping the begin and end of the query's URI
 * (recurrence rules are not expanded). {@link #save} is the calendar app that an "add event"
 * intent opens: it saves the event into the first visible calendar.
 */
public class CalendarStore extends ContentProvider {
    static final String ACCOUNT = "indoorsuser@example.com";

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        URIS.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        URIS.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                        + " account_name TEXT, account_type TEXT, calendar_color INTEGER, visible INTEGER NOT NULL DEFAULT 1)");
                d.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
                        + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " allDay INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE VIEW EventsView AS SELECT Events.*, calendar_color, calendar_displayName, account_name, account_type,"
                        + " visible FROM Events JOIN Calendars ON Calendars._id = calendar_id WHERE deleted = 0");
                d.execSQL("CREATE VIEW Instances AS SELECT *, _id AS event_id, dtstart AS \"begin\", dtend AS \"end\" FROM EventsView");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        }.getWritableDatabase();
        long work = db.insert("Calendars", null, calendar("Work", 0xFF1E88E5));
        db.insert("Events", null, event(work, "Team meeting", "Room 1.02", today(10, 0), today(11, 0)));
        db.insert("Events", null, event(work, "Project review", "Room 2.04", today(14, 0), today(15, 30)));
        return true;
    }

    private static ContentValues calendar(String name, int color) {
        ContentValues v = new ContentValues();
        v.put(Calendars.NAME, name);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.ACCOUNT_NAME, ACCOUNT);
        v.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(Calendars.CALENDAR_COLOR, color);
        return v;
    }

    private static ContentValues event(long calendarId, String title, String location, long start, long end) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, location);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return v;
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The table (write) or view (read) that uri names. */
    private static String table(Uri uri, boolean write) {
        int match = URIS.match(uri);
        if (match == CALENDARS || match == CALENDAR_ID) return "Calendars";
        if (match == EVENTS || match == EVENT_ID) return write ? "Events" : "EventsView";
        if (match == INSTANCES && !write) return "Instances";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** selection narrowed to uri's id (an item URI) or to the instances' time range, with its arguments in front. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs, String[] sql) {
        String extra = null;
        String[] front = new String[0];
        int match = URIS.match(uri);
        if (match == CALENDAR_ID || match == EVENT_ID) {
            extra = "_id = ?";
            front = new String[]{uri.getLastPathSegment()};
        } else if (match == INSTANCES) {
            extra = "\"begin\" <= ? AND \"end\" >= ?";
            front = new String[]{uri.getPathSegments().get(3), uri.getPathSegments().get(2)};
        }
        sql[0] = extra == null ? selection : selection == null || selection.isEmpty() ? extra : extra + " AND (" + selection + ")";
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        String[] all = new String[front.length + args.length];
        System.arraycopy(front, 0, all, 0, front.length);
        System.arraycopy(args, 0, all, front.length, args.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CALENDAR, "reading the calendar");
        String[] sql = new String[1];
        String[] args = where(uri, selection, selectionArgs, sql);
        Cursor c = db.query(table(uri, false), projection, sql[0], args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR, "writing the calendar");
        return add(uri, values);
    }

    private Uri add(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri, true), null, values);
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR, "writing the calendar");
        String[] sql = new String[1];
        String[] args = where(uri, selection, selectionArgs, sql);
        int n = db.update(table(uri, true), values, sql[0], args);
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR, "writing the calendar");
        String[] sql = new String[1];
        String[] args = where(uri, selection, selectionArgs, sql);
        int n = db.delete(table(uri, true), sql[0], args);
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        int match = URIS.match(uri);
        return match == EVENT_ID ? "vnd.android.cursor.item/event" : match == EVENTS ? "vnd.android.cursor.dir/event" : null;
    }

    /**
     * The calendar app: an ACTION_INSERT intent for the events saves its event (the extras that the
     * editor would show) into the first visible calendar, as the user's "Save" would. Returns a
     * line that says what was saved, or null when intent is not for it.
     */
    String save(Intent intent) {
        if (!Intent.ACTION_INSERT.equals(intent.getAction()) || !Events.CONTENT_URI.equals(intent.getData())) return null;
        Long calendarId = null;
        try (Cursor c = db.query("Calendars", new String[]{"_id"}, "visible = ?", new String[]{"1"}, null, null, "_id", "1")) {
            if (c.moveToFirst()) calendarId = c.getLong(0);
        }
        if (calendarId == null) return "nothing: no calendar on the phone";
        long begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, System.currentTimeMillis());
        long end = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + 3600_000L);
        boolean allDay = intent.getBooleanExtra(Events.ALL_DAY, false);
        // with no title in the intent the editor's title field stays empty, and the event is saved so
        String title = intent.getStringExtra(Events.TITLE);
        ContentValues v = event(calendarId, title == null ? "" : title, intent.getStringExtra(Events.EVENT_LOCATION), begin, end);
        v.put(Events.DESCRIPTION, intent.getStringExtra(Events.DESCRIPTION));
        v.put(Events.AVAILABILITY, intent.getIntExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY));
        if (allDay) {
            // all-day events are stored from midnight UTC of their first day to midnight UTC after their last
            long first = utcDay(begin);
            v.put(Events.ALL_DAY, 1);
            v.put(Events.EVENT_TIMEZONE, "UTC");
            v.put(Events.DTSTART, first);
            v.put(Events.DTEND, Math.max(utcDay(end), first + 86_400_000L));
        }
        Uri uri = add(Events.CONTENT_URI, v);
        return "event " + ContentUris.parseId(uri) + " \"" + v.getAsString(Events.TITLE) + "\" at " + v.getAsString(Events.EVENT_LOCATION);
    }

    /** Midnight UTC of the local date of time. */
    private static long utcDay(long time) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(time);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }
}
