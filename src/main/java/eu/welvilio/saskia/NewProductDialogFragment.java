/*
 * Shows a dialog for adding a product, or editing one, either in a zerrenda or in the armairua,
 * depending on the mode and action arguments read in onCreateView. The add button builds a
 * Produktua from the form fields. It then saves locally through SaskiaProviderUtils or, for a
 * shared zerrenda, posts the whole product list to the server in an AsyncTask while a
 * LoadingDialog is shown. After a successful save, dismissDialog closes the dialog and calls
 * updateProduktuakList on the listener, which is the target fragment. The name field gets its
 * suggestions from ProductAdapter, whose filter matches the typed text against two parallel
 * product name arrays.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Before showing, callers must set an arguments bundle: onCreateView always reads "mode" and
 * "action", reads "zerrenda" when action is ACTION_ZERRENDA, and reads "produktuaPosition" and
 * "produktua" when mode is MODE_EDIT; newInstance sets none of these.
 */
public class NewProductDialogFragment extends SherlockDialogFragment{

	private static final String TAG = NewProductDialogFragment.class.getSimpleName();
	/**
	 * MODE_* decides whether the add button creates a Produktua or overwrites an existing one;
	 * ACTION_* decides whether it goes to a zerrenda or to the armairua.
	 */
	public static final int MODE_NEW = 0;
	public static final int MODE_EDIT = 1;
	public static final int ACTION_ZERRENDA = 0;
	public static final int ACTION_ARMAIRUA = 1;
	
	/**
	 * OK is compared with the "result" string from the server JSON; ERROR is what parseJson
	 * returns when that string cannot be read.
	 */
	private static final String OK = "OK";
	private static final String ERROR = "ERROR";
	
	private NewProductDialogFragmentListener mListener;
	private int mode;
	private int action;
	private Zerrenda zerrenda;
	/**
	 * produktuaPosition indexes zerrenda.produktuak and is used only for zerrenda edits;
	 * produktuaId is set only for armairua edits, from the argument produktua.
	 */
	private int produktuaPosition;
	private int produktuaId;
	private LoadingDialog loadingDialog ;
			
	private AutoCompleteTextView productName;
	private EditText quantity;
	private Button plusBt, minusBt;
	private Spinner unit;
	ArrayAdapter<CharSequence> adapter;
	private EditText unitPrice;
	private EditText notes;
	private Button addProductBt;
	private Button cancelBt;
	
	/**
	 * The listener is cast to Fragment and stored as the target fragment, so it must be a
	 * Fragment; onCreateView casts getTargetFragment back to the listener interface.
	 */
	public static NewProductDialogFragment newInstance(NewProductDialogFragmentListener listener){
		NewProductDialogFragment dialog = new NewProductDialogFragment();

		
		dialog.setTargetFragment((Fragment) listener, 0);

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = 	inflater.inflate(R.layout.dialog_new_product, container);
	
	getDialog().setTitle(R.string.title_new_product);
	
	mode = getArguments().getInt("mode");
	action = getArguments().getInt("action");
	// Every successful save ends in dismissDialog, which calls this listener.
	mListener = (NewProductDialogFragmentListener) getTargetFragment();
	if (action == ACTION_ZERRENDA)
		zerrenda = (Zerrenda) getArguments().getSerializable("zerrenda");
	if (mode == MODE_EDIT)
		produktuaPosition = getArguments().getInt("produktuaPosition");
	
	productName = (AutoCompleteTextView) view.findViewById(R.id.productName);
	productName.setAdapter(new ProductAdapter(getActivity(), android.R.layout.simple_list_item_1));
	quantity = (EditText) view.findViewById(R.id.quantity);
	plusBt = (Button) view.findViewById(R.id.plusBt);
	minusBt = (Button) view.findViewById(R.id.minusBt);
	unit = (Spinner) view.findViewById(R.id.unit);
	unitPrice = (EditText) view.findViewById(R.id.unitPrice);
	notes = (EditText) view.findViewById(R.id.notes);
	
	// The quantity text can be changed only through the plus and minus buttons below.
	quantity.setEnabled(false);
	
	plusBt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// parseInt throws if the field does not hold an integer; in edit mode the field is
			// filled with String.valueOf of an int.
			int value = Integer.parseInt(quantity.getText().toString());
			quantity.setText(String.valueOf(value+1));
		}
	});
	
	minusBt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int value = Integer.parseInt(quantity.getText().toString());
			// Minus stops at zero: 1 becomes 0, and 0 stays 0.
			if (value>=1)
				quantity.setText(String.valueOf(value-1));
		}
	});
	
	// The units come from R.array.units; in edit mode the entry equal to the product's unit string
	// is selected further down.
	adapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.units,android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	unit.setAdapter(adapter);
	
	addProductBt = (Button) view.findViewById(R.id.addProductBt);
	addProductBt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// An empty name shows an alert instead of saving; a name made only of spaces is not
			// empty and passes this check.
			if (!productName.getText().toString().equals("")){
				
				
				if (action==ACTION_ZERRENDA){
					if (mode==MODE_NEW){
						Produktua produktua = new Produktua();
						produktua.name = productName.getText().toString();
						produktua.quantity = Integer.parseInt(quantity.getText().toString());
						produktua.unit = unit.getSelectedItem().toString();
						// A blank price is stored as 0; any other text goes through parseDouble,
						// which throws NumberFormatException on text it cannot parse.
						produktua.price = unitPrice.getText().length() == 0 ? 0 : Double.parseDouble(unitPrice.getText().toString());
						produktua.comments = notes.getText().toString();
						

						// A non-shared zerrenda is saved locally and the dialog closes at once; a
						// shared one goes through AddProductTask, which closes the dialog only on
						// an OK answer.
						if (!zerrenda.isShared){
							SaskiaProviderUtils saskiaProviderUtils= new SaskiaProviderUtils(getSherlockActivity()); 
							saskiaProviderUtils.newProduct(zerrenda.id, produktua);
							dismissDialog();
						} else {
							AddProductTask addProductTask = new AddProductTask(produktua);
							addProductTask.execute();
						}
						
					} else {
						if (mode==MODE_EDIT){
							// Edits are written into the Produktua already held in
							// zerrenda.produktuak, and then the whole zerrenda is saved locally or
							// sent.
							Produktua produktua = zerrenda.produktuak.get(produktuaPosition);
							produktua.name = productName.getText().toString();
							produktua.quantity = Integer.parseInt(quantity.getText().toString());
							produktua.unit = unit.getSelectedItem().toString();
							produktua.price = unitPrice.getText().length() == 0 ? 0 : Double.parseDouble(unitPrice.getText().toString());
							produktua.comments = notes.getText().toString();
							
							if (!zerrenda.isShared){
								SaskiaProviderUtils saskiaProviderUtils= new SaskiaProviderUtils(getSherlockActivity()); 
								saskiaProviderUtils.updateZerrenda(zerrenda);
								dismissDialog();
							} else {
								UpdateZerrendaTask updateTask = new UpdateZerrendaTask();
								updateTask.execute(zerrenda);
							}
							
						}
					}

				}  else{
					// The armairua branch always saves locally and always dismisses; it never
					// looks at a shared flag.
					if (mode==MODE_NEW){
						//armairura produktu berria gehitzean
						Produktua produktua = new Produktua();
						produktua.name = productName.getText().toString();
						produktua.quantity = Integer.parseInt(quantity.getText().toString());
						produktua.unit = unit.getSelectedItem().toString();
						produktua.price = unitPrice.getText().length() == 0 ? 0 : Double.parseDouble(unitPrice.getText().toString());
						produktua.comments = notes.getText().toString();
						
						SaskiaProviderUtils saskiaProviderUtils= new SaskiaProviderUtils(getSherlockActivity());
						saskiaProviderUtils.addProductToArmairua(produktua);
						
					} else {
						//armairukoa editatzean
						Produktua produktua = new Produktua();
						// A fresh Produktua is built here, carrying produktuaId taken from the
						// argument produktua in onCreateView.
						produktua.id = produktuaId;
						produktua.name = productName.getText().toString();
						produktua.quantity = Integer.parseInt(quantity.getText().toString());
						produktua.unit = unit.getSelectedItem().toString();
						produktua.price = unitPrice.getText().length() == 0 ? 0 : Double.parseDouble(unitPrice.getText().toString());
						produktua.comments = notes.getText().toString();
						SaskiaProviderUtils saskiaProviderUtils= new SaskiaProviderUtils(getSherlockActivity());
						saskiaProviderUtils.editArmairukoProduktua(produktua);
					}

					dismissDialog();
				}
				
			} else{//produktuaren izenik ez bada idatzi
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle(R.string.warning);
				builder.setMessage(R.string.name_mandatory)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	});
	
	cancelBt = (Button) view.findViewById(R.id.cancelBt);
	cancelBt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	});
	
	// The edit prefill writes the price through String.valueOf(double), so 2.5 shows as "2.5" and
	// 0 shows as "0.0".
	if(mode==MODE_EDIT){
		//if editing a product, fill in data in the UI
		Produktua produktua = (Produktua) getArguments().getSerializable("produktua");
		
		
		productName.setText( produktua.name);
		quantity.setText(String.valueOf(produktua.quantity));
		unitPrice.setText(String.valueOf(produktua.price));
		notes.setText(produktua.comments);
		
		if (action==ACTION_ARMAIRUA)
			produktuaId = produktua.id;
		
		// This is a linear search for an exact unit string match that returns as soon as one is
		// found; with no match the spinner keeps its initial selection.
		for (int i=0;i<adapter.getCount();i++){
			String current = adapter.getItem(i).toString();
			if (produktua.unit.equals(current)){
				unit.setSelection(i);
				return view;
			}
		}
	}
	
	return view;
	}
	
	/**
	 * Only successful saves come here; the cancel button calls dismiss directly, so the listener
	 * is not notified.
	 */
	private void dismissDialog(){
		dismiss();
		//notify the listener so it can refresh its product list
		mListener.updateProduktuakList();
	}
	
	/**
	 * Json string parser, returns the "result" value or ERROR
	 */
	public String parseJson(String result) {
		
		String status = ERROR;
		try {
			JSONObject json = new JSONObject(result);
			status = json.getString("result");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return status;
	}
	
	
	//callback to update UI
	public interface NewProductDialogFragmentListener{
		public void updateProduktuakList();
	}
	
	
	/**
	 * Adds the product to the shared list on the server
	 *
	 */
	private class AddProductTask extends AsyncTask<String, Void, String>{

		private Produktua produktua;
		
		public AddProductTask(Produktua produktua){
			this.produktua = produktua;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
			zerrenda.produktuak.add(produktua);
		}
		
		@Override
		protected String doInBackground(String... args) {
			// status stays null when the request returns null or throws; null fails OK.equals and
			// counts as an error.
			String status = null;
			String serverResult;
			try{
				// The URL holds the server base, the zerrenda id, the user token and
				// Secure.getFirma of that token, and ends in ".json"; the whole product list is
				// sent as JSON in a single "products" parameter.
				String url = Constants.SERVER_URL + "saskiak/addProductToSaskia/"+zerrenda.id+"/"+SaskiaPreferences.getUserToken(getSherlockActivity())+"/"
						+Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity()))+".json";
				
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("products", ProduktuaParser.produktuakToJson(zerrenda.produktuak)));
				
				serverResult = NetworkUtils.getRequestStringForUrl(getSherlockActivity(), url, nameValuePair);
				if (serverResult!=null){
					try {
						status = parseJson(serverResult);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The rollback runs before the isResumed check, so it happens even when the dialog is
			// no longer on screen.
			if (!OK.equals(result))
				zerrenda.produktuak.remove(produktua);
			// The loading dialog is closed, and the toast or error alert shown, only while the
			// fragment is resumed.
			if (isResumed()){//checks whether the Dialog is visible on the screen
				dismissLoadingDialog();
				if (OK.equals(result)){
					dismissDialog();
					
					Toast toast = Toast.makeText(getSherlockActivity(), R.string.product_added, Toast.LENGTH_LONG);
					toast.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setTitle(R.string.error_title);
					builder.setMessage(R.string.error)
							.setCancelable(false)
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	

	/**
	 * Sends the already-edited zerrenda's full product list to the same endpoint that
	 * AddProductTask uses; the result is true only when the JSON "result" equals "OK".
	 */
	private class UpdateZerrendaTask extends AsyncTask<Zerrenda, Void, Boolean>{


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected Boolean doInBackground(Zerrenda... args) {
			Zerrenda zerrenda = args[0];
			Boolean status = false;
			String serverResult;
			
			String url = Constants.SERVER_URL + "saskiak/addProductToSaskia/"+zerrenda.id+"/"+SaskiaPreferences.getUserToken(getSherlockActivity())+"/"
					+Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity()))+".json";
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair("products", ProduktuaParser.produktuakToJson(zerrenda.produktuak)));
			
			serverResult = NetworkUtils.getRequestStringForUrl(getActivity(), url, nameValuePair);
				
			// A null response or unreadable JSON leaves status false, so doInBackground never
			// returns null and the unboxing in onPostExecute holds.
			if (serverResult==null){
				status = false;
			}else{
				try {
					JSONObject json = new JSONObject(serverResult);
					String result = json.getString("result");
					status = result.equals("OK"); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

				
			return status;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isResumed()){//checks whether the Dialog is visible on the screen
				dismissLoadingDialog();
				if (result){
					dismissDialog();
				
					Toast toast = Toast.makeText(getSherlockActivity(), R.string.product_added, Toast.LENGTH_LONG);
					toast.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setTitle(R.string.error_title);
					builder.setMessage(R.string.error)
					.setCancelable(false)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	
	
	/**
	 * Adapter (ArrayAdapter) and Filter that provide product name suggestion for
	 * the AutoCompletedTextView as the user inputs a valid product name 
	 *
	 */
	private class ProductAdapter extends ArrayAdapter<String>{

		
		private final Object mLock = new Object();
		private List<String> mProducts = new ArrayList<String>();
		/**
		 * These are fixed-size lists from Arrays.asList, read as parallel: entry i of one pairs
		 * with entry i of the other, so the es array must be at least as long as the eu array.
		 */
		private List<String> mBasqueProducts;
		private List<String> mSpanishProducts;
		private Filter mFilter;

		private LayoutInflater mInflater;
		
		
		public ProductAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mBasqueProducts = Arrays.asList( context.getResources().getStringArray(R.array.products_eu));
			mSpanishProducts =  Arrays.asList( context.getResources().getStringArray(R.array.products_es));
			mFilter = new ProductFilter();
			mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mProducts.size();

		}
		
		@Override
		public String getItem(int position) {
			return mProducts.get(position);
		}
		
		@Override
		public int getPosition(String item) {
			return  mProducts.indexOf(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			TextView textView;
			
			if (convertView ==  null)
				textView = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			else
				textView = (TextView) convertView;
			
			String string = getItem(position);
			textView.setText(string);
	
			return textView;
		}
		
		@Override
		public Filter getFilter() {
			return mFilter;
		}
		
		private class ProductFilter extends Filter{

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				Filter.FilterResults results = new Filter.FilterResults();
				
                // A null or empty prefix returns every eu entry in its original case.
                if (prefix == null || prefix.length() == 0) {
                	List<String> list;

                    synchronized (mLock) {
                        list = new ArrayList<String>(mBasqueProducts);
                    }                
					results.values = list;
					results.count = list.size();
                }else{
                	// The prefix is lowercased. An entry matches if its whole eu or es name starts
                	// with the prefix, otherwise if any space-separated eu word does, otherwise if
                	// any es word does. For example, eu "Aa Bb" with es "Cc Dd" and prefix "d"
                	// fails the first two tests, matches on "dd" and adds "aa bb".
                	String prefixString = prefix.toString().toLowerCase();
                	

                    final List<String> values;

                    synchronized (mLock) {
                        values = new ArrayList<String>(mBasqueProducts);
                    }
                    
                    final int count = values.size();
                    final List<String> newValues = new ArrayList<String>();
                    
                    for (int i = 0; i < count; i++) {
                        final String value = values.get(i);
                        
                        final String valueEu = value.toLowerCase();
                        final String valueEs = mSpanishProducts.get(i).toLowerCase();
                        
                        if (valueEu.startsWith(prefixString)||valueEs.startsWith(prefixString)) {
                            // Matches are added in their lowercase eu form, unlike the
                            // empty-prefix case.
                            newValues.add(valueEu);
                        } else {
                            final String[] wordsEu = valueEu.split(" ");
                            final String[] wordsEs = valueEs.split(" ");
                            final int wordCountEu = wordsEu.length;
                            final int wordCountEs = wordsEs.length;



                            // found skips the es word search once an eu word has matched, so each
                            // entry is added at most once.
                            boolean found = false;
                            int k;
                            for (k = 0; k < wordCountEu; k++) {
                                if (wordsEu[k].startsWith(prefixString)) {
                                	newValues.add(valueEu);
                                	found = true;
                                    break;
                                }
                            }
                            
                        
                           if (!found){
                        	   
                        	//search for correlations on the spanish word  
                        	for (k = 0; k < wordCountEs; k++) {
                                if (wordsEs[k].startsWith(prefixString)) {
                                	newValues.add(valueEu);
                                	break;
                                }
                            }
                           } 
                           
                            
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                	
                }
				
				
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				            
				 // Runs on the UI thread and swaps in the new list; an empty result calls
				 // notifyDataSetInvalidated instead of notifyDataSetChanged.
				 mProducts = (List<String>) results.values;
                 if (results.count > 0) {
                     notifyDataSetChanged();
                 } else {
                     notifyDataSetInvalidated();
                 }
				
			}
			
		}
		
	}
	
	
	/**
	 * Each call creates a new LoadingDialog and keeps it in loadingDialog, which is the one
	 * dismissLoadingDialog closes; both tasks show it in onPreExecute and close it in
	 * onPostExecute only while the fragment is resumed.
	 */
	private void showLoadingDialog() {
		
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		loadingDialog =  new LoadingDialog();
        loadingDialog.show(fm, "dialog_loading");
       

	}

	private void dismissLoadingDialog() {
		loadingDialog.dismiss();
	}
}
