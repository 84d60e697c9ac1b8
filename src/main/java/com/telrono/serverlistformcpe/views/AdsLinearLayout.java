/*
 * LinearLayout subclass whose type lets the adapters recognise recycled ad rows.
 */
package com.telrono.serverlistformcpe.views;

import android.content.Context;
import android.widget.LinearLayout;

public class AdsLinearLayout extends LinearLayout {
    public AdsLinearLayout(Context context) {
        super(context);
    }
}
