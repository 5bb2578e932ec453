/*
 * Lets callers set the host screen's title and reach its support Toolbar.
 */
package com.cyvibex.core.interfaces;

import android.support.v7.widget.Toolbar;

public interface MainActivityInterface {
    void setTitle(String title);
    Toolbar getToolbar();
}
