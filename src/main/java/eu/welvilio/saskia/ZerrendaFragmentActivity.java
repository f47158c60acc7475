package eu.welvilio.saskia;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts one list's screen, with the launching intent's extras ("zerrenda") as its arguments.
 */
public class ZerrendaFragmentActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZerrendaFragment content = new ZerrendaFragment();
		content.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, content).commit();
	}
}
