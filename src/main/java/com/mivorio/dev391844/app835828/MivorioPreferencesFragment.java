/*
 * Its onCreatePreferences is final and empty, so subclasses cannot add preferences through it.
 */
package com.mivorio.dev391844.app835828;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Shows no preferences of its own.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
