/*
 * A plain holder of one list row's views, plus a flag that marks header rows and starts false.
 */
package com.cyvibex.core.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RowListViewHolder {
    public Boolean isHeader = false;

    public View view;
    public ImageView imageView;
    public TextView textViewTitle;
    public TextView textViewDescription;
    public TextView textViewTag;
    public View separator;
    public ImageView imageViewLink;
}
