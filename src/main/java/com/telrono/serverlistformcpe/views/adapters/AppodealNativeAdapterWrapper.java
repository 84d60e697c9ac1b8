/*
 * Wraps another BaseAdapter and inserts an ad row at every position divisible by show_every,
 * sending each other position p to delegate index p - p/show_every - 1. With show_every 10,
 * position 0 is an ad, 1 to 9 map to 0 to 8, 10 is an ad and 11 maps to 9. Ad rows are
 * AdsLinearLayout containers sized from the screen and filled with an Appodeal native ad or, if
 * that fails, an Appodeal banner. The delegate's data-change notifications are forwarded so the
 * list refreshes with the wrapped data.
 */
package com.telrono.serverlistformcpe.views.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed;
import com.telrono.serverlistformcpe.R;
import com.telrono.serverlistformcpe.views.AdsLinearLayout;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class AppodealNativeAdapterWrapper extends BaseAdapter {

    private final Activity activity;
    private final BaseAdapter delegate;
    /**
     * Period of the ad rows; it must be at least 2, because getCount divides by show_every - 1 and
     * the other methods take % show_every.
     */
    private int show_every = 10;
    /**
     * When true, getCount adds no ad after a full final block, and getItemViewType lets the
     * delegate's pagination row keep its own type.
     */
    private boolean has_pagination = true;
    private int pagination_view_type = 1;
    /**
     * Ad row height in pixels, set once in the constructor.
     */
    private int ads_height = 0;

    public AppodealNativeAdapterWrapper(final Activity activity, BaseAdapter delegate, int show_every, boolean has_pagination, final int pagination_view_type) {
        super();
        this.activity = activity;
        this.delegate = delegate;
        this.show_every = show_every;
        this.has_pagination = has_pagination;
        this.pagination_view_type = pagination_view_type;

        // Forwarding changes and invalidations keeps the wrapper's count and rows in step with the
        // delegate.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        // Height is picked in dp and kept in pixels. For example, 1080x1920 px at density 3.0 is
        // 360x640 dp, smallest 360, so ads_height is 110 dp, 330 px.
        float smallestWidth = Math.min(widthDp, heightDp);

        // Ad height depends on the smallest screen width in dp
        if (smallestWidth > 720) {
            ads_height = 130;
        } else if (smallestWidth > 600) {
            ads_height = 130;
        } else {
            ads_height = 110;
        }
        ads_height = Math.round(ads_height * scaleFactor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records the requested position in Crashlytics so a crash report shows which row was
        // being built.
        Crashlytics.setInt("last_position", position);
        if (position % show_every == 0) {
            // A recycled AdsLinearLayout is returned as it is, keeping the ad it already holds;
            // only a new row gets callbacks registered.
            if (!(convertView instanceof AdsLinearLayout)) {
                final AdsLinearLayout adView = new AdsLinearLayout(activity);
                AbsListView.LayoutParams adViewParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ads_height);
                adView.setLayoutParams(adViewParams);

                // The callbacks are set on Appodeal's static API and capture this particular
                // adView, and whatever ad they receive is added to that row.
                Appodeal.setNativeCallbacks(new NativeCallbacks() {

                    @Override
                    public void onNativeLoaded(final List<NativeAd> nativeAds) {
                        Crashlytics.log(Log.DEBUG, "ServersForMCPE", "native ads loaded");
                        System.out.println("loaded");
                        // Only the first ad in the list is shown.
                        final NativeAd nativeAd = nativeAds.get(0);
                        System.out.println("native: " + nativeAd.getAdProvider());

                        NativeAdViewNewsFeed nativeAdView = (NativeAdViewNewsFeed) View.inflate(activity, R.layout.view_appodeal_native_news_feed, null);
                        nativeAdView.setVisibility(View.GONE);
                        nativeAdView.setNativeAd(nativeAd);
                        nativeAdView.setVisibility(View.VISIBLE);
                        nativeAdView.setFocusable(false);

                        // The row wraps the ad view instead of keeping the fixed ads_height.
                        AbsListView.LayoutParams adViewParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                        adView.setLayoutParams(adViewParams);
                        adView.addView(nativeAdView);
                    }

                    @Override
                    public void onNativeFailedToLoad() {
                        Crashlytics.log(Log.DEBUG, "ServersForMCPE", "native ads failed to load");
                        System.out.println("native failed");

                        // Fallback: a banner is requested, and the banner callbacks below place it
                        // into the same row.
                        Appodeal.show(activity, Appodeal.BANNER_VIEW);

                        Appodeal.setBannerCallbacks(new BannerCallbacks() {
                            @Override
                            public void onBannerLoaded(int height, boolean isPrecache) {
                                Crashlytics.log(Log.DEBUG, "ServersForMCPE", "banners loaded");
                                View banner = Appodeal.getBannerView(activity);
                                adView.addView(banner);
                            }

                            @Override
                            public void onBannerFailedToLoad() {
                                Crashlytics.log(Log.DEBUG, "ServersForMCPE", "banners failed to load");
                            }

                            @Override
                            public void onBannerShown() {
                                Crashlytics.log(Log.DEBUG, "ServersForMCPE", "banners shown");
                                // Once the banner is shown, the row drops its fixed height and
                                // wraps the banner.
                                AbsListView.LayoutParams adViewParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                                adView.setLayoutParams(adViewParams);
                            }

                            @Override
                            public void onBannerClicked() {

                            }
                        });
                    }

                    @Override
                    public void onNativeShown(NativeAd nativeAd) {
                        Crashlytics.log(Log.DEBUG, "ServersForMCPE", "native ads shown");
                        System.out.println("shown");
                    }

                    @Override
                    public void onNativeClicked(NativeAd nativeAd) {

                    }
                });


                convertView = adView;
            }
        } else {
            // A recycled ad row is not handed to the delegate; passing null makes the delegate
            // build a fresh row of its own.
            if (convertView instanceof AdsLinearLayout) {
                Crashlytics.log(Log.DEBUG, "ServersForMCPE", "is an ads, throw a null");
                convertView = delegate.getView(position - position / show_every - 1, null, parent);

            } else {
                // With show_every 10, position 23 maps to 23 - 2 - 1 = 20.
                convertView = delegate.getView(position - position / show_every - 1, convertView, parent);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {

        int count;
        if(has_pagination) {
            count = delegate.getCount() + (delegate.getCount() - 1) / (show_every - 1) + 1;
        } else {
            count = delegate.getCount() + delegate.getCount() / (show_every - 1) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return delegate.getItem(i - i / show_every - 1);
    }

    @Override
    public long getItemId(int i) {
        return delegate.getItemId(i - i / show_every - 1);
    }

    /**
     * The extra type is the ad row; its id is delegate.getViewTypeCount(), one past the delegate's
     * own ids, so ad rows are recycled only among themselves.
     */
    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // At an ad position the mapped index is the delegate row just before it; with show_every
        // 10, position 10 maps to 8.
        int origViewType = delegate.getItemViewType(position - position / show_every - 1);

        // With pagination on, a preceding row of pagination_view_type keeps that type even at an
        // ad position; otherwise, positions divisible by show_every get the ad type.
        if(!has_pagination || origViewType != pagination_view_type) {
            if (position % show_every == 0)
                return delegate.getViewTypeCount();
        }

        return origViewType;
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because ad rows are disabled, so the list has to ask isEnabled for each
        // row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Ad positions are never enabled; other rows follow the enabled state of their mapped
        // delegate index.
        return position % show_every != 0 &&
                delegate.isEnabled(position - position / show_every - 1);
    }

}
