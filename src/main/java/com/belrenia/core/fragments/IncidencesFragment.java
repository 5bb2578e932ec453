/*
 * Lists the incidences held by the Incidences singleton and lets the user open, delete or create
 * them. The update method shows the progress bar and asks Server to load incidences
 * asynchronously. The result arrives as a local broadcast, picked up by two receivers that are
 * registered in onResume and removed in onPause; they hide the progress bar and either refresh the
 * list or show the retry button. The adapter reads the singleton live, so a refresh needs only
 * notifyDataSetChanged. Deleting goes through Preferences followed by a reload, and creating is
 * handed to the host through BelreNiaActivityInterface.
 */
package com.belrenia.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.activities.IncidenceDetailActivity;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IncidencesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IncidencesFragment extends Fragment {

	private RobotoButton mButtonNoIncidences;

	private ListView mListView;
	private Button mRetryButton;
	private ProgressBar mProgress;

	/**
	 * The incidence whose row opened the context menu; it is kept until a delete item is chosen
	 * and then cleared.
	 */
	private Incidence mSelectedIncidence;

	private BaseAdapter mIncidencesAdapter;

	/**
	 * On a successful load, clears the progress bar and retry button and shows the empty-state
	 * button only when the singleton holds no incidences. For example, a count of 0 shows it and a
	 * count of 3 hides it.
	 */
	private BroadcastReceiver mIncidencesUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mProgress.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.GONE);

			if (Incidences.getInstance().count() > 0) {
				mButtonNoIncidences.setVisibility(View.GONE);
			} else {
				mButtonNoIncidences.setVisibility(View.VISIBLE);
			}

			mIncidencesAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * On a failed load the list and the empty-state button are left as they were, and the retry
	 * button is the only way to reload before the next onResume.
	 */
	private BroadcastReceiver mIncidencesErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mProgress.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment IncidencesFragment.
	 */
	public static IncidencesFragment newInstance() {
		IncidencesFragment fragment = new IncidencesFragment();
		return fragment;
	}

	public IncidencesFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_incidences, container, false);

		setHasOptionsMenu(true);

		Button buttonRetry = (Button)rootView.findViewById(R.id.buttonRetry);
		buttonRetry.setTextColor(Server.getInstance().getConfig().getMainColor());

		// textViewNoIncidences and mButtonNoIncidences look up the same view, as do buttonRetry
		// and mRetryButton, so these colours apply to the fields used below.
		RobotoButton textViewNoIncidences = (RobotoButton)rootView.findViewById(R.id.textViewNoIncidences);
		textViewNoIncidences.setTextColor(Server.getInstance().getConfig().getMainColor());

		mListView = (ListView)rootView.findViewById(R.id.listView);
		registerForContextMenu(mListView);

		mProgress = (ProgressBar)rootView.findViewById(R.id.progressBar);
		mRetryButton = (Button)rootView.findViewById(R.id.buttonRetry);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The retry button is hidden before reloading, and a later error broadcast shows
				// it again.
				mRetryButton.setVisibility(View.GONE);
				update();
			}

		});
		// The progress bar starts hidden; update, which onResume calls, makes it visible.
		mProgress.setVisibility(View.GONE);

		mButtonNoIncidences = (RobotoButton)rootView.findViewById(R.id.textViewNoIncidences);
		mButtonNoIncidences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BelreNiaActivityInterface)getActivity()).createIncidence();
			}
		});

		mIncidencesAdapter = new BaseAdapter() {

			// Caches a row's child views in the row's tag, so a recycled row skips the
			// findViewById lookups.
			class ViewHolder {
				public View view;
				public TextView textViewType;
				public TextView textViewId;
				public TextView textViewState;
				public TextView textViewDate;
				public ImageView imageViewChanged;
			}

			@Override
			public int getCount() {
				return Incidences.getInstance().count();
			}

			@Override
			public Incidence getItem(int position) {
				return Incidences.getInstance().get(position);
			}

			@Override
			public long getItemId(int position) {
				// Positions double as ids, so once the list changes an id no longer identifies the
				// same incidence.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_incidence, parent, false);
					holder = new ViewHolder();
					holder.view = convertView;
					holder.textViewType = (TextView)convertView.findViewById(R.id.textViewType);
					holder.textViewId = (TextView)convertView.findViewById(R.id.textViewId);
					holder.textViewState = (TextView)convertView.findViewById(R.id.textViewState);
					holder.textViewDate = (TextView)convertView.findViewById(R.id.textViewDate);
					holder.imageViewChanged = (ImageView)convertView.findViewById(R.id.imageViewChanged);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				// Only the first row gets top padding of description_height. The else branch
				// resets the padding because a recycled row may have been row 0 before.
				if (position == 0) {
					holder.view.setPadding(0, (int)getActivity().getResources().getDimension(R.dimen.description_height), 0, 0);
				} else {
					holder.view.setPadding(0, 0, 0, 0);
				}

				Incidence incidence = getItem(position);
				holder.textViewType.setText(incidence.getTypeName());
				holder.textViewId.setText(incidence.getNumber());
				holder.textViewState.setText(incidence.getState().getName());
				// Color.parseColor throws IllegalArgumentException if the state's colour string is
				// not a recognised colour.
				holder.textViewState.setBackgroundColor(Color.parseColor(incidence.getState().getColor()));
				holder.textViewDate.setText(incidence.getDate());
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// marker shows.
				holder.imageViewChanged.setVisibility(incidence.changed() ? View.VISIBLE : View.INVISIBLE);

				return convertView;
			}
		};

		mListView.setAdapter(mIncidencesAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Reads the singleton directly rather than the adapter and passes only the index,
				// so the detail screen receives a position in Incidences, not the incidence
				// itself.
				Incidence incidence = Incidences.getInstance().get(position);
				if (incidence != null) {
					Intent intent = new Intent(getActivity(), IncidenceDetailActivity.class);
					intent.putExtra(IncidenceDetailActivity.INCIDENCE, position);
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receivers are registered before update so that a broadcast sent during the load is
		// heard. They are unregistered in onPause so that results arriving in the background do
		// not touch the views.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIncidencesUpdateReceiver, new IntentFilter(Server.SERVER_DID_LOAD_INCIDENCES));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIncidencesErrorReceiver, new IntentFilter(Server.SERVER_LOAD_INCIDENCES_ERROR));
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIncidencesUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIncidencesErrorReceiver);
	}

	/**
	 * The host activity must implement BelreNiaActivityInterface, or the cast below throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		// Passes the incidences section title to the host.
		super.onAttach(activity);
		((BelreNiaActivityInterface) activity).onFragmentAttached(getString(R.string.title_section_incidences));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == mListView.getId()) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The field's declared type is BaseAdapter, whose getItem returns Object, hence the
			// cast.
			mSelectedIncidence = (Incidence) mIncidencesAdapter.getItem(acmi.position);
			menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.incidences_delete_one));
			// Delete-all is offered only when the list has two or more incidences; with a single
			// row, delete-one covers it.
			if (mIncidencesAdapter.getCount() > 1) {
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.incidences_delete_all));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {

			case 1:
				// Removes the stored identifier and starts a reload; the list shrinks only when
				// the reload broadcast arrives.
				Preferences.getInstance().removeIncidenceIdentifier(mSelectedIncidence.getId());
				update();
				mSelectedIncidence = null;

				break;

			case 2:
				// Delete-all asks for confirmation first. Cancelling does nothing and leaves
				// mSelectedIncidence set.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.incidences_delete_all_confirmation)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Preferences.getInstance().removeAllIncidences();
								update();
								mSelectedIncidence = null;
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

							}
						});

				builder.show();
				break;

			default:
				returnValue = super.onContextItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first drops any items already in the menu, so the action bar shows only this
		// fragment's items.
		menu.clear();
		inflater.inflate(R.menu.incidences, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		int id = item.getItemId();

		// Same action as the empty-state button: the host creates the incidence.
		if (id == R.id.action_send) {
			((BelreNiaActivityInterface) getActivity()).createIncidence();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;

	}

	private void update() {
		// Each call starts its own load, and the progress bar stays visible until one of the two
		// broadcasts arrives.
		mProgress.setVisibility(View.VISIBLE);
		Server.getInstance().getIncidencesAsync();
	}
}
