package com.elrizo.gospel;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override of a(); this subclass adds nothing to it.
     */
    @Override
    public final void a() {
    }
}
