/*
 * Shows one dashboard section, chosen by an integer argument: customers who owe money (0), top
 * customers (1) or top products (any other value). newInstance stores the choice under "VAL".
 * onCreateView opens the database, allocates only the list for that choice and starts LoadTask.
 * The task resets the lists and the twelve-month date range on the UI thread, fills the list from
 * a database cursor in the background, and then adds one section of bar rows built by
 * buildSection. The database opened in onCreateView is closed in onDestroyView.
 */
package droid.apps.invoice.invoicemaker.dashboard;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.InvoiceDatabase;
import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;
import droid.apps.invoice.invoicemaker.dataholder.NamedAmount;

import java.util.ArrayList;
import java.util.Calendar;

public class DashboardFragment extends Fragment {

	/**
	 * Set by initDateRange to year-month text plus a day suffix, "01" for the start and "31" for
	 * the end, and passed to the top-customer and top-product queries.
	 */
	String endDate;
	String startDate;
	/**
	 * Built from the year-month parts before the day suffixes are added; shown only in the titles
	 * of the non-owing sections.
	 */
	String dateRangeLabel;
	// 0 = owing customers, 1 = top customers, anything else = top products
	int category;
	/**
	 * The rowLay layout from the inflated view; each task run empties it and then adds exactly one
	 * section.
	 */
	LinearLayout container;
	/**
	 * Only the list that matches category is allocated in onCreateView; the other two stay null,
	 * and onPreExecute checks each one for null.
	 */
	ArrayList<NamedAmount> owingCustomers;
	ArrayList<NamedAmount> topCustomers;
	ArrayList<NamedAmount> topProducts;
	InvoiceDatabase database;

	/**
	 * Builds a vertical block with a title, a divider line and one row per entry (name, amount,
	 * and a bar scaled against the first entry), or a single no-record message when the list is
	 * null or empty.
	 */
	private LinearLayout buildSection(ArrayList<NamedAmount> dataArray) {
		LinearLayout layout = new LinearLayout(getActivity());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 15, 0, 0);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams rowParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView titleText = new TextView(getActivity());
		titleText.setPadding(20, 20, 0, 0);
		// The owing title carries no date range because its query is given null dates.
		if (category == 0) {
			titleText.setText(titleFor(category));
			titleText.setTextColor(Color.parseColor("#42C0FB"));
		} else {
			titleText.setText(Html.fromHtml("<font color='#42C0FB'>" + titleFor(category)
					+ "</font><br><font color='#8c8c8c'><small>" + dateRangeLabel
					+ "</small></font>"));
		}
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		layout.addView(titleText);

		View line = new View(getActivity());
		line.setBackgroundColor(Color.parseColor("#42C0FB"));
		LayoutParams lineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lineParam.setMargins(20, 10, 20, 10);
		layout.addView(line, lineParam);

		if (dataArray != null && dataArray.size() > 0) {
			float maxAmount = 0;
			int screenWidth = InvoiceUtils.getDisplayMetrics(getActivity()).widthPixels;
			int graphColor = Color.parseColor("#42C0FB");
			String suffix = "";
			// Owing amounts get red text and bars and the "owed" suffix; the other sections use
			// the title blue.
			if (category == 0) {
				graphColor = Color.parseColor("#FF6D6D");
				suffix = " " + getString(R.string.owed);
			}
			// Shrinks by 2 sp per row and then holds at 12: 20, 18, 16, 14, 12, 12 and so on.
			float fontSize = 20;
			for (int i = 0; i < dataArray.size(); i++) {
				// the first entry is the largest and scales the bars
				if (i == 0) {
					maxAmount = dataArray.get(i).getAmount();
				}

				RelativeLayout relLay = new RelativeLayout(getActivity());
				relLay.setPadding(20, 10, 20, 10);

				TextView nameText = new TextView(getActivity());
				// Ids 1 to 3 repeat in every row, but the BELOW rules only look inside the row's
				// own RelativeLayout, so the repeats do not clash.
				nameText.setId(1);
				nameText.setText(dataArray.get(i).getName());
				nameText.setTextColor(Color.DKGRAY);
				nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				nameText.setSingleLine(true);
				nameText.setEllipsize(TextUtils.TruncateAt.END);
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relLay.addView(nameText, layoutParam);

				TextView amountText = new TextView(getActivity());
				amountText.setId(2);
				amountText.setText(InvoiceUtils.formatCurrency(dataArray.get(i).getAmount()) + suffix);
				amountText.setTextColor(graphColor);
				amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.BELOW, nameText.getId());
				relLay.addView(amountText, layoutParam);

				View graphView = new View(getActivity());
				graphView.setId(3);
				graphView.setBackgroundColor(graphColor);
				// An alpha of 30 out of 255 turns the solid colour into a faint tint.
				graphView.getBackground().setAlpha(30);

				// With amounts 200, 150 and 50, maxAmount is 200 and the percentages are 100, 75
				// and 25. A zero or negative amount, or a zero maximum, keeps the bar at width 0
				// and avoids dividing by zero.
				int percentage = 0;
				if (maxAmount > 0 && dataArray.get(i).getAmount() > 0) {
					percentage = (int) (dataArray.get(i).getAmount() * 100 / maxAmount);
				}
				layoutParam = new RelativeLayout.LayoutParams(
						percentWidth(screenWidth, percentage), amountText.getLineHeight() + 2);
				layoutParam.addRule(RelativeLayout.BELOW, amountText.getId());
				relLay.addView(graphView, layoutParam);
				layout.addView(relLay, rowParam);
				fontSize = (fontSize != 12) ? fontSize - 2 : 12;
			}
		} else {
			TextView noRecord = new TextView(getActivity());
			noRecord.setPadding(20, 20, 0, 0);
			noRecord.setText(getString(R.string.no_record));
			noRecord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			layout.addView(noRecord);
		}
		return layout;
	}

	/**
	 * Reads name from column 0 and amount from column 1 of each row into topProducts, in the order
	 * the cursor returns them.
	 */
	private void loadProducts(String dateStart, String dateEnd) {
		Cursor cursor = database.queryTopProducts(dateStart, dateEnd);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					NamedAmount data = new NamedAmount();
					data.setName(cursor.getString(0));
					float amount = cursor.getFloat(1);
					data.setAmount(amount);
					// Rows with a zero or negative amount are dropped, so buildSection only
					// receives positive amounts.
					if (amount > 0) {
						topProducts.add(data);
					}
				}
			}
		}
		// Closes the cursor after reading; a null cursor skips both the read and the close.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Works like loadProducts, but the owing flag picks both the query and the list that receives
	 * the rows.
	 */
	private void loadCustomers(boolean owing, String dateStart, String dateEnd) {
		Cursor cursor = database.queryTopCustomers(owing, dateStart, dateEnd);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					NamedAmount data = new NamedAmount();
					String name = cursor.getString(0);
					// A null or empty customer name is shown as the no-client string.
					if (name == null || name.equals("")) {
						name = getString(R.string.no_client);
					}
					data.setName(name);
					float amount = cursor.getFloat(1);
					data.setAmount(amount);
					if (amount > 0) {
						if (owing) {
							owingCustomers.add(data);
						} else {
							topCustomers.add(data);
						}
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Multiplies before dividing so integer division does not drop the fraction too early: 1080 px
	 * at 75 gives 810 px.
	 */
	private int percentWidth(int total, int percent) {
		return total * percent / 100;
	}

	/**
	 * Must run before the load, because the queries and the titles read the three fields it sets.
	 */
	private void initDateRange() {
		endDate = InvoiceUtils.currentYearMonth();
		Calendar cal = Calendar.getInstance();
		// Going back 11 months from the current month spans twelve months, counting both ends.
		cal.add(Calendar.MONTH, -11);
		// Calendar.MONTH counts from zero, so 1 is added to get a month from 1 to 12.
		startDate = InvoiceUtils.twoDigits(cal.get(Calendar.YEAR))
				+ InvoiceUtils.twoDigits(cal.get(Calendar.MONTH) + 1);
		// The label is formatted from year-month text, so it is built before the day suffixes are
		// appended.
		dateRangeLabel = InvoiceUtils.formatMonthDate(getActivity(), startDate) + " - "
				+ InvoiceUtils.formatMonthDate(getActivity(), endDate);

		startDate = startDate + "01";
		endDate = endDate + "31";
	}

	/**
	 * The fragment must be created this way, because onCreateView reads "VAL" from getArguments()
	 * and would fail if there were no arguments.
	 */
	public static DashboardFragment newInstance(int val) {
		DashboardFragment f = new DashboardFragment();
		Bundle args = new Bundle();
		args.putInt("VAL", val);
		f.setArguments(args);
		return f;
	}

	private String titleFor(int val) {
		return getString((val == 0) ? R.string.top_owing_cus : ((val == 1) ? R.string.top_cus : R.string.top_products));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.imdashboard, container, false);
		database = new InvoiceDatabase(getActivity());
		database.open();
		category = getArguments().getInt("VAL");

		// "this" is needed here because the method parameter named container hides the field.
		this.container = (LinearLayout) contentView.findViewById(R.id.rowLay);
		if (category == 0) {
			owingCustomers = new ArrayList<NamedAmount>();
		} else if (category == 1) {
			topCustomers = new ArrayList<NamedAmount>();
		} else {
			topProducts = new ArrayList<NamedAmount>();
		}

		// The "" argument is passed to doInBackground, which ignores it.
		new LoadTask().execute("");
		return contentView;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread, so the date fields are set before the query reads them.
	 */
	class LoadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (owingCustomers != null) {
				owingCustomers.clear();
			}
			if (topCustomers != null) {
				topCustomers.clear();
			}
			if (topProducts != null) {
				topProducts.clear();
			}
			if (DashboardFragment.this.container != null) {
				DashboardFragment.this.container.removeAllViews();
			}
			// Clears the old range so that initDateRange rebuilds every field from the current
			// date.
			startDate = endDate = dateRangeLabel = null;
			initDateRange();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (category == 0) {
					// The owing query gets null for both dates, unlike the other two queries.
					loadCustomers(true, null, null);
				} else if (category == 1) {
					loadCustomers(false, startDate, endDate);
				} else {
					loadProducts(startDate, endDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void updateProgress(String... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen left before the load ended has no activity to build the view with.
			if (getActivity() == null) {
				return;
			}
			if (category == 0) {
				DashboardFragment.this.container.addView(buildSection(owingCustomers));
			} else if (category == 1) {
				DashboardFragment.this.container.addView(buildSection(topCustomers));
			} else {
				DashboardFragment.this.container.addView(buildSection(topProducts));
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			updateProgress(progress);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (database != null) {
			database.close();
			database = null;
		}
	}

}
