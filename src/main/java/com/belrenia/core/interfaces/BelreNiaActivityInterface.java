package com.belrenia.core.interfaces;

/**
 * Implemented by the activity that hosts IncidencesFragment.
 */
public interface BelreNiaActivityInterface {
    void createIncidence();

    void onFragmentAttached(String title);
}
