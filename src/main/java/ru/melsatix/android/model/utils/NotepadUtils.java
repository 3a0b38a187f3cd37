/*
 * Keeps the user's notepad of saved ads, its named user notepads, life states and hidden ads in
 * the local database and mirrors each change to the server. Each edit method first writes the Ad
 * or UserNotepad row, then starts a DoNotepadOperationTask that posts the operation and keeps its
 * NotepadTransaction when the server does not answer with success. updateNotepad is the full sync:
 * it uploads those pending transactions, downloads the server notepad page by page while checking
 * that its Last-Modified date stays fixed, and then reconciles local ads, user notepads and life
 * states against that copy. The last sync time is kept in default shared preferences and decides
 * whether a sync is needed at all.
 */
package ru.melsatix.android.model.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.j256.ormlite.stmt.Where;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.exceptions.BadResponseException;
import ru.melsatix.android.model.exceptions.UpdateNotepadException;
import ru.melsatix.android.model.exceptions.UpdateNotepadSyncException;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.model.notepad.NotepadLifeState;
import ru.melsatix.android.model.notepad.NotepadTransaction;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.content.notepad.ChangeUserNotepadDialogLayout;

public final class NotepadUtils
{
    /**
     * Number of download attempts updateNotepad makes. Only a changed Last-Modified date causes a
     * retry, so with 2 attempts a second change in a row ends the sync with false.
     */
    private final static int MAX_SYNC_STEP = 2;

    /**
     * Used both as the key of the sync time in the last page's data and as the shared-preferences
     * key under which that time is stored locally.
     */
    private final static String JSON_FIELD_NAME_LAST_SYNC_DATE = "lastSyncDate";
    private final static String JSON_FIELD_NAME_NOTEPADS = "notepads";
    private final static String JSON_FIELD_NAME_ADS = "ads";
    private final static String JSON_FIELD_NAME_STATES = "states";
    /**
     * Total ad count reported by the server. Paging stops once the collected ads reach this
     * number.
     */
    private final static String JSON_FIELD_NAME_ADS_COUNT = "adsCount";

    /**
     * Result of one paged download. The no-arg constructor leaves empty true and lastSyncDate 0,
     * which updateNotepad reads as the server having no notepad at all. That is a different case
     * from a notepad whose ads array is empty.
     */
    private static class AdsFromServer
    {
        private JSONArray ads = null;
        private JSONArray notepads = null;
        private JSONArray states = null;
        private boolean empty = true;
        private long lastSyncDate;

        public AdsFromServer() {
        }

        public AdsFromServer(JSONArray ads, JSONArray notepads, JSONArray states, long lastSyncDate) {
            this.ads = ads;
            this.notepads = notepads;
            this.states = states;
            this.empty = false;
            this.lastSyncDate = lastSyncDate;
        }

        public JSONArray getAds() {
            return ads;
        }

        public JSONArray getNotepads() {
            return notepads;
        }

        public JSONArray getStates() {
            return states;
        }

        public boolean isEmpty() {
            return empty;
        }

        public long getLastSyncDate() {
            return lastSyncDate;
        }
    }

    private NotepadUtils() {}

    /**
     * Returns early for a null ad and for edits that change nothing, and treats null and empty
     * comments as equal. For example, an old comment of null and a new comment of "" queue no
     * operation. Any other edit stores the comment and a fresh change time locally before it is
     * sent.
     */
    private static void changeAdComment(Ad offer, String comment) {
        if (offer == null
                || ((StringUtils.isEmpty(offer.comment) && StringUtils.isEmpty(comment))
                    || !StringUtils.isEmpty(offer.comment) && offer.comment.equals(comment)))
            return;

        offer.comment = comment;
        offer.changeInNotepadDate = System.currentTimeMillis();

        DatabaseUtils.addNewAdToDatabase(offer);

        Map<String, String> params = new HashMap<>(3);
        params.put("id", offer.firstId);
        params.put("operationData", comment);
        params.put("type", "ads");
        // The transaction is keyed by the ad's firstId, so a failed request can be uploaded again
        // by sendTransactionsToServer during the next sync.
        NotepadTransaction transaction = new NotepadTransaction(offer.firstId, "change-comment", comment);
        // Since Honeycomb, plain execute runs AsyncTasks one after another. Naming
        // THREAD_POOL_EXECUTOR lets this request run without waiting behind other tasks. Older
        // versions run execute in parallel anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/comment");
        else
            new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/comment");
    }

    /**
     * Same no-op check as changeAdComment, with null standing for no state. Two non-null states
     * are compared with equals.
     */
    private static void changeAdLifeState(Ad offer, NotepadLifeState lifeState) {
        if (offer == null || (offer.lifeState == null && lifeState == null)
                || (offer.lifeState != null && offer.lifeState.equals(lifeState)))
            return;

        offer.lifeState = lifeState;
        offer.changeInNotepadDate = System.currentTimeMillis();

        DatabaseUtils.addNewAdToDatabase(offer);

        // A null state is sent as an empty string, both in the request and in the stored
        // transaction.
        String lifeStateName = lifeState == null ? "" : lifeState.name;
        Map<String, String> params = new HashMap<>(3);
        params.put("id", offer.firstId);
        params.put("operationData", lifeStateName);
        params.put("type", "ads");
        NotepadTransaction transaction = new NotepadTransaction(offer.firstId, "change-lite-state", lifeStateName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/life-state");
        else
            new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/life-state");
    }

    /**
     * Has no no-op check, so every call writes the row and sends a request, even when the notepad
     * stays the same.
     */
    public static void changeAdUserNotepad(Ad offer, UserNotepad userNotepad) {
        if (offer == null)
            return;

        // The reserved "Основной" notepad is stored as null locally, which is why clearUserNotepad
        // looks for a null user_notepad. Its name is still sent to the server below, and a null
        // notepad is sent as an empty name.
        offer.userNotepad = userNotepad != null && !"Основной".equals(userNotepad.name)
                ? userNotepad : null;
        offer.changeInNotepadDate = System.currentTimeMillis();

        DatabaseUtils.addNewAdToDatabase(offer);

        String userNotepadName = userNotepad == null ? "" : userNotepad.name;
        Map<String, String> params = new HashMap<>(3);
        params.put("id", offer.firstId);
        params.put("operationData", userNotepadName);
        params.put("type", "ads");
        NotepadTransaction transaction = new NotepadTransaction(offer.firstId, "change-notepad", userNotepadName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/change-user-notepad");
        else
            new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/change-user-notepad");
    }

    /**
     * Moves one ad at a time, so each ad gets its own request and its own transaction. Null
     * entries are skipped inside changeAdUserNotepad.
     */
    public static void changeAdsUserNotepad(Ad[] offers, UserNotepad userNotepad) {
        if (offers == null)
            return;

        for (Ad ad : offers)
            changeAdUserNotepad(ad, userNotepad);
    }

    /**
     * Returns false when the notepad is null, or when the new name is empty, reserved or already
     * taken; in those cases the validator has already shown a toast. Returns true once the local
     * row is saved, whether or not the server request later succeeds.
     */
    public static boolean renameUserNotepad(UserNotepad userNotepad, String newName) {
        if (userNotepad == null || !checkValidNotepadNameWithShowToast(newName))
            return false;
        if (userNotepad.name.equals(newName))
            return true;
        // The old name is kept for two reasons: the in-memory object can be restored if the DAO
        // write throws, and the server request identifies the notepad by that old name.
        String oldName = userNotepad.name;
        try {
            userNotepad.name = newName;
            App.getUserNotepadsDao().createOrUpdate(userNotepad);

            NotepadTransaction transaction = new NotepadTransaction(oldName, "rename-notepad", newName);
            Map<String, String> params = new HashMap<>(3);
            params.put("userNotepad", oldName);
            params.put("operationData", newName);
            params.put("type", "ads");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/rename-user-notepad");
            else
                new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/rename-user-notepad");
        } catch (SQLException e) {
            // Undoes the in-memory rename so the object keeps matching the database row that
            // failed to update.
            userNotepad.name = oldName;
            Report.sendExceptionReport(e);

            Toast.makeText(App.getContext(), R.string.error_while_save_notepad, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Only creates the local row and queues no server operation. A later refreshNotepadsList
     * deletes the row if the server list does not contain this name.
     */
    public static boolean createUserNotepad(String name) {
        if (!checkValidNotepadNameWithShowToast(name))
            return false;

        try {
            App.getUserNotepadsDao().create(new UserNotepad(name));
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            Toast.makeText(App.getContext(), R.string.error_while_save_notepad, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Removes every notepaded ad in the chosen scope. A null notepad or the localized all-notepads
     * label clears all of them. An empty or reserved name clears the ads that have no user
     * notepad. Any other name clears only that notepad's ads. sendToServer is false when the
     * change comes from sync or from removeUserNotepad.
     */
    public static void clearUserNotepad(final UserNotepad userNotepad, boolean sendToServer) {
        try {
            Map<String, String> params = new HashMap<>(2);
            Where<Ad, String> where = App.getAdsDao().queryBuilder().where().eq("notepaded", true);
            NotepadTransaction transaction;
            String url;
            // The all-notepads label is read from resources, so the match depends on the current
            // locale's string.
            if (userNotepad == null || userNotepad.name.equals(App.getContext().getString(R.string.all_notepads_text))) {
                transaction = new NotepadTransaction("", "clear-all");
                url = "/profile/notepad/clear";
            } else {
                if (!StringUtils.isEmpty(userNotepad.name) && !"Основной".equals(userNotepad.name)) {
                    where.and().eq("user_notepad", userNotepad);
                    transaction = new NotepadTransaction(userNotepad.name, "clear-notepad");
                    params.put("userNotepad", userNotepad.name);
                } else {
                    where.and().isNull("user_notepad");
                    // An empty name in the transaction stands for the main notepad. No userNotepad
                    // param is sent in that case.
                    transaction = new NotepadTransaction("", "clear-notepad");
                }
                url = "/profile/notepad/clear-notepad";
            }
            // The server request goes out only if the local removal raised no SQLException. Per-ad
            // remove operations are suppressed, so a single clear request stands for the whole
            // batch. An empty result still counts as success.
            if (removeAdsFromNotepad(where.query(), false) && sendToServer) { //dont send changes from server
                params.put("type", "ads");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                else
                    new DoNotepadOperationTask(params, transaction).execute(url);
            }
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
    }

    public static void removeUserNotepad(UserNotepad userNotepad) {
        if (userNotepad != null && !StringUtils.isEmpty(userNotepad.name) && !"Основной".equals(userNotepad.name)
                && !App.getContext().getString(R.string.all_notepads_text).equals(userNotepad.name)) //not clear all ads in not main not all notepad
        {
            // The notepad's ads are cleared locally without their own request. Only the
            // remove-notepad operation below is sent for this notepad.
            clearUserNotepad(userNotepad, false);

            try {
                // If the delete throws, the ads above stay cleared but no server operation is
                // queued.
                App.getUserNotepadsDao().delete(userNotepad);

                NotepadTransaction transaction = new NotepadTransaction(userNotepad.name, "remove-notepad");
                Map<String, String> params = new HashMap<>(2);
                params.put("userNotepad", userNotepad.name);
                params.put("type", "ads");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/remove-user-notepad");
                else
                    new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/remove-user-notepad");
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }
        }
    }

    /**
     * Checks the login off the UI thread. It then marks the ad as in the notepad and passes its
     * stored comment, life state and user notepad through the normal setters, so each one becomes
     * a queued operation. The add operation itself is sent from onPostExecute. The activity is
     * held weakly so that a closed screen is not kept in memory.
     */
    private static class AddToNotepadTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> weakActivity;
        private final Ad ad;
        private final BaseListener successListener;

        private AddToNotepadTask(WeakReference<Activity> weakActivity, Ad ad, BaseListener successListener) {
            this.weakActivity = weakActivity;
            this.ad = ad;
            this.successListener = successListener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final ServerResponse response = RequestsToServer.checkUserLogged();
            // When the activity is already gone, both login checks are skipped and the ad is added
            // anyway.
            if (weakActivity.get() != null) {
                // Not logged in: opens the login screen with the ad as an extra, using a request
                // code that tells MainActivity which action to resume.
                if (response.isNotLogged()) {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            weakActivity.get().startActivityForResult(new Intent(App.getContext(), LoginActivity.class)
                                    .putExtra(App.getContext().getString(R.string.data_extra_name), ad), MainActivity.REQUEST_CODE_LOGIN_PAGE_FOR_ADD_TO_NOTEPAD);
                        }
                    });

                    return false;
                } else if ((ServerResponse.CODE_CONNECTION_REFUSED == response.code || ServerResponse.CODE_CONNECTION_ERROR == response.code)
                        && User.getSavedUser() == null) {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), response.getServerResponseErrorMsg(), Toast.LENGTH_LONG).show();
                        }
                    });

                    return false;
                }
            }

            ad.setInNotepad(true);
            ad.changeInNotepadDate = System.currentTimeMillis();
            ad.addToNotepadDate = System.currentTimeMillis();
            DatabaseUtils.addNewAdToDatabase(ad);

            // The comment is cleared first so that changeAdComment sees a real change and does not
            // return early. For example, a stored "call back" compared with "call back" would
            // otherwise be skipped.
            if (!StringUtils.isEmpty(ad.comment)) { //set comment if exists
                String comment = ad.comment;
                ad.comment = null;
                changeAdComment(ad, comment);
            }

            // The hidden-not-in-notepad state is not replayed, because it only marks hidden ads
            // that are outside the notepad.
            if (ad.lifeState != null && !NotepadLifeState.NAME_HIDDEN_NOT_IN_NOTEPAD.equals(ad.lifeState.name)) { //set life state if exists
                NotepadLifeState lifeState = ad.lifeState;
                ad.lifeState = null;
                changeAdLifeState(ad, lifeState);
            }

            // changeAdUserNotepad has no no-op check, so the current value can be passed straight
            // through.
            if (ad.userNotepad != null) //set user notepad if exists
                changeAdUserNotepad(ad, ad.userNotepad);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean addResult) {
            if (addResult) {
                Map<String, String> params = new HashMap<>(2);
                params.put("id", ad.firstId);
                params.put("type", "ads");
                NotepadTransaction transaction = new NotepadTransaction(ad.firstId, "add");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/add");
                else
                    new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/add");
            }

            // The listener runs only when the add succeeded. For a FragmentActivity it also runs
            // only if TasksUtils.testPreAndPostCantRun does not block the fragment tagged
            // "content".
            if ((!(weakActivity.get() instanceof FragmentActivity)
                    || !TasksUtils.testPreAndPostCantRun(((FragmentActivity) weakActivity.get()).getSupportFragmentManager().findFragmentByTag("content")))
                    && addResult && successListener != null)
                successListener.execute(ad);
        }
    }

    /**
     * Posts one notepad operation to the URL given to execute, with the map entries as request
     * fields. It returns nothing, so callers never learn whether the request succeeded.
     */
    private static class DoNotepadOperationTask extends AsyncTask<String, Void, Void> {
        private final Map<String, String> urlParams;
        private final NotepadTransaction transaction;

        private DoNotepadOperationTask(Map<String, String> urlParams, NotepadTransaction transaction) {
            this.urlParams = urlParams;
            this.transaction = transaction;
        }

        @Override
        protected Void doInBackground(String... urls) {
            //keep the transaction for a later sync unless the server answered with code 100
            if (urls == null || urls.length == 0
                    || ServerResponse.CODE_SUCCESS != RequestsToServer.loadCurrentUrl(urls[0], CollectionUtils.mapToMapList(urlParams)).code)
                transaction.saveInDatabase();

            return null;
        }
    }

    /**
     * Does nothing for a null ad, a null activity or an activity that is finishing. The actual
     * work happens asynchronously in AddToNotepadTask.
     */
    public static void addAdToNotepad(Ad offer, Activity activity, BaseListener successListener) {
        if (offer == null || activity == null || activity.isFinishing())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new AddToNotepadTask(new WeakReference<>(activity), offer, successListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new AddToNotepadTask(new WeakReference<>(activity), offer, successListener).execute();
    }

    public static void removeAdFromNotepad(Ad offer, BaseListener successListener, boolean sendRemoveOperation) {
        // The boolean result is ignored, so the listener below runs even if the database step
        // failed.
        removeAdsFromNotepad(Collections.singletonList(offer), sendRemoveOperation);

        if (successListener != null)
            successListener.execute(offer);
    }

    /**
     *
     * @param ads for remove from notepad
     * @param sendRemoveOperation send to server remove operation
     * @return if no errors - true, else false
     */
    public static boolean removeAdsFromNotepad(Collection<Ad> ads, boolean sendRemoveOperation) {
        // A null or empty collection counts as success. This is why clearing an empty scope in
        // clearUserNotepad still sends its clear request.
        if (ads == null || ads.isEmpty())
            return true;

        try {
            // The period is subtracted from a millisecond timestamp. Ads last touched before that
            // cutoff are deleted outright; newer ones keep their row with the notepad flag off, so
            // their history survives. For example, with a 30-day period an ad last opened 40 days
            // ago is deleted, while one changed yesterday is only unflagged.
            long clearAdsLastModifyDateLimit = Settings.getAdHistorySavePeriod();
            long todayTime = GregorianCalendar.getInstance().getTime().getTime();
            for (Ad ad : ads) {
                // The last touch is the newest of the ad's last open time, notepad change time and
                // notepad add time.
                long hideOfferLastModifyTime = Math.max(ad.getLastOpenDate(),
                        Math.max(ad.changeInNotepadDate, ad.addToNotepadDate));
                if (hideOfferLastModifyTime < todayTime - clearAdsLastModifyDateLimit)
                    App.getAdsDao().delete(ad);
                else {
                    ad.setInNotepad(false);
                    App.getAdsDao().update(ad);
                }
                if (sendRemoveOperation) {
                    Map<String, String> params = new HashMap<>(2);
                    params.put("id", ad.firstId);
                    params.put("type", "ads");
                    NotepadTransaction transaction = new NotepadTransaction(ad.firstId, "remove");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/remove");
                    else
                        new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/remove");
                }
            }
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
            // An SQLException ends the loop, so the ads after the failing one are left untouched
            // and false is returned.
            return false;
        }

        return true;
    }

    /**
     * Synchronized so that two syncs cannot interleave their uploads, deletes and reconciliation.
     * Returns true when the local notepad matches the server or no sync was needed. Returns false
     * when syncing failed or when new local transactions appeared during the download.
     */
    public static synchronized boolean updateNotepad() {
        //send last server notepad transaction date, get from server changes after this date
        Date lastServerDate = RequestsToServer.loadLastServerNotepadTransactionDate();
        List<NotepadTransaction> transactions = loadTransactions();
        // Skips the sync when nothing is pending locally and the server's last transaction time is
        // not newer than the stored sync time. For example, a server time of 1000 with a stored
        // time of 1000 returns true at once.
        if ((transactions == null || transactions.isEmpty()) && lastServerDate.getTime() <= getLastSyncDate()) //check sync date
            return true;

        AdsFromServer adsFromServer = null;
        for (int step = 0; step < MAX_SYNC_STEP && adsFromServer == null; step++) //ensure sync
        {
            try {
                // UpdateNotepadSyncException means the server notepad changed between reading its
                // date and finishing the pages. The date is read again and the loop retries while
                // attempts remain.
                adsFromServer = loadAdsFromServerByPages(lastServerDate);
            } catch (UpdateNotepadSyncException e) //last sync date changed
            {
                lastServerDate = RequestsToServer.loadLastServerNotepadTransactionDate();
            } catch (UpdateNotepadException e) //cant update notepad
            {
                return false;
            } catch (Exception e) {
                Report.sendExceptionReport("Notepad sync error.", e);

                return false;
            }
        }
        // Both attempts hit a changed date, so nothing is reconciled and the stored sync time
        // stays as it was.
        if (adsFromServer == null) //cant sync with server
            return false;
        else if (adsFromServer.isEmpty()) //server notepad clear
        {
            // An empty result means page 1 had no ads. Every local notepad ad is cleared without
            // sending anything back. States and user notepads are left as they are, and the sync
            // time is not saved.
            clearUserNotepad(null, false);
            return true;
        }

        JSONArray ads = adsFromServer.getAds();
        // States and user notepads are refreshed before the ads are checked, so they follow the
        // server even when the ads array turns out to be empty.
        refreshStatesList(adsFromServer.getStates()); //set life states as on server
        refreshNotepadsList(adsFromServer.getNotepads()); //set user notepads as on server
        if (ads == null || ads.length() == 0) //notepad empty
        {
            clearUserNotepad(null, false);
            return true;
        }

        try {
            // The stored sync time is not saved on this early return, so the next updateNotepad
            // call runs again and uploads the new transactions.
            List<NotepadTransaction> tempTransactions = loadTransactions();
            if(tempTransactions != null && !tempTransactions.isEmpty()) //dont sync if new transactions appeared
                return false;
            List<Ad> currentNotepad = App.getAdsDao().queryBuilder().where().eq("notepaded", true).query(); //get local notepad
            // Local notepad ads are indexed by firstId. Matched entries are taken out of the map
            // while the server ads are walked, so only local-only ads remain at the end.
            Map<String, Ad> currentNotepadMap = Stream.of(currentNotepad == null ? new ArrayList<Ad>(0) : currentNotepad)
                    .collect(Collectors.toMap(new Function<Ad, String>() {
                @Override
                public String apply(Ad offer) {
                    return offer.firstId;
                }
            }));

            //add all ads from server
            //spot difference between local and server
            for (int i = 0; i < ads.length(); i++) {
                JSONObject jOffer = ads.optJSONObject(i);
                // Each server ad is built from its JSON object and compared with the local copy
                // that has the same firstId.
                Ad fromServerAd = Ad.refreshFromJSON(jOffer, false, false);
                String fromServerId = fromServerAd.firstId;
                if (!currentNotepadMap.containsKey(fromServerId))
                    DatabaseUtils.addNewAdToDatabase(fromServerAd);
                else {
                    Ad currentAd = currentNotepadMap.get(fromServerId);
                    // The server copy replaces the local one when its notepad change time or its
                    // publication date differs. The local lastOpenDate is carried over so the
                    // viewing time survives the replacement.
                    if (currentAd.changeInNotepadDate != fromServerAd.changeInNotepadDate
                            || !currentAd.publicationDate.equals(fromServerAd.publicationDate)) {
                        //remove outdated from local database
                        fromServerAd.lastOpenDate = currentAd.lastOpenDate;
                        // Removing without a server operation may delete the row when it is past
                        // the history period; the server copy is then stored fresh.
                        removeAdFromNotepad(currentAd, null, false);
                        //add newer from server
                        DatabaseUtils.addNewAdToDatabase(fromServerAd);
                    }

                    currentNotepadMap.remove(fromServerId);
                }
            }

            //remove not actual from database
            removeAdsFromNotepad(currentNotepadMap.values(), false);

        } catch (SQLException e) {
            Report.sendExceptionReport("Notepad sync. Ads sync.", e);
            return false;
        } catch (Exception e) {
            Report.sendExceptionReport("Notepad sync. Ads sync.", e);
            return false;
        }

        // Saved only after every ad has been reconciled. Any failure above leaves the old time in
        // place, so the next call syncs again.
        saveLastSyncDate(adsFromServer.getLastSyncDate());

        return true;
    }

    /**
     * Uploads pending transactions first. It then pages through the server notepad and requires
     * each page's Last-Modified header to equal lastSyncDate, so that all pages describe one
     * server state. Throws UpdateNotepadException for auth or page errors, BadResponseException
     * for other upload errors, and UpdateNotepadSyncException when the date moves.
     */
    private static AdsFromServer loadAdsFromServerByPages(Date lastSyncDate) throws UpdateNotepadException, JSONException, BadResponseException {
        Date date = lastSyncDate;
        // Snapshot taken before the upload, so only the transactions that existed at this point
        // are deleted afterwards.
        List<NotepadTransaction> transactions = loadTransactions();
        //send transactions, save last sync date
        ServerResponse response = sendTransactionsToServer();
        if (response.isErrorResponse()) {
            // Not-logged and action-unavailable answers become UpdateNotepadException, which
            // updateNotepad turns into a quiet false. Every other upload error becomes
            // BadResponseException, which updateNotepad reports before returning false.
            if (ServerResponse.CODE_NOT_LOGGED == response.code || ServerResponse.CODE_ACTION_UNAVAILABLE == response.code)
                throw new UpdateNotepadException("Update notepad: No auth or url error (102, 201).");
            else
                throw new BadResponseException("Update notepad: Send transactions response error. " + response.code + ".");
        }

        //dont allow receive for same transactions from server any more
        //transactions send to server successful, without error
        try {
            // A failed delete is only reported, and the pages are still downloaded.
            App.getNotepadTransactionDao().delete(transactions);
        } catch (SQLException e) {
            Report.sendExceptionReport("Notepad sync. Transaction delete error.", e);
        }

        response = null;
        int page = 0;
        JSONArray fromServer = new JSONArray();
        boolean loaded = false;
        ServerResponse dataResponse = null;
        // Pages are numbered from 1. page is incremented before the request, so the first request
        // asks for page 1.
        while (!loaded) //iterate on pages
        {
            page++;
            //receive ads from server notepad by pages
            response = RequestsToServer.loadAdsFromServerNotepad(page);
            if (response.isErrorResponse()) {
                throw new UpdateNotepadException("Notepad sync: Response error. " + response.code + ".");
            } else {
                try {
                    // Any page whose Last-Modified differs from the starting date means the
                    // notepad changed during the download. A header that cannot be parsed is
                    // treated the same way.
                    if (!date.equals(RequestsToServer.lastModifiedDate(response.headerFields)))
                        throw new UpdateNotepadSyncException("Notepad sync: Sync error. Notepad changed.");
                } catch (ParseException e) {
                    throw new UpdateNotepadSyncException("Notepad sync: Last-Modified date error.", e);
                }
            }

            //response not correct or not loaded any items
            int loadedAdsCount = 0;
            // A missing or malformed ads array leaves the count at 0, and that is handled as the
            // end of the data.
            try {
                loadedAdsCount = response.data.getJSONArray(JSON_FIELD_NAME_ADS).length();
            } catch (Exception e) {
            }
            // On page 1 this means the server has no notepad. On a later page it ends paging with
            // what was collected so far. For example, with adsCount 50 and an empty page 3, the
            // result holds only the ads from pages 1 and 2.
            if (!response.hasData() || loadedAdsCount <= 0) {
                //download breaked or not has items (null => with data parse error)
                if (page == 1) //server not has notepad
                    return new AdsFromServer();
                loaded = true;
            } else {
                dataResponse = response;
                JsonParser.arrayAppend(fromServer, response.data.optJSONArray(JSON_FIELD_NAME_ADS));
                // Stops once the collected total reaches adsCount. For example, pages of 20, 20
                // and 5 ads with adsCount 45 finish after page 3.
                if (fromServer.length() >= response.data.optLong(JSON_FIELD_NAME_ADS_COUNT)) //all downloaded
                    loaded = true;
            }

            try {
                // Waits one second after every page, including the last one. An interrupt only
                // cuts that wait short.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        // Notepads, states and the sync time come from the last page that had ads. dataResponse is
        // always set here, because an empty page 1 already returned.
        return new AdsFromServer(fromServer, dataResponse.data.optJSONArray(JSON_FIELD_NAME_NOTEPADS),
                dataResponse.data.optJSONArray(JSON_FIELD_NAME_STATES), dataResponse.data.optLong(JSON_FIELD_NAME_LAST_SYNC_DATE));
    }

    /**
     * Shows ChangeUserNotepadDialogLayout inside a white scroll view. The chosen value goes to
     * selectListener, and then the dialog closes. Any failure while building or showing the dialog
     * is reported and shown as a generic error toast.
     */
    public static void showChangeUserNotepadDialog(Activity activity, final BaseListener selectListener) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.text_user_notepad_title).create();
            ScrollView scrollView = new ScrollView(App.getContext());
            scrollView.setBackgroundColor(Color.WHITE);
            scrollView.addView(new ChangeUserNotepadDialogLayout(new BaseListener() {
                @Override
                public void execute(Object params) {
                    selectListener.execute(params);
                    if (dialog.isShowing())
                        dialog.cancel();
                }
            }));
            dialog.setView(scrollView);
            dialog.show();
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Edits the comment and life state of one or more ads. With a single ad, its current values
     * are filled in. With several ads, the fields start blank and saving applies the same values
     * to all of them.
     */
    public static void showChangeCommentDialog(Activity activity, final Ad[] ads, final BaseListener selectListener) {
        if (ads == null || ads.length == 0 || activity == null || activity.isFinishing())
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.text_ad_comment_title);
        dialog.setContentView(R.layout.dialog_simple_template);
        LinearLayout contentLayout = (LinearLayout) dialog.findViewById(R.id.dialog_simple_template_layout);
        View.inflate(activity, R.layout.dialog_change_ad_comment, contentLayout);
        final EditText commentText = (EditText) contentLayout.findViewById(R.id.dialog_change_comment_text);
        // Limits the comment field to 200 characters.
        commentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        if (ads.length == 1)
            commentText.setText(ads[0].comment);
        final Spinner spinner = (Spinner) contentLayout.findViewById(R.id.dialog_change_comment_spinner);
        String[] notepadLifeStates = loadAllNotepadStatesNames();
        // With no visible life states the spinner is hidden and has no adapter.
        if (notepadLifeStates == null || notepadLifeStates.length == 0)
            spinner.setVisibility(View.GONE);
        else {
            // A leading empty item stands for no life state. For example, states A and B give the
            // items "", A and B.
            String[] items = new String[notepadLifeStates.length + 1];
            items[0] = "";
            System.arraycopy(notepadLifeStates, 0, items, 1, notepadLifeStates.length);
            final ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.view_default_list_item, items);
            spinner.setAdapter(adapter);
            if (ads.length == 1)
                spinner.setSelection(adapter.getPosition(ads[0].lifeState == null ? "" : ads[0].lifeState.name));
        }
        TextView okButton = (TextView) dialog.findViewById(R.id.send_form_and_cancel_send_button);
        okButton.setText(R.string.save_button_text);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = commentText.getText() == null ? "" : commentText.getText().toString();
                // The spinner holds names, so the selected name is mapped back to its
                // NotepadLifeState row by a database lookup.
                NotepadLifeState lifeState = loadLifeStateByName((String)spinner.getSelectedItem());
                // Each ad goes through the setters that skip no-op edits, so only values that
                // actually changed queue server operations.
                for (Ad ad : ads) {
                    changeAdComment(ad, comment);
                    changeAdLifeState(ad, lifeState);
                }

                selectListener.execute(ads);

                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Makes the local user notepads match the server list by name. Names missing locally are
     * created, local names absent on the server are deleted, and an empty array deletes every user
     * notepad. A null array leaves the table untouched.
     */
    private static void refreshNotepadsList(JSONArray notepads) {
        if (notepads == null)
            return;

        try {
            if (notepads.length() == 0) {
                App.getUserNotepadsDao().delete(App.getUserNotepadsDao().queryForAll());
                return;
            }

            List<UserNotepad> currentNotepads = App.getUserNotepadsDao().queryForAll();
            Map<String, UserNotepad> currentNotepadsMap = new HashMap<>();
            for (UserNotepad notepad : currentNotepads)
                currentNotepadsMap.put(notepad.getName(), notepad);

            for (int i = 0; i < notepads.length(); i++) {
                JSONObject jstate = notepads.optJSONObject(i);
                if (jstate != null) {
                    // Entries without a name are skipped and do not count as present, so a local
                    // notepad is deleted unless another entry names it.
                    String stateName = jstate.optString("name");
                    if (!StringUtils.isEmpty(stateName)) {
                        if (!currentNotepadsMap.containsKey(stateName)) {
                            try {
                                App.getUserNotepadsDao().create(new UserNotepad(stateName));
                            } catch (SQLException e) {
                                // A failed create is reported and the remaining entries are still
                                // processed.
                                Report.sendExceptionReport("Create notepad error.", e);
                            }
                        } else
                            currentNotepadsMap.remove(stateName);
                    }
                }
            }

            // Deletes the local notepads that no server entry matched.
            App.getUserNotepadsDao().delete(currentNotepadsMap.values());
        } catch (SQLException e) {
            Report.sendExceptionReport("Refresh notepads error.", e);
        }
    }

    /**
     * Returns null both when no notepad has this name and when the query fails.
     */
    public static UserNotepad loadUserNotepadByName(String name) {
        try {
            return App.getUserNotepadsDao().queryForFirst(App.getUserNotepadsDao().queryBuilder().where()
                    .eq("notepad_name", name).prepare());
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return null;
        }
    }

    public static List<UserNotepad> loadAllUserNotepads() {
        try {
            return App.getUserNotepadsDao().queryForAll();
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return Collections.emptyList();
        }
    }

    /**
     * Lists every user notepad name and adds the reserved name as the last entry. For example,
     * notepads Work and Home give Work, Home, Основной. Only the notepad_name column is loaded.
     */
    public static String[] loadAllUserNotepadsNames() {
        try {
            List<UserNotepad> userNotepads = App.getUserNotepadsDao().queryBuilder().selectColumns("notepad_name").query();
            if (userNotepads == null)
                return new String[0];
            String[] names = new String[userNotepads.size() + 1];
            for (int i = 0; i < userNotepads.size(); i++)
                names[i] = userNotepads.get(i).getName();
            names[userNotepads.size()] = "Основной";

            return names;
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return new String[0];
        }
    }

    /**
     * An empty name shows the empty-name toast. The reserved name, or a name already stored, shows
     * the name-taken toast. Both cases return false.
     */
    public static boolean checkValidNotepadNameWithShowToast(String name) {
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(App.getContext(), R.string.error_empty_notepad_name, Toast.LENGTH_LONG).show();

            return false;
        }

        if ("Основной".equals(name) || loadUserNotepadByName(name) != null) {
            Toast.makeText(App.getContext(), R.string.error_name_already_taken, Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    /**
     * Runs on a new plain thread. Without a login it opens LoginActivity with the ad and stops.
     * Otherwise it marks the ad hidden, saves it and queues a hide operation when asked.
     * successListener runs on this background thread, not on the UI thread.
     */
    public static void hideAd(final Ad ad, final boolean sendHideOperationToServer, final BaseListener successListener, final WeakReference<MainActivity> weakActivity) {
        if (ad == null)
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!RequestsToServer.isLogin()) {
                    if (weakActivity != null && weakActivity.get() != null) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                weakActivity.get().startActivityForResult(new Intent(App.getContext(), LoginActivity.class)
                                        .putExtra(App.getContext().getString(R.string.data_extra_name), ad), MainActivity.REQUEST_CODE_LOGIN_PAGE_FOR_HIDE_AD);
                            }
                        });
                    }

                    return;
                }

                ad.hidden = true;
                if (!ad.isInNotepad())
                    ad.lifeState = loadLifeStateByName("скрыто не в блокноте");
                ad.changeInNotepadDate = System.currentTimeMillis();
                try {
                    App.getAdsDao().createOrUpdate(ad);

                    if (successListener != null)
                        successListener.execute(ad);
                } catch (SQLException e) {
                    Report.sendExceptionReport(e);
                }

                // The hide operation is queued even when the save above failed.
                if (sendHideOperationToServer) {
                    Map<String, String> params = new HashMap<>(2);
                    params.put("id", ad.firstId);
                    params.put("type", "ads");
                    NotepadTransaction transaction = new NotepadTransaction(ad.firstId, "hide");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/hide");
                    else
                        new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/hide");
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread. successListener is called without a null check, so it must be
     * given here, unlike in hideAd.
     */
    public static void showAd(Ad ad, boolean sendShowOperationToServer, BaseListener successListener) {
        if (ad == null)
            return;

        ad.hidden = false;
        // Only the hidden-not-in-notepad state is cleared. Any other state set by the user stays.
        if (ad.lifeState != null
                && ad.lifeState.equals(loadLifeStateByName("скрыто не в блокноте")))
            ad.lifeState = null;
        ad.changeInNotepadDate = System.currentTimeMillis();
        try {
            App.getAdsDao().createOrUpdate(ad);

            successListener.execute(ad);
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }

        if (sendShowOperationToServer) {
            Map<String, String> params = new HashMap<>(2);
            params.put("id", ad.firstId);
            params.put("type", "ads");
            NotepadTransaction transaction = new NotepadTransaction(ad.firstId, "show");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new DoNotepadOperationTask(params, transaction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/profile/notepad/show");
            else
                new DoNotepadOperationTask(params, transaction).execute("/profile/notepad/show");
        }
    }

    /**
     * States flagged for developers are left out of the lists shown to the user.
     */
    private static List<NotepadLifeState> loadAllNotepadStates() {
        try {
            return App.getNotepadLifeStatesDao().queryBuilder().where().ne("for_developer", true).query();
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return Collections.emptyList();
        }
    }

    /**
     * An empty list gives an empty array, which hides the spinner in the comment dialog.
     */
    private static String[] loadAllNotepadStatesNames() {
        List<NotepadLifeState> lifeStates = loadAllNotepadStates();
        String[] names = new String[lifeStates.size()];
        for (int i = 0; i < lifeStates.size(); i++)
            names[i] = lifeStates.get(i).getName();

        return names;
    }

    /**
     * Returns null both when no state has this name and when the query fails.
     */
    public static NotepadLifeState loadLifeStateByName(String name) {
        try {
            return App.getNotepadLifeStatesDao().queryForFirst(App.getNotepadLifeStatesDao().queryBuilder().where()
                    .eq("name", name).prepare());
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return null;
        }
    }

    /**
     * Unlike refreshNotepadsList, an empty or null array keeps every local state, so the server
     * cannot empty this table. The forDeveloper flag is read only when a state is created;
     * existing states keep their stored flag.
     */
    private static void refreshStatesList(JSONArray statesFromServer) {
        if (statesFromServer == null || statesFromServer.length() == 0)
            return;

        try {
            List<NotepadLifeState> currentStates = App.getNotepadLifeStatesDao().queryForAll();
            Map<String, NotepadLifeState> currentStatesMap = new HashMap<>();
            for (NotepadLifeState lifeState : currentStates)
                currentStatesMap.put(lifeState.getName(), lifeState);

            for (int i = 0; i < statesFromServer.length(); i++) {
                JSONObject jstate = statesFromServer.optJSONObject(i);
                if (jstate != null) {
                    String stateName = jstate.optString("name");
                    if (!StringUtils.isEmpty(stateName)) {
                        if (!currentStatesMap.containsKey(stateName)) {
                            try {
                                App.getNotepadLifeStatesDao().create(new NotepadLifeState(stateName, jstate.optBoolean("forDeveloper")));
                            } catch (SQLException e) {
                                Report.sendExceptionReport("Create notepad error.", e);
                            }
                        } else
                            currentStatesMap.remove(stateName);
                    }
                }
            }

            // Deletes the local states that no server entry named.
            App.getNotepadLifeStatesDao().delete(currentStatesMap.values());
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
    }

    /**
     * A failed query returns an empty list, so callers treat it as nothing pending.
     */
    private static List<NotepadTransaction> loadTransactions() {
        try {
            return App.getNotepadTransactionDao().queryForAll();
        } catch (SQLException e) {
            Report.sendExceptionReport(e);

            return Collections.emptyList();
        }
    }

    /**
     * Uploads every pending transaction as one JSON array, together with the stored sync time. A
     * transaction that fails toJSON is reported and left out of the array.
     */
    private static ServerResponse sendTransactionsToServer() {
        List<NotepadTransaction> nTransactions = loadTransactions();
        if (nTransactions == null || nTransactions.isEmpty())
            nTransactions = Collections.emptyList();

        JSONArray jTransactions = new JSONArray();
        for (NotepadTransaction nTransaction : nTransactions)
            try {
                jTransactions.put(nTransaction.toJSON());
            } catch (JSONException e) {
                Report.sendExceptionReport(e);
            }

        // When nothing is pending, an empty array is still sent, so the upload always carries the
        // stored sync time.
        ServerResponse response = RequestsToServer.uploadNotepadTransactions(jTransactions, getLastSyncDate());
        if (!response.isErrorResponse())
            try {
                // The loaded list is deleted only when the upload did not come back as an error.
                App.getNotepadTransactionDao().delete(nTransactions);
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }

        return response;
    }

    /**
     * commit writes to disk synchronously, so the new time is stored before this method returns.
     */
    public static void saveLastSyncDate(long lastSyncDate) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putLong(JSON_FIELD_NAME_LAST_SYNC_DATE, lastSyncDate).commit();
    }

    /**
     * Returns 0 when no sync has ever been saved, so the date check in updateNotepad then passes
     * only if the server time is 0 or less.
     */
    private static long getLastSyncDate() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong(JSON_FIELD_NAME_LAST_SYNC_DATE, 0L);
    }

    /**
     * Builds four filters: user notepad, comment presence, life state and sort order. The
     * life-state filter's last argument repeats the comment filter's display name. The sort
     * filter's default value is its first option, which checkAllFiltersDefault also treats as
     * default.
     */
    public static ArrayList<NotepadFilter> getDefaultNotepadFilters() {
        ArrayList<NotepadFilter> filters = new ArrayList<>(4);
        filters.add(new NotepadFilter("user_notepad",
                null,
                "Блокнот",
                loadAllUserNotepadsNames(),
                true,
                NotepadFilter.Type.SELECT,
                null));
        filters.add(new NotepadFilter("comment",
                null,
                "С комментарием",
                NotepadFilter.Type.CHECKBOX));
        filters.add(new NotepadFilter("life_state",
                null,
                "Комментарий",
                loadAllNotepadStatesNames(),
                true,
                NotepadFilter.Type.SELECT,
                "С комментарием"));
        filters.add(new NotepadFilter(null,
                "по дате добавления в блокнот",
                "Сортировать",
                new String[]{
                        "по дате добавления в блокнот",
                        "по алфавиту",
                        "по дате просмотра объявления",
                        "по дате объявления",
                        "по дате изменения в блокноте",
                        "цена, по возрастанию",
                        "цена, по убыванию"},
                false,
                NotepadFilter.Type.SELECT,
                null));
        return filters;
    }

    /**
     * Default means every filter value is empty, except the sort filter, which may also hold its
     * first option. For example, a chosen notepad makes the result false. A null list counts as
     * default.
     */
    public static boolean checkAllFiltersDefault(ArrayList<NotepadFilter> filters) {
        if (filters == null)
            return true;
        boolean only_default = true;
        for (NotepadFilter filter : filters) {
            if (!(StringUtils.isEmpty(filter.getColumnValue())
                    || ("Сортировать".equals(filter.name) && "по дате добавления в блокнот".equals(filter.getColumnValue()))))
                only_default = false;
        }

        return only_default;
    }

    /**
     * Returns the first filter whose display name matches. Returns null for a null list, an empty
     * name or no match, and skips null entries.
     */
    public static NotepadFilter getFilterByName(ArrayList<NotepadFilter> filters, String name) {
        if (filters == null || StringUtils.isEmpty(name))
            return null;
        for (NotepadFilter filter : filters)
            if (filter != null && name.equals(filter.name))
                return filter;

        return null;
    }
}
