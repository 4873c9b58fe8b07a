/*
 * Lists stored notifications from two local tables, notification_trans and notification_info, on
 * two tabs; the inherited notificationSuffix field tracks the current tab. loadNotifications
 * rebuilds the row views from the database and wires each row's click and menu handlers. On the
 * info tab, rows have a per-row menu and a selection mode: selectedRowIds collects the ticked
 * record ids, and the bulk delete and mark-as-read actions turn that set into one SQL statement. A
 * local broadcast receiver, active only between onResume and onPause, handles delete replies from
 * the detail dialog and puts a reload marker on a tab when a new notification of that type
 * arrives. A per-tab sound preference can be toggled on Android O and later.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {
    Button transactionButton, infoButton;
    CustomerDatabaseHelper databaseHelper;
    RelativeLayout emptyListLayout;
    /**
     * A row's title or body longer than these limits is cut to limit minus 3 characters plus
     * "...", so the shown text is exactly the limit. This applies only on the info tab.
     */
    int maxTitleLength = 25, maxBodyLength = 100;
    LinearLayout notificationsParent, toggleButtonsLayout,actionButtonsLayout;
    /**
     * Holds the record ids ticked in selection mode. Only the keys matter, because every value put
     * is true, so the key set is what the bulk delete and mark-as-read build their id lists from.
     */
    HashMap<Integer, Boolean> selectedRowIds;
    ImageButton markRowsButton;
    ImageView audioToggleImage;
    RelativeLayout audioToggleContainer;

    /**
     * Picks the starting tab from the "redirectTo" extra: only the value "notification_info" opens
     * the info tab, and anything else, including no extras, opens the transaction tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        databaseHelper = new CustomerDatabaseHelper(this);
        emptyListLayout = findViewById(R.id.show_on_onempty);
        transactionButton = findViewById(R.id.show_transactionnf);
        infoButton = findViewById(R.id.show_infonf);
        notificationsParent = findViewById(R.id.notifications_parent);
        toggleButtonsLayout = findViewById(R.id.toggleButtons);
        actionButtonsLayout = findViewById(R.id.actionButtons);
        markRowsButton = findViewById(R.id.markRows);
        audioToggleImage = findViewById(R.id.toggleAudioForNotif);
        audioToggleContainer = findViewById(R.id.toggleAudioForNotifPar);
        String redirectTo  = "trans";
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            if (extras.containsKey("redirectTo"))
                if(extras.getString("redirectTo").equals("notification_info"))
                    redirectTo = "info";

        // The chosen tab's button gets the first colour and the other button gets the second.
        // toggleNotification uses the same pair.
        if(redirectTo.equals("info")){
            infoButton.setBackgroundColor(0xFF006064);
            transactionButton.setBackgroundColor(0xFFBABABA);
        }else {
            //if non read message exists for info then add icon to the unseen icon to tabitem
            Cursor c = dataStore.query("SELECT COUNT(id) FROM notification_info WHERE readmsg = 0 OR readmsg IS NULL");
            // COUNT always returns exactly one row, so moveToFirst is enough. The unread marker
            // set here stays, because loading the "trans" tab clears only the transaction button's
            // drawable.
            c.moveToFirst();
            if(c.getInt(0) > 0) {
                Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.unread_msg_lbmin);
                infoButton.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            }
            c.close();
        }

        loadNotifications(redirectTo);
        // Set after the load. Row handlers read notificationSuffix only when clicked, so it
        // already holds the current tab by then.
        notificationSuffix = redirectTo;
        selectedRowIds = new HashMap<>();

    }

    /**
     * Paired with onResume, so the receiver only gets broadcasts while the screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (notificationPageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationPageReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationPageReceiver,
                new IntentFilter("in.ralrerix.satdriver.broadCastFor_NotificationActivity")
        );
    }
    /**
     * Rebuilds the whole list for the tab named by suffix ("trans" or "info"; "transaction" is
     * treated as "trans"). It clears the parent layout, queries the language-specific title and
     * message columns newest id first, and inflates one row per record. It also refreshes the
     * sound toggle and clears the reload or unread drawable on the loaded tab's button.
     */
    private void loadNotifications(String suffix) {
        // The sound toggle is shown only on API 26+. Its state is kept in the view tag volumeState
        // so audioToggle can flip it without rereading preferences, and the preference defaults to
        // "on".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceStore preferenses = new PreferenceStore(this);
            String audioState = preferenses.getPreferences(this).getString("play_soundfornotif_"+suffix, "on");
            int imageResource = R.drawable.mute_volume;
            if (audioState.equals("off")) {
                imageResource = R.drawable.mute_volume;
            }else{
                imageResource = R.drawable.unmute_volume;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioToggleImage.setImageDrawable(getResources().getDrawable(imageResource, getApplicationContext().getTheme()));
            } else {
                audioToggleImage.setImageDrawable(getResources().getDrawable(imageResource));
            }
            audioToggleImage.setTag(R.id.volumeState, audioState);
            audioToggleContainer.setVisibility(View.VISIBLE);
        }else{
            audioToggleContainer.setVisibility(View.GONE);
        }
        if(suffix.equals("transaction")){
            suffix = "trans";
        }
        if(suffix.equals("trans")) {
            transactionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else{
            infoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        PreferenceStore preferenses = new PreferenceStore(this);
        LinearLayout LL = (LinearLayout) findViewById(R.id.notifications_parent);
        LL.removeAllViews();
        // The table and column names are built by string concatenation, so suffix and languageCode
        // must match existing tables and columns, for example notification_info with title_<code>
        // and msg_<code>.
        Cursor c = databaseHelper.query("SELECT id,title_" + languageCode + ",msg_" + languageCode + ",insert_at," +
                "ext_json,readmsg FROM notification_" + suffix+" ORDER BY id DESC");

        // moveToFirst comes before the count check, and the do/while runs only when count > 0, so
        // an empty table leads straight to the empty-list layout.
        c.moveToFirst();
        int count = c.getCount();
        Boolean hasrows = false;
        if (count > 0) {
            hasrows = true;
            // Row view ids run 1, 2, 3… in list order. The record id lives in the rowTId tag, not
            // in the view id.
            int anchorId = 0;
            do {
                String trec_id = c.getString(0);
                String title = c.getString(1);
                String body = c.getString(2);
                String recdate = c.getString(3);
                Integer readmsg = c.getInt(5);

                // The list shows month abbreviation, day and 12-hour time with an AM/PM marker.
                // The detail dialog adds the year. insert_at must be a string that new
                // Date(String) can parse.
                SimpleDateFormat formattedDate = new SimpleDateFormat("MMM dd, hh:mm aa");
                Date date = new Date(recdate);
                recdate = formattedDate.format(date);

                View myview = getLayoutInflater().inflate(R.layout.rcv_notification_row, null);
                myview.setId(++anchorId);
                // This content description is the marker updateRowIcons uses to find every row
                // through findViewsWithText.
                myview.setContentDescription("notif_rowparent");
                myview.setTag(R.id.rowTId, trec_id);

                TextView notRowTitle = (TextView) myview.findViewById(R.id.notRowTitle);
                TextView notRecDate = (TextView) myview.findViewById(R.id.notRecDate);
                TextView notRowBody = (TextView) myview.findViewById(R.id.notRowBody);
                ImageView nonReadEnvelop = (ImageView) myview.findViewById(R.id.nonReadEnvelop);
                ImageView readEnvelop = (ImageView) myview.findViewById(R.id.readEnvelop);
                ImageView rowSubMenu = (ImageView) myview.findViewById(R.id.rowSubMenu);
                // Transaction rows have no menu or selection checkbox. Only info rows take part in
                // selection mode.
                if (suffix.equals("trans")) {
                    rowSubMenu.setVisibility(View.GONE);
                }else{
                    rowSubMenu.setTag(R.id.rowTId, trec_id);
                    rowSubMenu.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The menu button's plain tag encodes its state: -1 opens the row
                            // menu, while 0 and 1 are the unticked and ticked states set by
                            // updateRowIcons. The tag must hold an integer string before the first
                            // click.
                            int vTag = Integer.parseInt(v.getTag().toString());
                            Log.d("vTagvTag", vTag+"_");
                            if (vTag == -1) {
                                // readmsg is the value captured when the list was built, so the
                                // menu's mark-as-read item reflects the read state at load time.
                                showRowMenu(v, readmsg);
                            } else if (vTag == 0 || vTag == 1) {
                                Log.d("vTagvTag_ins", vTag+"_");
                                // findViewById on a view whose own id matches returns that view,
                                // so this is the clicked menu button itself.
                                ImageButton imageButton = (ImageButton) v.findViewById(R.id.rowSubMenu);
                                int mRowId = Integer.parseInt(v.getTag(R.id.rowTId).toString());
                                int imageResource = R.drawable.ic_checkbox_off;
                                // Ticking stores the row id and sets the tag to 1. Unticking sets
                                // the tag to 0 and removes the id. For example, ticking row 7 and
                                // then row 9 gives the set {7, 9}.
                                if (vTag == 0) {
                                    imageResource = R.drawable.ic_checkbox_on;
                                    imageButton.setTag(1);
                                    selectedRowIds.put(mRowId, true);
                                } else {
                                    imageButton.setTag(0);
                                    if (selectedRowIds.containsKey(mRowId)) {
                                        selectedRowIds.remove(mRowId);
                                    }
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    imageButton.setImageDrawable(getResources().getDrawable(imageResource, getApplicationContext().getTheme()));
                                } else {
                                    imageButton.setImageDrawable(getResources().getDrawable(imageResource));
                                }

                                // Any single tick change resets the select-all button to its
                                // neutral icon, because the set no longer matches an all-ticked or
                                // all-unticked state.
                                imageResource = R.drawable.ic_check_all_btn;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    markRowsButton.setImageDrawable(getResources().getDrawable(imageResource, getApplicationContext().getTheme()));
                                } else {
                                    markRowsButton.setImageDrawable(getResources().getDrawable(imageResource));
                                }
                                // Unticking the last selected row leaves selection mode and puts
                                // every row back to its menu icon.
                                if(selectedRowIds.size() < 1) {
                                    returnBackFromAction(null);
                                }
                            }
                        }
                    });
                }

                notRowBody.setTag(R.id.rowTId, trec_id);

                if (readmsg == 0) {
                    // Transaction notifications count as read as soon as they are listed. The
                    // database is updated now, but the unread envelope still shows for this
                    // rendering.
                    if (suffix.equals("trans")) {
                        nonReadEnvelop.setVisibility(View.VISIBLE);
                        ContentValues paramUpdateNotify = new ContentValues();
                        paramUpdateNotify.put("id", trec_id);
                        paramUpdateNotify.put("readmsg", "1");
                        databaseHelper.saveRecord("notification_" + suffix, paramUpdateNotify);

                    } else {
                        nonReadEnvelop.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Only info rows show a read envelope. Read transaction rows show neither
                    // envelope.
                    if(suffix.equals("info"))
                        readEnvelop.setVisibility(View.VISIBLE);
                }

                View.OnClickListener notRowAction;

                if (!suffix.equals("trans")) {
                    // A 30-character title becomes its first 22 characters plus "...", 25 in
                    // total. The detail dialog rereads the full text from the database.
                    if(title.length() > maxTitleLength)
                        title = title.substring(0,maxTitleLength-3) + "...";
                    if(body.length() > maxBodyLength)
                        body = body.substring(0,maxBodyLength-3) + "...";
                    // Opening an info row reloads that record by the id in the body view's tag,
                    // marks it read if needed, and shows the full title, body and dated timestamp
                    // in a dialog. The dialog has a close button and a Delete button.
                    notRowAction = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, String> btnConfig = new HashMap<>();
                            btnConfig.put("negative", getString(R.string.drawer_close));
                            btnConfig.put("neutral", getString(R.string.delete));

                            String trId = view.getTag(R.id.rowTId).toString();
                            Cursor c = databaseHelper.query("SELECT id,title_" + languageCode + ",msg_" + languageCode + ",insert_at," +
                                    "ext_json,readmsg FROM notification_" + notificationSuffix+" WHERE id = "+trId);
                            c.moveToFirst();
                            String trec_id = c.getString(0);
                            String title = c.getString(1);
                            String body = c.getString(2);
                            String recdate = c.getString(3);
                            Integer readmsg = c.getInt(5);
                            c.close();
                            SimpleDateFormat formattedDate = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
                            Date date = new Date(recdate);
                            recdate = formattedDate.format(date);
                            // On first open, the row is marked read in the database and its
                            // envelopes are swapped in place instead of reloading the list. The
                            // badge is then recomputed.
                            if (readmsg == 0) {
                                ContentValues paramUpdateNotify = new ContentValues();
                                paramUpdateNotify.put("id", trec_id);
                                paramUpdateNotify.put("readmsg", "1");
                                databaseHelper.saveRecord("notification_" + notificationSuffix, paramUpdateNotify);
                                // The body view's parent must be the layout that also holds both
                                // envelope images.
                                LinearLayout parentLayout = (LinearLayout)view.getParent();
                                ImageView nonReadEnvelop = (ImageView) parentLayout.findViewById(R.id.nonReadEnvelop);
                                ImageView readEnvelop = (ImageView) parentLayout.findViewById(R.id.readEnvelop);
                                nonReadEnvelop.setVisibility(View.GONE);
                                readEnvelop.setVisibility(View.VISIBLE);
                                updateNotificationBadge();
                            }
                            LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);
                            View popview = inflater.inflate(R.layout.pop_empty, null);
                            LinearLayout containerLayout = (LinearLayout) popview.findViewById(R.id.container_id);
                            TextView tvRecDate = new TextView(NotificationActivity.this);
                            tvRecDate.setText(recdate);
                            tvRecDate.setPadding(0, 0, 0, 15);
                            containerLayout.addView(tvRecDate);
                            TextView bodyView = new TextView(NotificationActivity.this);
                            bodyView.setText(body);
                            containerLayout.addView(bodyView);
                            // The record id is passed to the dialog. The receiver's
                            // "viewNotification|neutral" case reads a uId from otherReff, and the
                            // neutral button configured above is the Delete button.
                            Map<String, String> postExtStuffs = new HashMap<>();
                            postExtStuffs.put("broadcast", "NotificationActivity");
                            showAlertDialog("viewNotification", NotificationActivity.this, title, popview, btnConfig, null, postExtStuffs, Integer.valueOf(trec_id));
                        }
                    };
                } else {
                    // For transaction rows a click only hides the unread envelope. The database
                    // was already updated when the list was built.
                    notRowAction    = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinearLayout parentLayout = (LinearLayout)view.getParent();
                            ImageView nonReadEnvelop = (ImageView) parentLayout.findViewById(R.id.nonReadEnvelop);
                            ImageView readEnvelop = (ImageView) parentLayout.findViewById(R.id.readEnvelop);
                            nonReadEnvelop.setVisibility(View.GONE);
                        }
                    };
                }
                notRowBody.setOnClickListener(notRowAction);
                notRowTitle.setText(title);
                notRowBody.setText(body);
                notRecDate.setText(recdate);
                LL.addView(myview);
            } while (c.moveToNext());

            // Called once after all rows are built, and only when the table had rows.
            updateNotificationBadge();
        }
        c.close();

        if (hasrows == true) {
            emptyListLayout.setVisibility(View.GONE);
        } else {
            emptyListLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Requests arrive as "action|detail" in the bCRequest extra, with JSON data in otherReff. The
     * bar is escaped because split takes a regular expression.
     */
    private BroadcastReceiver notificationPageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("bCRequest");
            String[] messages = message.split("\\|");
            switch (messages[0]) {
                case "viewNotification":
                    // A viewNotification request must carry a second part after the bar. Only
                    // "neutral", the Delete button, deletes the record named by uId from the
                    // current tab's table and then reloads the list.
                    if (messages[1].equals("neutral")) {
                        String messsageRequestJson = intent.getStringExtra("otherReff");
                        try {
                            String uId = (new JSONObject(messsageRequestJson)).getString("uId");
                            String delete_sql = "DELETE FROM notification_" + notificationSuffix + " WHERE id IN (" + uId + ")";
                            databaseHelper.execute(delete_sql);
                            loadNotifications(notificationSuffix);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A new notification adds a reload marker only to the button of the tab on screen,
                // and only when its type matches that tab. loadNotifications clears the marker on
                // the next load of that tab.
                case "newNotifAddIconToButton":
                    String messsageRequestJson = intent.getStringExtra("otherReff");
                    try {
                        String notific_type = (new JSONObject(messsageRequestJson)).getString("notific_type");
                        if (notific_type.equals("trans")) {
                            if(notificationSuffix.equals("trans")) {
                                transactionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload_white, 0);
                            }
                        }
                        if (notific_type.equals("info")) {
                            if(notificationSuffix.equals("info")) {
                                infoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload_white, 0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Tab buttons call this. It always reloads the list for the tapped tab. When that tab is
     * already the current one, it stops before changing colours or notificationSuffix.
     */
    public void toggleNotification(View view) {
        String previousTab = notificationSuffix;
        Drawable buttonDrawable = view.getBackground();
        int activeColor = -1;
        if(buttonDrawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) buttonDrawable;
            activeColor = colorDrawable.getColor();
        }
        int viewId = view.getId();
        String newLoadType = "trans";
        // Any view other than the info button loads the transaction tab.
        if(viewId == R.id.show_infonf){
            newLoadType = "info";
        }
        loadNotifications(newLoadType);
        if(newLoadType == previousTab) return;
        notificationSuffix = newLoadType;
        if(viewId == R.id.show_infonf){
            infoButton.setBackgroundColor(0xFF006064);
            transactionButton.setBackgroundColor(0xFFBABABA);
        }else{
            infoButton.setBackgroundColor(0xFFBABABA);
            transactionButton.setBackgroundColor(0xFF006064);
            //if non read message exists for info then add icon to the unseen icon to tabitem
            Cursor c = dataStore.query("SELECT COUNT(id) FROM notification_info WHERE readmsg = 0 OR readmsg IS NULL");
            c.moveToFirst();
            if(c.getInt(0) > 0) {
                Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.unread_msg_lbmin);
                infoButton.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            }
            c.close();
        }
    }

    /**
     * Sets every listed row's menu button to checkIcon, except the row whose record id equals
     * pickedId, which gets pickedIcon. Callers pass 0 and 0 when no row is singled out. Each icon
     * is mapped to the tag state the row click handler expects, and selectedRowIds is kept in
     * step.
     */
    private void updateRowIcons(int checkIcon, int pickedId, int pickedIcon) {
        ArrayList<View> myviews = new ArrayList<>();
        // Rows are found through the content description set in loadNotifications, so only rows
        // from the latest load are touched.
        notificationsParent.findViewsWithText(myviews,"notif_rowparent",View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int imageResource = R.drawable.ic_checkbox_off;
        int chooseState = -1;
        for (View view : myviews) {
            int myTagIdx = Integer.parseInt(view.getTag(R.id.rowTId).toString());
            ImageButton imageButton = view.findViewById(R.id.rowSubMenu);
            imageResource = checkIcon;
            if(pickedId == Integer.parseInt(view.getTag(R.id.rowTId).toString())){
                imageResource = pickedIcon;
            }
            // ic_checkbox_on maps to tag 1, ic_checkbox_off to 0, and ic_row_more to -1, which is
            // the menu mode.
            switch (imageResource){
                case R.drawable.ic_checkbox_on:
                    chooseState = 1;
                    break;
                case R.drawable.ic_checkbox_off:
                    chooseState = 0;
                    break;
                case R.drawable.ic_row_more:
                    chooseState = -1;
                    break;
            }
            imageButton.setTag(chooseState);
            // Only ticked rows stay in the set. Any other state removes the id, so a row shown as
            // unticked is never counted.
            if(chooseState == 1){
                selectedRowIds.put(myTagIdx,true);
            }else{
                if(selectedRowIds.containsKey(myTagIdx)){
                    selectedRowIds.remove((Integer)myTagIdx);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageButton.setImageDrawable(getResources().getDrawable(imageResource, getApplicationContext().getTheme()));
            } else {
                imageButton.setImageDrawable(getResources().getDrawable(imageResource));
            }
        }
    }
    /**
     * Leaves selection mode. The tab toggles come back, every row returns to its menu icon and tag
     * -1, and the selection set is replaced with an empty one.
     */
    public void returnBackFromAction(View view) {
        setActionButtonsVisible(0);
        updateRowIcons(R.drawable.ic_row_more,0,0);
        selectedRowIds = new HashMap<>();
    }

    /**
     * Deletes all ticked rows after confirmation. With nothing ticked it only shows a toast.
     */
    public void deleteAllMarked(View view) {
        if(selectedRowIds.size() < 1){
            Toast.makeText(this, getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.delete_confirmation));
            builder.setMessage(getString(R.string.rusuretodelete_all_marked));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Yes button clicked
                    String keysToString = String.valueOf(selectedRowIds.keySet()).replace("[", "").replace("]", "");
                    // The key set prints as "[3, 7]". Dropping the brackets gives "3, 7", so the
                    // statement becomes DELETE FROM notification_info WHERE id IN (3, 7).
                    String delete_sql = "DELETE FROM notification_"+notificationSuffix+" WHERE id IN ("+keysToString+")";
                    databaseHelper.execute(delete_sql);
                    // The list is reloaded before leaving selection mode, so returnBackFromAction
                    // resets the icons on the freshly built rows.
                    loadNotifications(notificationSuffix);
                    returnBackFromAction(null);
                }
            });

            builder.setNegativeButton(getString(R.string.no), null);
            builder.show();
        }
    }

    /**
     * Same flow as deleteAllMarked, but the confirmed statement sets readmsg = 1 for the ticked
     * ids instead of deleting them.
     */
    public void markasAllMarked(View view) {
        if(selectedRowIds.size() < 1){
            Toast.makeText(this, getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.markasread));
            builder.setMessage(getString(R.string.confirm_markasread));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Yes button clicked
                    String keysToString = String.valueOf(selectedRowIds.keySet()).replace("[", "").replace("]", "");
                    String update_sql = "UPDATE notification_"+notificationSuffix+" SET readmsg = 1 WHERE id IN ("+keysToString+")";
                    databaseHelper.execute(update_sql);
                    loadNotifications(notificationSuffix);
                    returnBackFromAction(null);
                }
            });

            builder.setNegativeButton(getString(R.string.no), null);
            builder.show();
        }
    }

    /**
     * Shows the per-row menu anchored on the row's menu button. The button's rowTId tag supplies
     * the record id for each action.
     */
    private void showRowMenu(View anchor, int readmsg) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.inflate(R.menu.notification_row_menu);
        // The mark-as-read item is made visible only for rows that were unread when the list was
        // built. Otherwise the menu resource decides its visibility.
        if (readmsg == 0) {
            popup.getMenu().findItem(R.id.markAsRead).setVisible(true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_row:
                        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                        builder.setTitle(getString(R.string.delete_confirmation));
                        builder.setMessage(getString(R.string.rusuretodelete_selected));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The id is read from the anchor when the user confirms. The
                                // statement reuses the IN form with a single id.
                                int mRowId = Integer.parseInt(anchor.getTag(R.id.rowTId).toString());
                                String delete_sql = "DELETE FROM notification_"+notificationSuffix+" WHERE id IN ("+mRowId+")";
                                databaseHelper.execute(delete_sql);
                                loadNotifications(notificationSuffix);
                                returnBackFromAction(null);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.no), null);
                        builder.show();
                        return true;
                    // Enters selection mode with this row ticked. For row 7 the set is emptied
                    // first and then becomes {7}, every other row shows an empty checkbox with tag
                    // 0, and the action buttons replace the tab toggles.
                    case R.id.markRow:
                        int mRowId = Integer.parseInt(anchor.getTag(R.id.rowTId).toString());
                        selectedRowIds = new HashMap<>();
                        updateRowIcons(R.drawable.ic_checkbox_off, mRowId, R.drawable.ic_checkbox_on);
                        setActionButtonsVisible(1);
                        return true;
                    // Any other item, including mark as read, sets readmsg = 1 for this row and
                    // reloads the list.
                    default:
                        int Row_id = Integer.parseInt(anchor.getTag(R.id.rowTId).toString());
                        String update_sql = "UPDATE notification_"+notificationSuffix+" SET readmsg = 1 WHERE id IN ("+Row_id+")";
                        databaseHelper.execute(update_sql);
                        loadNotifications(notificationSuffix);
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * 1 shows the selection action buttons and hides the tab toggles. Any other value does the
     * reverse.
     */
    private void setActionButtonsVisible(int showState) {
        if(showState == 1) { //show action buttons
            actionButtonsLayout.setVisibility(View.VISIBLE);
            toggleButtonsLayout.setVisibility(View.GONE);
        }else { //show top buttons
            actionButtonsLayout.setVisibility(View.GONE);
            toggleButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Select-all button. Its own tag holds -1, 0 or 1 and decides whether to tick or untick every
     * row.
     */
    public void checkOrUncheckAll(View view) {
        ImageButton imageButton = (ImageButton) view;
        int uncheckIcon = R.drawable.ic_checkbox_off;
        int checkIcon = R.drawable.ic_check_all_on;
        int allState = 1;
        // A tag of -1 or 0 ticks all rows, adds all their ids to the set, and sets the tag to 1. A
        // tag of 1 unticks all rows, empties the set, and sets the tag to 0. Unticking all does
        // not leave selection mode, unlike unticking the last row by hand.
        if(Integer.parseInt(view.getTag().toString()) == -1 || Integer.parseInt(view.getTag().toString()) == 0){
            uncheckIcon = R.drawable.ic_checkbox_on;
            checkIcon = R.drawable.ic_check_all_off;
            allState = 1;
        }else {
            uncheckIcon = R.drawable.ic_checkbox_off;
            checkIcon = R.drawable.ic_check_all_on;
            allState = 0;
        }
        view.setTag(allState);
        updateRowIcons(uncheckIcon, 0, 0);
        imageButton.setImageDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(checkIcon, getApplicationContext().getTheme()) : getResources().getDrawable(checkIcon));
    }

    /**
     * Flips the current tab's sound setting stored in the view's volumeState tag: "on" becomes
     * "off", and any other value becomes "on". It then updates the icon, saves the preference, and
     * shows a confirmation.
     */
    public void audioToggle(View view) {
        String audioState = view.getTag(R.id.volumeState).toString();
        String newAudioState = "on";
        int imageResource = R.drawable.mute_volume;
        if (audioState.equals("on")) {
            newAudioState = "off";
        }
        if (newAudioState.equals("off")) {
            imageResource = R.drawable.mute_volume;
        }else{
            imageResource = R.drawable.unmute_volume;
        }
        view.setTag(R.id.volumeState, newAudioState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioToggleImage.setImageDrawable(getResources().getDrawable(imageResource, getApplicationContext().getTheme()));
        } else {
            audioToggleImage.setImageDrawable(getResources().getDrawable(imageResource));
        }
        PreferenceStore preferenses = new PreferenceStore(this);
        // The key matches the one loadNotifications reads, so each tab keeps its own setting, for
        // example play_soundfornotif_info.
        preferenses.saveValue("play_soundfornotif_"+notificationSuffix, newAudioState);
        String vol_save_success_msg = "volume_on_success_"+notificationSuffix;
        if (newAudioState.equals("off")) {
            vol_save_success_msg = "volume_off_success_"+notificationSuffix;
        }else {
            vol_save_success_msg = "volume_on_success_"+notificationSuffix;
        }
        // The message is looked up by resource name, such as volume_off_success_trans. A string
        // resource must exist for each state and tab, because getIdentifier returns 0 for a
        // missing name and getString then throws.
        int resourceId = getResources().getIdentifier(vol_save_success_msg, "string", getPackageName());
        String volume_save_success_msg = getString(resourceId);
        Toast.makeText(this, volume_save_success_msg, Toast.LENGTH_LONG).show();
    }
}
