/*
 * Base activity for the audio screens. onCreate first calls the subclass's setContentView hook.
 * Then, when the toolbar is enabled and the layout's toolbar view really is a Toolbar, it installs
 * that view as the support action bar. onPostCreate reports the theme's primary colour through
 * onToolbarSwatchReady. The other methods are defaults that subclasses override: toolbar and
 * parent flags, analytics labels, and an options-menu overload that takes an inflater.
 * ParentChecker decides reachability from the parent class names a screen reports.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the audio screens: content view hook, toolbar as action bar, and the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar lookup below; otherwise findViewById
		// finds nothing and no action bar is installed.
		setContentView();
		if (isToolbarEnabled()) {
			View toolbar = findViewById(R.id.toolbar);
			// The instanceof test also rejects a missing view (null), so a layout without a
			// toolbar simply gets no support action bar here.
			if (toolbar instanceof Toolbar) {
				setSupportActionBar((Toolbar) toolbar);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 (Color.WHITE) as text colour means: use the theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		// Both the window title and the action bar title are set; the bar is null when no toolbar
		// was installed, so it is checked first.
		setTitle(resId);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(resId);
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * The inflater and the flag are not read; the call only forwards to the standard menu hook.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	public static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * Returns true as soon as one listed parent name differs from this activity's own class
		 * name. An empty array (the default), or a list holding only the own name, gives false.
		 * The navigation style is not read.
		 */
		public boolean isReachable(AndromoActivity a, String navigationStyle) {
			String own = a.getClass().getName();
			for (String name : a.getParentClassNamesArray()) {
				if (!own.equals(name)) {
					return true;
				}
			}
			return false;
		}
	}
}
