/*
 * Shows a paged list of servers from a ServerAdapter, whose query is narrowed by alterQuery using
 * the country, version and tag filters picked in a filter dialog; confirming that dialog rebuilds
 * the adapter and reloads. Tapping a row stores the server in choosenServer and opens a status
 * dialog that fetches player counts through MCPEExternalServers and posts the view updates to the
 * main thread. From that dialog the server can be added to the game once the storage and network
 * permissions are granted. Most taps call CounterPopup's counting, while dismissing either main
 * dialog calls countingAndShowing. Pressing back twice within two seconds leaves the activity.
 */
package com.telrono.serverlistformcpe;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import angtrim.com.fivestarslibrary.FiveStarsDialog;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.appodeal.ads.Appodeal;
import com.telrono.serverlistformcpe.ads.BootupTapDaqCallbacks;
import com.telrono.serverlistformcpe.ads.CounterPopup;
import com.telrono.serverlistformcpe.models.Server;
import com.telrono.serverlistformcpe.models.ServerStatus;
import com.telrono.serverlistformcpe.utils.MCPEExternalServers;
import com.telrono.serverlistformcpe.utils.MCPEServersCallback;
import com.telrono.serverlistformcpe.utils.StringUtil;
import com.telrono.serverlistformcpe.views.adapters.AppodealNativeAdapterWrapper;
import com.telrono.serverlistformcpe.views.adapters.EmbeddedBannerListAdapterWrapper;
import com.telrono.serverlistformcpe.views.adapters.ServerAdapter;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.tapdaq.sdk.Tapdaq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements ServerAdapter.CustomQuery through alterQuery, and EasyPermissions.PermissionCallbacks
 * so permission results can be routed back here.
 */
public class MainActivity extends BaseActivity
        implements ServerAdapter.CustomQuery, EasyPermissions.PermissionCallbacks {

    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * The status request is repeated only while serverStatusRetry is below this bound; at 0 the
     * check 0 < 0 fails on the first bad reply, so there are no repeats and the dialog gives up at
     * once.
     */
    final int SERVER_STATUS_MAX_RETRY = 0;
    final int RC_ALL_PERMISSIONS = 111;
    /**
     * Read only by alterQuery; while false, no servers are excluded for needing registration and
     * the tag filter is used unchanged.
     */
    boolean isRegistrationNotRequired = false;
    /**
     * Repeats made for the current status lookup; set back to 0 both on success and on giving up,
     * so each lookup starts with the full allowance.
     */
    int serverStatusRetry = 0;
    int showMeMaybeCounter = 0;
    @Bind(R.id.list_server)
    ListView serverList;
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.fab)
    FloatingActionButton fab;
    /**
     * Rebuilt on every initServerAdapter call; autoDismiss is off, so only its positive button
     * closes it.
     */
    MaterialDialog serverDialog;
    MaterialDialog filterDialog;
    /**
     * The three picker dialogs stay null until their query first succeeds, and each later success
     * replaces them.
     */
    MaterialDialog countryDialog;
    MaterialDialog versionDialog;
    MaterialDialog tagDialog;
    /**
     * A null filter and a filter equal to its default string both mean "no restriction" in
     * alterQuery.
     */
    String countryFilter;
    String versionFilter;
    /**
     * Holds the names ticked in the tag dialog; an empty array adds no tag constraint.
     */
    String[] tagFilter;
    /**
     * Set by a list tap and read by the status dialog and by the add-to-game action; status
     * replies compare their server against it to drop answers for a server no longer shown.
     */
    Server choosenServer;
    /**
     * Replaced with a new dialog each time a load starts.
     */
    ProgressDialog mProgressDialog;
    private ServerAdapter serverAdapter;
    private Toast mExitToast;    // used to make sure double back will close the app, not just one back
    private InterstitialAd mInterstitialAd;
    /**
     * Time in milliseconds of the last back press that only showed the toast; it starts at 0, so
     * the first press never exits.
     */
    private long mBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate and setContentView so every view in the
        // layout is inflated through it; wrapping the AppCompat delegate keeps AppCompat's own
        // view inflation.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills serverList, toolbar and fab and wires the fab click; setSupportActionBar and
        // initServerAdapter below need these fields set first.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        FacebookSdk.sdkInitialize(getApplicationContext());

        // define activity content
        initServerAdapter();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        IconicsDrawable icon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_filter_list)
                .color(Color.WHITE)
                .sizeDp(24);
        fab.setImageDrawable(icon);

        // The positive button builds a fresh adapter and reloads, which is what applies the
        // filters picked in this dialog.
        filterDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.server_filter_dialog_title))
                .customView(R.layout.view_filter_dialog, true)
                .theme(Theme.LIGHT)
                .positiveText(getString(R.string.server_filter_dialog_positive))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CounterPopup.getInstance(MainActivity.this).counting();
                        initServerAdapter();
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Each show queries the three lists again and rebuilds their picker
                        // dialogs, so they pick up data that was not there the last time; a
                        // NullPointerException from a missing view is printed instead of crashing.
                        try {
                            assert filterDialog.getCustomView() != null;
                            initCountryPicker();
                            initTagPicker();
                            initVersionPicker();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }

                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissal, whether by the button or otherwise, counts and may show the
                        // popup.
                        CounterPopup.getInstance(MainActivity.this).countingAndShowing();
                    }
                })
                .build();

        // Both limits are parsed from string resources, so a resource that is not an integer
        // throws NumberFormatException here and stops onCreate.
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, getString(R.string.email_feedback_account));
        fiveStarsDialog
                .setRateText(getString(R.string.rate_message))
                .setTitle(getString(R.string.rate_title))
                .setForceMode(false)
                .setUpperBound(Integer.parseInt(getString(R.string.rate_min_stars)))
                .showAfter(Integer.parseInt(getString(R.string.rate_min_opens)));

        Tapdaq.tapdaq().initializeWithConfiguration()
                .initialize(getString(R.string.tapdaq_app_id), getString(R.string.tapdaq_client_key), this, new BootupTapDaqCallbacks(this));

        // The popup gets the saved state first, then its ad sequence.
        CounterPopup.getInstance(this).initPopup(savedInstanceState);
        // The resource is trimmed and split on commas with any surrounding spaces, so " a , b,c "
        // becomes the list [a, b, c].
        CounterPopup.getInstance(this).setSequence(new ArrayList<String>(
                        Arrays.asList(
                                getResources().getString(R.string.interstitial_sequence).trim()
                                .split("\\s*,\\s*")
                            )
                    )
        );
    }
    /**
     * Builds a new adapter, puts it on the list (wrapped with ads when enabled), starts loading,
     * then builds the status dialog and the row tap handler; it runs once in onCreate and again on
     * each filter confirm.
     */
    private void initServerAdapter(){
        serverAdapter = new ServerAdapter(this);
        // The page size comes from a string resource and must parse as an integer.
        serverAdapter.setObjectsPerPage(Integer.parseInt(getString(R.string.servers_per_page)));

        int LIST_AD_TYPE = 3; // 1 = embedded banner, 3 = Appodeal native
        if (getResources().getBoolean(R.bool.enable_list_embedded_banner)) {
            // With LIST_AD_TYPE fixed at 3 only the native-ad case runs; any value other than 1 or
            // 3 would leave the list without a new adapter.
            switch (LIST_AD_TYPE) {
                case 1:
                    EmbeddedBannerListAdapterWrapper embeddedAdmobAdapter = new EmbeddedBannerListAdapterWrapper(this, serverAdapter, Integer.parseInt(getString(R.string.show_banner_every)));
                    serverList.setAdapter(embeddedAdmobAdapter);
                    break;
                case 3:
                    String appKey = getString(R.string.appodeal_app_key);
                    Appodeal.initialize(this, appKey, 516);
                    Appodeal.cache(this, Appodeal.NATIVE, 1);
                    Appodeal.cache(this, 4, 1);
                    // The wrapper places ad rows among the server rows at the interval set by
                    // show_banner_every.
                    AppodealNativeAdapterWrapper appodealNativeAdapterWrapper = new AppodealNativeAdapterWrapper(this, serverAdapter, Integer.parseInt(getString(R.string.show_banner_every)), true, 1);
                    serverList.setAdapter(appodealNativeAdapterWrapper);
                    break;
            }
        } else {
            // Without ad rows, list positions match adapter positions, which the tap handler
            // relies on.
            serverList.setAdapter(serverAdapter);
        }
        // onLoading makes a new progress dialog for every load; it is shown only while the
        // activity is not finishing, since a dialog cannot be shown on a window being torn down.
        serverAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Server>() {
            @Override
            public void onLoading() {
                // Trigger any "loading" UI
                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setMessage(MainActivity.this.getString(R.string.server_loading_text));
                mProgressDialog.setIndeterminate(false);
                if (!isFinishing())
                    mProgressDialog.show();
            }

            @Override
            public void onLoaded(List<Server> objects, Exception e) {
                // The load error is ignored: a failed load just closes the dialog and logs the
                // item count.
                Crashlytics.log(Log.DEBUG, "ServersForMCPE", "NumberOfItems: " + serverAdapter.getCount());
                mProgressDialog.dismiss();
            }
        });

        // This activity was passed to the adapter as its CustomQuery, so the current filters from
        // alterQuery belong to this load.
        serverAdapter.loadObjects();

        // autoDismiss is off, so the add-to-game button leaves the dialog open after adding, and
        // the positive button closes it by hand.
        serverDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.view_server_dialog, true)
                .theme(Theme.LIGHT)
                .positiveText(R.string.server_status_dialog_positive)
                .negativeText(R.string.server_status_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Adding needs permissions first; the request may finish later and run the
                        // add then.
                        requestPermissionThenAddToMinecraft();
                    }
                })
                .autoDismiss(false)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Every show first resets the views to the loading and offline state, so
                        // counts from the last server are not seen while the new reply is pending.
                        assert serverDialog.getCustomView() != null;

                        final TextView serverStatusPlayersOnline = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_players_online);
                        final TextView serverStatusMaxPlayers = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_max_players);
                        final TextView serverStatusDesc = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_desc);
                        final TextView serverStatusIsFull = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_is_full);
                        final ProgressWheel serverStatusProgress = (ProgressWheel) serverDialog.getCustomView().findViewById(R.id.server_status_progress);
                        final LinearLayout serverStatusContainer = (LinearLayout) serverDialog.getCustomView().findViewById(R.id.server_status_container);
                        final ImageView serverStatusOnline = (ImageView) serverDialog.getCustomView().findViewById(R.id.server_status_icon_online);
                        final ImageView serverStatusOffline = (ImageView) serverDialog.getCustomView().findViewById(R.id.server_status_icon_offline);

                        serverStatusPlayersOnline.setText(getString(R.string.server_status_dialog_default_players_online));
                        serverStatusMaxPlayers.setText(getString(R.string.server_status_dialog_default_max_players));
                        serverStatusDesc.setText(getString(R.string.server_status_dialog_desc_offline));
                        serverStatusProgress.setVisibility(View.VISIBLE);
                        serverStatusContainer.setVisibility(View.GONE);
                        serverStatusOnline.setVisibility(View.GONE);
                        serverStatusOffline.setVisibility(View.VISIBLE);
                        serverStatusIsFull.setVisibility(View.GONE);

                        // The lookup result arrives through a callback that may run after the
                        // dialog has moved on to another server.
                        loadServerStatus(choosenServer);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        CounterPopup.getInstance(MainActivity.this).countingAndShowing();
                    }
                })
                .build();

        // Each tap counts toward the popup before the dialog opens.
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CounterPopup.getInstance(MainActivity.this).counting();
                // With ads embedded, list positions include ad rows, so the item must come from
                // the wrapping adapter on the list and not from serverAdapter.
                if (getResources().getBoolean(R.bool.enable_list_embedded_banner)) {
                    choosenServer = (Server) serverList.getAdapter().getItem(position);
                } else {
                    choosenServer = (Server) serverAdapter.getItem(position);
                }

                // Showing a dialog on a finishing activity would fail, so the tap is ignored then.
                if (!isFinishing())
                    serverDialog.show();
            }
        });

    }

    /**
     * Looks up the dialog's views again and asks MCPEExternalServers for the status of the
     * server's full address; on a good reply the counts and online icon are shown, otherwise the
     * progress wheel is swapped for the container, which keeps the offline texts set when the
     * dialog was shown.
     */
    private void loadServerStatus(final Server server) {
        assert serverDialog.getCustomView() != null;

        final TextView serverStatusPlayersOnline = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_players_online);
        final TextView serverStatusMaxPlayers = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_max_players);
        final TextView serverStatusDesc = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_desc);
        final TextView serverStatusIsFull = (TextView) serverDialog.getCustomView().findViewById(R.id.server_status_is_full);
        final ProgressWheel serverStatusProgress = (ProgressWheel) serverDialog.getCustomView().findViewById(R.id.server_status_progress);
        final LinearLayout serverStatusContainer = (LinearLayout) serverDialog.getCustomView().findViewById(R.id.server_status_container);
        final ImageView serverStatusOnline = (ImageView) serverDialog.getCustomView().findViewById(R.id.server_status_icon_online);
        final ImageView serverStatusOffline = (ImageView) serverDialog.getCustomView().findViewById(R.id.server_status_icon_offline);


        try {
            MCPEServersCallback mcpeServersCallback = new MCPEServersCallback() {
                @Override
                public void onMCPEServerStatusLoaded(final ServerStatus serverStatus) {
                    // A reply counts as online only when it is non-null and its status flag is
                    // true; everything else takes the failure path.
                    if (serverStatus != null && serverStatus.status) {
                        serverStatusRetry = 0;

                        // The reply may come on a worker thread, so view changes are posted to the
                        // main looper.
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // A late reply for a server no longer chosen leaves the dialog alone.
                                if (server != choosenServer) return;
                                serverStatusPlayersOnline.setText(serverStatus.players.online+"");
                                serverStatusMaxPlayers.setText(serverStatus.players.max+"");
                                serverStatusDesc.setText(getString(R.string.server_status_dialog_desc_online));
                                serverStatusProgress.setVisibility(View.GONE);
                                serverStatusContainer.setVisibility(View.VISIBLE);
                                serverStatusOnline.setVisibility(View.VISIBLE);
                                serverStatusOffline.setVisibility(View.GONE);
                                // A server is marked full when online players reach the maximum,
                                // e.g. 20 of 20 or 25 of 20; 0 of 0 is also marked full.
                                if(serverStatus.players.online >= serverStatus.players.max) {
                                    serverStatusIsFull.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    } else {
                        // A repeat reuses this same callback, so its reply comes back through this
                        // method and counts against the same bound.
                        if(serverStatusRetry < SERVER_STATUS_MAX_RETRY) {
                            serverStatusRetry++;
                            try {
                                MCPEExternalServers.getInstance(MainActivity.this).loadServerStatus(server.getFullAddress(), this);
                            } catch (Exception e) {
                                serverStatusProgress.setVisibility(View.GONE);
                                serverStatusContainer.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        } else {
                            // Giving up resets the count for the next lookup and reveals the
                            // container with its offline defaults.
                            serverStatusRetry = 0;
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A late failure for another server must not hide the progress
                                    // wheel of the one now shown.
                                    if (server != choosenServer) return;
                                    serverStatusProgress.setVisibility(View.GONE);
                                    serverStatusContainer.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }
                }
            };
            // If starting the request throws, the catch below shows the container with the offline
            // defaults right away.
            MCPEExternalServers.getInstance(this).loadServerStatus(server.getFullAddress(), mcpeServersCallback);
        } catch (Exception e) {
            serverStatusProgress.setVisibility(View.GONE);
            serverStatusContainer.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Wires the country row to open countryDialog, then loads country names and builds that dialog
     * once they arrive.
     */
    private void initCountryPicker() {
        final TextView countrySelector = (TextView) filterDialog.getCustomView().findViewById(R.id.country_selector);
        final TextView countrySelected = (TextView) filterDialog.getCustomView().findViewById(R.id.country_selected);
        final LinearLayout countrySelectorWrapper = (LinearLayout) filterDialog.getCustomView().findViewById(R.id.country_selector_wrapper);

        countrySelectorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CounterPopup.getInstance(MainActivity.this).counting();
                countryDialog.show();
            }
        });
        ParseQuery<ParseObject> countryQuery = ParseQuery.getQuery("Country");
        // Cached results are used first and the network only when there is no cache; 864000000 ms
        // keeps them for ten days.
        countryQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        countryQuery.setMaxCacheAge(864000000L);
        countryQuery.addAscendingOrder("name");
        // At most 200 countries, sorted by name.
        countryQuery.setLimit(200);
        countryQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> countryList, ParseException e) {
                // On error nothing changes: the progress view stays and countryDialog keeps its
                // previous value.
                if (e == null) {
                    MainActivity.this.filterDialog.getCustomView().findViewById(R.id.country_selector_progress).setVisibility(View.GONE);
                    countrySelectorWrapper.setVisibility(View.VISIBLE);
                    ArrayList<CharSequence> countries = new ArrayList<>();
                    // The default entry comes first; picking it sets countryFilter to the default
                    // string, which alterQuery treats as no country filter.
                    countries.add(MainActivity.this.getString(R.string.default_country));
                    for (ParseObject object : countryList) {
                        countries.add(object.getString("name"));
                    }
                    countryDialog = new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.country_dialog_title)
                            .items(countries.toArray(new CharSequence[countries.size()]))
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                    // A null text falls back to the default, so countryFilter is
                                    // never left null after a pick.
                                    if (text != null) {
                                        countryFilter = (String) text;
                                    } else {
                                        countryFilter = getString(R.string.default_country);
                                    }
                                    countrySelected.setText(countryFilter);

                                    // Returning true accepts the pick.
                                    return true;
                                }
                            })
                            .positiveText(R.string.country_dialog_positive)
                            .build();

                }
            }
        });
    }

    /**
     * Same flow as the country picker, but with multiple choice and no default entry; clearing
     * every tick means no tag filter.
     */
    private void initTagPicker() {
        final TextView tagSelector = (TextView) filterDialog.getCustomView().findViewById(R.id.tag_selector);
        final TextView tagSelected = (TextView) filterDialog.getCustomView().findViewById(R.id.tag_selected);
        final LinearLayout tagSelectorWrapper = (LinearLayout) filterDialog.getCustomView().findViewById(R.id.tag_selector_wrapper);

        tagSelectorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CounterPopup.getInstance(MainActivity.this).counting();
                tagDialog.show();

            }
        });
        ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("Tag");
        // Tag names are cached for ten days as well (864000000 ms).
        tagQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        tagQuery.setMaxCacheAge(864000000L);
        tagQuery.addAscendingOrder("name");
        tagQuery.setLimit(200);
        tagQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> tagList, ParseException e) {
                if (e == null) {
                    MainActivity.this.filterDialog.getCustomView().findViewById(R.id.tag_selector_progress).setVisibility(View.GONE);
                    tagSelectorWrapper.setVisibility(View.VISIBLE);
                    ArrayList<CharSequence> tags = new ArrayList<>();
                    for (ParseObject object : tagList) {
                        tags.add(object.getString("name"));
                    }
                    tagDialog = new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.tag_dialog_title)
                            .items(tags.toArray(new CharSequence[tags.size()]))
                            .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                    // The whole selection replaces tagFilter; with none ticked the
                                    // array is empty, the label shows the default, and alterQuery
                                    // adds no tag constraint.
                                    tagFilter = StringUtil.convertToStringArray(text);
                                    if(tagFilter.length > 0) {
                                        tagSelected.setText(StringUtil.implode(", ", tagFilter));
                                    } else {
                                        tagSelected.setText(getString(R.string.default_tag));
                                    }
                                    return true;
                                }
                            })
                            .positiveText(R.string.tag_dialog_positive)
                            .build();

                }
            }
        });
    }

    /**
     * Same flow as the country picker, but for game versions.
     */
    private void initVersionPicker() {
        final TextView versionSelector = (TextView) filterDialog.getCustomView().findViewById(R.id.version_selector);
        final TextView versionSelected = (TextView) filterDialog.getCustomView().findViewById(R.id.version_selected);
        final LinearLayout versionSelectorWrapper = (LinearLayout) filterDialog.getCustomView().findViewById(R.id.version_selector_wrapper);

        versionSelectorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CounterPopup.getInstance(MainActivity.this).counting();
                versionDialog.show();

            }
        });
        ParseQuery<ParseObject> versionQuery = ParseQuery.getQuery("Version");
        versionQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Version names are cached for one day (86400000 ms), shorter than the ten days used for
        // countries and tags.
        versionQuery.setMaxCacheAge(86400000L);
        versionQuery.addAscendingOrder("name");
        versionQuery.setLimit(200);
        versionQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> versionList, ParseException e) {
                if (e == null) {
                    MainActivity.this.filterDialog.getCustomView().findViewById(R.id.version_selector_progress).setVisibility(View.GONE);
                    versionSelectorWrapper.setVisibility(View.VISIBLE);
                    ArrayList<CharSequence> versions = new ArrayList<>();
                    // As with countries, picking this first entry clears the version filter.
                    versions.add(MainActivity.this.getString(R.string.default_version));
                    for (ParseObject object : versionList) {
                        versions.add(object.getString("name"));
                    }
                    versionDialog = new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.version_dialog_title)
                            .items(versions.toArray(new CharSequence[versions.size()]))
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                    if (text != null) {
                                        versionFilter = (String) text;
                                    } else {
                                        versionFilter = getString(R.string.default_version);
                                    }
                                    versionSelected.setText(versionFilter);

                                    return true;
                                }
                            })
                            .positiveText(R.string.version_dialog_positive)
                            .build();

                }
            }
        });
    }


    @Override
    public void alterQuery(ParseQuery query) {
        String queryString = "";
        if (countryFilter != null && !countryFilter.equals(getString(R.string.default_country))) {
            query.whereEqualTo("country", countryFilter);
            queryString += "country: " + countryFilter + "\n";
        }

        if (isRegistrationNotRequired) {
            ArrayList<String> registrationRequiredTags = new ArrayList<>();
            registrationRequiredTags.add(getString(R.string.registration_required_tag_value));

            // Drops every server whose tags include the registration-required value.
            query.whereNotContainedIn("tags", registrationRequiredTags);
            queryString += "tags: " + StringUtil.implode(registrationRequiredTags) + "\n";
        }

        if (tagFilter != null && tagFilter.length > 0) {
            // Arrays.asList returns a fixed-size list whose remove throws, so the tags are copied
            // into an ArrayList; the copy also keeps tagFilter itself unchanged.
            ArrayList<String> tagFilterClone = new ArrayList<>(Arrays.asList(tagFilter));
            if(isRegistrationNotRequired) {
                // A tag that the exclusion above removes cannot also be required, or no server
                // could match.
                tagFilterClone.remove(getString(R.string.registration_required_tag_value));
            }

            // If the only ticked tag was the excluded one, no tag constraint is added.
            if (!tagFilterClone.isEmpty()) {
                // A server must carry every ticked tag, not just one of them.
                query.whereContainsAll("tags", tagFilterClone);
                queryString += "tags: " + StringUtil.implode(tagFilterClone) + "\n";
            }
        }
        if (versionFilter != null && !versionFilter.equals(getString(R.string.default_version))) {
            // The version is matched on the mcpe_version field.
            query.whereEqualTo("mcpe_version", versionFilter);
            queryString += "version: " + versionFilter + "\n";
        }

        Crashlytics.log(Log.DEBUG, "ServersForMCPE", queryString);
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Counts toward the popup, then opens the filter dialog; its show listener reloads the
     * pickers.
     */
    @OnClick(R.id.fab)
    public void fabClick(View view) {
        CounterPopup.getInstance(MainActivity.this).counting();
        filterDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the loading dialog when the activity leaves the foreground.
        mProgressDialog.dismiss();
        // Pairs with activateApp in onResume.
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onBackPressed() {
        // E.g. a first press at t=10000 with mBackPressed 0 fails 2000 > 10000, shows the toast
        // and stores 10000; a press at 11500 passes 12000 > 11500, cancels the toast and exits; a
        // press at 12500 would only show the toast again.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            mExitToast.cancel();
            super.onBackPressed();
            return;
        } else {
            mExitToast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_confirm_exit), Toast.LENGTH_SHORT);
            mExitToast.show();
        }

        // Reached only when the press did not exit, so the two-second window starts from the last
        // toast.
        mBackPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The help item's icon is drawn in white at action bar size.
        menu.findItem(R.id.action_help).setIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_help_outline).actionBar().color(Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        switch (id) {
            case R.id.action_help:
                CounterPopup.getInstance(MainActivity.this).counting();
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.action_more_apps:
                // The market link needs a store app; when no activity can handle it, the web store
                // page for the same publisher opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:" + getResources().getString(R.string.app_publisher))));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.app_publisher))));
                }
                break;
            case R.id.action_feedback:
                // A mailto URI with the feedback address limits the chooser to apps that handle
                // email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.email_feedback_account), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_feedback_subject));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_feedback_title)));
                break;
            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Sends the app link as plain text through the share chooser.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_url));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_title)));
                break;

        }
        // The parent's result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * EasyPermissions calls this method again once every permission under code 111 is granted, so
     * a request that was denied first still ends in the add.
     */
    @AfterPermissionGranted(RC_ALL_PERMISSIONS)
    public void requestPermissionThenAddToMinecraft() {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
        };
        // INTERNET and ACCESS_NETWORK_STATE are granted at install time, so on newer Android
        // versions any prompt is about storage.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Adds choosenServer and confirms with a snackbar that shows its ellipsized name; the
            // snackbar is anchored to the container view.
            MCPEExternalServers.getInstance(this).addExternalServer(choosenServer);
            Snackbar.make(findViewById(R.id.container), getString(R.string.server_snackbar_added, choosenServer.getEllipsizedName()), Snackbar.LENGTH_LONG).show();
        } else {
            // Ask for all permissions
            EasyPermissions.requestPermissions(this, getString(R.string.dialog_permission_denied),
                    RC_ALL_PERMISSIONS, perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls the annotated method and the two
        // callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(List<String> perms) {
        // Do nothing.
    }

    /**
     * After a denial nothing is added; the next tap on the add button runs the check again.
     */
    @Override
    public void onPermissionsDenied(List<String> perms) {
        // Do nothing.
    }

}
