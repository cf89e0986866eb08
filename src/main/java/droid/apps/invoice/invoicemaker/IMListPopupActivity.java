package droid.apps.invoice.invoicemaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import droid.apps.invoice.invoicemaker.dataholder.LineItem;

/**
 * This activity is used to display the list of products and clients to
 * select/update
 */
public class IMListPopupActivity extends FragmentActivity {
	LinearLayout rowContainer;
	EditText searchBox;
	CharSequence searchText;
	char lastLetter;
	int offset;
	int page;
	boolean hasMore;
	/**
	 * The latest load. An earlier one still running when a new one starts adds and draws nothing.
	 */
	LoadTask loadTask;
	private final int modeClients = 0, modeProducts = 1;

	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// checks if list is for clients or products
		// sets the title accordingly
		if (getIntent().getIntExtra("IS_RUN", 0) == modeClients) {
			setTitle(getString(R.string.clients));
		} else if (getIntent().getIntExtra("IS_RUN", 0) == modeProducts) {
			setTitle(getString(R.string.products));
		}

		setContentView(R.layout.imlist);

		loadAd();

		// initializing the database
		dbHelper = new InvoiceDatabase(this);
		dbHelper.open();

		// initializing array list objects
		products = new ArrayList<LineItem>();
		clients = new ArrayList<ClientEntry>();

		rowContainer = (LinearLayout) findViewById(R.id.row);
		searchBox = (EditText) findViewById(R.id.searchView);

		searchBox.setVisibility(View.VISIBLE);
		searchBox.addTextChangedListener(new SearchWatcher());

	}

	class SearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (products != null) {
				products.clear();
			}
			if (clients != null) {
				clients.clear();
			}
			if (rowContainer != null) {
				rowContainer.removeAllViews();
			}
			page = 0;
			offset = 0;
			lastLetter = '\u0000';

			// checks to filter the clients/products list for search text
			if (searchText != null
					&& !searchText.toString().trim().equals("")) {
				(loadTask = new LoadTask()).execute(searchText.toString().trim(), "" + -1);
				// -1 disables paging for search results
			} else {
				(loadTask = new LoadTask()).execute(searchText.toString().trim(), "" + 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			searchText = s;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (dbHelper == null) {
			dbHelper = new InvoiceDatabase(this);
			dbHelper.open();
		}
		if (products != null) {
			products.clear();
		}
		if (clients != null) {
			clients.clear();
		}
		if (rowContainer != null) {
			rowContainer.removeAllViews();
		}
		page = 0;
		offset = 0;
		lastLetter = '\u0000';
		(loadTask = new LoadTask()).execute("", "" + 0);
	}

	@SuppressWarnings("deprecation")
	private void loadAd() {
		// Create an ad.
		try {
			interstitialAd = new InterstitialAd(this);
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
		try {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		} catch (Exception e) {
		}
		super.onBackPressed();
	}

	InvoiceDatabase dbHelper;
	ArrayList<LineItem> products;
	ArrayList<ClientEntry> clients;

	class LoadTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;
		int pageOffset = -1;
		ArrayList<LineItem> loadedProducts = new ArrayList<LineItem>();
		ArrayList<ClientEntry> loadedClients = new ArrayList<ClientEntry>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(IMListPopupActivity.this, "",
					getString(R.string.loading) + "....", true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				pageOffset = Integer.parseInt(params[1]);
				if (getIntent().getIntExtra("IS_RUN", 0) == modeClients) {
					loadClients(params[0], pageOffset, loadedClients);
				} else if (getIntent().getIntExtra("IS_RUN", 0) == modeProducts) {
					loadProducts(params[0], pageOffset, loadedProducts);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (this != loadTask) {
				return;
			}
			products.addAll(loadedProducts);
			clients.addAll(loadedClients);
			if (getIntent().getIntExtra("IS_RUN", 0) == modeClients) {
				showClients(pageOffset);
			} else if (getIntent().getIntExtra("IS_RUN", 0) == modeProducts) {
				showProducts(pageOffset);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

	}

	private void loadProducts(String query, int offset, ArrayList<LineItem> products) {
		hasMore = true;
		Cursor cur = dbHelper.getProducts(query, 20, offset);

		if (cur != null && cur.getCount() > 0) {
			if (cur.getCount() < 20 || offset == -1) {
				hasMore = false;
			}
			while (cur.moveToNext()) {
				LineItem p = new LineItem();
				p.setProductId(cur.getInt(cur.getColumnIndexOrThrow("pro_id")));
				p.setDescription((cur.getString(cur.getColumnIndexOrThrow("pro_desc"))));
				p.setUnitCost((cur.getFloat(cur.getColumnIndexOrThrow("pro_unit_cost"))));
				p.setTaxable((cur.getInt(cur.getColumnIndexOrThrow("pro_is_tax"))));
				p.setNotes((cur.getString(cur.getColumnIndexOrThrow("pro_notes"))));
				products.add(p);
			}
		} else {
			hasMore = false;
		}
		if (cur != null) {
			cur.close();
		}
	}

	private void loadClients(String query, int offset, ArrayList<ClientEntry> clients) {
		hasMore = true;
		Cursor cur = dbHelper.getClients(query, 20, offset);

		if (cur != null && cur.getCount() > 0) {
			if (cur.getCount() < 20 || offset == -1) {
				hasMore = false;
			}
			while (cur.moveToNext()) {
				ClientEntry client = new ClientEntry();
				client.setClientId(cur
						.getInt(cur.getColumnIndexOrThrow("client_id")));
				client.setClientName(cur.getString(cur
						.getColumnIndexOrThrow("client_name")));
				client.setClientImage(cur.getString(cur
						.getColumnIndexOrThrow("client_img")));
				clients.add(client);
			}
		} else {
			hasMore = false;

		}
		if (cur != null) {
			cur.close();
		}
	}

	private void showProducts(int offset) {
		LayoutParams rowLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lineLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		for (int i = this.offset; i < products.size(); i++) {
			final View row = LayoutInflater
					.from(IMListPopupActivity.this)
					.inflate(R.layout.improduct_row, null);
			row.setBackgroundColor(Color.WHITE);
			TextView productTxt = (TextView) row
					.findViewById(R.id.productTxt);
			productTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			productTxt.setText("" + products.get(i).getDescription());
			TextView unitCostTxt = (TextView) row
					.findViewById(R.id.unitCostTxt);
			unitCostTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			unitCostTxt.setText("" + InvoiceUtils.formatCurrency(products
					.get(i).getUnitCost()));
			char c = firstLetter(products.get(i).getDescription());
			if (lastLetter != c) {
				lastLetter = c;
				TextView inner = new TextView(IMListPopupActivity.this);
				inner.setText("" + c);
				inner.setTextColor(Color.DKGRAY);
				inner.setPadding(5, 5, 5, 5);
				inner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				rowContainer.addView(inner, rowLayoutParams);
			}
			View line = new View(IMListPopupActivity.this);
			line.setBackgroundColor(Color.LTGRAY);
			row.setTag(products.get(i));
			rowContainer.addView(row);
			rowContainer.addView(line, lineLayoutParam);
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LineItem l = (LineItem) row.getTag();
					Intent intent = new Intent();
					intent.putExtra("IS_UPDATE", true);
					intent.putExtra("PRODUCT_ID", l.getProductId());
					intent.putExtra("PRODUCT_DESC", l.getDescription());
					intent.putExtra("PRODUCT_UNIT_COST", l.getUnitCost());
					intent.putExtra("PRODUCT_IS_TAXABLE", l.getTaxable());
					intent.putExtra("PRODUCT_NOTES", l.getNotes());
					setResult(Activity.RESULT_OK, intent);
					IMListPopupActivity.this.onBackPressed();
				}
			});
		}
		if (offset != -1) {
			if (hasMore) {
				final TextView moreView = new TextView(IMListPopupActivity.this);
				moreView.setText(getString(R.string.show_more) + "...");
				moreView.setTextColor(Color.DKGRAY);
				moreView.setBackgroundColor(Color.parseColor("#F2F2F2"));
				moreView.setPadding(20, 20, 20, 20);
				moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				moreView.setGravity(Gravity.CENTER_HORIZONTAL);
				rowContainer.addView(moreView, rowLayoutParams);
				moreView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (moreView != null) {
							rowContainer.removeView(moreView);
						}
						page++;
						IMListPopupActivity.this.offset = (page * 20);
						(loadTask = new LoadTask()).execute("", "" + IMListPopupActivity.this.offset);
					}
				});
			}
		}
	}

	private void showClients(int offset) {
		LayoutParams rowLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lineLayoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		for (int i = this.offset; i < clients.size(); i++) {
			final TextView row = new TextView(IMListPopupActivity.this);
			row.setText(clients.get(i).getClientName());
			row.setBackgroundColor(Color.WHITE);
			row.setTextColor(Color.DKGRAY);
			row.setPadding(10, 20, 10, 20);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			char c = firstLetter(clients.get(i).getClientName());
			if (lastLetter != c) {
				lastLetter = c;
				TextView inner = new TextView(IMListPopupActivity.this);
				inner.setText("" + c);
				inner.setTextColor(Color.DKGRAY);
				inner.setBackgroundColor(Color.parseColor("#F2F2F2"));
				inner.setPadding(5, 5, 5, 5);
				inner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				rowContainer.addView(inner, rowLayoutParams);
			}
			View line = new View(IMListPopupActivity.this);
			line.setBackgroundColor(Color.LTGRAY);
			row.setTag(clients.get(i));
			rowContainer.addView(row, rowLayoutParams);
			rowContainer.addView(line, lineLayoutParam);
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ClientEntry l = (ClientEntry) row.getTag();
					Intent intent = new Intent();
					intent.putExtra("IS_UPDATE", true);
					intent.putExtra("CLIENT_ID", l.getClientId());
					intent.putExtra("CLIENT_NAME", l.getClientName());
					intent.putExtra("CLIENT_IMAGE", l.getClientImage());

					setResult(Activity.RESULT_OK, intent);
					IMListPopupActivity.this.onBackPressed();
				}
			});
		}
		if (offset != -1) {
			if (hasMore) {
				final TextView moreView = new TextView(IMListPopupActivity.this);
				moreView.setText(getString(R.string.show_more) + "...");
				moreView.setTextColor(Color.DKGRAY);
				moreView.setPadding(20, 20, 20, 20);
				moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				moreView.setGravity(Gravity.CENTER_HORIZONTAL);
				rowContainer.addView(moreView, rowLayoutParams);
				moreView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (moreView != null) {
							rowContainer.removeView(moreView);
						}
						page++;
						IMListPopupActivity.this.offset = (page * 20);
						(loadTask = new LoadTask()).execute("", "" + IMListPopupActivity.this.offset);
					}
				});
			}
		}
	}

	private class ClientEntry {
		private int clientId;
		private String clientName;
		private String clientImage;

		public String getClientImage() {
			return clientImage;
		}

		public void setClientImage(String clientImage) {
			this.clientImage = clientImage;
		}

		public void setClientId(int clientId) {
			this.clientId = clientId;
		}

		public int getClientId() {
			return this.clientId;
		}

		public void setClientName(String clientName) {
			this.clientName = clientName;
		}

		public String getClientName() {
			return this.clientName;
		}

	}

	char firstLetter(String s) {
		return Character.toLowerCase(s.charAt(0));
	}

}
