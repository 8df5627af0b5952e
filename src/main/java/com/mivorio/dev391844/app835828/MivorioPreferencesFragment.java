package com.mivorio.dev391844.app835828;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Overrides a() with an empty body, so it does nothing here.
	 */
	@Override
	public final void a() {
	}
}
