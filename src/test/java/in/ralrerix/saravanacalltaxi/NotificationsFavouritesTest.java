/*
 * Robolectric tests that drive the favourite-places screen, the in-app notification list and push
 * handling end to end, against a fresh test server with a logged-in user. Each test moves between
 * screens the way the app does. An action starts an activity, the test takes that intent with
 * TestSupport.next, and it builds the target itself, so later assertions run on the new instance.
 * Push messages enter through the messaging service's onMessageReceived, and the posted
 * notification is then tapped through its content intent. Several app objects are static: the
 * favourites name map, BaseActivity.alertDialog, and the booking snackbar and map. So setUp resets
 * what would leak between tests, and the helpers always read the latest dialog or snackbar.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Favourite places, in-app notifications, push messages and the notification tap. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFavouritesTest {

    @Before
    public void setUp() {
        // Every test starts from a fresh server and the same account, so counts such as the badge
        // (4 after four pushes) begin from nothing.
        TestSupport.freshServer();
        TestSupport.login("9876543210", "karthik@123");
        // favNames is static on FavlocationActivity. Replacing it keeps names from an earlier test
        // in the same process out of this one, where the duplicate check would see them.
        FavlocationActivity.favNames = new HashMap<>();
    }

    // ---- helpers

    private static void push(String type, String title, String redirectTo) {
        // The map mirrors a push payload. type chooses the channel and the list tab ("trans" or
        // "info" here). The English and _ta titles and messages are all derived from one title,
        // and redirectTo names the screen a tap opens.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title_en", title);
        data.put("msg_en", title + " text");
        data.put("title_ta", title + " ta");
        data.put("msg_ta", title + " ta text");
        data.put("redirectTo", redirectTo);
        // A new service instance handles every message, so each push goes through create() before
        // onMessageReceived.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Taps the posted notification (its content intent) and returns the activity it starts. */
    private static Intent tap(String type, int rowId) throws Exception {
        // Notifications are looked up by tag and id: the tag is the type and the id counts that
        // type's pushes from 1. So tap("trans", 2) is the second trip push, whose redirect is
        // trip_history.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(type, rowId);
        // Each type posts on its own channel, named from the package, "_notifchnl_", the type and
        // "01", for example ..._notifchnl_info01.
        assertEquals("in.ralrerix.saravanacalltaxi_notifchnl_" + type + "01", notification.getChannelId());
        // Sending the content intent starts RedirectActivity. The intent returned is what callers
        // build to follow the redirect.
        notification.contentIntent.send();
        return TestSupport.next(RedirectActivity.class);
    }

    /**
     * Builds and fully sets up the activity the app last started as type, so the test works on a
     * live instance of the next screen.
     */
    private static <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, TestSupport.next(type)).setup().get();
    }

    /**
     * The badge is the action view of the drawer's notifications item. A hidden badge reads as "",
     * which the tests expect once nothing is unread.
     */
    private static String badge(Activity activity) {
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        TextView badge = (TextView) drawer.getMenu().findItem(R.id.notifications).getActionView();
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String title(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.notRowTitle)).getText().toString();
    }

    /**
     * Presses a button of the newest dialog, then runs the main looper so that work posted after
     * the click, such as list reloads, is done before the next assertion.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Clicking the row's menu anchor opens a popup. The item is chosen by handing it straight to
     * the popup's click listener.
     */
    private static void rowMenu(View anchor, int item) {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * The favourites screen reports through the static BookingActivity2.snackbar, and only its
     * latest text is readable.
     */
    private static String snackbar() {
        return ((TextView) BookingActivity2.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }


    /** "Add a favourite" with this name: the name dialog's Next. */
    private static void nameNewFavourite(FavlocationActivity fav, String name) {
        ((ViewGroup) fav.findViewById(R.id.fav_location_isempty).getParent()).getChildAt(0).performClick();
        ((EditText) BaseActivity.alertDialog.findViewById(R.id.fav_location_nameId)).setText(name);
        // The add button is the first child of the empty-state view's parent. Blank, duplicate or
        // over-limit names end here with a snackbar instead of opening the picker.
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Names a new favourite, drags the picker's map to the place and saves it. */
    private static FavlocationActivity addFavourite(FavlocationActivity fav, String name, double lat, double lng) {
        nameNewFavourite(fav, name);
        // The picker moves the shared BookingActivity2.map. The drag's coordinates are stored to
        // three decimals, so 10.8260,78.6830 becomes the key "10.826,78.683".
        LocationPickerActivity picker = next(LocationPickerActivity.class);
        TestSupport.idle();
        BookingActivity2.map.simulateDrag(new LatLng(lat, lng));
        TestSupport.idle();
        picker.findViewById(R.id.saveBooking).performClick();
        // Saving starts a new FavlocationActivity, which is returned so that callers continue on
        // the refreshed list.
        return next(FavlocationActivity.class);
    }

    // ---- favourite places

    @Test
    public void favouritesAreAddedRenamedDeletedAndBookedFrom() throws Exception {
        // The device fix is set before MainActivity starts, so the booking screen it leads to has
        // a position.
        TestSupport.standAt(10.8050, 78.6856);
        Robolectric.buildActivity(MainActivity.class).setup();
        BookingActivity booking = next(BookingActivity.class);
        // Favourites are reached through the booking screen's drawer item, the same route a user
        // takes.
        booking.onNavigationItemSelected(((NavigationView) booking.findViewById(R.id.navigationView)).getMenu().findItem(R.id.fav_location));
        FavlocationActivity fav = next(FavlocationActivity.class);
        fav = addFavourite(fav, "Home", 10.8260, 78.6830);
        fav = addFavourite(fav, "Office", 10.7985, 78.6800);
        fav = addFavourite(fav, "Temple", 10.9230, 78.7420);
        // Only the newest snackbar is held, so this checks the message from the third save.
        assertEquals(fav.getString(R.string.fav_location_addedsucces), snackbar());
        LinearLayout list = fav.findViewById(R.id.fav_location_locslo);
        assertEquals(3, list.getChildCount());

        // Renaming opens the name dialog prefilled with the current name. Saving starts a fresh
        // FavlocationActivity that shows the new name in row 0.
        rowMenu(list.getChildAt(0).findViewById(R.id.rowSubMenu), R.id.fav_editname);
        EditText name = BaseActivity.alertDialog.findViewById(R.id.fav_location_nameId);
        assertEquals("Home", name.getText().toString());
        name.setText("My Home");
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fav = next(FavlocationActivity.class);
        assertEquals(fav.getString(R.string.fav_location_modifiedsucces), snackbar());
        list = fav.findViewById(R.id.fav_location_locslo);
        assertEquals("My Home", ((TextView) list.getChildAt(0).findViewById(R.id.dispLocText)).getText().toString());

        // Deleting row 1 (Office) asks for confirmation, and the row leaves the existing list
        // without a new activity; My Home and Temple remain.
        rowMenu(list.getChildAt(1).findViewById(R.id.rowSubMenu), R.id.fav_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getChildCount());
        // Stored favourites are a JSON object keyed by "lat,lng". Each value starts with the name,
        // the "!&!&!" separator and the place text.
        JSONObject stored = new PreferenceStore(fav).getFavoriteLocations();
        assertEquals(2, stored.length());
        assertTrue(stored.getString("10.826,78.683").startsWith("My Home!&!&!Near Thillai Nagar"));

        // Samayapuram lies outside boundary_a: booking to it is an outstation trip
        rowMenu(list.getChildAt(1).findViewById(R.id.rowSubMenu), R.id.fav_bookastoplace);
        // Temple is now row 1. Booking to it opens BookingouterActivity with the booking as the
        // JSON string extra "postData".
        Intent outer = TestSupport.next(BookingouterActivity.class);
        assertEquals("10.923,78.742", new JSONObject(outer.getStringExtra("postData")).getString("bk_to_latlng"));
        // Row 0 as pickup goes to the city booking screen, which receives coordinates and name
        // through the static BaseActivity.bookingParams.
        rowMenu(list.getChildAt(0).findViewById(R.id.rowSubMenu), R.id.fav_bookasfromplace);
        next(BookingActivity.class);
        assertEquals("10.826,78.683", BaseActivity.bookingParams.get("bk_from_latlng"));
        assertTrue(BaseActivity.bookingParams.get("bk_from_place").startsWith("My Home"));
    }

    @Test
    public void favouriteNameIsCheckedForEmptyDuplicateAndLimit() {
        TestSupport.standAt(10.8050, 78.6856);
        // The limit is read from preferences and is set to one before the screen starts, so a
        // single saved place reaches it.
        new PreferenceStore(RuntimeEnvironment.getApplication()).saveValue("maxFavLocationsCouldBeAdded", "1");
        FavlocationActivity fav = Robolectric.buildActivity(FavlocationActivity.class).setup().get();
        // A name of only spaces counts as empty.
        nameNewFavourite(fav, "  ");
        assertEquals(fav.getString(R.string.enterlocation_name), snackbar());
        fav = addFavourite(fav, "Home", 10.8260, 78.6830);
        // The duplicate check runs before the limit check. With one place saved, "Home" reports a
        // duplicate, and only a new name gets the limit message.
        nameNewFavourite(fav, "Home");
        assertEquals(fav.getString(R.string.duplicatelocation_name), snackbar());
        nameNewFavourite(fav, "Park");
        assertEquals(fav.getString(R.string.already_added_max_favplz), snackbar());

        // once it is deleted, its name (and the one place of the limit) is free again
        LinearLayout list = fav.findViewById(R.id.fav_location_locslo);
        rowMenu(list.getChildAt(0).findViewById(R.id.rowSubMenu), R.id.fav_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With the only favourite gone, the empty view shows again.
        assertEquals(View.VISIBLE, fav.findViewById(R.id.fav_location_isempty).getVisibility());
        nameNewFavourite(fav, "Home");
        // The picker receives the chosen name in the "locName" extra.
        assertEquals("Home", TestSupport.next(LocationPickerActivity.class).getStringExtra("locName"));
    }

    @Test
    public void withoutAFixANewFavouriteIsSearchedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // allowed, no fix yet
        FavlocationActivity fav = Robolectric.buildActivity(FavlocationActivity.class).setup().get();
        nameNewFavourite(fav, "Home");
        LocationPickerActivity picker = next(LocationPickerActivity.class);
        TestSupport.idle();
        // Permission is granted but there is no fix, so the picker shows its place search field.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.place_searchACTypd).getVisibility());
        ((AutocompleteSupportFragment) picker.getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt))
                .selectPlace(new Place("Thillai Nagar", new LatLng(10.8260, 78.6830)));
        // A place chosen in the autocomplete fragment gives the picker its location, so save
        // succeeds as it does after a map drag.
        picker.findViewById(R.id.saveBooking).performClick();
        next(FavlocationActivity.class);
        assertEquals(fav.getString(R.string.fav_location_addedsucces), snackbar());
    }

    // ---- notifications and push messages

    @Test
    public void pushMessagesAreListedCountedOpenedAndDeleted() throws Exception {
        push("trans", "Vehicle assigned", "current_trips");
        push("trans", "Trip closed", "trip_history");
        push("info", "Offer", "notification_info");
        push("info", "News", "notification_info");
        // Tapping the second info notification goes through RedirectActivity to the notification
        // list on the info tab.
        Robolectric.buildActivity(RedirectActivity.class, tap("info", 2)).setup();
        NotificationActivity notifications = next(NotificationActivity.class);
        assertEquals("4", badge(notifications));
        LinearLayout list = notifications.findViewById(R.id.notifications_parent);
        // The list shows one type at a time, newest first, so "News" is above "Offer". The badge
        // still counts the unread rows of both types.
        assertEquals(2, list.getChildCount());
        assertEquals("News", title(list, 0));

        // Opening a row marks it read, and the badge drops from 4 to 3.
        list.getChildAt(1).findViewById(R.id.notRowBody).performClick();   // opens "Offer", which is read now
        assertEquals("3", badge(notifications));
        // The opened row's dialog deletes it with its neutral button.
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // its delete button
        TestSupport.idle();
        assertEquals(1, list.getChildCount());
        assertEquals("News", title(list, 0));

        // Listing the trip tab marks both trip rows read, leaving only "News" unread, so the badge
        // shows 1.
        notifications.findViewById(R.id.show_transactionnf).performClick();   // trip actions are read once listed
        assertEquals(2, list.getChildCount());
        assertEquals("Trip closed", title(list, 0));
        assertEquals("1", badge(notifications));
        // A push that arrives while the list is open raises the badge at once and sets the trip
        // tab's right-hand drawable.
        push("trans", "Driver arrived", "current_trips");
        TestSupport.idle();
        assertEquals("2", badge(notifications));
        assertTrue(((TextView) notifications.findViewById(R.id.show_transactionnf)).getCompoundDrawables()[2] != null);   // reload mark
    }

    @Test
    public void notificationsAreMultiSelectedClearedAndMuted() {
        push("info", "One", "notification_info");
        push("info", "Two", "notification_info");
        push("info", "Three", "notification_info");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("redirectTo", "notification_info");
        // redirectTo "notification_info" opens the screen on the info tab.
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        LinearLayout list = notifications.findViewById(R.id.notifications_parent);
        ViewGroup actions = notifications.findViewById(R.id.actionButtons);

        // Rows are newest first: row 0 is "Three" and row 2 is "One". markRow starts selection
        // mode and shows the action bar.
        rowMenu(list.getChildAt(0).findViewById(R.id.rowSubMenu), R.id.markRow);   // select "Three"
        assertEquals(View.VISIBLE, actions.getVisibility());
        // In selection mode, a tap on a row's menu anchor toggles that row's selection instead of
        // opening the popup.
        list.getChildAt(2).findViewById(R.id.rowSubMenu).performClick();           // and "One"
        // Action buttons are used by position: index 2 deletes and index 1 marks the selection
        // read, each after a confirm dialog.
        actions.getChildAt(2).performClick();                                      // delete the selected
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getChildCount());
        assertEquals("Two", title(list, 0));
        // Deleting the selection ends selection mode, which hides the action bar again.
        assertEquals(View.GONE, actions.getVisibility());

        rowMenu(list.getChildAt(0).findViewById(R.id.rowSubMenu), R.id.markRow);
        notifications.findViewById(R.id.markRows).performClick();                 // check all
        actions.getChildAt(1).performClick();                                      // mark the selected read
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.readEnvelop).getVisibility());
        // With every info row read and the trip tab empty, the badge is hidden.
        assertEquals("", badge(notifications));

        // Sound is a per-type preference, "play_soundfornotif_" plus the type. Turning info off
        // leaves trips "on", as the button's volumeState tag shows after switching tabs.
        notifications.findViewById(R.id.toggleAudioForNotif).performClick();       // sound off for info only
        assertEquals(notifications.getString(R.string.volume_off_success_info), ShadowToast.getTextOfLatestToast());
        PreferenceStore store = new PreferenceStore(notifications);
        assertEquals("off", store.getValue("play_soundfornotif_info"));
        notifications.findViewById(R.id.show_transactionnf).performClick();
        assertEquals("on", notifications.findViewById(R.id.toggleAudioForNotif).getTag(R.id.volumeState));

        push("trans", "Trip closed", "trip_history");
        notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Clear-all finishes this activity and starts a new one. The test follows the new
        // instance, which shows no rows and the empty view.
        shadowOf(notifications).clickMenuItem(R.id.clearAllnotifications);
        assertTrue(notifications.isFinishing());
        notifications = next(NotificationActivity.class);
        assertEquals(0, ((LinearLayout) notifications.findViewById(R.id.notifications_parent)).getChildCount());
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.show_on_onempty).getVisibility());
    }

    @Test
    public void notificationTapOpensTheScreenOfItsRedirectTo() throws Exception {
        push("trans", "Vehicle assigned", "current_trips");
        push("trans", "Trip closed", "trip_history");
        push("info", "Fares revised", "");
        // RedirectActivity picks the screen from redirectTo: current_trips opens
        // TripqueueActivity, trip_history opens TriphistoryActivity, and the empty value of info 1
        // opens BookingActivity.
        Robolectric.buildActivity(RedirectActivity.class, tap("trans", 1)).setup();
        TestSupport.next(TripqueueActivity.class);
        Robolectric.buildActivity(RedirectActivity.class, tap("trans", 2)).setup();
        TestSupport.next(TriphistoryActivity.class);
        Robolectric.buildActivity(RedirectActivity.class, tap("info", 1)).setup();
        TestSupport.next(BookingActivity.class);
    }
}
