/*
 * Fills a list with Server objects from a Parse query ordered by rank and draws each one as a
 * card. The query factory casts the adapter's context to CustomQuery, so that context must
 * implement it; the context can then change the query before caching is set. getItemView keeps a
 * view holder in each row's tag so the view lookups happen only when a row is first inflated, then
 * fills the text fields and rebuilds the tag chips. getNextPageView supplies the load-more row.
 */
package com.telrono.serverlistformcpe.views.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrono.serverlistformcpe.R;
import com.telrono.serverlistformcpe.models.Server;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ServerAdapter extends ParseQueryAdapter<Server> {

    private Context context;

    public ServerAdapter(final Context context) {
        super(context, new ParseQueryAdapter.QueryFactory<Server>() {
            public ParseQuery<Server> create() {

                // Each time a query is built, all cached Parse query results are cleared first.
                ParseQuery.clearAllCachedResults();

                ParseQuery<Server> query = new ParseQuery<>("Server");
                query.addAscendingOrder("rank");

                ((CustomQuery) context).alterQuery(query);

                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                // Cached results count for 12 hours: 1000 * 60 * 60 * 12 = 43,200,000 ms, well
                // within int range.
                query.setMaxCacheAge(1000 * 60 * 60 * 12);

                return query;
            }
        });
        this.context = context;
    }

    @Override
    public View getItemView(Server server, View v, ViewGroup parent) {

        ServerViewHolder holder;
        if (v == null) {
            Crashlytics.log(Log.DEBUG, "ServersForMCPE", "inflating view_server_card_list_item");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the layout params come from the parent while the list
            // itself adds the row.
            v = inflater.inflate(R.layout.view_server_card_list_item, parent, false);

            holder = new ServerViewHolder();
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.fullAddress = (TextView) v.findViewById(R.id.full_address);
            holder.mcpeVersion = (TextView) v.findViewById(R.id.mcpe_version);
            holder.country = (TextView) v.findViewById(R.id.country);
            holder.uptime = (TextView) v.findViewById(R.id.uptime);
            holder.tagsContainer = (FlowLayout) v.findViewById(R.id.tags_container);

            // The holder in the tag lets a recycled row skip findViewById.
            v.setTag(holder);
        } else {
            holder = (ServerViewHolder) v.getTag();
        }

        // These checks only log diagnostics to Crashlytics; binding continues either way.
        if (!(v instanceof LinearLayout)) {
            Crashlytics.log(Log.DEBUG, "ServersForMCPE", "instance of: " + v.getClass().getSimpleName());
        }

        CardView cardView = (CardView) v.findViewById(R.id.card_wrapper);
        if (cardView == null) {
            Crashlytics.log(Log.DEBUG, "ServersForMCPE", "cardview is null");
        }

        super.getItemView(server, v, parent);

        if(holder.name == null) {
            Crashlytics.log(Log.DEBUG, "ServersForMCPE", "name textview is null");
        }

        if(server == null) {
            Crashlytics.log(Log.DEBUG, "ServersForMCPE", "server is null");
        }

        holder.name.setText(server.getEllipsizedName());
        // Without an address, the field is cleared.
        if (server.getFullAddress() !=  null) {
            holder.fullAddress.setText(server.getFullAddress().toLowerCase());
        } else {
            holder.fullAddress.setText("");
        }
        holder.mcpeVersion.setText(server.getVersion());
        holder.country.setText(server.getCountry());
        holder.uptime.setText(server.getFormattedUptime());

        // Cleared first because a recycled row still holds the previous server's tags.
        holder.tagsContainer.removeAllViews();
        List<String> tags = server.getTags();
        if (tags != null) {
            for (String t : tags) {
                TextView tagTextView = new TextView(getContext());
                tagTextView.setText(t);
                tagTextView.setBackgroundResource(R.drawable.backgroud_tag);
                tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                // The padding is 4 raw pixels, not dp, while the text size is 10 sp.
                tagTextView.setPadding(4, 4, 4, 4);

                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes left, top, right, bottom, so each tag gets 5 px above it and to
                // its right.
                lp.setMargins(0, 5, 5, 0);

                tagTextView.setLayoutParams(lp);

                holder.tagsContainer.addView(tagTextView);
            }
        }

        return v;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // The load-more row is inflated once and reused when the list passes it back.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.view_server_adapter_load_more, null);
        }

        return v;
    }

    public static class ServerViewHolder {
        public TextView name, fullAddress, mcpeVersion, country, uptime;
        public FlowLayout tagsContainer;
    }

    /**
     * Hook that lets the context add its own constraints to the Server query before it runs.
     */
    public interface CustomQuery {
        void alterQuery(ParseQuery q);
    }

}
