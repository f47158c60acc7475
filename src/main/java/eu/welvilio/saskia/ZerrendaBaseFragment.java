/*
 * Serves as the abstract base for screens that show one list's products, read from the "zerrenda"
 * argument into mZerrenda. Tapping a product opens an action mode with delete, edit, done and
 * archive actions. A long press toggles the product's done flag. Done products form a cart, shown
 * in a second list together with their total. The finish button records an Erosketa for that total
 * and offers to copy all products to the armairua. onCreateView must run before onActivityCreated
 * because the latter uses the views it finds. Subclasses must provide updateProduktuakList and
 * showSharedList.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Erosketa;
import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;

/**
 * A fragment showing a zerrenda
 */
abstract public class ZerrendaBaseFragment extends SherlockListFragment implements
        NewProductDialogFragment.NewProductDialogFragmentListener,
        AdapterView.OnItemLongClickListener,
        ActionMode.Callback,
        ShareZerrendaDialogFragment.ShareZerrendaDialogFragmentListener {

    static final String TAG = "ZerrendaFragment";
    static final boolean DEBUG = true;
    /**
     * Set each time a tap starts the contextual action mode.
     */
    protected ActionMode mMode;

    protected SaskiaProviderUtils mProviderUtils;
    protected Zerrenda mZerrenda;
    /**
     * Still passed to the edit dialog; the delete, done and archive actions use
     * mSelectedProduktuaPosition instead.
     */
    @Deprecated
    protected Produktua mSelectedProduktua;
    /**
     * Index into mZerrenda.produktuak, so the main list must show products in that order.
     */
    protected int mSelectedProduktuaPosition;

    View mProgressContainer;
    View mListContainer;

    /**
     * Starts true, so a first setListShown(true) returns without changing views.
     */
    boolean mListShown = true;

    private ListView mCartList;
    private CartAdapter mCartAdapter;
    private Button mFinishButton;
    private TextView mTotalView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG,"onActivityCreated");
        mProviderUtils = new SaskiaProviderUtils(getActivity());
        // Requires a Serializable Zerrenda under "zerrenda"; without it, the setTitle call fails
        // with a NullPointerException.
        mZerrenda = (Zerrenda) getArguments().getSerializable("zerrenda");
        getSherlockActivity().setTitle(mZerrenda.name);

        // Long press toggles done; a plain tap goes to onListItemClick.
        getListView().setOnItemLongClickListener(this);
        mCartAdapter = new CartAdapter(getActivity());
        mCartList.setAdapter(mCartAdapter);
        // The cart starts with the products already marked done.
        mCartAdapter.updateData(mZerrenda);


        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The purchase records the current time in milliseconds and the cart total at the
                // moment of the tap.
                Erosketa erosketa = new Erosketa();
                erosketa.timestamp = System.currentTimeMillis();
                erosketa.total = mCartAdapter.getTotal();

                // addErosketa returning a value above zero counts as saved.
                if(mProviderUtils.addErosketa(erosketa) > 0 ) {
                    Toast.makeText(getActivity(), R.string.erosketa_added,Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.erosketa_add_error,Toast.LENGTH_SHORT).show();
                }

                // The prompt appears whether or not saving succeeded; "yes" adds every product of
                // the list, not only the done ones, to the armairua.
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.send_to_armairua)
                        .setCancelable(false)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mProviderUtils.addProductsToArmairua(mZerrenda.produktuak);
                                Toast.makeText(getActivity(), R.string.produktuak_added, Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Lets the options menu callbacks of subclasses run.
        setHasOptionsMenu(true);
    }

    /**
     * Re-declared abstract so each subclass decides how the main product list is refreshed.
     */
    @Override
    public abstract void updateProduktuakList();

    /**
     * Flips done on the product at this index, then rebuilds only the cart; the main list is left
     * as it is.
     */
    private void toggleDone(int position) {
        mZerrenda.produktuak.get(position).toggleDone();
        mCartAdapter.updateData(mZerrenda);
    }

    private class CartAdapter extends ArrayAdapter<Produktua> {

        /**
         * Recomputed from scratch on every updateData call, so it always matches the cart rows.
         */
        private double mTotal;

        public CartAdapter(Context context) {
            super(context, R.layout.item_cart,R.id.produktuaName);
        }

        /**
         * Sums quantity times price over done products; e.g. 2 × 1.50 plus 1 × 3.00 gives 6.00.
         * mTotalView must already exist, so this needs onCreateView to have run.
         */
        public void updateData(Zerrenda zerrenda) {
            clear();
            mTotal = 0.00;
            for (Produktua produktua : zerrenda.produktuak) {
                if (produktua.done) {
                    add(produktua);
                    mTotal += produktua.quantity * produktua.price;
                }
            }
            // String.format uses the default locale, so the separator may be a comma, e.g. "6,00"
            // followed by the currency sign.
            mTotalView.setText(String.format("%.2f", mTotal) + "\u20ac");
        }

        public double getTotal() {
            return mTotal;
        }

        /**
         * Populate new items in the list.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                // The superclass inflates item_cart and fills produktuaName; the two lines below
                // overwrite the texts.
                view = super.getView(position, convertView, parent);
            } else {
                view = convertView;
            }

            Produktua item = getItem(position);
            ((TextView)view.findViewById(R.id.produktuaName)).setText(item.name);
            ((TextView)view.findViewById(R.id.produktuaPrice)).setText(item.price*item.quantity+" \u20ac");

            return view;
        }


    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached here; the fragment framework adds the returned view to the container.
        View v = inflater.inflate(R.layout.fragment_zerrenda, container, false);
        mProgressContainer = v.findViewById(R.id.progressContainer);
        mListContainer = v.findViewById(R.id.listContainer);

        mCartList = (ListView) v.findViewById(R.id.cart);
        mTotalView = (TextView) v.findViewById(R.id.total);
        mFinishButton = (Button) v.findViewById(R.id.finishButton);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        
        Log.i(TAG, "Item clicked: " + position);
        // The action callbacks act on this position, which stays set after the mode ends.
        mSelectedProduktuaPosition = position;
        mSelectedProduktua = (Produktua) l.getAdapter().getItem(position);
        Log.d(TAG, mSelectedProduktua.name);
        
        
        // Each tap starts a new action mode with this fragment as its callback.
        mMode = getSherlockActivity().startActionMode(this);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        toggleDone(position);
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.fragment_produktua_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Only lists flagged isMine offer the delete action.
        if (! mZerrenda.isMine) {
            menu.removeItem(R.id.action_delete);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The mode is finished first; the selection fields stay valid for the actions below.
        mode.finish();
        switch(item.getItemId()) {
            case R.id.action_delete:
                Log.d(TAG,"Ezabatu produktua");
                try {
                    // Removes the product from the in-memory list only; an index out of range is
                    // logged, not thrown.
                    mZerrenda.produktuak.remove(mSelectedProduktuaPosition);
                    Log.i(TAG,"Product removed");
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                    Log.e(TAG,"Unable to remove the product");
                }
                break;
            case R.id.action_edit:
                Log.d(TAG,"Edit produktua");
                FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
                // The edit dialog gets the whole list, the index and the product, with this
                // fragment as its listener.
                NewProductDialogFragment frag = NewProductDialogFragment.newInstance(this);
                Bundle b = new Bundle();
                b.putSerializable("zerrenda", mZerrenda);
                b.putInt("mode", NewProductDialogFragment.MODE_EDIT);
                b.putInt("produktuaPosition", mSelectedProduktuaPosition);
                b.putSerializable("produktua", mSelectedProduktua);
                frag.setArguments(b);
                frag.show(fm, "NewProductDialogFragment");
                break;
            case R.id.action_done:
                Log.d(TAG,"Produktua Done");
                Log.d(TAG,ProduktuaParser.produktuakToJson(mZerrenda.produktuak));
                Log.d(TAG,"done: "+mZerrenda.produktuak.get(mSelectedProduktuaPosition).done);
                // Same effect as a long press on the selected row.
                toggleDone(mSelectedProduktuaPosition);
                break;
            case R.id.action_archive:
                Log.d(TAG,"Archivo produktua");
                //Add the product to the armairua
                mProviderUtils.addProductToArmairua(mZerrenda.produktuak.get(mSelectedProduktuaPosition));
                Toast.makeText(getSherlockActivity(),R.string.product_added_to_armairua, Toast.LENGTH_LONG).show();
                break;
            default:
                Log.d(TAG,"zerbait");
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d(TAG,"onDestroyActionMode");
    }

    /**
     * Control whether the list is being displayed. When it is not displayed,
     * the progress indicator is shown instead.
     *
     * @param shown If true, the list view is shown; if false, the progress
     * indicator.  The initial value is true.
     * @param animate If true, an animation will be used to transition to the
     * new state.
     */
    public void setListShown(boolean shown, boolean animate) {
        // An unchanged state returns early, so no animation replays.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's layout space while the progress container is shown.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Control whether the list is being displayed, with an animation.
     *
     * @param shown If true, the list view is shown; if false, the progress
     * indicator.  The initial value is true.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Lets subclasses rebuild the cart and total after they change mZerrenda.
     */
    protected void refreshCart() {
        mCartAdapter.updateData(mZerrenda);
    }

}
