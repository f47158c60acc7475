/*
 * Shows a dialog listing towns that TownsLoader loads through the LoaderManager, with the dialog's
 * arguments passed on unchanged to the loader. Until the first result arrives, only the progress
 * bar is visible. The result then fills TownsListAdapter and shows either the list or, for an
 * empty result, the "no towns" text. Tapping a row passes the town's name to the target fragment.
 * The target must implement TownsDialogFragmentListener, so the dialog is meant to be built with
 * newInstance.
 */
package eu.welvilio.saskia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Town;
import eu.welvilio.saskia.content.TownsLoader;

import java.util.List;

public class TownsDialogFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<List<Town>> {
    private static final String TAG = "TownsDialogFragment";
    private ListView list;
    private TextView empty;
    private ProgressBar progressBar;
    ActionMode mMode;
    MenuItem refreshItem;
    TownsListAdapter mAdapter;

    public static TownsDialogFragment newInstance(TownsDialogFragmentListener listener) {
        TownsDialogFragment dialog = new TownsDialogFragment();
        // The listener is the target fragment, which the fragment manager restores with the dialog.
        dialog.setTargetFragment((Fragment) listener, 0);
        return dialog;
    }
    public interface TownsDialogFragmentListener {
        /**
         * Receives the name of the tapped town; the dialog itself stays open.
         */
        void townSelected(String townName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_towns, container);
        getDialog().setTitle(R.string.towns_dialog_title);

        // Passed to initLoader, which hands it to onCreateLoader as args.
        Bundle b = getArguments();

        list = (ListView) view.findViewById(android.R.id.list);

        empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(getResources().getString(R.string.no_towns));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mAdapter = new TownsListAdapter(getSherlockActivity());
        list.setAdapter(mAdapter);
        // Only the progress bar is visible until onLoadFinished swaps the views.
        list.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Loader id 0: if a loader with this id already exists, it is reused and its current data
        // is delivered to onLoadFinished.
        getLoaderManager().initLoader(0, b, this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The adapter holds the same Town objects the loader returned, in the same order.
                Town town = (Town) list.getAdapter().getItem(position);
                Log.d(TAG,"onItemClick = " + town.name);
                ((TownsDialogFragmentListener) getTargetFragment()).townSelected(town.name);
            }
        });

        return view;
    }

    @Override
    public Loader<List<Town>> onCreateLoader(int id, Bundle args) {
        // args is the arguments bundle from onCreateView, so the caller's arguments define the
        // query.
        return new TownsLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Town>> loader, List<Town> data) {
        mAdapter.setData(data);
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Loading is over: the list becomes visible and the progress bar is removed from layout.
        if (isResumed()) {
            list.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // An empty result, e.g. zero towns, replaces the list with the "no towns" text.
        if(data.size()==0) {
            list.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Town>> loader) {
        // Clears the adapter so it holds no rows from the loader's released data.
        mAdapter.setData(null);
    }

    public static class TownsListAdapter extends ArrayAdapter<Town> {
        private final LayoutInflater mInflater;

        public TownsListAdapter(Context context) {
            super(context, R.layout.item_town);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole content; null leaves the adapter empty.
         */
        public void setData(List<Town> data) {
            clear();
            if (data != null) {
                for (Town town : data) {
                    add(town);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a recycled row when one is given, and inflates item_town only when none is.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_town, parent, false);
            } else {
                view = convertView;
            }
            Town item = getItem(position);
            ((TextView) view.findViewById(R.id.town)).setText(item.name);
            return view;
        }
    }
}
