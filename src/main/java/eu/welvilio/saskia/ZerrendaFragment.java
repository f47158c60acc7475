package eu.welvilio.saskia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.ProduktuakLoader;
import eu.welvilio.saskia.net.SaskiaNetworkUtils;

import java.util.List;

/**
 * One list's products: a local list is read from the provider, a server list through
 * ProduktuakLoader. What the base class changes in memory is saved where the list lives.
 */
public class ZerrendaFragment extends ZerrendaBaseFragment implements
        LoaderManager.LoaderCallbacks<List<Produktua>>,
        SaskiaNetworkUtils.SaskiaNetworkListener {

    private ProduktuakAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ProduktuakAdapter(getActivity());
        setListAdapter(mAdapter);
        updateProduktuakList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_zerrenda, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
        Bundle b = new Bundle();
        b.putSerializable("zerrenda", mZerrenda);
        switch (item.getItemId()) {
            case R.id.action_add:
                NewProductDialogFragment frag = NewProductDialogFragment.newInstance(this);
                b.putInt("action", NewProductDialogFragment.ACTION_ZERRENDA);
                b.putInt("mode", NewProductDialogFragment.MODE_NEW);
                frag.setArguments(b);
                frag.show(fm, "NewProductDialogFragment");
                break;
            case R.id.action_share:
                if (!mZerrenda.isShared) {
                    ShareZerrendaDialogFragment shareFrag = ShareZerrendaDialogFragment.newInstance(this);
                    shareFrag.setArguments(b);
                    shareFrag.show(fm, "ShareZerrendaDialogFragment");
                } else {
                    Intent intent = new Intent(getSherlockActivity(), ShareListFragmentActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void updateProduktuakList() {
        if (mZerrenda.isShared) {
            setListShown(false);
            Bundle b = new Bundle();
            b.putInt("zerrendaId", mZerrenda.id);
            getLoaderManager().restartLoader(0, b, this);
        } else {
            mZerrenda = mProviderUtils.getZerrenda(mZerrenda.id);
            showProduktuak();
        }
    }

    private void showProduktuak() {
        mAdapter.clear();
        mAdapter.addAll(mZerrenda.produktuak);
        refreshCart();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        super.onItemLongClick(adapterView, view, position, id);
        saveZerrenda();
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        super.onActionItemClicked(mode, item);
        if (item.getItemId() == R.id.action_delete || item.getItemId() == R.id.action_done) {
            saveZerrenda();
        }
        return true;
    }

    private void saveZerrenda() {
        if (mZerrenda.isShared) {
            new SaskiaNetworkUtils(getActivity(), this).updateZerrenda(mZerrenda);
        } else {
            mProviderUtils.updateZerrenda(mZerrenda);
        }
        showProduktuak();
    }

    @Override
    public void onZerrendaUpdateFinished() {
    }

    @Override
    public void onZerrendaUpdateFailed() {
        Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSharedList() {
        // The list has left the phone
        getSherlockActivity().finish();
    }

    @Override
    public Loader<List<Produktua>> onCreateLoader(int id, Bundle args) {
        return new ProduktuakLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Produktua>> loader, List<Produktua> data) {
        mZerrenda.produktuak = data;
        showProduktuak();
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<Produktua>> loader) {
    }

    private static class ProduktuakAdapter extends ArrayAdapter<Produktua> {

        public ProduktuakAdapter(Context context) {
            super(context, R.layout.item_armairua, R.id.produktuaName);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Produktua item = getItem(position);
            ((TextView) view.findViewById(R.id.produktuaName)).setText(item.name);
            ((TextView) view.findViewById(R.id.quantity)).setText(String.valueOf(item.quantity));
            ((TextView) view.findViewById(R.id.unit)).setText(item.unit);
            return view;
        }
    }
}
