/*
 * Lists Tag objects from Parse ordered by name, each drawn with the view_tag_list_item layout with
 * its name field written into the row's name TextView.
 */
package com.telrono.serverlistformcpe.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrono.serverlistformcpe.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class TagAdapter extends ParseQueryAdapter {

    public TagAdapter(final Context context) {
        super(context, new ParseQueryAdapter.QueryFactory() {
            public ParseQuery create() {

                ParseQuery q = new ParseQuery("Tag");
                q.addAscendingOrder("name");
                q.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                // The cache age is ten days: 1000 * 60 * 60 * 24 * 10 = 864,000,000 ms, which
                // still fits in an int.
                q.setMaxCacheAge(1000 * 60 * 60 * 24 * 10);

                return q;
            }
        }, R.layout.view_tag_list_item);
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        // Without a view to reuse, the parent inflates view_tag_list_item, which holds the name.
        v = super.getItemView(object, v, parent);


        TextView nameTV = (TextView) v.findViewById(R.id.name);
        nameTV.setText(object.getString("name"));

        return v;
    }
}
