package eu.welvilio.saskia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.content.ZerrendakLoader;

import java.util.List;

/**
 * Asks which list, on the phone or on the server, a product goes to.
 */
public class ZerrendaListaDialogFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<List<Zerrenda>> {
    private ListView list;
    private TextView empty;
    private ProgressBar progressBar;
    ZerrendakFragment.ZerrendakListAdapter mAdapter;

    private ZerrendaListaDialogFragmentListener mListener;

    public static ZerrendaListaDialogFragment newInstance(ZerrendaListaDialogFragmentListener listener) {
        ZerrendaListaDialogFragment dialog = new ZerrendaListaDialogFragment();
        dialog.setTargetFragment((Fragment) listener, 0);
        return dialog;
    }
    public interface ZerrendaListaDialogFragmentListener {
        void zerrendaSelected(Zerrenda zerrenda, boolean isShared);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_towns, container);
        getDialog().setTitle(R.string.zerrenda_lista_dialog_title);
        mListener = (ZerrendaListaDialogFragmentListener) getTargetFragment();

        list = (ListView) view.findViewById(android.R.id.list);

        empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(getResources().getString(R.string.no_zerrendak));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mAdapter = new ZerrendakFragment.ZerrendakListAdapter(getSherlockActivity());
        list.setAdapter(mAdapter);
        list.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // All lists: the ones on the phone and the ones on the server
        Bundle b = new Bundle();
        b.putInt("ACTION", ZerrendakFragment.DENAK);
        getLoaderManager().initLoader(0, b, this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Zerrenda zerrenda = mAdapter.getItem(position);
                mListener.zerrendaSelected(zerrenda, zerrenda.isShared);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Loader<List<Zerrenda>> onCreateLoader(int id, Bundle args) {
        return new ZerrendakLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Zerrenda>> loader, List<Zerrenda> data) {
        mAdapter.setData(data);
        progressBar.setVisibility(View.GONE);
        if (data.size() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Zerrenda>> loader) {
        mAdapter.setData(null);
    }
}
