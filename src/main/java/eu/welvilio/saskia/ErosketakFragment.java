package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Erosketa;
import eu.welvilio.saskia.content.Saskia;
import eu.welvilio.saskia.content.SaskiaProviderUtils;

import java.util.List;

/**
 * Shows past erosketak, newest first, and lets a long press delete one.
 */
public class ErosketakFragment extends SherlockListFragment
implements LoaderManager.LoaderCallbacks<Cursor> {	
	
	private static final String TAG = "ErosketakFragment";
	
	// This is the Adapter being used to display the list's data
    SimpleCursorAdapter mAdapter;
    
    ActionMode mMode;
    
    public ErosketakFragment() {}
	
	/**
     * Creates a new instance of an ErosketakFragment.
     */
    static ErosketakFragment newInstance() {
    	ErosketakFragment f = new ErosketakFragment();
        return f;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		
		ActionBar navigation_bar = getSherlockActivity().getSupportActionBar();
		navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		navigation_bar.setDisplayHomeAsUpEnabled(true);
		navigation_bar.setDisplayShowTitleEnabled(true);
		navigation_bar.setTitle(R.string.erosketak_title);
		
		getListView().setBackgroundResource(R.color.login_bg);
		getListView().setPadding(0, 20, 0, 20);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDividerHeight(0);
		
		setHasOptionsMenu(true);
		setEmptyText(getResources().getString(R.string.no_erosketak));

        // Create an empty adapter we will use to display the loaded data.
		// The adapter has no column mappings; its rows are filled in by ErosketaCursorAdapter.
        mAdapter = new ErosketaCursorAdapter(getActivity(),
				R.layout.item_erosketa,
				null, 
				new String[] { 
						}, 
						new int[] { 
						},
				0);
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
        		Cursor cursor = mAdapter.getCursor();
    			cursor.moveToPosition(position);
    			// Only the id is taken, since deleting is the one action this list offers.
    			int erosketaId = cursor.getInt(cursor.getColumnIndex("_id"));
    			
        		mMode = getSherlockActivity().startActionMode(new ErosketaActionMode(erosketaId));
        		return true;		
        	}
        });
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// These are the erosketak columns that we will retrieve
		String[] PROJ = {
		"_id",
		"date",
		"total" };
		
		// Newest erosketa first.
		return new CursorLoader(getActivity(),
				Saskia.ErosketakColumns.CONTENT_URI,
				PROJ,
				null,
				null,
				"date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
		
		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}
	
	public class ErosketaCursorAdapter extends SimpleCursorAdapter {
		private int layout;

		public ErosketaCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.layout = layout;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row values are read through the adapter's cursor for column indexes but from the
			// passed cursor for values; both are the same columns, as the projection is fixed.
			Cursor c = getCursor();
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);
			final Erosketa erosketa = new Erosketa();
			
			erosketa.id = cursor.getInt(c.getColumnIndex("_id"));
    		erosketa.total = cursor.getDouble(c.getColumnIndex("total"));
    		erosketa.timestamp = cursor.getLong(c.getColumnIndex("date"));
			
			((TextView)v.findViewById(R.id.date)).setText(erosketa.getDate());
    		((TextView)v.findViewById(R.id.total)).setText(erosketa.total + " " + "\u20AC");
			
			// The view filled in above is thrown away and the parent inflates a new one, so the
			// text on screen comes from bindView alone.
			return super.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			final Erosketa erosketa = new Erosketa();
			
			erosketa.id = cursor.getInt(cursor.getColumnIndex("_id"));
    		erosketa.total = cursor.getDouble(cursor.getColumnIndex("total"));
    		erosketa.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
			
			((TextView)v.findViewById(R.id.date)).setText(erosketa.getDate());
    		((TextView)v.findViewById(R.id.total)).setText(String.format("%.2f", erosketa.total) + " " + "\u20AC");
			
			// With empty from/to arrays the parent bind sets no views, so the text set above
			// stays.
			super.bindView(v, context, cursor);
		}
	}
	
	private final class ErosketaActionMode implements ActionMode.Callback {
		int erosketaId;
		
		public ErosketaActionMode(int erosketaId) {
			this.erosketaId = erosketaId;
		}
		
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.fragment_erosketa_actions, menu);
	        return true;
	    }
		
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	return false;
	    }
	
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	mode.finish();
	    	
	        switch (item.getItemId()) {
	            case R.id.action_delete:
	            	Log.d(TAG, "Ezabatu erosketa");
	            	
	            	// Show the warning and delete the erosketa if the user confirms deletion
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.sure_delete_erosketa_product)
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Delete the selected erosketa
							SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
							// Runs only after the user confirms; the dialog cannot be dismissed
							// any other way, as it is not cancelable.
							saskiaProviderUtils.deleteErosketa(erosketaId);
						}
					});
										
					AlertDialog alert = builder.create();
					alert.show();
					
	                break;
	        }
	        return true;
	    }
	
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    }
	}
	
	/**
	 * List adapter built on Erosketa objects rather than a cursor; the item id is the erosketa id,
	 * so list ids match the database rows.
	 */
	public static class ErosketakListAdapter extends ArrayAdapter<Erosketa> {

        private final LayoutInflater mInflater;

        public ErosketakListAdapter(Context context) {
            super(context, R.layout.item_erosketa);
            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<Erosketa> data) {
            clear();
            // A null list just leaves the adapter empty.
            if (data != null) {
                for (Erosketa erosketa : data) {
                    add(erosketa);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
            	view = mInflater.inflate(R.layout.item_erosketa, parent, false);
            } else {
            	view = convertView;
            }

            final Erosketa item = getItem(position);

            ((TextView) view.findViewById(R.id.date)).setText(item.getDate());
            ((TextView) view.findViewById(R.id.total)).setText(item.total + " " + "\u20AC");

            return view;
        }
    }
}
