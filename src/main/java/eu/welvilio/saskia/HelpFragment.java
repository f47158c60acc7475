/*
 * Shows the help screen as a WebView filled from the help_html string resource, and switches the
 * action bar to a standard titled mode with an up arrow.
 */
package eu.welvilio.saskia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class HelpFragment extends SherlockFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		WebView webView = new WebView(getSherlockActivity());
		// The asset base URL lets relative links and images in the help HTML resolve against files
		// bundled in the app's assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.help_html), "text/html", "utf-8", null);
				
		return webView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		ActionBar navigation_bar = getSherlockActivity().getSupportActionBar();
		navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		navigation_bar.setDisplayHomeAsUpEnabled(true);
		navigation_bar.setDisplayShowTitleEnabled(true);
		navigation_bar.setTitle(R.string.help_title);
		
	}

}
