package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheLists() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(shown instanceof ZerrendakFragment);
		TestSupport.clickMenu(activity, R.id.action_armairua);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ArmairuaFragment);
	}
}
