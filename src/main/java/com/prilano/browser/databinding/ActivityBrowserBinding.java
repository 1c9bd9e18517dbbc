/*
 * Holds typed references to the views of the activity_browser layout, whose root must be a
 * LinearLayout. The inflate overloads inflate that layout and pass its root to bind. bind looks up
 * eleven child views by id in a fixed order and builds the object only when all are found;
 * otherwise it throws a NullPointerException naming the first missing id.
 */
package com.prilano.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilano.browser.R;

import androidx.viewbinding.ViewBindings;

import org.mozilla.geckoview.GeckoView;

public final class ActivityBrowserBinding {
  /**
   * Kept private and exposed through getRoot, the view an activity would pass to setContentView.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout findBar;

  @NonNull
  public final ImageButton findClose;

  @NonNull
  public final EditText findInput;

  @NonNull
  public final ImageButton findNext;

  @NonNull
  public final ImageButton findPrev;

  @NonNull
  public final GeckoView geckoView;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tabCount;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final EditText urlBar;

  private ActivityBrowserBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout findBar,
      @NonNull ImageButton findClose, @NonNull EditText findInput, @NonNull ImageButton findNext,
      @NonNull ImageButton findPrev, @NonNull GeckoView geckoView,
      @NonNull ImageButton menuButton, @NonNull ProgressBar progress,
      @NonNull TextView tabCount, @NonNull LinearLayout toolbar, @NonNull EditText urlBar) {
    this.rootView = rootView;
    this.findBar = findBar;
    this.findClose = findClose;
    this.findInput = findInput;
    this.findNext = findNext;
    this.findPrev = findPrev;
    this.geckoView = geckoView;
    this.menuButton = menuButton;
    this.progress = progress;
    this.tabCount = tabCount;
    this.toolbar = toolbar;
    this.urlBar = urlBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_* attributes are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, so the parent's layout params are applied but the
    // view is added only in the next step; when attachToParent is true, parent must be non-null or
    // addView fails.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    // Each break skips construction and falls through to the error path, with id still holding the
    // lookup that failed; because lookups run in this order, a layout missing both findInput and
    // urlBar reports findInput.
    missingId: {
      id = R.id.findBar;
      LinearLayout findBar = ViewBindings.findChildViewById(rootView, id);
      if (findBar == null) {
        break missingId;
      }

      id = R.id.findClose;
      ImageButton findClose = ViewBindings.findChildViewById(rootView, id);
      if (findClose == null) {
        break missingId;
      }

      id = R.id.findInput;
      EditText findInput = ViewBindings.findChildViewById(rootView, id);
      if (findInput == null) {
        break missingId;
      }

      id = R.id.findNext;
      ImageButton findNext = ViewBindings.findChildViewById(rootView, id);
      if (findNext == null) {
        break missingId;
      }

      id = R.id.findPrev;
      ImageButton findPrev = ViewBindings.findChildViewById(rootView, id);
      if (findPrev == null) {
        break missingId;
      }

      id = R.id.geckoView;
      GeckoView geckoView = ViewBindings.findChildViewById(rootView, id);
      if (geckoView == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tabCount;
      TextView tabCount = ViewBindings.findChildViewById(rootView, id);
      if (tabCount == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.urlBar;
      EditText urlBar = ViewBindings.findChildViewById(rootView, id);
      if (urlBar == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout, otherwise a ClassCastException is
      // thrown here.
      return new ActivityBrowserBinding((LinearLayout) rootView, findBar, findClose, findInput,
          findNext, findPrev, geckoView, menuButton, progress, tabCount, toolbar, urlBar);
    }
    // The name has the "package:type/entry" form, e.g. "com.prilano.browser:id/urlBar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked exception, so callers of bind and inflate need no throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
