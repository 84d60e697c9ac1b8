/*
 * Wraps another BaseAdapter and puts an AdMob banner row at every position divisible by
 * show_every, sending the other positions to delegate index p - p/show_every - 1. Pagination is
 * always assumed in the row count. The delegate's data-change notifications are forwarded, and a
 * banner that fails to load is hidden while its row remains.
 */
package com.telrono.serverlistformcpe.views.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.telrono.serverlistformcpe.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EmbeddedBannerListAdapterWrapper extends BaseAdapter {

    private final Activity activity;
    private final BaseAdapter delegate;
    private final boolean HAS_PAGINATION = true;
    /**
     * getItemViewType keeps this delegate type even at an ad position.
     */
    private final int PAGINATION_VIEW_TYPE = 1;
    /**
     * Must be at least 2, because getCount divides by show_every - 1.
     */
    private int show_every = 10;

    public EmbeddedBannerListAdapterWrapper(final Activity activity, BaseAdapter delegate, int show_every) {
        super();
        this.activity = activity;
        this.delegate = delegate;
        this.show_every = show_every;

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
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position % show_every == 0) {

            // A recycled AdView is returned as it is, so its banner is not reloaded.
            if(!(convertView instanceof AdView)) {

                final AdView adView = (AdView) View.inflate(activity, R.layout.view_admob_banner, null);
                // Making the banner and its children non-focusable keeps focus off the ad inside
                // the list row.
                for(int i = 0; i < adView.getChildCount(); i++) {
                    adView.getChildAt(i).setFocusable(false);
                }
                adView.setFocusable(false);


                // The row is the banner's height in pixels plus 20 px, and its width fills the
                // list.
                int height = adView.getAdSize().getHeightInPixels(activity);
                int width = AbsListView.LayoutParams.MATCH_PARENT;
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height + 20);
                adView.setLayoutParams(layoutParams);

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();
                adView.loadAd(adRequest);
                // A failed load sets the banner to GONE; the row still exists and still counts as
                // a position.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        super.onAdFailedToLoad(errorCode);
                    }
                });

                convertView = adView;
            }
        } else {
            convertView = delegate.getView(position - position / show_every - 1, convertView, parent);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Uses the pagination form n + (n - 1)/(show_every - 1) + 1; for example, 9 delegate rows
        // with show_every 10 give 10 rows: one ad, then nine items.
        int count = delegate.getCount() + (delegate.getCount() - 1) / (show_every - 1) + 1;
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

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int origViewType = delegate.getItemViewType(position - position / show_every - 1);

        // A preceding delegate row of type 1 keeps that type at an ad position; otherwise,
        // multiples of show_every get the extra type, delegate.getViewTypeCount().
        if(origViewType != PAGINATION_VIEW_TYPE) {
            if (position % show_every == 0)
                return delegate.getViewTypeCount();
        }

        return origViewType;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Ad positions are never enabled.
        return position % show_every != 0 &&
                delegate.isEnabled(position - position / show_every - 1);
    }

}
