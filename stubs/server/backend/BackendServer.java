/*
 * Stand-in for the app's own backend server (customer API: POST /api/customer) and for Google's map web
 * services (GET /maps/api/distancematrix|geocode|directions/json), for the tests and main. State is kept
 * in memory, data comes from stubs/server/data. SMS are only logged; wallet top-ups are credited as sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;

public class BackendServer {
    static final String DT = "yyyy/MM/dd HH:mm:ss", ANY_MODEL = "37";
    static final Set<String> NEED_CUSTOMER = Set.of("updateUserData", "doCAReloadActions", "getTripsList", "tripBooking",
            "cancelTrip", "editBookingDataIfOpen", "getVehCurrentPosForBooking", "saveCustomerRating", "saveCustomerComplient",
            "saveCustomerFollowup", "sendSmsOnPanic", "saveRewardRequest", "saveCustWalletAddAmt");
    static final Map<String, String> OTP_TEXT = Map.of("customer_registration", "registrationOtpTxt", "customer_forgotpswd",
            "forgpassOtpTxt", "customer_mob_change", "changeMobileOtpTxt", "customer_pswd_change", "changePasswordOtpTxt");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-server");
        t.setDaemon(true);
        return t;
    });
    private JSONObject settings, geo, fleet, tariffs;
    private final Map<Integer, JSONObject> customers = new LinkedHashMap<>(), bookings = new LinkedHashMap<>(), vehicles = new LinkedHashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();
    private final List<Object[]> otps = new ArrayList<>(); // {mobile, otpFor, sent at in ms}
    private final Set<String> blocked = new HashSet<>();
    private int nextCustomer, nextBooking, nextRecord;
    private Map<String, String> p; // the request being handled (its form and query fields)
    private JSONObject c; // and its customer (null when none)
    private long loadedAt;

    // ------------------------------------------------------------------ API for tests and main

    /** port 0: a free one. Binds 127.0.0.1; data dir: -Dbackend.data, default stubs/server/data. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int port) throws IOException {
        reset();
        // Serves plain HTTP on the loopback address, whereas Google's map web services answer only
        // over HTTPS.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** Back to the data files' state. */
    public void reset() {
        json(() -> {
            settings = load("settings");
            geo = load("geo");
            fleet = load("fleet");
            tariffs = load("tariffs");
            JSONObject seed = load("seed");
            customers.clear(); bookings.clear(); vehicles.clear(); sms.clear(); otps.clear(); blocked.clear();
            nextCustomer = 0;
            nextBooking = 5001;
            nextRecord = 1001;
            loadedAt = System.currentTimeMillis();
            JSONArray vs = fleet.getJSONArray("vehicles"), cs = seed.getJSONArray("customers");
            for (int i = 0; i < vs.length(); i++) {
                JSONArray v = vs.getJSONArray(i);
                vehicles.put(v.getInt(0), obj("id", v.get(0), "model", v.getString(1), "category", model(v.getString(1)).getString(1),
                        "branch", v.get(2), "number", v.get(3), "lat", v.get(4), "lng", v.get(5), "driver_name", v.get(6),
                        "driver_mobile", v.get(7), "booking", 0));
            }
            for (int i = 0; i < cs.length(); i++) {
                JSONObject s = cs.getJSONObject(i), c = newCustomer(s.getInt("id"), s.getString("primary_mobile"));
                for (String k : new String[]{"name", "email", "gender", "date_of_birth", "password", "points"}) c.put(k, s.get(k));
                for (int j = 0; j < s.getJSONArray("wallet").length(); j++)
                    credit(c, s.getJSONArray("wallet").getJSONArray(j).getDouble(0), "", s.getJSONArray("wallet").getJSONArray(j).getString(1));
            }
            for (int i = 0; i < seed.getJSONArray("blocked").length(); i++) blocked.add(seed.getJSONArray("blocked").getString(i));
            return null;
        });
    }

    /** Texts "sent" by SMS to that number, oldest first. */
    public List<String> smsLog(String mobile) { return json(() -> new ArrayList<>(sms.getOrDefault(mobile, List.of()))); }

    /** Driver/office side: booking (PNR or id) to open|accepted|running|closed|cancelled; assigns a vehicle if needed. */
    public void setBookingStatus(String pnr, String status) {
        json(() -> {
            JSONObject b = find(pnr);
            long now = System.currentTimeMillis();
            if (status.matches("accepted|running|closed") && b.getInt("vehicles_id") == 0) assign(b, freeVehicle(b));
            switch (status) {
                case "open": release(b); b.put("vehicles_id", 0).put("vehicle_number", "").put("driver_name", "").put("driver_mobile", ""); break;
                case "accepted": break;
                case "running": moveVehicle(b, "from_latlong"); b.put("start_time", fmt(DT, now)); break;
                case "closed": close(b, b.getString("start_time").isEmpty() ? now : time(b.getString("start_time")).getTime(), now); return null;
                case "cancelled": cancel(customers.get(b.getInt("customers_id")), b, "Cancelled by office", "", now); return null;
                default: throw new IllegalArgumentException("status " + status);
            }
            return b.put("trip_status", status);
        });
    }

    /** Driver side: that vehicle takes the booking (accepted if it was open). */
    public void assignVehicle(String pnr, int vehicleId) {
        json(() -> {
            JSONObject b = find(pnr);
            release(b);
            assign(b, vehicles.get(vehicleId));
            return b.getString("trip_status").equals("open") ? b.put("trip_status", "accepted") : b;
        });
    }

    /** Office side: the booking's (PNR or id) requested pickup time, yyyy/MM/dd HH:mm:ss. */
    public void setPickupTime(String pnr, String time) { json(() -> find(pnr).put("requested_pickup_time", time)); }

    public void placeVehicle(int vehicleId, double lat, double lng) { json(() -> vehicles.get(vehicleId).put("lat", lat).put("lng", lng)); }

    public void blockNumber(String mobile) { json(() -> blocked.add(mobile)); }

    /** Office side: the comma-separated app versions in use, and whether others must update ("yes"/"no"). */
    public void setAppVersions(String versions, String forceUpdate) {
        json(() -> gs().put("app_current_version", versions).put("force_update", forceUpdate));
    }

    /** PNR of the newest booking, null when there is none. */
    public String lastPnr() { return json(() -> bookings.isEmpty() ? null : bookings.get(nextBooking - 1).getString("uid")); }

    /** A copy of the booking (PNR or id) as the app's trip lists get it. */
    public JSONObject booking(String pnr) { return json(() -> trip(find(pnr))); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in: " + s.baseUrl() + "api/customer and " + s.baseUrl() + "maps/api/");
        new CountDownLatch(1).await();
    }

    interface Json<T> { T get() throws JSONException; }

    private synchronized <T> T json(Json<T> f) {
        try {
            return f.get();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out;
        Map<String, String> form = new HashMap<>();
        for (String s : new String[]{ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)})
            for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
                int i = kv.indexOf('=');
                form.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        int code = path.startsWith("/api/customer") || path.startsWith("/maps/api/") ? 200 : 404;
        try {
            out = json(() -> code == 404 ? err("not_found") : path.startsWith("/api/") ? api(form) : maps(path.substring(10), form)).toString();
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = "{\"status\":\"error\",\"message\":\"server_error\",\"error_code\":\"server_error\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ------------------------------------------------------------------ customer API

    private JSONObject api(Map<String, String> form) throws JSONException {
        p = form;
        c = who();
        String a = s("action");
        // The app shows this message as it is, so it is sent as a sentence in the customer's language.
        if (NEED_CUSTOMER.contains(a) && c == null)
            return err("no_access").put("message", s("app_lang").equals("ta") ? "தயவுசெய்து மீண்டும் உள்நுழையவும்." : "Please log in again.");
        switch (a) {
            case "initialGetSettings": return ok("").put("general_settings", gs());
            case "loginCust": return login();
            case "regOrModfCustSendOTP": case "modPasswdCustSendOTP": return sendOtp(a);
            case "registerCust": return register();
            case "resetPasswordCust": return resetPassword();
            case "updateUserData": return updateUser();
            case "doCAReloadActions": return reload();
            case "getTripsList": return ok("").put("activity_data", history(s("filter_month"), s("filter_year"), p.getOrDefault("filter_status", "all")));
            case "getTariffCalcPreData": return tariffData();
            case "getAllVehCategorys": return categories(p.getOrDefault("app_lng", s("app_lang")));
            case "getPackageTariffs": return packages(s("branchid"), s("pkgtype"));
            case "getFreeVehiclesForMap": return freeVehicles();
            case "checkVehicleAvailable": return availability();
            case "tripBooking": return book();
            case "cancelTrip": return cancelTrip();
            case "editBookingDataIfOpen": return editBooking();
            case "getVehCurrentPosForBooking": return vehiclePosition();
            case "saveCustomerRating": return rate();
            case "saveCustomerComplient": return record("complaint", "CMP");
            case "saveCustomerFollowup": return record("followup", "FUP");
            case "sendSmsOnPanic": return panic();
            case "saveRewardRequest": return redeem();
            case "saveCustWalletAddAmt": return walletAdd();
            default: return err("unknown_action");
        }
    }

    private JSONObject login() throws JSONException {
        JSONObject c = byMobile(s("primary_mobile"));
        if (blocked.contains(s("primary_mobile"))) return err("mobile_number_blocked");
        if (c == null || !c.getString("password").equals(p.get("password"))) return err("invalid_login");
        return ok("login_successful").put("data", customerData(c)).put("general_settings", gs()).put("yen_main", c.getInt("id"));
    }

    /** "Sends" the app's OTP as "<prefix> : <otp>", the prefix from the general settings. */
    private JSONObject sendOtp(String a) throws JSONException {
        String m = s("mobile"), f = a.equals("modPasswdCustSendOTP") ? "customer_forgotpswd" : p.getOrDefault("otpFor", "customer_registration");
        JSONObject c = byMobile(m);
        if (!m.matches("\\d{10}")) return err("enter_valid_mobilenumber");
        if (!s("otp").matches("\\d{4,6}") || !OTP_TEXT.containsKey(f)) return err("invalid_request");
        if (blocked.contains(m)) return err("mobile_number_blocked").put("message", "mobile_blocked_contact_office"); // OTP screens show message unformatted
        if (f.equals("customer_forgotpswd") && c == null) return err("no_account_for_given_data");
        if (f.equals("customer_mob_change") && c != null) return err("number_already_exists");
        if (f.equals("customer_registration") && c != null && !s("forceNewAc").equals("1")) return err("account_already_exists");
        text(m, gs().getString(OTP_TEXT.get(f)) + " : " + s("otp"));
        otps.add(new Object[]{m, f, System.currentTimeMillis()});
        return ok("otp_sent_successfully");
    }

    /** register_type 0: new account; 1: modify the number's account; 2: new account replacing it. */
    private JSONObject register() throws JSONException {
        String m = s("primary_mobile"), type = s("register_type");
        JSONObject c = byMobile(m);
        if (blocked.contains(m)) return err("mobile_number_blocked");
        if (!m.matches("\\d{10}") || s("name").isEmpty() || s("password").isEmpty()) return err("registration_failed");
        if (!otpSent(m, "customer_registration")) return err("otp_not_verified");
        if (c != null && !type.matches("[12]")) return err("account_already_exists");
        if (c != null && type.equals("2")) c.put("active", false);
        if (c == null || type.equals("2")) c = newCustomer(nextCustomer, m);
        c.put("name", s("name")).put("gender", gender(s("gender"))).put("password", p.get("password")).put("date_of_birth", dob(s("dob")));
        return ok("registration_successful");
    }

    private JSONObject resetPassword() throws JSONException {
        String m = s("primary_mobile");
        JSONObject c = byMobile(m);
        if (blocked.contains(m)) return err("mobile_number_blocked");
        if (c == null || !c.getString("date_of_birth").equals(dob(s("dob")))) return err("no_account_for_given_data");
        if (!otpSent(m, "customer_forgotpswd")) return err("otp_not_verified");
        if (s("password").isEmpty()) return err("password_cantbe_empty");
        c.put("password", p.get("password"));
        return ok("password_reset_successful");
    }

    /** name, gender, primary_mobile (after a mobile-change OTP to it), password_old + password_new or date_of_birth. */
    private JSONObject updateUser() throws JSONException {
        String m = s("primary_mobile");
        Date dob = parse("yyyy/M/d", s("date_of_birth"));
        if (p.containsKey("name") && s("name").isEmpty()) return err("name_cantbe_empty");
        else if (p.containsKey("name")) c.put("name", s("name"));
        else if (p.containsKey("gender")) c.put("gender", gender(s("gender")));
        else if (p.containsKey("primary_mobile")) {
            if (!m.matches("\\d{10}")) return err("enter_valid_mobilenumber");
            if (byMobile(m) != null) return err("number_already_exists");
            if (!otpSent(m, "customer_mob_change")) return err("otp_not_verified");
            c.put("primary_mobile", m);
        } else if (p.containsKey("password_new")) {
            if (!c.getString("password").equals(p.get("password_old"))) return err("incorrect_password");
            if (p.get("password_new").isEmpty()) return err("password_cantbe_empty");
            c.put("password", p.get("password_new"));
        } else if (dob != null) c.put("date_of_birth", new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(dob));
        else return err(p.containsKey("date_of_birth") ? "select_date_of_birth" : "no_changes_made");
        return ok("modification_successful").put("customer_data", customerData(c));
    }

    /** The screen loader: common keys, and activity_data for the activity_name. */
    private JSONObject reload() throws JSONException {
        JSONObject r = ok("").put("general_settings", gs()).put("yen_main", c.getInt("id")).put("customer_data", customerData(c))
                .put("current_trips_cnt", mine(c, true).size()).put("lasttrip_cancldtime_by_capp", c.get("last_cancel")).put("activity_data", "");
        JSONArray list = new JSONArray(), w = c.getJSONArray("wallet"), rw = c.getJSONArray("rewards");
        switch (s("activity_name")) {
            case "booking": // "" keeps the app's copy when it fetched them after the data were loaded
                Date fetched = parse("yyyy/M/d HH:mm", s("boundary_nd_terms_prefethedtime"));
                if (fetched != null && fetched.getTime() >= loadedAt / 60000 * 60000) return r;
                return r.put("activity_data", obj("boundary", obj("boundary_a", geo.get("boundary_a"), "boundary_b", geo.get("boundary_b"),
                        "boundary_c", geo.get("boundary_c"), "boundary_hils", geo.get("boundary_hils")),
                        "terms_local", settings.get("terms_local"), "terms_outer", settings.get("terms_outer")));
            case "current_trip":
                for (JSONObject b : mine(c, true)) list.put(trip(b));
                return r.put("activity_data", obj("trips", list, "cancel_reasons", settings.get("cancel_reasons"),
                        "cancel_reasons_ta", settings.get("cancel_reasons_ta"), "followup_reasons", settings.get("followup_reasons"),
                        "followup_reasons_ta", settings.get("followup_reasons_ta"), "followup_reasons_ta_prop", settings.get("followup_reasons_ta")));
            case "booking_history":
                return r.put("activity_data", history(s("filter_month"), s("filter_year"), p.getOrDefault("filter_status", "all")));
            case "profile":
                double spend = 0;
                for (JSONObject b : mine(c, false))
                    if (b.getString("trip_status").equals("closed")) {
                        list.put(b.get("id"));
                        spend += b.getDouble("paid_amount");
                    }
                return r.put("activity_data", obj("trip_consolidated", new JSONArray().put(obj("total_trips", String.valueOf(list.length()),
                        "total_spend", String.format(Locale.ROOT, "%.2f", spend)))));
            case "customer_wallet": // newest first: the app takes the balance from the first row
                for (int i = w.length() - 1; i >= 0; i--) {
                    JSONObject t = w.getJSONObject(i);
                    list.put(obj("id__0", t.get("id"), "time__1", t.get("time"), "trans_type__2", t.get("type"), "amount__2", money(t.getDouble("amount")),
                            "curntbalance__1", money(t.getDouble("balance")), "trans_id__1", t.get("trans_id"), "remarks__1", t.get("remarks")));
                }
                return r.put("activity_data", obj("data", list, "other", obj("customer_wallet_bonus_amt", settings.get("wallet_bonus"))));
            case "customer_reward":
                for (int i = rw.length() - 1; i >= 0; i--) list.put(rw.get(i));
                return r.put("activity_data", obj("data", obj("itemlist", fleet.get("reward_items"), "pointasofnow", c.getString("points"), "rcvdrwds", list)));
            case "about_us":
                return r.put("activity_data", settings.get("about_us"));
            default:
                return r;
        }
    }

    /** month "1".."12" or "", year or "", status all|closed|cancelled; newest pickup first. */
    private JSONObject history(String month, String year, String status) throws JSONException {
        JSONArray trips = new JSONArray();
        List<JSONObject> list = mine(c, false);
        list.sort((x, y) -> y.optString("requested_pickup_time").compareTo(x.optString("requested_pickup_time")));
        for (JSONObject b : list) {
            String t = b.getString("requested_pickup_time");
            if (t.startsWith(year) && (month.isEmpty() || toInt(t.substring(5, 7)) == toInt(month))
                    && (status.equals("all") || b.getString("trip_status").equals(status))) trips.put(trip(b));
        }
        return obj("trips", trips, "complaint_reasons", settings.get("complaint_reasons"), "complaint_reasons_ta",
                settings.get("complaint_reasons_ta"), "complaint_reasons_ta_prop", settings.get("complaint_reasons_ta"));
    }

    /** tarif_data: branch → category → local|outer_package → {day,dayac,nit,nitac}_{min_km,min_amt,...}, slabs. */
    private JSONObject tariffData() throws JSONException {
        JSONObject byBranch = new JSONObject(), cats = fleet.getJSONObject("categories");
        JSONArray branches = gs().getJSONArray("branch_data");
        String[] shifts = {"day", "dayac", "nit", "nitac"};
        for (int i = 0; i < branches.length(); i++) {
            String br = branches.getJSONObject(i).getString("id");
            JSONObject byCat = new JSONObject();
            for (String cat : keys(cats)) {
                JSONObject both = new JSONObject(), ct = cats.getJSONObject(cat);
                for (String type : new String[]{"local", "outer_package"}) {
                    JSONObject s = tariffs.getJSONObject("tariffs").getJSONObject(cat).getJSONObject(type);
                    JSONObject t = obj("kmbskmamt_struct", s.has("kmbskmamt_struct") ? s.get("kmbskmamt_struct") : "null",
                            "kmbsminamtbkup_struct", s.has("kmbsminamtbkup_struct") ? s.get("kmbsminamtbkup_struct") : "null",
                            "flat_discount", s.optString("flat_discount", "0"), "discount_type", s.optString("discount_type", "flat"),
                            "category_name", ct.get("name"), "category_name_ta", ct.get("name_ta"));
                    for (int k = 0; k < 4; k++)
                        t.put(shifts[k] + "_min_km", s.get("min_km")).put(shifts[k] + "_min_amt", s.getJSONArray("min_amt").get(k))
                                .put(shifts[k] + "_additional_per_km", s.getJSONArray("per_km").get(k)).put(shifts[k] + "_waiting_per_min", s.getJSONArray("wait").get(k));
                    both.put(type, t);
                }
                if (inBranch(ct, br)) byCat.put(cat, both);
            }
            byBranch.put(br, byCat);
        }
        return ok("").put("data", obj("tariff_settings", settings.get("tariff_settings"), "tarif_data", byBranch));
    }

    private JSONObject categories(String lang) throws JSONException {
        String key = lang.equals("ta") ? "name_ta" : "name";
        JSONObject cats = fleet.getJSONObject("categories"), category = new JSONObject(), models = new JSONObject();
        for (String id : keys(cats)) {
            category.put(id, obj("name", cats.getJSONObject(id).get(key), "branches", cats.getJSONObject(id).get("branches")));
            models.put(id, new JSONObject());
        }
        for (int i = 0; i < fleet.getJSONArray("models").length(); i++) {
            JSONArray m = fleet.getJSONArray("models").getJSONArray(i);
            models.getJSONObject(m.getString(1)).put(m.getString(0), obj("name", m.get(2), "branches", m.get(3)));
        }
        return ok("").put("data", obj("category", category, "models", models));
    }

    /** Package rows of the branch: the drop packages for pkgtype "drop", else the hourly rentals. */
    private JSONObject packages(String branch, String pkgtype) throws JSONException {
        JSONObject cats = fleet.getJSONObject("categories");
        JSONArray rows = new JSONArray(), pk = tariffs.getJSONArray("packages");
        for (int i = 0; i < pk.length(); i++) {
            JSONObject k = pk.getJSONObject(i), rates = k.getJSONObject("rates");
            for (String cat : keys(rates)) {
                JSONObject ct = cats.getJSONObject(cat);
                JSONArray r = rates.getJSONArray(cat);
                if (inBranch(ct, branch) && k.getString("pkgtype").equals(pkgtype.equals("drop") ? "drop" : "local"))
                    rows.put(obj("id", k.getInt("ttype_id") * 10 + toInt(cat), "ttype_id", k.get("ttype_id"), "vehiclecategory_id", cat,
                            "branches_id", branch, "trip_type", k.get("trip_type"), "ttyp_name_en", k.get("ttyp_name_en"),
                            "ttyp_name_ta", k.get("ttyp_name_ta"), "cat_name_en", ct.get("name"), "cat_name_ta", ct.get("name_ta"),
                            "day_min_km", k.get("min_km"), "allowed_traveltime", k.get("minutes"), "day_min_amt", r.get(0),
                            "dayac_min_amt", r.get(1), "day_additional_per_km", r.get(2), "day_waiting_per_min", r.get(3)));
            }
        }
        return rows.length() == 0 ? err("no_data_found") : ok("").put("data", rows);
    }

    /** Free vehicles of the chosen box (0 any) within 8 km of from_latlng (if given). */
    private JSONObject freeVehicles() throws JSONException {
        String cat = uiCategory(s("preff_model"));
        double[] at = ll(p.get("from_latlng"));
        JSONArray data = new JSONArray();
        for (JSONObject v : vehicles.values())
            if (v.getInt("booking") == 0 && (cat == null || v.getString("category").equals(cat)) && (at == null || km(at, pos(v)) <= 8))
                data.put(obj("vehicles_id", v.get("id"), "current_lat", v.getString("lat"), "current_lng", v.getString("lng"), "vehicle_number", v.get("number")));
        return ok("").put("data", data);
    }

    /** success with a free vehicle within 5 km; else "vehicles_busy!##!<minutes>" or "vehicles_not_available!##!-1". */
    private JSONObject availability() throws JSONException {
        double[] at = ll(p.get("pickupLocation"));
        if (at == null) return err("select_pickup_location");
        String cat = uiCategory(s("preffModel")), br = branch(s("tripBranch")) != null ? s("tripBranch") : branchAt(at);
        double free = -1, busy = -1;
        for (JSONObject v : vehicles.values()) {
            if (!v.getString("branch").equals(br) || (cat != null && !v.getString("category").equals(cat))) continue;
            double[] drop = v.getInt("booking") == 0 ? null : ll(bookings.get(v.getInt("booking")).getString("to_latlong"));
            double d = drop == null ? km(pos(v), at) : km(pos(v), drop) + km(drop, at);
            if (drop == null && (free < 0 || d < free)) free = d;
            if (drop != null && (busy < 0 || d < busy)) busy = d;
        }
        if (free >= 0 && free <= 5) return ok("vehicles_available");
        if (free < 0 && busy < 0) return err("vehicles_not_available").put("message", "vehicles_not_available!##!-1");
        return err("vehicles_busy").put("message", "vehicles_busy!##!" + duration(free >= 0 ? free : busy) / 60);
    }

    private JSONObject book() throws JSONException {
        double[] from = ll(p.get("app_booking_fromplace_latlong"));
        Date when = time(s("requested_pickup_time"));
        String br = branch(s("branches_id")) != null ? s("branches_id") : from == null ? null : branchAt(from);
        String model = s("vehiclemodel_id_preffered"), cat = s("vehiclecategory_id_preffered");
        JSONArray m = model(model);
        if (m != null) cat = m.getString(1);
        else if (model.isEmpty() && cat.isEmpty()) model = ANY_MODEL;
        if (from == null) return err("select_pickup_location");
        if (ll(p.get("app_booking_toplace_latlong")) == null) return err("select_drop_location");
        if (when == null) return err("invalid_pickup_time");
        if (br == null) return err("location_out_of_service");
        if (m == null && !model.isEmpty() && !model.equals(ANY_MODEL) || !cat.isEmpty() && !fleet.getJSONObject("categories").has(cat))
            return err("select_preferred_model");
        int id = nextBooking++;
        JSONObject sent = new JSONObject(p);
        sent.remove("action");
        JSONObject b = obj("id", id, "uid", branch(br).getString("code") + fmt("yyMMdd", System.currentTimeMillis()) + id,
                "customers_id", c.get("id"), "branches_id", br, "trip_status", "open", "booked_at", fmt(DT, System.currentTimeMillis()),
                "requested_pickup_time", fmt(DT, when.getTime()), "from_latlong", p.get("app_booking_fromplace_latlong"),
                "from_place", s("app_booking_fromplace_place").replace("!&!&!", ", "), "to_latlong", p.get("app_booking_toplace_latlong"),
                "to_place", s("app_booking_toplace_place").replace("!&!&!", ", "),
                "tariff_type", p.containsKey("tarifftype_id") ? s("tariff_type_base") : p.getOrDefault("tariff_type", "local"),
                "tarifftype_id", s("tarifftype_id"), "vehiclemodel_id_preffered", model, "pref_veh_categoryid", cat,
                "pref_veh_model", m == null ? "" : m.get(2), "pref_veh_category", cat.isEmpty() ? "Any" : fleet.getJSONObject("categories").getJSONObject(cat).get("name"),
                "vehicles_id", 0, "paid_amount", "null", "trip_km", "0", "cancelled_at", "null", "customer_rating", "null", "sent", sent);
        for (String k : "vehicle_number driver_name driver_mobile start_time end_time cancel_reason cancel_reason_ta".split(" ")) b.put(k, "");
        bookings.put(id, b);
        return ok("booking_successful").put("data", obj("pnr", b.get("uid"), "id", id));
    }

    private JSONObject cancelTrip() throws JSONException {
        JSONObject b = own(p.get("bookid"));
        if (b == null) return err("no_data_found");
        if (!b.getString("trip_status").matches("open|accepted")) return err("trip_cannot_be_cancelled");
        if (s("reason").isEmpty()) return err("select_areason");
        cancel(c, b, s("reason"), s("reason_thamizh"), System.currentTimeMillis());
        return ok("trip_cancelled_successfully");
    }

    private JSONObject editBooking() throws JSONException {
        JSONObject b = own(p.get("id"));
        Date when = time(s("requested_pickup_time"));
        if (b == null) return err("no_data_found");
        if (!b.getString("trip_status").equals("open")) return err("booking_not_open");
        if (when == null) return err("invalid_pickup_time");
        b.put("requested_pickup_time", fmt(DT, when.getTime()));
        return ok("process_successful");
    }

    private JSONObject vehiclePosition() throws JSONException {
        JSONObject b = own(p.get("booking_id")), v = b == null ? null : vehicles.get(b.getInt("vehicles_id"));
        if (b == null) return err("no_data_found");
        if (v == null || !b.getString("trip_status").matches("accepted|running")) return err("vehicle_not_assigned");
        return ok("").put("qry", b.get("id")).put("activity_data", obj("vehicle_data", obj("current_lat", v.getString("lat"),
                "current_lng", v.getString("lng"), "trip_status", b.get("trip_status"), "from_latlng", b.get("from_latlong"), "vehicles_id", v.get("id"),
                "vehicle_number", v.get("number"), "driver_name", v.get("driver_name"), "driver_mobile", v.get("driver_mobile"))));
    }

    private JSONObject rate() throws JSONException {
        JSONObject b = own(p.get("bk_id"));
        if (b == null) return err("no_data_found");
        if (!b.getString("trip_status").matches("closed|cancelled")) return err("rating_not_allowed");
        if (toDouble(p.get("rating")) < 1 || toDouble(p.get("rating")) > 5) return err("no_selection_made");
        b.put("customer_rating", String.valueOf(toDouble(p.get("rating"))));
        return ok("modification_successful");
    }

    /** A complaint or a follow-up on a booking; a second one answers already_registered. */
    private JSONObject record(String kind, String prefix) throws JSONException {
        JSONObject b = own(p.get("bk_id"));
        if (b == null) return err("no_data_found");
        if (b.has(kind)) return ok("already_registered").put("data", b.get(kind));
        if (s("reason").isEmpty()) return err("select_areason");
        if (kind.equals("complaint") && s("description").isEmpty()) return err("type_issueindetail");
        int id = nextRecord++;
        b.put(kind, obj("uid", prefix + id, "followup_status", "Registered", "followup_desc", "", "description", s("description"),
                "reason", s("reason"), "reason_ta", s("reason_thamizh"), "comp_id", String.valueOf(id), "vehicles_id", s("vehi_id"),
                "ins_mode", p.getOrDefault("ins_mode", "customer_app"), "created_at", fmt(DT, System.currentTimeMillis())));
        return ok(kind + "_registered").put("data", b.get(kind));
    }

    /** The panic text goes by SMS to to_mobiles and the office number. */
    private JSONObject panic() throws JSONException {
        String t = String.format(settings.getString("panic_sms"), p.getOrDefault("customer_name", c.getString("name")),
                p.getOrDefault("customer_mobile", c.getString("primary_mobile")), s("bk_uid"), s("bk_veh_number"), s("bk_veh_mobile"));
        for (String m : (s("to_mobiles") + "," + gs().getString("officeContactNumber")).split(","))
            if (!m.trim().isEmpty()) text(m.trim(), t);
        return ok("info_sent_successfully");
    }

    private JSONObject redeem() throws JSONException {
        JSONArray items = fleet.getJSONArray("reward_items"), chosen = new JSONArray();
        int sum = 0;
        for (String id : s("item_ids").split(","))
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i).getString("id").equals(id.trim())) {
                    chosen.put(items.getJSONObject(i));
                    sum += items.getJSONObject(i).getInt("points");
                }
        if (chosen.length() == 0) return err("select_a_item");
        if (sum > c.getInt("points")) return err("insufficient_points");
        c.put("points", c.getInt("points") - sum);
        for (int i = 0; i < chosen.length(); i++)
            c.getJSONArray("rewards").put(obj("itemname", chosen.getJSONObject(i).get("name"), "points", chosen.getJSONObject(i).get("points"),
                    "receivedat", fmt(DT, System.currentTimeMillis())));
        return ok("rqstsuccessful");
    }

    /** Credits the amount given (once per trans_id) and the bonus of wallet_bonus "<percent>;<from amount>". */
    private JSONObject walletAdd() throws JSONException {
        int amt = toInt(s("amount"));
        String tid = s("trans_id");
        String[] bonus = settings.getString("wallet_bonus").split(";");
        if (!s("amount").matches("\\d{1,7}") || amt <= 0 || tid.isEmpty()) return err("invalid_request");
        if (c.getJSONArray("wallet").toString().contains("\"trans_id\":" + JSONObject.quote(tid))) return ok("already_credited");
        credit(c, amt, tid, "Added to wallet");
        if (toInt(bonus[0]) > 0 && amt >= toInt(bonus[1])) credit(c, amt * toInt(bonus[0]) / 100.0, tid + "-bonus", "Bonus " + bonus[0] + "%");
        return ok("transaction_successful");
    }

    // ------------------------------------------------------------------ state

    private JSONObject newCustomer(int id, String mobile) throws JSONException {
        JSONObject c = obj("id", id, "primary_mobile", mobile, "name", "", "email", "", "gender", "", "date_of_birth", "00/00/0000",
                "password", "", "points", 0, "active", true, "wallet", new JSONArray(), "rewards", new JSONArray(), "last_cancel", "2000-01-01 00:00:00");
        customers.put(id, c);
        nextCustomer = Math.max(nextCustomer, id + 1);
        return c;
    }

    private static JSONObject customerData(JSONObject c) throws JSONException {
        JSONObject d = obj("customers_id", c.get("id"));
        for (String k : new String[]{"name", "primary_mobile", "email", "gender", "date_of_birth", "points"}) d.put(k, c.getString(k));
        return d;
    }

    /** The customer of customer_id, customers_id or yen_main (first above 0); null if unknown, replaced or blocked. */
    private JSONObject who() throws JSONException {
        for (String k : new String[]{"customer_id", "customers_id", "yen_main"}) {
            JSONObject c = customers.get(toInt(p.get(k)));
            if (toInt(p.get(k)) > 0) return c == null || !c.getBoolean("active") || blocked.contains(c.getString("primary_mobile")) ? null : c;
        }
        return null;
    }

    private JSONObject byMobile(String m) throws JSONException {
        for (JSONObject c : customers.values()) if (c.getBoolean("active") && c.getString("primary_mobile").equals(m)) return c;
        return null;
    }

    /** An OTP of that kind went to the number in the last 15 minutes. */
    private boolean otpSent(String mobile, String otpFor) {
        for (Object[] o : otps) if (o[0].equals(mobile) && o[1].equals(otpFor) && System.currentTimeMillis() - (Long) o[2] <= 15 * 60000) return true;
        return false;
    }

    private void text(String mobile, String text) { sms.computeIfAbsent(mobile, k -> new ArrayList<>()).add(text); }

    /** Kept in English: an option of genderOptons_ta becomes the genderOptons one in its place. */
    private String gender(String g) throws JSONException {
        String[] ta = gs().getString("genderOptons_ta").split(","), en = gs().getString("genderOptons").split(",");
        for (int i = 0; i < ta.length && i < en.length; i++) if (ta[i].equals(g)) return en[i];
        return g;
    }

    private void credit(JSONObject c, double amount, String transId, String remarks) throws JSONException {
        JSONArray w = c.getJSONArray("wallet");
        w.put(obj("id", nextRecord++, "time", fmt(DT, System.currentTimeMillis()), "type", "credit", "amount", amount, "trans_id", transId,
                "remarks", remarks, "balance", amount + (w.length() == 0 ? 0 : w.getJSONObject(w.length() - 1).getDouble("balance"))));
    }

    /** The customer's bookings, newest first; only the open, accepted and running ones when active. */
    private List<JSONObject> mine(JSONObject c, boolean active) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : bookings.values())
            if (b.getInt("customers_id") == c.getInt("id") && (!active || b.getString("trip_status").matches("open|accepted|running"))) list.add(0, b);
        return list;
    }

    private JSONObject own(String id) throws JSONException {
        JSONObject b = bookings.get(toInt(id));
        return b != null && b.getInt("customers_id") == c.getInt("id") ? b : null;
    }

    private JSONObject find(String pnr) throws JSONException {
        for (JSONObject b : bookings.values()) if (b.getString("uid").equals(pnr) || b.getString("id").equals(pnr)) return b;
        throw new IllegalArgumentException("no booking " + pnr);
    }

    /** The booking as trip lists show it: complaint fields flat, the vehicle's position. */
    private JSONObject trip(JSONObject b) throws JSONException {
        JSONObject t = new JSONObject(b.toString()), cm = b.optJSONObject("complaint"), v = vehicles.get(b.getInt("vehicles_id"));
        t.put("compliant_id", cm == null ? "0" : cm.get("comp_id"));
        for (String k : new String[]{"uid", "followup_status", "followup_desc", "description", "reason", "reason_ta"})
            if (cm != null) t.put("compliant_" + k, cm.get(k));
        return v == null ? t : t.put("current_lat", v.getString("lat")).put("current_lng", v.getString("lng"));
    }

    /** Nearest free vehicle of the branch: preferred model, else its category; any for "any". */
    private JSONObject freeVehicle(JSONObject b) throws JSONException {
        JSONObject best = null;
        double bestScore = Double.MAX_VALUE;
        for (JSONObject v : vehicles.values()) {
            int rank = v.getInt("booking") != 0 || !v.get("branch").equals(b.get("branches_id")) ? -1
                    : v.get("model").equals(b.get("vehiclemodel_id_preffered")) || b.getString("pref_veh_categoryid").isEmpty() ? 0
                    : v.get("category").equals(b.get("pref_veh_categoryid")) ? 1 : -1;
            double score = rank * 10000 + km(ll(b.getString("from_latlong")), pos(v));
            if (rank >= 0 && score < bestScore) {
                best = v;
                bestScore = score;
            }
        }
        if (best == null) throw new IllegalStateException("no free vehicle for booking " + b.get("uid"));
        return best;
    }

    private void assign(JSONObject b, JSONObject v) throws JSONException {
        b.put("vehicles_id", v.put("booking", b.getInt("id")).get("id")).put("vehicle_number", v.get("number"))
                .put("driver_name", v.get("driver_name")).put("driver_mobile", v.get("driver_mobile"));
        if (b.getString("pref_veh_categoryid").isEmpty()) b.put("pref_veh_categoryid", v.get("category"));
    }

    private void release(JSONObject b) throws JSONException {
        JSONObject v = vehicles.get(b.getInt("vehicles_id"));
        if (v != null && v.getInt("booking") == b.getInt("id")) v.put("booking", 0);
    }

    private void moveVehicle(JSONObject b, String to) throws JSONException {
        vehicles.get(b.getInt("vehicles_id")).put("lat", ll(b.getString(to))[0]).put("lng", ll(b.getString(to))[1]);
    }

    /** Ends the trip: straight km, fare by package (non-AC, as the app lists it) or tariff (day/night; AC for outer; offer discount), vehicle freed, 1 point per Rs 10. */
    private void close(JSONObject b, long start, long end) throws JSONException {
        double d = Math.round(km(b) * 10) / 10.0, fare = -1;
        String cat = b.getString("pref_veh_categoryid"), hm = fmt("HH:mm", start);
        JSONArray pk = tariffs.getJSONArray("packages");
        for (int i = 0; i < pk.length(); i++) {
            JSONObject k = pk.getJSONObject(i);
            JSONArray r = k.getJSONObject("rates").optJSONArray(cat);
            if (k.getString("ttype_id").equals(b.getString("tarifftype_id")) && r != null)
                fare = r.getDouble(0) + Math.max(0, d - k.getDouble("min_km")) * r.getDouble(2);
        }
        if (fare < 0) {
            boolean outer = b.getString("tariff_type").equals("outer_package");
            JSONObject t = tariffs.getJSONObject("tariffs").getJSONObject(cat).getJSONObject(outer ? "outer_package" : "local");
            String[] night = settings.getJSONObject("tariff_settings").getString("nit_shift_timing").split("-");
            int k = (hm.compareTo(night[0]) >= 0 || hm.compareTo(night[1]) < 0 ? 2 : 0) + (outer ? 1 : 0);
            fare = t.getJSONArray("min_amt").getDouble(k) + Math.max(0, d - t.getDouble("min_km")) * t.getJSONArray("per_km").getDouble(k);
            double discount = toDouble(t.optString("flat_discount", "0"));
            fare -= t.optString("discount_type", "flat").equals("percent") ? fare * discount / 100 : discount;
        }
        JSONObject c = customers.get(b.getInt("customers_id"));
        c.put("points", c.getInt("points") + (int) (Math.round(fare) / 10));
        release(b);
        moveVehicle(b, "to_latlong");
        b.put("trip_status", "closed").put("trip_km", String.valueOf(d)).put("paid_amount", money(Math.round(fare)))
                .put("start_time", fmt(DT, start)).put("end_time", fmt(DT, end));
    }

    private void cancel(JSONObject c, JSONObject b, String reason, String reasonTa, long at) throws JSONException {
        release(b);
        b.put("trip_status", "cancelled").put("cancelled_at", fmt(DT, at)).put("cancel_reason", reason).put("cancel_reason_ta", reasonTa);
        if (c != null) c.put("last_cancel", fmt("yyyy-MM-dd HH:mm:ss", at));
    }

    // ------------------------------------------------------------------ data

    private static JSONObject load(String name) throws JSONException {
        try {
            return new JSONObject(Files.readString(Paths.get(System.getProperty("backend.data", "stubs/server/data"), name + ".json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JSONObject gs() throws JSONException { return settings.getJSONObject("general_settings"); }

    private JSONObject branch(String id) throws JSONException {
        JSONArray bs = gs().getJSONArray("branch_data");
        for (int i = 0; i < bs.length(); i++) if (bs.getJSONObject(i).getString("id").equals(id)) return bs.getJSONObject(i);
        return null;
    }

    private static boolean inBranch(JSONObject withBranches, String branch) throws JSONException {
        return withBranches.getJSONArray("branches").toString().contains("\"" + branch + "\"");
    }

    /** The first branch whose boundary_c holds the point (as the app's findBranchForLocation); null outside all. */
    private String branchAt(double[] at) throws JSONException {
        for (String id : keys(geo.getJSONObject("boundary_c")))
            if (inside(geo.getJSONObject("boundary_c").getString(id), at)) return id;
        return null;
    }

    private JSONArray model(String id) throws JSONException {
        JSONArray ms = fleet.getJSONArray("models");
        for (int i = 0; i < ms.length(); i++) if (ms.getJSONArray(i).getString(0).equals(id)) return ms.getJSONArray(i);
        return null;
    }

    /** The app's vehicle box (0 any, 1 sedan, 2 hatchback, 4 omni) to a category by localCategoryIds; null: any. */
    private String uiCategory(String ui) throws JSONException {
        JSONArray ids = gs().getJSONArray("localCategoryIds");
        return toInt(ui) <= 0 || toInt(ui) >= ids.length() ? null : ids.getString(toInt(ui));
    }

    /** Is the point inside the polygon "lat,lng|lat,lng|..." (ray casting). */
    static boolean inside(String path, double[] p) {
        String[] pts = path.split("\\|");
        boolean in = false;
        for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            double[] a = ll(pts[i]), b = ll(pts[j]);
            if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    private static double[] pos(JSONObject v) throws JSONException { return new double[]{v.getDouble("lat"), v.getDouble("lng")}; }

    // ------------------------------------------------------------------ small helpers

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(k -> list.add((String) k));
        return list;
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject ok(String message) throws JSONException { return obj("status", "success", "message", message, "error_code", ""); }

    private static JSONObject err(String code) throws JSONException { return obj("status", "error", "message", code, "error_code", code); }

    private String s(String key) { return p.getOrDefault(key, "").trim(); }

    static int toInt(String s) { return (int) toDouble(s); }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v); }

    static String fmt(String pattern, long ms) { return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(ms)); }

    static Date parse(String pattern, String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setLenient(false);
            return f.parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The app's yyyy/MM/dd HH:mm:ss or yyyy/M/d HH:mm. */
    static Date time(String s) {
        Date d = parse("yyyy/M/d HH:mm:ss", s);
        return d != null ? d : parse("yyyy/M/d HH:mm", s);
    }

    /** The app's d/M/yyyy birth date as the "MMM dd, yyyy" it shows. */
    static String dob(String s) {
        Date d = parse("d/M/yyyy", s);
        return d == null ? "00/00/0000" : new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(d);
    }

    static double[] ll(String s) {
        String[] a = s == null ? new String[0] : s.split(",");
        try {
            double[] r = {Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())};
            return a.length == 2 && Math.abs(r[0]) <= 90 && Math.abs(r[1]) <= 180 ? r : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Haversine distance in km. */
    static double km(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static double km(JSONObject b) throws JSONException { return km(ll(b.getString("from_latlong")), ll(b.getString("to_latlong"))); }

    /** Driving time in seconds: 25 km/h for the first 10 km, 50 km/h beyond. */
    static int duration(double km) {
        return km <= 0 ? 0 : Math.max(60, (int) Math.round((Math.min(km, 10) / 25 + Math.max(0, km - 10) / 50) * 3600));
    }

    // ------------------------------------------------------------------ map web services, in Google's JSON shape

    private JSONObject maps(String api, Map<String, String> form) throws JSONException {
        p = form;
        // The key parameter is never read, so requests without one succeed here, while Google
        // answers REQUEST_DENIED without a valid key. Language and region are ignored too, so
        // every address text comes out in English.
        switch (api) {
            case "distancematrix/json": {
                // Origins and destinations are taken as given, with no check against Google's
                // per-request limits on their number. An oversized matrix still gets OK here,
                // where Google answers MAX_DIMENSIONS_EXCEEDED or MAX_ELEMENTS_EXCEEDED.
                String[] os = s("origins").split("\\|"), ds = s("destinations").split("\\|");
                JSONArray rows = new JSONArray(), oa = new JSONArray(), da = new JSONArray();
                for (String d : ds) da.put(address(ll(d)));
                for (String o : os) {
                    JSONArray els = new JSONArray();
                    for (String d : ds)
                        els.put(ll(o) == null || ll(d) == null ? obj("status", "NOT_FOUND") : leg(km(ll(o), ll(d)), s("units").equals("imperial")).put("status", "OK"));
                    rows.put(obj("elements", els));
                    oa.put(address(ll(o)));
                }
                return obj("destination_addresses", da, "origin_addresses", oa, "rows", rows, "status", os[0].isEmpty() || ds[0].isEmpty() ? "INVALID_REQUEST" : "OK");
            }
            case "geocode/json": {
                // Only reverse geocoding by latlng is done: a request by address gets
                // INVALID_REQUEST with no results, where Google would look the address up. The
                // single result has no address_components or place_id, and its type and
                // location_type never change, unlike Google's list of results.
                double[] at = ll(p.get("latlng"));
                return at == null ? obj("results", new JSONArray(), "status", "INVALID_REQUEST") : obj("results", new JSONArray().put(obj(
                        "formatted_address", address(at), "geometry", obj("location", latLng(at), "location_type", "APPROXIMATE"),
                        "types", new JSONArray().put("street_address"))), "status", "OK");
            }
            case "directions/json": { // a straight route, a point every 250 m at most
                double[] o = ll(p.get("origin")), d = ll(p.get("destination"));
                if (o == null || d == null) return obj("routes", new JSONArray(), "status", "NOT_FOUND");
                List<double[]> pts = new ArrayList<>();
                for (int i = 0, n = (int) Math.max(1, Math.min(200, Math.ceil(km(o, d) / 0.25))); i <= n; i++)
                    pts.add(new double[]{o[0] + (d[0] - o[0]) * i / n, o[1] + (d[1] - o[1]) * i / n});
                JSONObject step = leg(km(o, d), false).put("start_location", latLng(o)).put("end_location", latLng(d))
                        .put("polyline", obj("points", encode(pts))).put("travel_mode", "DRIVING").put("html_instructions", "Head to destination");
                return obj("routes", new JSONArray().put(obj("summary", "Straight route", "legs", new JSONArray().put(leg(km(o, d), false)
                        .put("start_location", latLng(o)).put("end_location", latLng(d)).put("start_address", address(o))
                        .put("end_address", address(d)).put("steps", new JSONArray().put(step))), "overview_polyline", obj("points", encode(pts)),
                        "warnings", new JSONArray(), "waypoint_order", new JSONArray())), "status", "OK");
            }
            default:
                return obj("status", "INVALID_REQUEST", "error_message", "unknown service " + api);
        }
    }

    private static JSONObject latLng(double[] p) throws JSONException { return obj("lat", p[0], "lng", p[1]); }

    /** distance {text, value in m} and duration {text, value in s} of a distance in km. */
    static JSONObject leg(double km, boolean imperial) throws JSONException {
        long m = Math.round(km * 1000), s = duration(km), min = Math.round(s / 60.0), h = min / 60;
        String dist = imperial ? String.format(Locale.ROOT, "%.1f mi", m / 1609.344) : m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", km);
        String dur = min < 60 ? plural(min, "min") : plural(h, "hour") + (min % 60 > 0 ? " " + plural(min % 60, "min") : "");
        return obj("distance", obj("text", dist, "value", m), "duration", obj("text", dur, "value", s));
    }

    private static String plural(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s"); }

    /** The nearest named place, with the coordinates when farther than 1.5 km. */
    private String address(double[] at) throws JSONException {
        JSONArray ps = geo.getJSONArray("places"), best = null;
        double bd = 50;
        for (int i = 0; i < ps.length() && at != null; i++) {
            double d = km(at, new double[]{ps.getJSONArray(i).getDouble(1), ps.getJSONArray(i).getDouble(2)});
            if (d < bd) {
                bd = d;
                best = ps.getJSONArray(i);
            }
        }
        String coords = at == null ? "" : String.format(Locale.ROOT, "%.4f, %.4f", at[0], at[1]);
        return best == null ? coords + ", India" : bd <= 1.5 ? "Near " + best.get(0) + ", " + best.get(3) + ", Tamil Nadu " + best.get(4) + ", India"
                : coords + String.format(Locale.ROOT, " (%.1f km from ", bd) + best.get(0) + "), " + best.get(3) + ", Tamil Nadu, India";
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - pLat, lng - pLng}) {
                for (v = v < 0 ? ~(v << 1) : v << 1; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }
}
