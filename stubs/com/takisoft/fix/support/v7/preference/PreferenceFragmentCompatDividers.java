/*
 * Stand-in for the base class of the same name in com.takisoft.fix:preference-v7 (Android Support
 * Preference V7 Fix), which no registry serves. It keeps only the hook that FragPreferences
 * implements; the library's dividers and fixed dialogs are not part of it.
 */
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragmentCompatDividers extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
