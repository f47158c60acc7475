/*
 * A titled dialog fragment that shows the dialog_loading layout under the loading title string,
 * styled with the device default dialog theme.
 */
package eu.welvilio.saskia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class LoadingDialog extends SherlockDialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the dialog is created, which happens ahead of onCreateView.
		setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_loading, container);

		// The title is set on the dialog window rather than in the layout, so under STYLE_NORMAL
		// it appears in the dialog's own title bar.
		getDialog().setTitle(R.string.loading);
			
		return view;
	}

	
	
}
