/*
 * Binds MainActivity's server list, toolbar and floating button fields by looking up each required
 * view under its ID and casting it to the field's type, and routes button clicks to fabClick.
 * Unbind sets the three fields back to null so the activity no longer holds those views.
 */
package com.telrono.serverlistformcpe;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewBinder<T extends com.telrono.serverlistformcpe.MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624070, "field 'serverList'");
    target.serverList = finder.castView(view, 2131624070, "field 'serverList'");
    view = finder.findRequiredView(source, 2131624067, "field 'toolbar'");
    target.toolbar = finder.castView(view, 2131624067, "field 'toolbar'");
    view = finder.findRequiredView(source, 2131624073, "field 'fab' and method 'fabClick'");
    target.fab = finder.castView(view, 2131624073, "field 'fab'");
    // The debouncing listener lets only the first of a burst of rapid clicks reach doClick, so a
    // double tap does not run fabClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.fabClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.serverList = null;
    target.toolbar = null;
    target.fab = null;
  }
}
