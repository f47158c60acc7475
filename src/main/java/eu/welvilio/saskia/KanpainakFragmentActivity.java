package eu.welvilio.saskia;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the campaigns list, with the launching intent's extras (byTown, town) as its arguments.
 */
public class KanpainakFragmentActivity extends SherlockFragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			KanpainakFragment content = KanpainakFragment.newInstance();
			content.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, content).commit();
		}
	}
}
