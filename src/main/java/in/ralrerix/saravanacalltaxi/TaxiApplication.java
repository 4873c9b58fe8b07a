/*
 * Collects stateless helpers that the screens create with new, plus a few static fields every
 * instance shares: the server and maps URLs, tuning values, the single progress dialog and the
 * foreground flag. The date helpers all go through parseDateTime, so the difference and comparison
 * methods accept the same stored forms and treat unreadable text as the epoch. Zone and boundary
 * checks read polygon text from PreferenceStore.getValue and test it with PolyUtil, and tariff
 * lookups read the stored tariff JSON.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: progress dialog, dates and times, amounts, zones and boundaries,
 * local broadcasts. Made with new wherever needed; the Application class is App.
 */
public class TaxiApplication {
    /** Set by App.onCreate from res/values/settings.xml. */
    public static String serverUrl;
    public static String mapsApiBase;

    /**
     * Wait in minutes between two OTPs when the setting minPeriodsBetweenOTPs (also minutes) is
     * empty. Callers compare it, times 60, with getSecondsDifference.
     */
    public static int waitMinutes = 1;

    /** "lat,lng" the map moves to when there is no GPS fix. */
    public static String defaultLatLng = "10.8050,78.6856";

    /**
     * Lowest and highest speed, in metres per second, accepted between two vehicle positions
     * while tracking; other positions are dropped.
     */
    public static double minTrackingSpeed = 0;
    public static double maxTrackingSpeed = 50;

    /** One dialog for the app, so a helper made later can hide what another one showed. */
    static ProgressDialog progressDialog;

    /** True while a screen of the app is in the foreground. */
    static boolean activityVisible;

    public static void activate() {
        activityVisible = true;
    }

    public static void deactivate() {
        activityVisible = false;
    }

    /**
     * Drops a progress dialog left by a screen that no longer shows it.
     */
    public void initialize() {
        // A dialog that is no longer showing is forgotten, which frees the reference to the screen
        // it was made on; a dialog still showing is kept.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = null;
        }
    }

    /**
     * Shows the spinner dialog on context, replacing one still showing.
     */
    public void showProgress(Context context, boolean cancelable) {
        // Hiding first means a new dialog never leaves an older one stuck on screen with no
        // reference left to dismiss it.
        hideProgress(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void hideProgress(Context context) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so the next show starts fresh.
        progressDialog = null;
    }

    /**
     * The string resource named like message (server messages are such codes), else message
     * itself.
     */
    public String getLocalizedString(Context context, String message) {
        // getIdentifier gives 0 when no string resource has that name, so unknown server text is
        // shown unchanged.
        int id = context.getResources().getIdentifier(message, "string", context.getPackageName());
        return id == 0 ? message : context.getString(id);
    }

    /**
     * amount rounded to decimals places with Indian digit grouping (12,34,567.50), after "₹ "
     * when withSymbol. locale is "in" at every call. Text that is no number comes back as it is.
     */
    public String formatCurrency(String amount, String locale, boolean withSymbol, int decimals) {
        String digits;
        try {
            // Rounds half up to the given places: "1234567.5" with 2 places yields "1234567.50",
            // which the steps below turn into "12,34,567.50". The locale argument is never read.
            digits = new BigDecimal(amount.trim()).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return amount;
        }
        String sign = "";
        // The sign is taken off so that grouping works on digits only; "-1500" with 0 places ends
        // as "-1,500".
        if (digits.startsWith("-")) {
            sign = "-";
            digits = digits.substring(1);
        }
        String fraction = "";
        int point = digits.indexOf('.');
        if (point >= 0) {
            fraction = digits.substring(point);
            digits = digits.substring(0, point);
        }
        // the last three digits, then groups of two
        String grouped = digits.length() > 3 ? digits.substring(digits.length() - 3) : digits;
        digits = digits.length() > 3 ? digits.substring(0, digits.length() - 3) : "";
        // Tracing "1234567": grouped starts as "567", then takes "34" and then "12" from the
        // right, two digits at a time.
        while (digits.length() > 0) {
            int start = Math.max(0, digits.length() - 2);
            grouped = digits.substring(start) + "," + grouped;
            digits = digits.substring(0, start);
        }
        return (withSymbol ? "₹ " : "") + sign + grouped + fraction;
    }

    /**
     * Whole minutes as "45 Min", "2 Hrs" or "2 Hrs 30 Min".
     */
    public static String formatMinutes(int minutes) {
        // Integer division: 150 gives 2 hours with 30 left over, "2 Hrs 30 Min"; 0 gives "0 Min".
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours == 0) {
            return rest + " Min";
        }
        return rest == 0 ? hours + " Hrs" : hours + " Hrs " + rest + " Min";
    }

    /**
     * "closed" → "Closed"; each space-separated word gets a capital first letter.
     */
    public static String toTitleCase(String text) {
        StringBuilder titleCase = new StringBuilder();
        // The text is lowered first, so "NEW TRIP" becomes "New Trip". A run of spaces splits into
        // empty words, each of which still adds its separating space, so inner spacing is kept;
        // trailing spaces are dropped by split.
        for (String word : text.toLowerCase(Locale.ENGLISH).split(" ")) {
            if (titleCase.length() > 0) {
                titleCase.append(" ");
            }
            if (word.length() > 0) {
                titleCase.append(word.substring(0, 1).toUpperCase(Locale.ENGLISH)).append(word.substring(1));
            }
        }
        return titleCase.toString();
    }

    public static Typeface loadBaaminiFont(Context context) {
        // A new Typeface is made from the asset on every call.
        return Typeface.createFromAsset(context.getAssets(), "fonts/baamini.ttf");
    }

    /**
     * Reads the date-time forms the app keeps: "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" and
     * Date.toString() ("EEE MMM dd HH:mm:ss zzz yyyy", written in this device's zone, so the
     * zone name is skipped). Anything else, "" included, counts as 1970/01/01.
     */
    static Date parseDateTime(String dateTime) {
        // Splitting on runs of spaces makes Date.toString() text exactly six parts (weekday,
        // month, day, time, zone, year), while the slash forms make two, so the part count picks
        // the parser.
        String[] parts = dateTime.trim().split(" +");
        try {
            if (parts.length == 6) {
                // Weekday and zone name are dropped, and the rest is read in the device's default
                // zone. A failure here returns the epoch at once, without trying the slash forms.
                return new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH).parse(parts[1] + " " + parts[2] + " " + parts[3] + " " + parts[5]);
            }
        } catch (ParseException e) {
            return new Date(0);
        }
        // The longer form is tried first because the shorter pattern would also accept text with
        // seconds and silently drop them, as parse reads only as far as it needs.
        for (String pattern : new String[]{"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(dateTime.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return new Date(0);
    }

    /**
     * Seconds from "from" to "to" as a whole number; its absolute value when absolute.
     */
    public static String getSecondsDifference(String from, String to, boolean absolute) {
        // Dividing milliseconds by 1000 truncates toward zero. From 10:00:00 to 10:01:30 on the
        // same day gives "90", and the other way round "-90" unless absolute.
        long seconds = (parseDateTime(to).getTime() - parseDateTime(from).getTime()) / 1000;
        return String.valueOf(absolute ? Math.abs(seconds) : seconds);
    }

    /**
     * Whole minutes from "from" to "to" (negative when "to" is earlier). format is "DT" or "DB"
     * at the calls; both forms are read either way.
     */
    public static String getMinutesDifference(String from, String to, String format) {
        // format is not read. The division truncates toward zero, so 90 seconds gives "1" and
        // minus 90 seconds gives "-1".
        return String.valueOf((parseDateTime(to).getTime() - parseDateTime(from).getTime()) / (60 * 1000));
    }

    /**
     * 1 when dateTime ("yyyy/MM/dd HH:mm", 24-hour clock: format "db", hourClock 24) is later
     * than compareWith, 0 when equal, -1 when earlier. An empty compareWith means now.
     */
    public int compareTime(String dateTime, String format, int hourClock, String compareWith) {
        Date time = parseDateTime(dateTime);
        // format and hourClock are not read. Equality is to the millisecond, and the stored forms
        // hold no milliseconds, so identical text compares as 0.
        Date other = compareWith.equals("") ? new Date() : parseDateTime(compareWith);
        return time.after(other) ? 1 : (time.equals(other) ? 0 : -1);
    }

    /**
     * Month abbreviation → two-digit number, "Jan" → "01".
     */
    public Map<String, String> getMonthNumbers() {
        // Insertion order is kept, so iteration runs from Jan to Dec; index 0 of the names is
        // skipped.
        Map<String, String> monthNumbers = new LinkedHashMap<>();
        String[] monthNames = getMonthNames();
        for (int month = 1; month <= 12; month++) {
            monthNumbers.put(monthNames[month], (month < 10 ? "0" : "") + month);
        }
        return monthNumbers;
    }

    /**
     * English month abbreviations at index 1 to 12, so "Mar 5, 1990" built from them parses as a
     * date; index 0 is "".
     */
    public String[] getMonthNames() {
        return new String[]{"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    }

    /**
     * A random 5-digit OTP.
     */
    public int generateRandomId() {
        // nextInt(90000) gives 0 to 89999, so the result is always 10000 to 99999: five digits
        // with no leading zero.
        return 10000 + new Random().nextInt(90000);
    }

    public boolean arrayContains(String[] array, String value) {
        for (String item : array) {
            // equals is called on each item, so a null value gives false.
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first element of a distance-matrix reply as {km, minutes}, from distance.value
     * (metres) and duration.value (seconds); {"", ""} when that element has no route.
     */
    public String[] parseDistanceMatrix(JSONObject response) {
        try {
            // Only the first row and its first element are read; any missing piece throws
            // JSONException and gives the empty pair.
            JSONObject element = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
            if (element.getString("status").equals("OK")) {
                // Double division: 12500 m and 1530 s give "12.5" and "25.5"; whole values still
                // keep ".0", as in "12.0".
                double km = element.getJSONObject("distance").getDouble("value") / 1000;
                double minutes = element.getJSONObject("duration").getDouble("value") / 60;
                return new String[]{String.valueOf(km), String.valueOf(minutes)};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[]{"", ""};
    }

    /**
     * The stored tariff settings (pref "all_tariff_settings"); empty when none are stored.
     */
    public JSONObject getTariffSettings(Context context) {
        try {
            // getPreferences ignores its argument, so the file of the context given here is read;
            // absent text "" fails to parse and gives an empty object.
            return new JSONObject(new PreferenceStore(context).getPreferences(context).getString("all_tariff_settings", ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * "nit" when the time of dateTime lies in the tariff setting nit_shift_timing ("22:00-06:00":
     * from 22:00 up to but not including 06:00), else "day".
     */
    public String getShiftType(String dateTime, Context context) {
        String nightShift = getTariffSettings(context).optString("nit_shift_timing", "");
        // With no setting, "".split gives one part, so the shift is "day".
        String[] nightTimes = nightShift.split("-");
        if (nightTimes.length != 2) {
            return "day";
        }
        Date date = parseDateTime(dateTime);
        // Minute of the day in the device's zone, hours times 60 plus minutes: 23:30 gives 1410.
        int time = Integer.parseInt(new SimpleDateFormat("HH", Locale.ENGLISH).format(date)) * 60
                + Integer.parseInt(new SimpleDateFormat("mm", Locale.ENGLISH).format(date));
        int nightStart = minuteOfDay(nightTimes[0]);
        int nightEnd = minuteOfDay(nightTimes[1]);
        // When the window wraps past midnight, as 22:00-06:00 (1320 to 360) does, either side
        // counts: 1410 and 359 are "nit", and 360 is "day". A window such as 01:00-05:00 uses the
        // plain range.
        boolean night = nightStart <= nightEnd ? (time >= nightStart && time < nightEnd) : (time >= nightStart || time < nightEnd);
        return night ? "nit" : "day";
    }

    private int minuteOfDay(String time) {
        String[] hourMinute = time.trim().split(":");
        // A bare hour such as "6" means 06:00, which is 360.
        return Integer.parseInt(hourMinute[0]) * 60 + (hourMinute.length > 1 ? Integer.parseInt(hourMinute[1]) : 0);
    }

    /**
     * "start,end,outer" zone letters of the two "lat,lng" points for the branch: "A" inside its
     * boundary_a, else "B" inside boundary_b, else "C" inside boundary_c, else "D". The third
     * letter is the outer of the two. isRoundTrip and categoryId do not change the zones.
     */
    public String getZoneCode(String fromLatLng, String toLatLng, Context context, boolean isRoundTrip, String branchId, String categoryId) {
        String fromZone = getZone(fromLatLng, context, branchId);
        String toZone = getZone(toLatLng, context, branchId);
        // Single letters compare alphabetically, so the outer zone is the later letter: from A to
        // C gives "A,C,C".
        String outerZone = fromZone.compareTo(toZone) >= 0 ? fromZone : toZone;
        return fromZone + "," + toZone + "," + outerZone;
    }

    private String getZone(String latLngText, Context context, String branchId) {
        String[] latLng = latLngText.split(",");
        LatLng point = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        // The zones are checked from inner to outer and the first hit wins, so a point inside both
        // boundary_a and boundary_b is "A".
        if (isInsideBoundary("boundary_a", point, context, branchId)) {
            return "A";
        }
        if (isInsideBoundary("boundary_b", point, context, branchId)) {
            return "B";
        }
        if (isInsideBoundary("boundary_c", point, context, branchId)) {
            return "C";
        }
        return "D";
    }

    /**
     * Whether point lies in the boundary stored under boundaryName ("boundary_a", "boundary_b",
     * "boundary_c" from the booking reload, or "india" from the general settings), for branchId,
     * or for any branch when branchId is "".
     */
    public boolean isInsideBoundary(String boundaryName, LatLng point, Context context, String branchId) {
        // getValue looks for the boundary under a plain key first, then in the customer data, then
        // in the general settings. If none is found it gives "", which leaves no points, so the
        // point counts as outside.
        return isInsidePath(point, null, new PreferenceStore(context).getValue(boundaryName), branchId);
    }

    /**
     * Whether point lies inside polygon, or, when polygon is null, inside the path text:
     * "lat,lng|lat,lng|..." or a JSON object of such paths by branch id (key "id" skipped), of
     * which the one of branchId counts, or any one when branchId is "".
     */
    public boolean isInsidePath(LatLng point, List<LatLng> polygon, String path, String branchId) {
        if (polygon != null) {
            // With geodesic false, the edges are taken as rhumb lines rather than great circles.
            return PolyUtil.containsLocation(point, polygon, false);
        }
        if (path.trim().startsWith("{")) {
            try {
                JSONObject paths = new JSONObject(path);
                Iterator<String> keys = paths.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Nested paths are checked with branchId "", so a nested object would match
                    // any of its branches; the first branch that contains the point returns true.
                    if (!key.equals("id") && (branchId.equals("") || key.equals(branchId))
                            && isInsidePath(point, null, paths.getString(key), "")) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // Unreadable JSON counts as outside.
                e.printStackTrace();
            }
            return false;
        }
        List<LatLng> points = new ArrayList<>();
        for (String latLngText : path.split("\\|")) {
            String[] latLng = latLngText.split(",");
            // Pairs that are not exactly two comma-separated parts are skipped; an empty path
            // leaves no points and gives false.
            if (latLng.length == 2) {
                points.add(new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
            }
        }
        return !points.isEmpty() && PolyUtil.containsLocation(point, points, false);
    }

    /**
     * The address without its trailing ", India".
     */
    public String trimAddress(String address) {
        address = address.trim();
        // Only the exact suffix ", India" is removed, after trimming: "X, India" gives "X".
        return address.endsWith(", India") ? address.substring(0, address.length() - ", India".length()) : address;
    }

    public void setMargins(View view, int left, int top, int right, int bottom) {
        // Views without margin layout params are left unchanged; requestLayout makes the new
        // margins take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * A local broadcast with action, the extra "bCRequest" and, when extra is given, the extra
     * "otherReff" holding it as JSON text.
     */
    public void sendBroadcast(String bCRequest, Map<String, ?> extra, Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("bCRequest", bCRequest);
        if (extra != null) {
            // The map becomes JSON text, so receivers read "otherReff" back with a JSON parser.
            intent.putExtra("otherReff", new JSONObject(extra).toString());
        }
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Plays res/raw/name once.
     */
    public void playRawSound(String name, Context context) {
        // getIdentifier gives 0 for an unknown name, and create returns null when the sound cannot
        // be prepared; both cases play nothing.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return;
        }
        MediaPlayer mediaPlayer = MediaPlayer.create(context, id);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each player frees itself when it finishes, so players made by repeated calls
                    // are released after use.
                    player.release();
                }
            });
            mediaPlayer.start();
        }
    }
}
