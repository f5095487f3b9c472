package ixdara.eboundservices.com.ixdara;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import it.utility.AlaramReceiver;

/**
 * The launcher: the news and TV tabs in a pager. It arms the headline notification, and its menu
 * switches that notification on and off.
 */
public class MainTabs extends AppCompatActivity {

	private SharedPreferences shp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabs);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
		shp = getSharedPreferences("galrivia", MODE_PRIVATE);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MainCategoriesAdapter(getSupportFragmentManager(), this));

		AlaramReceiver.arm(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// AlaramReceiver reads this switch; it is on when never saved.
		menu.add(R.string.notifications).setCheckable(true).setChecked(shp.getBoolean("switch", true));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.setChecked(!item.isChecked());
		shp.edit().putBoolean("switch", item.isChecked()).commit();
		return true;
	}
}
