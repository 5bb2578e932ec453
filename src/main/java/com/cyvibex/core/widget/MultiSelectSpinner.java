/*
 * Keeps the item labels and a parallel array of checked flags. The dialog opened by performClick
 * edits those flags in place through onClick. Every change calls update, which makes the joined
 * text the spinner's only row. setItems clears all checks, so it must run before setSelection. A
 * limit set with setMaxSelection is kept by undoing the tick that goes over it.
 */
package com.cyvibex.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner whose click opens a multi-choice dialog. It shows the checked items joined by ", ".
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnMaxOptionsReached {
        void maxOptionsReached(int maxSelection);
    }

    /**
     * mSelection always has the same length as mItems, because setItems replaces both together;
     * flag i belongs to item i.
     */
    private String[] mItems = new String[0];
    private boolean[] mSelection = new boolean[0];
    /**
     * -1 means no limit. onClick only enforces values of 1 or more, so 0 also means no limit.
     */
    private int mMaxSelection = -1;
    private OnMaxOptionsReached mOnMaxOptionsReached;
    private ArrayAdapter<String> mAdapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(mAdapter);
    }

    public void setItems(List<String> items) {
        mItems = items.toArray(new String[0]);
        mSelection = new boolean[mItems.length];
        update();
    }

    /**
     * Checking one option more than max is refused, and listener is told.
     */
    public void setMaxSelection(int max, OnMaxOptionsReached listener) {
        mMaxSelection = max;
        mOnMaxOptionsReached = listener;
    }

    /**
     * Checks the option at that position.
     */
    @Override
    public void setSelection(int position) {
        // Positions out of range are ignored. This only adds a check and never unchecks other
        // options, so calling it twice leaves two options checked.
        if (position >= 0 && position < mSelection.length) {
            mSelection[position] = true;
            update();
        }
    }

    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mItems.length; i++) {
            if (mSelection[i]) {
                selected.add(mItems[i]);
            }
        }
        return selected;
    }

    @Override
    public boolean performClick() {
        // The dialog receives mSelection itself as its checked state, so it opens with the current
        // checks. OK only closes the dialog, because onClick has already stored each change.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems, mSelection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        mSelection[which] = isChecked;
        // For example, with a max of 2 and two options checked, ticking a third makes the count 3,
        // which is more than 2. The tick is then undone both in the array and in the dialog's
        // list, and the listener hears 2.
        if (isChecked && mMaxSelection >= 1 && getSelectedStrings().size() > mMaxSelection) {
            mSelection[which] = false;
            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
            if (mOnMaxOptionsReached != null) {
                mOnMaxOptionsReached.maxOptionsReached(mMaxSelection);
            }
        }
        update();
    }

    private void update() {
        // The adapter always holds exactly one row: the checked labels joined with ", ", or an
        // empty string when nothing is checked.
        mAdapter.clear();
        mAdapter.add(TextUtils.join(", ", getSelectedStrings()));
    }
}
