/*
 * Shows a searchable dialog list of MLS entries grouped under section headers and reports the
 * tapped entry to an MlsSelectionListener. When the activity is created it tries the last known
 * location, asking for location permission if needed, and either way starts a LoadMlsTask with the
 * coordinates, or 0,0 when none is known. The loaded map is flattened into the adapter with header
 * rows (id -1) before each group, copied into allMls, and then filtered. Every edit of the search
 * box starts a FilterMlsTask over allMls whose result replaces the adapter rows, while an empty
 * query restores the full list.
 */
package com.aldevex.fragments;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.models.MLS;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.LocationFinder;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Show a list of MLS instances to choose from.
 */
public class SelectMlsFragment extends BaseDialogFragment
{
	public static final String TAG =
		SelectMlsFragment.class.getSimpleName();
	
	/**
	 * Receives the entry the user taps; only rows of view type 2 are reported, never headers.
	 */
	public interface MlsSelectionListener
	{
		void onMlsSelected(MLS mls);
	}

	MlsListAdapter adapter;
	View loadingView;
	View errorView;
	
	EditText searchView;
	
	/**
	 * Full, unfiltered list including header rows; every filter pass starts from it, and it
	 * survives activity recreation because the instance is retained.
	 */
	ArrayList<MLS> allMls;
	MlsSelectionListener selectionListener;
	/**
	 * Non-null while a load is running; onPostExecute resets it to null, which is what lets the
	 * error view start a retry.
	 */
	LoadMlsTask loadTask;
	FilterMlsTask filterTask;
	
	private LocationFinder locationProvider;
	private boolean locationRequested;

	@Override
	protected View createDialogView(LayoutInflater inflater,
		final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(LayoutRes.fragment_select_mls,
			container, false);
		if (view != null)
		{
			// Reuses the retained list so a recreated view shows entries already loaded instead of
			// an empty list.
			allMls = allMls != null ? allMls : new ArrayList<MLS>();
			loadingView = view.findViewById(ViewIds.loading_view);
			errorView = view.findViewById(ViewIds.error_view);
			if (errorView != null)
			{
				errorView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
						// Retries only when no load is running, and the retry sends 0,0 rather
						// than the device location.
						if (loadTask == null)
						{
							loadTask = new LoadMlsTask();
							loadTask.execute(0d, 0d);
						}
					}
				});
			}
			ListView listView = (ListView)view.findViewById(android.R.id.list);
			if (listView != null)
			{
				adapter = new MlsListAdapter(inflater);
				adapter.setItems(allMls);
				listView.setAdapter(adapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> av, View v, int position, long id)
					{
						if (selectionListener != null)
						{
							// Header rows have id -1 and view types 0 or 1, so only real MLS rows
							// reach the listener.
							if (adapter.getItemViewType(position) == 2)
							{
								MLS mls = (MLS) adapter.getItem(position);
								selectionListener.onMlsSelected(mls);
							}
						}
					}
				});
			}
			
			searchView = (EditText)view.findViewById(ViewIds.mls_search_view);
			if (searchView != null)
			{
				searchView.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Runs on every keystroke; filterMlsList cancels the previous filter task
						// before starting a new one.
						filterMlsList();
					}
					
					@Override
					public void afterTextChanged(Editable s) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				});
			}
			TextView titleView = (TextView)view.findViewById(ViewIds.fragment_title);
			// The title is hidden unless the arguments carry showTitle set to true.
			if (getArguments() != null && getArguments().containsKey("showTitle"))
			{
				if (getArguments().getBoolean("showTitle"))
				{
					titleView.setVisibility(View.VISIBLE);
				}
				else
				{
					titleView.setVisibility(View.GONE);
				}
			}
			else
			{
				titleView.setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if (locationProvider != null && !locationRequested)
		{
			locationProvider = new LocationFinder(getActivity());
			try
			{
				// Set before the lookup so the location request is made at most once per instance,
				// even when permission has to be asked for.
				locationRequested = true;
				
				// If the user already allowed location access
				//	we'll fetch MLS data. Otherwise, we'll 
				//	prompt them to allow location access
				Location location = locationProvider.findLastKnownLocation();
				fetchMlsData(location);
			}
			catch(PermissionDeniedException pde)
			{
				String message = getString(StringResources.permission_requires_location_onboarding);
				// Request code 0 is the one onRequestPermissionsResult checks for.
				PermissionHelper.requestPermissions(this, message, 0, pde.getNeededPermissions());
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps allMls, the adapter's source, and any running task alive across activity
		// recreation.
		setRetainInstance(true);
		
		if (getActivity() !=null)
		{
			this.locationProvider = new LocationFinder(getActivity());
		}
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 0)
		{
			Location location = null;
			
			// A location is looked up if any requested permission was granted; if none was,
			// location stays null.
			for(int result : grantResults)
			{
				if (result == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						if (locationProvider != null)
						{
							location = locationProvider.findLastKnownLocation();
						}
					}
					catch(PermissionDeniedException pde){}
				}
			}
			
			// Loading starts even when permission was denied, in which case fetchMlsData sends
			// 0,0.
			fetchMlsData(location);
		}
	}
	
	protected void filterMlsList()
	{
		String _filter = "";
		if (searchView != null)
		{
			_filter = searchView.getText().toString();
		}
		// A query must contain at least one word character to filter; for example "  " or "--"
		// falls through and shows the whole list.
		if (!TextUtils.isEmpty(_filter) && String.valueOf(_filter).matches(".*\\w.*"))
		{
			if (filterTask != null)
			{
				filterTask.cancel(true);
			}
			filterTask = new FilterMlsTask(allMls);
			// Lowercased here because FilterMlsTask compares it with lowercased names.
			filterTask.execute(_filter.toLowerCase());
		}
		else
		{
			adapter.setItems(allMls);
		}
	}
	
	protected void showMlsList(List<MLS> mlsList)
	{
		adapter.setItems(mlsList);
	}
	
	@Override
	public int getTitleResId()
	{
		return 0;
	}

	@Override
	public String getDialogTag()
	{
		return TAG;
	}

	private void fetchMlsData(Location location)
	{
		// Any running load is cancelled first so only one load can add rows to the adapter.
		TaskUtils.cancelIfRunning(loadTask, true);
		double lat = 0d;
		double lng = 0d;
		// Without a location the service is called with 0,0.
		if (location != null)
		{
			lat = location.getLatitude(); 
			lng = location.getLongitude();
		}
		loadTask = new LoadMlsTask();

		loadTask.execute(lat, lng);
	}
	
	public void setSelectionListener(MlsSelectionListener listener)
	{
		this.selectionListener = listener;
	}
	
	/**
	 * Three row types: 0 for a plain section header, 1 for the nearby header, 2 for an MLS row;
	 * each item's type is worked out on demand in getItemViewType.
	 */
	class MlsListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<MLS> items;
		private int iconPadding;

		public MlsListAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
			this.items = new ArrayList<MLS>();
			iconPadding = getResources().getDimensionPixelSize(DimenRes.list_icon_padding);
		}
		
		public void setItems(List<MLS> mlsList)
		{
			// Copies the list so later changes to the caller's list, such as the clear in
			// LoadMlsTask, do not alter the rows shown.
			this.items = new ArrayList<MLS>(mlsList);
			notifyDataSetChanged();
		}
		
		public List<MLS> getItems()
		{
			return items;
		}

		/**
		 * Unlike setItems this adds to the current rows; with addFirst the block goes ahead of
		 * everything already there.
		 */
		public void addItems(List<MLS> mlsList, boolean addFirst)
		{
			if (addFirst)
			{
				items.addAll(0, mlsList);
			}
			else
			{
				items.addAll(mlsList);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			MLS mls = items.get(position);
			// A null item, or one with any id other than -1, counts as a selectable row.
			if (mls != null && mls.getId() == -1)
			{
				return mls.isNearby() ? 1 : 0;
			}
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final MLS mls = items.get(position);
			final int rowType = getItemViewType(position);
			
			// Because getViewTypeCount reports three types, a recycled view always comes from a
			// row of the same type, so only new views need inflating.
			if (convertView == null)
			{
				switch(rowType)
				{
					case 0:
						convertView = inflater.inflate(LayoutRes.list_mls_section_header, parent, false);
					break;
					
					case 1:
						convertView = inflater.inflate(LayoutRes.list_mls_nearby_section_header, parent, false);
					break;

					case 2:
						convertView = inflater.inflate(LayoutRes.list_mls_row, parent, false);
					break;
				}

			}
			
			TextView textView = (TextView) ViewFinder.findView(convertView, android.R.id.text1);
			if (textView != null)
			{
				if (rowType == 0)
				{
					textView.setText(mls.getLabel());
				}
				else if (rowType == 1)
				{
					textView.setText(mls.getLabel());
				}
				else if (rowType == 2)
				{
					// Nearby rows get a pin before the text; other rows pass 0, clearing an icon
					// left on a recycled view.
					textView.setCompoundDrawablesWithIntrinsicBounds(mls.isNearby() ? DrawableRes.ic_list_nearby_pin : 0, 0, 0, 0);
					textView.setCompoundDrawablePadding(iconPadding);
					textView.setText(mls.getName());
				}
			}
			return convertView;
		}
	}
	
	class LoadMlsTask extends AsyncTask<Double, Void, Map<String, ArrayList<MLS>>>
	{
		@Override
		protected void onPreExecute()
		{
			if (loadingView != null)
			{
				loadingView.setVisibility(View.VISIBLE);
			}
			if (errorView != null)
			{
				errorView.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected Map<String, ArrayList<MLS>> doInBackground(Double... args)
		{
			// Fewer than two coordinates returns null, which onPostExecute treats as a load
			// failure.
			if (args.length >= 2)
			{
				double lat = args[0].doubleValue(), lng = args[1];
				MlsApiService service = MlsApiService.getInstance();
				Map<String, ArrayList<MLS>> mlsList = service.getMlsCheckList(lat, lng);
				return mlsList;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Map<String, ArrayList<MLS>> result)
		{
			if (loadingView != null)
			{
				loadingView.setVisibility(View.GONE);
			}			
			if (result != null)
			{
				for(Map.Entry<String, ArrayList<MLS>> entry : result.entrySet())
				{
					ArrayList<MLS> items = entry.getValue();
					// The "_nearby" group, matched in any case, gets a "Nearby" header and goes
					// before all other rows; every other group is appended in map iteration order
					// under a header named after its key.
					if ("_nearby".equalsIgnoreCase(entry.getKey()))
					{
						items.add(0, new MLS("Nearby"));
						adapter.addItems(items, true);
					}
					else
					{
						items.add(0, new MLS(entry.getKey()));
						adapter.addItems(items, false);
					}
					// addItems has already copied these references into the adapter's list, so
					// clearing this list removes no rows.
					items.clear();
				}

				// All rows including headers become the new base list, and refiltering applies any
				// query typed while loading.
				allMls = new ArrayList<MLS>(adapter.getItems());
				filterMlsList();
			}
			else
			{
				// On failure a dialog is shown and the error view appears; tapping it starts a new
				// load.
				showMessageDialog("We spotted an error",
					"There was a problem loading in the MLS list data." +
						" Reload the data to retry loading the MLS list data." ,
					false);
				if (errorView != null)
				{
					errorView.setVisibility(View.VISIBLE);
				}
			}
			loadTask = null;
		}
	}
	
	class FilterMlsTask extends AsyncTask<String, Void, List<MLS>>
	{
		/**
		 * Held by reference, not copied, so the task reads the list allMls pointed to when it was
		 * built.
		 */
		private List<MLS> mlsList;
		
		public FilterMlsTask(List<MLS> mlsList)
		{
			this.mlsList = mlsList;
		}
		
		@Override
		protected List<MLS> doInBackground(String... args)
		{
			List<MLS> filteredList = new LinkedList<MLS>();
			Set<String> nonFiltered = new HashSet<String>();
			
			if (mlsList != null)
			{
				for(MLS nextMls : mlsList)
				{
					String label = nextMls.getName();
					int id = nextMls.getId();
					
					// Header rows (id -1) always pass this step; MLS rows pass only when not
					// nearby and their lowercased name contains the query. For example "bay" keeps
					// a row named "East Bay" but drops every nearby row.
					if (id != -1 &&
						(nextMls.isNearby() ||
						label == null ||
						!label.toLowerCase().contains(args[0])))
					{
						continue;
					}
					filteredList.add(nextMls);
					if (id != -1)
					{
						// Records the label of each kept row so the next pass can tell which
						// headers still have matches.
						nonFiltered.add(nextMls.getLabel());
					}
				}

				// Drop section headers that no longer have any matching rows
				List<MLS> _filteredList = new LinkedList<MLS>(filteredList);
				for(MLS mls : filteredList)
				{
					if (mls.getId() == -1)
					{
						// A header survives only if some kept row's getLabel equals the header's
						// label.
						if (!nonFiltered.contains(mls.getLabel()))
						{
							_filteredList.remove(mls);
						}
					}
				}
				filteredList = _filteredList;
			}
			return filteredList;
		}

		@Override
		protected void onCancelled()
		{
			filterTask = null;
		}
		
		@Override
		protected void onPostExecute(List<MLS> filteredList)
		{
			showMlsList(filteredList);
			filterTask = null;
		}
	}
}
