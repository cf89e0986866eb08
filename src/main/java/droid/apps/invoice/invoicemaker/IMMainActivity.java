/*
 * Runs the app's main screen: a side drawer whose entries each swap a fragment into the content
 * frame. On creation it may first send the user to a business-settings or password screen, based
 * on shared preferences. Otherwise it creates storage folders, builds the drawer from string and
 * icon arrays, and shows the home entry. InvoiceUtils.hasStorageAccess picks both the menu arrays
 * and whether selectPaidItem or selectFreeItem handles clicks, so drawer positions line up with
 * the switch cases. Each chosen fragment sits on top of the first home entry, so back returns home
 * and a second back closes the activity.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import droid.apps.invoice.invoicemaker.settings.IMBusinessSettings;
import droid.apps.invoice.invoicemaker.settings.IMPasswordActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class IMMainActivity extends android.support.v7.app.AppCompatActivity {

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private String[] menuTitles;
	private TypedArray iconArray;
	private CharSequence currentTitle;
	private CharSequence appTitle;
	private InterstitialAd interstitialAd;
	private ArrayList<DrawerItem> drawerItems;
	/**
	 * Built in onCreate over drawerItems, one row per entry of menuTitles, so every clicked
	 * position indexes menuTitles within range.
	 */
	DrawerAdapter drawerAdapter;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored in the shared InvoiceUtils.prefs before anything reads it; the first-run and
		// password checks below depend on it.
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);
		setContentView(R.layout.imactivity_main);

		try {
			// Request for Ads
			AdRequest adRequest = new AdRequest.Builder().build();
			// Look for an Ad View in the App Layout
			AdView adView = (AdView) findViewById(R.id.adView);
			// Finally, Load the Request from the Adview
			adView.loadAd(adRequest);
		} catch (Exception e) {
			/*
			 * Here we only capture and pass the exception, so that any error in
			 * ads won't affect your app
			 */
		}
		boolean isFirstTime = InvoiceUtils.prefs.getBoolean(
				"IS_FIRST_TIME", true);
		boolean isPasswordSetup = InvoiceUtils.prefs.getBoolean(
				"IS_PASSWORD_SETUP", false);
		boolean hasSuccess = getIntent().getBooleanExtra("SUCCESS", false);
		// On first run or when a password is set, the activity starts the other screen and
		// finishes before any drawer setup, so none of the fields below are set in those paths.
		if (isFirstTime) {
			Intent intent = new Intent(this, IMBusinessSettings.class);
			startActivity(intent);
			finish();
			return;
		} else if (isPasswordSetup) {
			// The password screen is expected to start this activity again with SUCCESS set to
			// true; without that extra this branch would loop back to the password screen.
			if (!hasSuccess) {
				Intent intent = new Intent(this, IMPasswordActivity.class);
				intent.putExtra("FROM_HOME", true);
				startActivity(intent);
				finish();
				return;
			}
		}

		// creating folders if external storage is accessible
		createAppFolders();

		// initializing
		currentTitle = appTitle = getTitle();
		// initializing the titles and its icons for side drawer depending on
		// the version
		if (InvoiceUtils.hasStorageAccess(this)) {
			// The paid arrays hold more entries (calendar and reports) than the free ones,
			// matching the ten cases in selectPaidItem against the eight in selectFreeItem.
			menuTitles = getResources().getStringArray(
					R.array.sliding_array_paid);
			iconArray = getResources().obtainTypedArray(
					R.array.sliding_array_icons_paid);
		} else {
			menuTitles = getResources()
					.getStringArray(R.array.sliding_array);
			iconArray = getResources().obtainTypedArray(
					R.array.sliding_array_icons);
		}
		// initializing drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.list_slidermenu);

		// adding the drawer items
		drawerItems = new ArrayList<DrawerItem>();
		for (int i = 0; i < menuTitles.length; i++) {
			// getResourceId returns -1 when an icon entry is missing, which is then passed to
			// setImageResource in the adapter.
			drawerItems.add(new DrawerItem(menuTitles[i], iconArray
					.getResourceId(i, -1)));
		}
		// The TypedArray is read fully into drawerItems first, since it cannot be used after
		// recycle.
		iconArray.recycle();

		// setting up the drawer
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		drawerAdapter = new DrawerAdapter(getApplicationContext(),
				drawerItems);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_drawer);

		// this is a drawer toggle event, not ui controller
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerOpened(View drawerView) {
				// While the drawer is open the bar shows the app title; closing it restores
				// currentTitle, which setTitle keeps up to date.
				IMMainActivity.this.getSupportActionBar().setTitle(appTitle);
				IMMainActivity.this.invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				IMMainActivity.this.getSupportActionBar().setTitle(currentTitle);
				IMMainActivity.this.invalidateOptionsMenu();
			}

		};

		drawerLayout.setDrawerListener(drawerToggle);

		// Only on a fresh start; after a restore the fragment manager already holds the earlier
		// back stack, so adding home again would duplicate it.
		if (savedInstanceState == null) {
			if (InvoiceUtils.hasStorageAccess(this))
				selectPaidItem(0);
			else
				selectFreeItem(0);
		}
	}

	private void createAppFolders() {
		if (InvoiceUtils.isStorageMounted()) {
			InvoiceUtils.storageRoot = Environment
					.getExternalStorageDirectory().getAbsolutePath();

			/*
			 * creating the folders in mobile storage
			 */
			try {
				File f;

				/*
				 * Checks whether already folder created or not by using the
				 * path of the created folder. If not created, then it will
				 * create a folder.
				 */

				f = new File(InvoiceUtils.storageRoot + "/"
						+ "Invoice");

				// mkdirs creates any missing parent folders for the Invoice root; each subfolder
				// then uses mkdir, which relies on that root existing. Any failure is swallowed,
				// so the activity still starts without the folders.
				if (!f.exists()) {
					f.mkdirs();
				}

				f = new File(f.getAbsolutePath() + "/"
						+ "Backups");

				if (!f.exists()) {
					f.mkdir();
				}

				// Each subfolder path is rebuilt from storageRoot rather than from the previous f,
				// which by then points at a sibling subfolder.
				f = new File(InvoiceUtils.storageRoot + "/"
						+ "Invoice");

				f = new File(f.getAbsolutePath() + "/" + "invoices_pdf");
				if (!f.exists()) {
					f.mkdir();
				}

				f = new File(InvoiceUtils.storageRoot + "/"
						+ "Invoice");

				f = new File(f.getAbsolutePath() + "/" + "estimates_pdf");
				if (!f.exists()) {
					f.mkdir();
				}

				f = new File(InvoiceUtils.storageRoot + "/"
						+ "Invoice");

				f = new File(f.getAbsolutePath() + "/" + "client_photo");
				if (!f.exists()) {
					f.mkdir();
				}

				f = new File(InvoiceUtils.storageRoot + "/"
						+ "Invoice");

				f = new File(f.getAbsolutePath() + "/" + "reports_html");
				if (!f.exists()) {
					f.mkdir();
				}
			} catch (Exception ex) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void selectPaidItem(int position) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		switch (position) {

		// home fragment
		case 0:
			// Home is only created when the back stack is empty, which happens on the first call
			// from onCreate; later home clicks rely on the pop in DrawerItemClickListener and add
			// nothing.
			if (getSupportFragmentManager().getBackStackEntryCount() < 1)
				fragment = new HomeFragment();

			break;

		// invoice
		case 1:
			// for invoice list
			args.putInt("IS_INVOICE", 1);
			fragment = new InvoiceListFragment();
			fragment.setArguments(args);
			break;

		// estimate
		case 2:
			// for estimate list
			args.putInt("IS_INVOICE", 0);
			fragment = new InvoiceListFragment();
			fragment.setArguments(args);
			break;

		// calendar
		case 3:
			// Only the calendar and backup entries create the interstitial that onBackPressed
			// shows.
			loadAd();
			fragment = new InvoiceCalendarFragment();
			break;

		// reports
		case 4:
			fragment = new ReportsFragment();
			break;

		// products
		case 5:
			fragment = new ProductListFragment();
			break;

		// clients
		case 6:
			fragment = new ClientListFragment();
			break;

		// backup/restore
		case 7:
			loadAd();
			fragment = new BackupRestoreFragment();
			break;

		// settings
		case 8:
			fragment = new SettingsListFragment();
			break;

		// privacy policy
		case 9:
			fragment = new PrivacyPolicyFragment();
			break;

		default:

			break;
		}

		// changing fragment
		if (fragment != null) {
			FragmentManager manager = getSupportFragmentManager();
			// The back stack entry is named after the count before the commit, so the first home
			// entry is named "0". That is the name the drawer click listener pops back to.
			manager.beginTransaction().replace(
					R.id.content_frame, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack(String.valueOf(manager.getBackStackEntryCount()))
					.commit();
		}

		// Highlight the selected item, update the title, and close the drawer
		drawerList.setItemChecked(position, true);
		// The title also becomes currentTitle through the setTitle override, so closing the drawer
		// shows the selected entry's name.
		setTitle(menuTitles[position]);
		drawerLayout
				.closeDrawer(drawerList);

	}

	@SuppressWarnings("deprecation")
	private void selectFreeItem(int position) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		// Same flow as selectPaidItem, but with the shorter free menu; no interstitial is loaded
		// here, so onBackPressed has nothing new to show.
		switch (position) {

		// home fragment
		case 0:
			if (getSupportFragmentManager().getBackStackEntryCount() < 1)
				fragment = new HomeFragment();

			break;

		// invoice
		case 1:
			// for invoice list
			args.putInt("IS_INVOICE", 1);
			fragment = new InvoiceListFragment();
			fragment.setArguments(args);
			break;

		// estimate
		case 2:
			// for estimate list
			args.putInt("IS_INVOICE", 0);
			fragment = new InvoiceListFragment();
			fragment.setArguments(args);
			break;

		// products
		case 3:
			fragment = new ProductListFragment();
			break;

		// clients
		case 4:
			fragment = new ClientListFragment();
			break;

		// backup/restore
		case 5:

			fragment = new BackupRestoreFragment();
			break;

		// settings
		case 6:
			fragment = new SettingsListFragment();
			break;

		// privacy policy
		case 7:
			fragment = new PrivacyPolicyFragment();
			break;

		default:
			break;
		}

		// changing fragment
		if (fragment != null) {
			FragmentManager manager = getSupportFragmentManager();
			manager.beginTransaction().replace(
					R.id.content_frame, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack(String.valueOf(manager.getBackStackEntryCount()))
					.commit();
		}

		drawerList.setItemChecked(position, true);
		setTitle(menuTitles[position]);
		drawerLayout
				.closeDrawer(drawerList);

	}

	class DrawerAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<DrawerItem> items;

		public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since items have no ids of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a convertView from the list is reused, and only a null one is
			// inflated fresh. Title and icon are reset on every call.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.imdrawer_list_item,
						null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(items.get(position).getIcon());

			title.setText(this.items.get(position).getTitle2());
			return convertView;
		}

	}

	class DrawerItem {
		private String title;
		private int icon;

		public DrawerItem(String itemTitle, int img) {
			this.title = itemTitle;
			this.icon = img;
		}

		public String getTitle2() {
			return this.title;
		}

		public int getIcon() {
			return this.icon;
		}
	}

	/*
	 * Drawer item click listener
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			FragmentManager manager = getSupportFragmentManager();
			// Pops everything above the entry named "0", leaving home on the stack (flag 0 keeps
			// the named entry itself). The new fragment then goes on top, so the stack holds two
			// entries and back returns to home. Example: home only (count 1), tap the invoice
			// entry, and the count becomes 2.
			manager.popBackStack("0", 0);

			if (InvoiceUtils.hasStorageAccess(IMMainActivity.this))
				selectPaidItem(position);
			else
				selectFreeItem(position);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadAd() {
		// Create an ad.
		try {
			interstitialAd = new InterstitialAd(IMMainActivity.this);
			interstitialAd.setAdUnitId(getString(R.string.full));

			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Begin loading your interstitial.
			interstitialAd.loadAd(adRequest);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// With only the home entry (or nothing) left, the activity finishes instead of popping
		// home and leaving an empty content frame.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
			return;
		}

		try {
			// interstitialAd is only assigned by loadAd, so before that it is null and the call
			// throws inside this try, where the exception is ignored.
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		} catch (Exception e) {
		}
		// The pop below always lands on home, so the drawer highlight and title are reset to entry
		// 0 to match.
		if (drawerList != null)
			drawerList.setItemChecked(0, true);
		if (menuTitles != null)
			setTitle(menuTitles[0]);
		super.onBackPressed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title) {

		this.currentTitle = title;
		// Both bar-title updates go through here, which keeps currentTitle in step for
		// onDrawerClosed.
		getSupportActionBar().setTitle(currentTitle);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
