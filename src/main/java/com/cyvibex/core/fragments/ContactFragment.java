/*
 * Shows a contact card from the content's data object: a name and organization header over a list
 * of contact entries, plus an options-menu action that hands the whole contact to the system
 * contacts app. The fragment is its own ListAdapter and click listener. onCreateView rebuilds
 * mContact, a list of Info rows, from a fixed sequence of keys, and getView, isEnabled and
 * onItemClick all index into that list. Rows carrying an Intent are enabled and start it when
 * tapped; rows without one are shown but cannot be clicked. newInstance needs an AppFragment whose
 * app is set, since each row reads the logo color from it.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, AdapterView.OnItemClickListener, ListAdapter {
    private ListView mListView;
    private List<Info> mContact;
    private TextView mTextViewTitle;
    private TextView mTextViewSubtitle;
    private ImageView mImageView;
    private App mApp;

    static public ContactFragment newInstance(JSONObject content, AppFragment appFragment) {
        ContactFragment f = new ContactFragment();
        f.configure(content, appFragment);
        // Kept for getView's separator color; the rest of the class reaches the app through
        // getAppFragment() instead.
        f.mApp = appFragment.getApp();
        return f;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables onCreateOptionsMenu for this fragment, which adds the save action; it is
        // switched on at each resume rather than at creation.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // R.id.action_contact_save links this item to onOptionsItemSelected, which runs
        // saveContact for it and passes any other item to the superclass.
        menu.add(0, R.id.action_contact_save, 0, getText(R.string.contact_add))
                .setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_save) {
            saveContact();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // A fresh list on each view creation, so coming back to the fragment does not duplicate
        // rows. The call order below fixes the row order, and only keys with non-empty values add
        // a row.
        mContact = new ArrayList<>();

        addContactValue("tel_main");
        addContactValue("tel_opt");
        addContactValue("email");
        addContactValue("email_opt");
        addContactValue("fax");
        addContactValue("linkedin");
        addContactValue("twitter");
        addContactValue("facebook");
        addContactValue("google");
        addContactValue("skype");
        addContactValue("foursquare");
        addContactValue("tuenti");
        addContactValue("youtube");
        addContactValue("website");
        addContactValue("address");
        addContactValue("notes");

        //ListView
        mListView = (ListView) rootView.findViewById(R.id.listView);

        //TextViews
        mTextViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        mTextViewSubtitle = (TextView) rootView.findViewById(R.id.textViewSubtitle);

        //ImageView
        mImageView = (ImageView) rootView.findViewById(R.id.imageView);

        //Set Values
        mTextViewTitle.setText(getFullName());
        mTextViewSubtitle.setText(Tools.clearString(getData().optString("organization")));
        // The theme styles title and subtitle after their text is set.
        getAppFragment().getApp().getTheme().configureContactTitle(mTextViewTitle, mTextViewSubtitle);

        mListView.setOnItemClickListener(this);
        // The adapter is attached only after mContact is filled, since getCount and getView read
        // it directly.
        mListView.setAdapter(this);

        return rootView;
    }

    private void addContactValue(String key) {
        // clearString runs before the emptiness checks, and a missing key gives optString's "", so
        // such keys add no row.
        String value = Tools.clearString(getData().optString(key));

        // Each social-profile key builds a browser URL by appending the stored value, a user name
        // or path, to a fixed site prefix.
        if (key.equals("linkedin") && !value.isEmpty()) {
            mContact.add(new Info(
                    "LinkedIn",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/in/" + value))
            ));

        } else if (key.equals("twitter") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Twitter",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/@" + value))
            ));

        } else if (key.equals("facebook") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Facebook",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + value))
            ));

        } else if (key.equals("google") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Google +",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + value))
            ));

        } else if (key.equals("foursquare") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Foursquare",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://es.foursquare.com/" + value))
            ));

        } else if (key.equals("tuenti") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Tuenti",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tuenti.es/" + value))
            ));

        } else if (key.equals("youtube") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Youtube",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + value))
            ));

        } else if (key.equals("website") && !value.isEmpty()) {
            mContact.add(new Info(
                    "Web",
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(value.contains("://") ? value : "http://" + value))
            ));

        } else if (key.equals("tel_main") && !value.isEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in rather than calling it.
            mContact.add(new Info(
                    getString(R.string.contact_phone),
                    value,
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value))
            ));

        } else if (key.equals("tel_opt") && !value.isEmpty()) {
            mContact.add(new Info(
                    getString(R.string.contact_phone_opt),
                    value,
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value))
            ));

        } else if (key.equals("email") && !value.isEmpty()) {
            // ACTION_SEND with EXTRA_EMAIL as a one-element array prefills the recipient in
            // whichever app the user picks.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{value});

            mContact.add(new Info("Email", value, i));

        } else if (key.equals("email_opt") && !value.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{value});

            mContact.add(new Info(getString(R.string.contact_email_opt), value, i));

        } else if (key.equals("address") && !value.isEmpty()) {
            // Spaces become '+' for the map query, e.g. "Main St 5" becomes "Main+St+5", while the
            // row still shows the original text.
            String address = value.replace(" ", "+");
            mContact.add(new Info(
                    getString(R.string.contact_address),
                    value,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4166,-3.6901?q=" + address))
            ));

        } else if (!value.isEmpty()) {
            // Keys without their own branch, such as "fax" and "notes", use the raw key as the row
            // title and carry no intent, so isEnabled marks those rows unclickable.
            mContact.add(new Info(key, value, null));
        }
    }

    /**
     * Joins the non-empty parts with single spaces. For example, name "A" and lastname "C" give "A
     * C", while a name alone keeps a trailing space, "A ".
     */
    private String getFullName() {
        String name = Tools.clearString(getData().optString("name"));
        String surname = Tools.clearString(getData().optString("surname"));
        String lastname = Tools.clearString(getData().optString("lastname"));
        String fullName = "";

        if (!name.isEmpty()) {
            fullName += name + " ";
        }

        if (!surname.isEmpty()) {
            fullName += surname + " ";
        }

        if (!lastname.isEmpty()) {
            fullName += lastname;
        }

        return fullName;
    }

    private void saveContact() {
        // The notes hold every profile label even when its value is empty, so the saved note
        // always has these eight lines.
        String notes = "";
        notes += "Web: " + Tools.clearString(getData().optString("website"));
        notes += "\nTwitter: " + Tools.clearString(getData().optString("twitter"));
        notes += "\nFacebook: " + Tools.clearString(getData().optString("facebook"));
        notes += "\nYoutube: " + Tools.clearString(getData().optString("youtube"));
        notes += "\nGoogle+: " + Tools.clearString(getData().optString("google"));
        notes += "\nLinkedIn: " + Tools.clearString(getData().optString("linkedin"));
        notes += "\nFoursquare: " + Tools.clearString(getData().optString("foursquare"));
        notes += "\nTuenti: " + Tools.clearString(getData().optString("tuenti"));

        //Intent
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // ACTION_INSERT with the RawContacts type opens the contacts app's new-contact editor
        // prefilled with the extras below; the user confirms the save there.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, getFullName());

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, Tools.clearString(getData().optString("tel_main")));
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, Tools.clearString(getData().optString("tel_opt")));
        // The fax number goes in as the third phone, and its type extra marks it as a work fax.
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, Tools.clearString(getData().optString("fax")));
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);

        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, Tools.clearString(getData().optString("email")));
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, Tools.clearString(getData().optString("email_opt")));

        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, Tools.clearString(getData().optString("organization")));
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Tools.clearString(getData().optString("job_title")));

        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, Tools.clearString(getData().optString("address")));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);

        // Started with request code 0.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView position is used directly as the index into mContact, matching getItem and
        // getItemId, which also use the list order.
        Info info = mContact.get(position);

        // Rows without an intent report no clicks because isEnabled returns false for them, and
        // this check also keeps such a row from starting anything.
        if (info.intent != null) {
            startActivity(info.intent);
        }
    }

    @Override
    public void startPendingIntent(Activity activity) {
        //Contact does not have a Pending Intent
    }

    @Override
    public boolean areAllItemsEnabled() {
        // false because rows without an intent are disabled, which makes the ListView ask
        // isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mContact.get(position).hasIntent();
    }

    /**
     * mContact changes only inside onCreateView, before the adapter is attached, so there are no
     * later changes to report and observers are not kept.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return mContact.size();
    }

    @Override
    public Object getItem(int position) {
        return mContact.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, and they stay stable because the list is not changed after
        // binding.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
        // reuse that holder and skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_contact_item, parent, false);

            holder = new ViewHolder();
            holder.layoutSeparator = (FrameLayout) convertView.findViewById(R.id.layoutSeparator);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Info info = mContact.get(position);

        holder.textViewTitle.setText(info.title);
        holder.textViewValue.setText(info.value);

        //Set Separator Color from App color
        String color = mApp.getLogoAverageColor();

        // An empty color keeps the layout's own separator. A non-empty value must be in a format
        // Color.parseColor accepts, such as "#RRGGBB", or the call throws.
        if (!color.isEmpty()) {
            holder.layoutSeparator.setBackgroundColor(Color.parseColor(color));
        }

        // Theme styling runs last, after the text and separator color, so it applies on top of
        // them.
        getAppFragment().getApp().getTheme().configureContactRow(holder);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public class ViewHolder {
        public FrameLayout layoutSeparator;
        public TextView textViewTitle;
        public TextView textViewValue;
    }

    /**
     * One list row: a label, the displayed value, and an optional Intent started on tap.
     */
    class Info {
        public String title;
        public String value;
        public Intent intent;

        Info(String title, String value, Intent intent) {
            this.title = title;
            this.value = value;
            this.intent = intent;
        }

        public Boolean hasIntent() {
            return intent != null;
        }
    }
}
