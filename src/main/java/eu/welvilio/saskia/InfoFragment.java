/*
 * Builds the about-us screen from the info layout, then, once the activity exists, sets up the
 * action bar and wires its views. Two TextViews get HTML links that respond to taps, and two logo
 * images each open a fixed web page in a browser.
 */
package eu.welvilio.saskia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class InfoFragment extends SherlockFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.info, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);

		ActionBar navigation_bar = getSherlockActivity().getSupportActionBar();
		navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		navigation_bar.setDisplayHomeAsUpEnabled(true);
		navigation_bar.setDisplayShowTitleEnabled(true);
		navigation_bar.setTitle(R.string.about_us_title);


		// Views are looked up through the activity rather than the fragment's root, which relies
		// on onActivityCreated running after the layout returned by onCreateView has been
		// attached.
		TextView welvilioTextView = (TextView) getActivity().findViewById(R.id.welvilio);
		welvilioTextView.setText(Html.fromHtml("Aplikazio hau <a href=\"http://www.client.example/\">Bezero</a>-en ideia da, <a href=\"http://developer.example\">Garatzaile Taldeak</a> garatuta"));
		// Without LinkMovementMethod, the anchors built by Html.fromHtml are drawn as links but do
		// nothing when tapped.
		welvilioTextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView artezMail = (TextView) getActivity().findViewById(R.id.artezMail);
		artezMail.setText(Html.fromHtml("<a href=\"mailto:contact@client.example\">contact@client.example</a>"));
		artezMail.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView artezImage = (ImageView) getActivity().findViewById(R.id.artezLogo);
		artezImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String url = "http://www.client.example";
				// An ACTION_VIEW intent with an http URI lets the system choose an app to open the
				// page.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

		});

		ImageView welvilioImage = (ImageView) getActivity().findViewById(R.id.welvilioLogo);
		welvilioImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String url = "http://www.developer.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

		});

	}

}
