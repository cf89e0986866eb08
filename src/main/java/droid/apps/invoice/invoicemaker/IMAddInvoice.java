/*
 * Creates or edits one invoice or estimate: isInvoice 1 means invoice and 0 means estimate.
 * onCreate fills the fields from intent extras when IS_UPDATE is set, or otherwise from the shared
 * preferences defaults and auto-increment counters. Each onResume runs LoadInvoiceTask, which
 * reads the line items and paid amount off the UI thread and then calls showItems. showItems adds
 * up the per-item values and calls showSummary, which works out discount, shipping, tax, total,
 * paid and balance in that order. Editor screens return results through onActivityResult, and
 * onBackPressed saves the record, updating it when edited or inserting it when new, before
 * finishing.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.apps.invoice.invoicemaker.dataholder.Invoice;
import droid.apps.invoice.invoicemaker.dataholder.LineItem;
import droid.apps.invoice.invoicemaker.dataholder.ShippingInfo;
import droid.apps.invoice.invoicemaker.dataholder.Statistic;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class IMAddInvoice extends AppCompatActivity {
	/**
	 * Opened in onCreate, closed and set to null in onDestroy, and reopened by onResume if it is
	 * null.
	 */
	InvoiceDatabase database;
	/**
	 * Current line items, refilled in place by LoadInvoiceTask.onLoadFinished and handed as-is to
	 * the preview and the HTML builder.
	 */
	ArrayList<LineItem> items;
	/**
	 * Holds one inflated row plus one separator per item and is emptied at the start of every
	 * showItems.
	 */
	LinearLayout itemRowLayout;

	TextView invoiceNoView;
	TextView dateView;
	ImageView clientImage;
	TextView clientNameView;
	TextView termsView;
	EditText noteField;

	// data
	int clientId = -1;
	/**
	 * Shown directly before the number, so prefix "A-" with invoiceNo 7 displays as "A-7"; the
	 * same text names the print job and dialogs.
	 */
	String prefix;
	int invoiceNo;
	String poNumber = "";
	String date;
	/**
	 * Index into InvoiceUtils.dueTerms, where 0 and 1 become today/tomorrow in getTermsText; 9 is
	 * also the fallback for every terms extra read here.
	 */
	int terms = 9;
	/**
	 * 0 or 1, flipped by the sent menu item, which also relabels that item.
	 */
	int isSent;
	float shippingCost;
	/**
	 * 1 sums each item's tax percent in showItems, 2 applies taxRate to the discounted subtotal in
	 * computeTax, and any other value gives zero tax.
	 */
	int taxType;
	float taxRate;
	/**
	 * 1 sums each item's discount percent, 2 takes discountValue percent of the subtotal, 3 uses
	 * discountValue as a fixed amount, and any other value gives zero.
	 */
	int discountType;
	float discountValue;
	/**
	 * When 0 the tax is added to the total; any other value leaves tax out of the total sum in
	 * showSummary.
	 */
	int taxInclusive = 1;

	// for calculating
	float subtotal;
	float discountAmount;
	float taxAmount;
	float total;
	/**
	 * Set from the database by loadAmountPaid, then replaced by total in showSummary when the
	 * stored payment is marked fully paid.
	 */
	float amountPaid;
	/**
	 * paymentInfo and shipInfo are reloaded by each showSummary pass and read by the row and menu
	 * click handlers to prefill their editors.
	 */
	Statistic paymentInfo = null;
	ShippingInfo shipInfo = null;

	/**
	 * Read from the IS_INVOICE extra with default 0, so a missing extra opens an estimate.
	 */
	int isInvoice;
	int dateFormat;
	/**
	 * Keeps the hidden print WebView referenced while its page loads; PrintPageClient clears it
	 * after printing starts.
	 */
	WebView previewWebView;

	/**
	 * Called only from PrintPageClient.onPageFinished, so the adapter prints fully loaded HTML;
	 * the job is named prefix + invoiceNo + ".pdf".
	 */
	private void printPage(WebView webView) {
		PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
		printManager.print(prefix + invoiceNo + ".pdf", webView.createPrintDocumentAdapter(), new PrintAttributes.Builder().build());
	}

	/**
	 * Fills the caller's intent with everything the preview screen shows; the amounts are the ones
	 * left by the last showSummary pass, so they match the screen, while dates are formatted and
	 * the client is read fresh from the database.
	 */
	private void launchPreview(Intent intent) {

		intent.putExtra("IS_INV", isInvoice);

		// Invoice-Estimate note
		intent.putExtra("INV_NOTE", noteField.getText().toString().trim());

		// invoice fields
		intent.putExtra("INV_PREFIX", prefix);
		intent.putExtra("INV_NO", invoiceNo);
		intent.putExtra("INV_DATE", InvoiceUtils.formatDate(this, date, dateFormat));
		intent.putExtra("INV_TERMS", getTermsText(this.terms));

		// due date
		String dueDate = InvoiceUtils.formatDate(this, InvoiceUtils.addTermDays(date, terms), dateFormat);
		intent.putExtra("INV_DUE_DATE", dueDate);

		// client data
		Invoice clientData = loadClient(clientId);
		intent.putExtra("ClientData", clientData);

		// shipping data
		intent.putExtra("ShipData", shipInfo);

		// Items
		intent.putExtra("ItemsArrayList", items);

		// summary
		intent.putExtra("INV_SUBTOTAL", this.subtotal);
		intent.putExtra("INV_DISCOUNT", this.discountAmount);
		intent.putExtra("INV_SHIPPING", this.shippingCost);
		intent.putExtra("INV_TAX_TYPE", this.taxType);
		intent.putExtra("INV_TAX", this.taxAmount);
		intent.putExtra("INV_PAID", this.amountPaid);
		intent.putExtra("INV_TOTAL", this.total);

		// open activity
		intent.setClass(IMAddInvoice.this, IMPreviewActivity.class);
		startActivity(intent);
	}

	/**
	 * Reads column 0 of the first row only; when there are no rows amountPaid keeps its previous
	 * value. Runs on the background thread of LoadInvoiceTask.
	 */
	private void loadAmountPaid(int invoiceId) {
		Cursor cursor = database.getPaidAmount(invoiceId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			amountPaid = cursor.getFloat(0);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Every row builds a new object, so the last row wins; returns null when the cursor is null or
	 * empty.
	 */
	private Statistic loadPayment(int invoiceId) {
		Statistic paymentInfo = null;
		Cursor cursor = database.getPayment(invoiceId);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				paymentInfo = new Statistic();
				paymentInfo.setPaidId(cursor.getInt(cursor.getColumnIndexOrThrow("paid_id")));
				paymentInfo.setPaidDate(cursor.getString(cursor.getColumnIndexOrThrow("paid_date")));
				paymentInfo.setFullyPaid(cursor.getInt(cursor.getColumnIndexOrThrow("paid_is_fully")));
				paymentInfo.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("paid_notes")));
				paymentInfo.setPartialAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("paid_partial_amt")));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return paymentInfo;
	}

	/**
	 * Like loadPayment, the last row wins and null means no shipping record, in which case
	 * showSummary keeps the old shippingCost.
	 */
	private ShippingInfo loadShipping(int invoiceId) {
		ShippingInfo shipInfo = null;
		Cursor cursor = database.getShipping(invoiceId);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				shipInfo = new ShippingInfo();
				shipInfo.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ship_id")));
				shipInfo.setDate(cursor.getString(cursor.getColumnIndexOrThrow("ship_date")));
				shipInfo.setAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("ship_amount")));
				shipInfo.setVia(cursor.getString(cursor.getColumnIndexOrThrow("ship_via")));
				shipInfo.setTracking(cursor.getString(cursor.getColumnIndexOrThrow("ship_tracking")));
				shipInfo.setFob(cursor.getString(cursor.getColumnIndexOrThrow("ship_fob")));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return shipInfo;
	}

	/**
	 * Returns null when the cursor is null or empty; with several rows the last one is returned.
	 */
	private Invoice loadClient(int clientId) {
		Invoice clientData = null;
		Cursor cursor = database.getClient(clientId);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				clientData = new Invoice();
				clientData.setName(cursor.getString(cursor.getColumnIndexOrThrow("client_name")));
				clientData.setAddress1(cursor.getString(cursor.getColumnIndexOrThrow("client_address_1")));
				clientData.setAddress2(cursor.getString(cursor.getColumnIndexOrThrow("client_address_2")));
				clientData.setAddress3(cursor.getString(cursor.getColumnIndexOrThrow("client_address_3")));
				clientData.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("client_phone")));
				clientData.setMobile(cursor.getString(cursor.getColumnIndexOrThrow("client_mob")));
				clientData.setFax(cursor.getString(cursor.getColumnIndexOrThrow("client_fax")));
				clientData.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("client_email")));
				clientData.setWeb(cursor.getString(cursor.getColumnIndexOrThrow("client_web")));
				clientData.setShippingName(cursor.getString(cursor.getColumnIndexOrThrow("client_ship_name")));
				clientData.setShipAddress1(cursor.getString(cursor.getColumnIndexOrThrow("client_ship_address_1")));
				clientData.setShipAddress2(cursor.getString(cursor.getColumnIndexOrThrow("client_ship_address_2")));
				clientData.setShipAddress3(cursor.getString(cursor.getColumnIndexOrThrow("client_ship_address_3")));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return clientData;
	}

	/**
	 * Type 1 returns the sum showItems built from per-item percents, so it must run after
	 * showItems. Type 2 example: subtotal 200 and discountValue 10 give 200 * 10 / 100 = 20. Type
	 * 3 returns discountValue unchanged.
	 */
	private float computeDiscount(int type) {
		switch (type) {
		case 1:
			return discountAmount;
		case 2:
			return subtotal * discountValue / 100.0F;
		case 3:
			return discountValue;
		default:
			return 0;
		}
	}

	/**
	 * Type 2 needs discountAmount computed first: subtotal 200, discount 20 and taxRate 5 give
	 * (200 - 20) * 5 / 100 = 9. Type 1 returns the per-item sum from showItems.
	 */
	private float computeTax(int type) {
		switch (type) {
		case 1:
			return taxAmount;
		case 2:
			return (subtotal - discountAmount) * taxRate / 100.0F;
		default:
			return 0;
		}
	}

	/**
	 * OK deletes the record and calls finish directly, which skips onBackPressed, so the deleted
	 * record is not saved again; Cancel only closes the dialog.
	 */
	private void confirmDelete(final int invoiceId) {
		String deleteConfirmation = getString(R.string.delete_confirmation);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(prefix + invoiceNo).setMessage(deleteConfirmation).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				database.deleteInvoice(invoiceId);
				IMAddInvoice.this.finish();
			}
		}).setNegativeButton(android.R.string.cancel, new DismissClickListener());
		AlertDialog alertDialog = alert.create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}

	/**
	 * Applies only to new records: invoices take note, tax settings and terms from preferences,
	 * while estimates take only their note. Must run after noteField is found and before termsView
	 * is filled in onCreate.
	 */
	private void loadDefaults() {
		if (!this.getIntent().getBooleanExtra("IS_UPDATE", false)) {
			if (isInvoice == 1) {
				noteField.setText(InvoiceUtils.prefs.getString("invoice_note", ""));
				taxType = InvoiceUtils.prefs.getInt("tax_type", 0);
				taxRate = InvoiceUtils.prefs.getFloat("tax_rate", 0);
				taxInclusive = InvoiceUtils.prefs.getInt("tax_is_inclusive", 1);
				terms = InvoiceUtils.prefs.getInt("terms", 9);
			} else {
				noteField.setText(InvoiceUtils.prefs.getString("estimate_note", ""));
			}
		}
	}

	/**
	 * Clears the list first because this runs on every resume. Without it the items would be
	 * duplicated. Runs off the UI thread into the task's own list, which replaces items once the
	 * load ends.
	 */
	private void loadItems(ArrayList<LineItem> items) {
		items.clear();
		// A new record has no INVOICE_ID extra, so the query uses -1.
		Cursor cursor = database.getItems(this.getIntent().getIntExtra("INVOICE_ID", -1));
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				LineItem item = new LineItem();
				item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("item_id")));
				item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("item_desc")));
				item.setUnitCost(cursor.getFloat(cursor.getColumnIndexOrThrow("item_unit_cost")));
				item.setTaxable(cursor.getInt(cursor.getColumnIndexOrThrow("item_is_tax")));
				item.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("item_notes")));
				item.setQuantity(cursor.getFloat(cursor.getColumnIndexOrThrow("item_quan")));
				item.setDiscount(cursor.getFloat(cursor.getColumnIndexOrThrow("item_discount")));
				item.setTax(cursor.getFloat(cursor.getColumnIndexOrThrow("item_tax")));
				items.add(item);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Resets the three sums and rebuilds every row. Example: quantity 2 at cost 15 gives a row
	 * subtotal of 30; with discountType 1 and item discount 10 this adds 3 to discountAmount, and
	 * with taxType 1 and item tax 5 it adds 1.5 to taxAmount. showSummary is called at the end so
	 * the totals use these sums.
	 */
	private void showItems() {
		itemRowLayout.removeAllViews();
		subtotal = 0f;
		taxAmount = 0f;
		discountAmount = 0f;

		View v = null;
		// Full width and one pixel high, used for the gray line drawn after each row.
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

		for (int i = 0; i < items.size(); i++) {

			// row layout
			v = LayoutInflater.from(this).inflate(R.layout.improduct_row, null);

			// description
			final TextView productTxt = (TextView) v.findViewById(R.id.productTxt);
			productTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			productTxt.setText(items.get(i).getDescription());

			// notes
			final TextView productNoteTxt = (TextView) v.findViewById(R.id.productNoteTxt);
			productNoteTxt.setVisibility(View.VISIBLE);
			productNoteTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			productNoteTxt.setTypeface(null, Typeface.ITALIC);
			productNoteTxt.setText(items.get(i).getNotes());

			// values
			float quan = items.get(i).getQuantity();
			float cost = items.get(i).getUnitCost();
			float discount = items.get(i).getDiscount();
			float tax = items.get(i).getTax();
			float subtotal1 = quan * cost;

			// for calculating
			if (discountType == 1) {
				discountAmount += discount * subtotal1 / 100.0F;
			}
			if (taxType == 1) {
				taxAmount += tax * subtotal1 / 100.0F;
			}
			subtotal += subtotal1;

			// quantity x unit cost
			final TextView unitCostTxt = (TextView) v.findViewById(R.id.unitCostTxt);
			unitCostTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			String unitTotalStr = InvoiceUtils.formatNumber(quan) + " x " + InvoiceUtils.formatCurrency(cost);
			unitCostTxt.setText(unitTotalStr);

			// subtotal
			final TextView totalCostTxt = (TextView) v.findViewById(R.id.totalCostTxt);
			totalCostTxt.setVisibility(View.VISIBLE);
			totalCostTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			String subtotalStr = InvoiceUtils.formatCurrency(subtotal1);
			totalCostTxt.setText(subtotalStr);

			// separator
			View separator = new View(this);
			separator.setBackgroundColor(Color.LTGRAY);

			// fill data to row
			v.setTag(items.get(i));
			itemRowLayout.addView(v);
			itemRowLayout.addView(separator, fillParams);

			// Send to edit Product
			final View row = v;
			// Opens the product editor in update mode with the item's fields and the invoice's
			// discount and tax types; it is not started for a result, so the change appears when
			// onResume reloads the items.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LineItem liData = (LineItem) row.getTag();
					Intent intent = new Intent();
					intent.putExtra("FROM_INVOICE", true);
					intent.putExtra("IS_UPDATE", true);
					intent.putExtra("INVOICE_ID", IMAddInvoice.this.getIntent().getIntExtra("INVOICE_ID", -1));
					intent.putExtra("PRODUCT_ID", liData.getId());
					intent.putExtra("PRODUCT_DESC", liData.getDescription());
					intent.putExtra("PRODUCT_QUANTITY", liData.getQuantity());
					intent.putExtra("INVOICE_DISCOUNT_TYPE", discountType);
					intent.putExtra("INVOICE_TAX_TYPE", taxType);
					intent.putExtra("PRODUCT_DISCOUNT", liData.getDiscount());
					intent.putExtra("PRODUCT_TAX", liData.getTax());
					intent.putExtra("PRODUCT_UNIT_COST", liData.getUnitCost());
					intent.putExtra("PRODUCT_IS_TAXABLE", liData.getIsTaxable());
					intent.putExtra("PRODUCT_NOTES", liData.getNotes());
					intent.setClass(IMAddInvoice.this, IMAddProduct.class);
					startActivity(intent);
				}
			});
		}
		this.showSummary();
	}

	/**
	 * Rows are built in index order, and that order matters: discount (1) comes before tax (3)
	 * because tax type 2 uses it, total (4) needs both plus shipping (2), paid (5) needs total,
	 * and balance (6) needs paid. Estimates stop after the total row.
	 */
	private void showSummary() {
		LinearLayout summaryLayout = (LinearLayout) findViewById(R.id.balRowLay);
		summaryLayout.removeAllViews();

		View v = null;
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		int size = isInvoice == 0 ? 5 : 7; // if is Estimate hide amount paid and balance due
		for (int i = 0; i < size; i++) {

			// row layout
			v = LayoutInflater.from(this).inflate(R.layout.improduct_row, null);

			// subtotal
			final TextView lblTxt = (TextView) v.findViewById(R.id.productTxt);
			lblTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			final TextView valTxt = (TextView) v.findViewById(R.id.unitCostTxt);
			valTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			// separator
			View separator = new View(this);
			separator.setBackgroundColor(Color.parseColor("#E0E0E0"));

			// fill data
			switch (i) {
			case 0: {
				v.setBackgroundColor(Color.parseColor("#D3D3D3"));
				lblTxt.setTextColor(Color.BLACK);
				valTxt.setTextColor(Color.BLACK);
				// The label shows the item count with singular or plural wording, or no count when
				// the list is empty.
				String lbl = getString(R.string.subtotal) + " (" + items.size() + " " + getString(R.string.item) + ")";
				if (items.size() == 1) {
					lblTxt.setText(lbl);
				} else if (items.size() > 1) {
					lbl = getString(R.string.subtotal) + " (" + items.size() + " " + getString(R.string.items) + ")";
					lblTxt.setText(lbl);
				} else {
					lblTxt.setText(getString(R.string.subtotal));
				}
				valTxt.setText(InvoiceUtils.formatCurrency(subtotal));
				break;
			}
			case 1: {
				discountAmount = computeDiscount(discountType);
				lblTxt.setText(getString(R.string.discount));
				valTxt.setText(InvoiceUtils.formatCurrency(discountAmount));
				break;
			}
			case 2: {
				// Reloaded on every pass so edits made in the shipping screen show after resume.
				this.shipInfo = loadShipping(this.getIntent().getIntExtra("INVOICE_ID", -1));
				if (this.shipInfo != null) {
					this.shippingCost = this.shipInfo.getAmount();
				}
				lblTxt.setText(getString(R.string.shipping));
				valTxt.setText(InvoiceUtils.formatCurrency(shippingCost));
				break;
			}
			case 3: {
				taxAmount = computeTax(taxType);
				lblTxt.setText(getString(R.string.tax));
				valTxt.setText(InvoiceUtils.formatCurrency(taxAmount));
				break;
			}
			case 4: {
				// Example: subtotal 200, discount 20, tax 9 and shipping 5 give 194 when
				// taxInclusive is 0 and 185 otherwise.
				total = taxInclusive == 0 ? (subtotal - discountAmount + taxAmount) : (subtotal - discountAmount);
				total += shippingCost;
				// For an estimate the total is the last row, so it gets the dark, larger style
				// that the balance row uses for invoices.
				if (isInvoice == 0) {
					v.setBackgroundColor(Color.parseColor("#2A2A2A"));
					lblTxt.setTextColor(Color.WHITE);
					valTxt.setTextColor(Color.WHITE);
					lblTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					valTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
				lblTxt.setText(getString(R.string.total));
				valTxt.setText(InvoiceUtils.formatCurrency(total));
				break;
			}
			case 5: {
				// Reloaded on each pass; amountPaid otherwise comes from loadAmountPaid in the
				// background load.
				paymentInfo = loadPayment(this.getIntent().getIntExtra("INVOICE_ID", -1));
				if (paymentInfo != null && paymentInfo.getFullyPaid() == 1) {
					amountPaid = total; // fully paid
				}
				lblTxt.setText(getString(R.string.paid));
				valTxt.setText(InvoiceUtils.formatCurrency(amountPaid));
				break;
			}
			case 6: {
				v.setBackgroundColor(Color.parseColor("#2A2A2A"));
				lblTxt.setTextColor(Color.WHITE);
				valTxt.setTextColor(Color.WHITE);
				lblTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				valTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				lblTxt.setText(getString(R.string.bal_due));
				// Example: total 194 with 50 paid shows a balance of 144.
				valTxt.setText(InvoiceUtils.formatCurrency(total - amountPaid));
				break;
			}
			}

			// fill data to row
			v.setTag(i);
			summaryLayout.addView(v);
			summaryLayout.addView(separator, fillParams);

			// open activities for discount, tax, shipping, amount paid
			final View row = v;
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch ((Integer) row.getTag()) {
					case 1: {
						Intent intent = new Intent();
						intent.putExtra("INV_DISCOUNT_TYPE", discountType);
						intent.putExtra("INV_DISCOUNT_VAL", discountValue);
						intent.setClass(IMAddInvoice.this, IMDiscountInfo.class);
						// The result comes back under 222, and the next onResume load redraws with
						// the new discount.
						startActivityForResult(intent, 222);
						break;
					}
					case 2: {
						Intent intent = new Intent();
						// When a shipping record exists, the editor opens in update mode with its
						// values; otherwise it gets only the invoice id.
						intent.putExtra("INVOICE_ID", IMAddInvoice.this.getIntent().getIntExtra("INVOICE_ID", -1));
						if (IMAddInvoice.this.shipInfo != null) {
							intent.putExtra("IS_UPDATE", true);
							intent.putExtra("SHIP_ID", IMAddInvoice.this.shipInfo.getId());
							intent.putExtra("SHIP_COST", IMAddInvoice.this.shipInfo.getAmount());
							intent.putExtra("SHIP_DATE", IMAddInvoice.this.shipInfo.getDate());
							intent.putExtra("SHIP_VIA", IMAddInvoice.this.shipInfo.getVia());
							intent.putExtra("SHIP_TRACKING", IMAddInvoice.this.shipInfo.getTracking());
							intent.putExtra("SHIP_FOB", IMAddInvoice.this.shipInfo.getFob());
							intent.putExtra("INV_NO", IMAddInvoice.this.prefix + IMAddInvoice.this.invoiceNo);
						}
						intent.setClass(IMAddInvoice.this, IMShippingInfo.class);
						startActivity(intent);
						break;
					}
					case 3: {
						Intent intent = new Intent();
						intent.putExtra("INV_TAX_TYPE", taxType);
						intent.putExtra("INV_TAX_RATE", taxRate);
						intent.putExtra("INV_TAX_IS_INCLUSIVE", taxInclusive);
						intent.setClass(IMAddInvoice.this, IMTaxInfo.class);
						// The result comes back under 333 and is shown after the onResume reload.
						IMAddInvoice.this.startActivityForResult(intent, 333);
						break;
					}
					case 5: {
						Intent intent = new Intent();
						intent.putExtra("INVOICE_ID", IMAddInvoice.this.getIntent().getIntExtra("INVOICE_ID", -1));
						float balDue;
						if (IMAddInvoice.this.paymentInfo != null) {
							intent.putExtra("PAID_ID", IMAddInvoice.this.paymentInfo.getPaidId());
							intent.putExtra("PAID_IS_FULLY", IMAddInvoice.this.paymentInfo.getFullyPaid());
							intent.putExtra("PAID_DATE", IMAddInvoice.this.paymentInfo.getPaidDate());
							intent.putExtra("PAID_NOTE", IMAddInvoice.this.paymentInfo.getNotes());
							// An existing full payment is edited with its own amount; otherwise
							// the next payment starts from the balance due.
							balDue = IMAddInvoice.this.paymentInfo.getFullyPaid() == 1 ? IMAddInvoice.this.paymentInfo.getPartialAmount() : IMAddInvoice.this.total - IMAddInvoice.this.amountPaid;
						} else {
							// With no payment record, the editor starts from the full balance due.
							balDue = IMAddInvoice.this.total - IMAddInvoice.this.amountPaid;
						}
						intent.putExtra("INVOICE_PAID_BALANCE", balDue);
						intent.setClass(IMAddInvoice.this, IMPaidInfo.class);
						IMAddInvoice.this.startActivity(intent);
						break;
					}
					}
				}
			});
		}
	}

	/**
	 * Builds the HTML from the current fields and totals. If the builder throws
	 * MalformedURLException, html stays empty and is still loaded. The WebView is never added to a
	 * layout; printing starts from PrintPageClient once the page finishes loading.
	 */
	private void printInvoice() {
		// get html
		String html = "";
		try {
			InvoiceHtmlBuilder builder = new InvoiceHtmlBuilder(this, items, this.loadClient(clientId), shipInfo, prefix, invoiceNo, 
					InvoiceUtils.formatDate(this, date, dateFormat), this.getTermsText(terms), 
					InvoiceUtils.formatDate(this, InvoiceUtils.addTermDays(date, terms), dateFormat),
					subtotal, discountAmount, shippingCost, taxType, taxAmount, total, amountPaid, noteField.getText().toString().trim(), isInvoice);
			html = builder.toHtml();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		WebView webView = new WebView(IMAddInvoice.this);
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new PrintPageClient());
		// The null base URL and the inline HTML string mean the page comes entirely from the
		// builder output.
		webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
		previewWebView = webView;
		webView.setVisibility(View.GONE);
	}

	/**
	 * On Android N and later a FileProvider content URI with authority packageName + ".provider"
	 * is used, which must match a provider declared in the manifest; older versions use a file
	 * URI. A NullPointerException leaves the result null.
	 */
	public Uri getFileUri(String packageName, File newFile) {
		Uri imgUri = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				imgUri = FileProvider.getUriForFile(this, packageName + ".provider", newFile);
			} else {
				imgUri = Uri.fromFile(newFile);
			}
		} catch (NullPointerException e) {
		}
		return imgUri;
	}

	/**
	 * 0 and 1 map to localized today/tomorrow strings, and any other value indexes
	 * InvoiceUtils.dueTerms, so term must be a valid index into that array.
	 */
	String getTermsText(int term) {
		String text = InvoiceUtils.dueTerms[9];
		switch (term) {
		case 0:
			text = getString(R.string.today);
			break;
		case 1:
			text = getString(R.string.tomorrow);
			break;
		default:
			text = InvoiceUtils.dueTerms[term];
		}
		return text;
	}

	// ----------------------------------------------------
	// Activity callbacks
	// ----------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are applied only on RESULT_OK. The codes match their launchers: 111 invoice
		// info, 222 discount row, 333 tax row, 1001 client picker. Totals are not recomputed here;
		// the onResume that follows reloads and redraws them.
		switch (requestCode) {
		case 111: {
			if (resultCode == RESULT_OK) {
				// Number, date, PO number and terms come back together, and the views showing them
				// are refreshed at once.
				this.invoiceNo = intent.getIntExtra("INV_NO", 1);
				this.invoiceNoView.setText(this.prefix + this.invoiceNo);
				this.date = intent.getStringExtra("INV_DATE");
				dateView.setText(InvoiceUtils.formatDate(this, date, dateFormat));
				this.poNumber = intent.getStringExtra("INV_PO_NUMBER");
				terms = intent.getIntExtra("INV_TERMS_VAL", 9);
				this.termsView.setText(getString(R.string.due_in) + " " + getTermsText(terms));
			}
			break;
		}
		case 222: {
			if (resultCode == RESULT_OK) {
				discountType = intent.getIntExtra("INV_DISCOUNT_TYPE", 0);
				discountValue = intent.getFloatExtra("INV_DISCOUNT_VAL", 0f);
			}
			break;
		}
		case 333: {
			if (resultCode == RESULT_OK) {
				this.taxType = intent.getIntExtra("INV_TAX_TYPE", 0);
				this.taxRate = intent.getFloatExtra("INV_TAX_RATE", 0.0f);
				taxInclusive = intent.getIntExtra("INV_TAX_INCLUSIVE", 1);
			}
			break;
		}
		case 1001: {
			if (resultCode == RESULT_OK) {
				String clientName = null;
				// The client id is always replaced, but the image is decoded at icon size only for
				// a real id with a non-empty path; a missing file is logged and the old image
				// stays.
				clientId = intent.getIntExtra("CLIENT_ID", -1);
				clientName = intent.getStringExtra("CLIENT_NAME");
				clientNameView.setText(" " + clientName);

				String imagePath = intent.getStringExtra("CLIENT_IMAGE");
				if (clientId != -1 && imagePath != null && !imagePath.equals("")) {
					File imgFile = new File(imagePath);
					Bitmap bitmapOrig;
					try {
						bitmapOrig = InvoiceUtils.decodeSampledBitmap(this, getFileUri(this
								.getPackageName(), imgFile), InvoiceUtils.iconSizeForDensity(this));
						clientImage.setImageBitmap(bitmapOrig);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Does nothing; the dialog closes itself when the negative button is pressed.
	 */
	class DismissClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	// ----------------------------------------------------
	// Activity button handlers
	// ----------------------------------------------------

	class InvoiceInfoClickListener implements View.OnClickListener {
		/**
		 * Sends the current number, date, terms and PO number to the editor; its result is handled
		 * under request code 111.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(IMAddInvoice.this, IMInvoiceInfo.class);
			intent.putExtra("INV_NO", IMAddInvoice.this.invoiceNo);
			intent.putExtra("INV_DATE", IMAddInvoice.this.date);
			intent.putExtra("INV_TERMS_VAL", terms);
			intent.putExtra("INV_PO_NUMBER", IMAddInvoice.this.poNumber);
			intent.putExtra("IS_INVOICE", isInvoice);
			startActivityForResult(intent, 111);
		}
	}

	class PickClientClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Opens the client list with IS_RUN 0; the chosen client returns under request code
			// 1001.
			Intent intent = new Intent(IMAddInvoice.this, IMListPopupActivity.class);
			intent.putExtra("IS_RUN", 0);
			startActivityForResult(intent, 1001);
		}
	}

	class AddItemClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Opens the product editor for a new item under this record's INVOICE_ID, which is -1
			// until a new record is saved, together with the invoice's discount and tax types.
			Intent intent = new Intent();
			intent.putExtra("FROM_INVOICE", true);
			intent.putExtra("INVOICE_ID", IMAddInvoice.this.getIntent().getIntExtra("INVOICE_ID", -1));
			intent.putExtra("INVOICE_DISCOUNT_TYPE", discountType);
			intent.putExtra("INVOICE_TAX_TYPE", taxType);
			intent.setClass(IMAddInvoice.this, IMAddProduct.class);
			startActivity(intent);
		}
	}

	class PrintPageClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Printing starts only here, after the HTML has fully rendered, and the reference is
			// then released.
			super.onPageFinished(view, url);
			printPage(view);
			previewWebView = null;
		}
	}

	/**
	 * Shows a cancelable progress dialog, loads items and the paid amount in the background, then
	 * replaces items and redraws on the UI thread. The String parameters carry nothing: loadData
	 * always returns null and onLoadFinished ignores it.
	 */
	class LoadInvoiceTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog = null;
		/**
		 * The background thread fills this separate list, so items is changed only on the UI
		 * thread.
		 */
		ArrayList<LineItem> loaded = new ArrayList<LineItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(IMAddInvoice.this, "", getString(R.string.loading) + "....", true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... f_url) {
			return this.loadData(f_url);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			this.onLoadProgress(progress);
		}

		/**
		 * Empty hook; no progress is ever published.
		 */
		protected void onLoadProgress(String... progress) {
		}

		@Override
		protected void onPostExecute(String data) {
			this.onLoadFinished(data);
		}

		protected String loadData(String... args) {
			try {
				// Load list of data
				IMAddInvoice.this.loadItems(this.loaded);
				IMAddInvoice.this.loadAmountPaid(IMAddInvoice.this.getIntent().getIntExtra("INVOICE_ID", -1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onLoadFinished(String data) {
			// The dialog may already be closed by the user because it is cancelable, hence the
			// isShowing check.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Clearing before adding all the loaded rows keeps the list from doubling on each
			// resume.
			IMAddInvoice.this.items.clear();
			IMAddInvoice.this.items.addAll(this.loaded);
			IMAddInvoice.this.showItems();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: the database and preferences must be ready before
		// showSummary and loadDefaults read them, and the update block at the end overrides the
		// defaults set above it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imadd_invoice);

		// Look up the AdView as a resource and load a request.
		try {
			// Any ad failure is swallowed so the screen still opens.
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
		} catch (Exception e) {
		}

		database = new InvoiceDatabase(this);
		database.open();
		// Stored in the static InvoiceUtils.prefs, which loadDefaults, getTermsText callers and
		// onBackPressed all read.
		InvoiceUtils.prefs = this.getSharedPreferences("myPref", android.content.Context.MODE_PRIVATE);

		isInvoice = this.getIntent().getIntExtra("IS_INVOICE", 0);
		this.isSent = this.getIntent().getIntExtra("INVOICE_IS_SENT", 0);
		itemRowLayout = (LinearLayout) findViewById(R.id.itemRowLay);
		items = new ArrayList<LineItem>();
		// Draws a summary with zero amounts and an empty item list until LoadInvoiceTask finishes.
		this.showSummary();

		dateView = (TextView) findViewById(R.id.dateTxt);
		noteField = (EditText) this.findViewById(R.id.noteET);
		// Must come after noteField is found, since it writes the default note into it.
		loadDefaults();

		invoiceNoView = (TextView) this.findViewById(R.id.invoiceNoTxt);
		RelativeLayout invoiceInfoLay = (RelativeLayout) this.findViewById(R.id.invoiceInfoLay);
		LinearLayout clientLay = (LinearLayout) this.findViewById(R.id.clientLay);
		termsView = (TextView) this.findViewById(R.id.termsTxt);

		if (isInvoice == 1) {
			if (getIntent().getBooleanExtra("IS_UPDATE", false)) {
				// Updates keep their stored prefix from the intent; new records take the
				// preference, falling back to a string resource.
				prefix = getIntent().getStringExtra("INVOICE_PREFIX");
			} else {
				prefix = InvoiceUtils.prefs.getString("invoice_prefix", getString(R.string.invoice_no));
			}
			// Next number from the counter, replaced at 844 for updates; onBackPressed increments
			// the counter only after inserting a new record.
			invoiceNo = InvoiceUtils.prefs.getInt("inv_auto_inc_no", 1);
		} else {
			if (getIntent().getBooleanExtra("IS_UPDATE", false)) {
				prefix = getIntent().getStringExtra("INVOICE_PREFIX");
			} else {
				prefix = InvoiceUtils.prefs.getString("estimate_prefix", getString(R.string.estimate_no));
			}
			invoiceNo = InvoiceUtils.prefs.getInt("est_auto_inc_no", 1);
			invoiceInfoLay.setBackgroundColor(Color.parseColor("#3399ff"));
			clientLay.setBackgroundColor(Color.parseColor("#3399ff"));
			// Estimates hide terms and use a different header color.
			termsView.setVisibility(View.INVISIBLE);
		}
		invoiceNoView.setText(prefix + invoiceNo);
		termsView.setText(getString(R.string.due_in) + " " + getTermsText(terms));

		// date
		dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
		// New records default to today; updates replace this date below.
		date = InvoiceUtils.todayKey();
		dateView.setText(InvoiceUtils.formatDate(this, date, dateFormat) + "");

		invoiceInfoLay.setOnClickListener(new InvoiceInfoClickListener());

		clientNameView = (TextView) this.findViewById(R.id.clientTxt);
		clientImage = (ImageView) this.findViewById(R.id.clientImg);
		clientLay.setOnClickListener(new PickClientClickListener());

		((TextView) this.findViewById(R.id.addItemBtn)).setOnClickListener(new AddItemClickListener());

		// for update purpose
		if (this.getIntent().getBooleanExtra("IS_UPDATE", false)) {
			// These are the same keys onBackPressed compares against, so any field changed on this
			// screen counts as an edit.
			this.invoiceNo = getIntent().getIntExtra("INVOICE_NO", 1);
			this.poNumber = getIntent().getStringExtra("INVOICE_PO_NUMBER");
			this.date = getIntent().getStringExtra("INVOICE_DATE");
			terms = getIntent().getIntExtra("INVOICE_TERMS", 9);
			clientId = getIntent().getIntExtra("INVOICE_CLIENT_ID", -1);
			discountType = getIntent().getIntExtra("INVOICE_DISCOUNT_TYPE", 0);
			discountValue = getIntent().getFloatExtra("INVOICE_DISCOUNT_VAL", 0f);
			taxType = getIntent().getIntExtra("INVOICE_TAX_TYPE", 0);
			taxRate = getIntent().getFloatExtra("INVOICE_TAX_RATE", 0f);
			taxInclusive = getIntent().getIntExtra("INVOICE_TAX_IS_INCLUSIVE", 1);

			String clientName = getIntent().getStringExtra("INVOICE_CLIENT_NAME");
			clientNameView.setText(clientName);

			// client logo
			String imagePath = getIntent().getStringExtra("INVOICE_CLIENT_IMAGE");
			if (this.clientId != -1 && imagePath != null && !imagePath.equals("")) {
				File imgFile = new File(imagePath);
				Bitmap bitmapOrig;
				try {
					bitmapOrig = InvoiceUtils.decodeSampledBitmap(this, getFileUri(this.getPackageName(), imgFile), InvoiceUtils.iconSizeForDensity(this));
					clientImage.setImageBitmap(bitmapOrig);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			// Views are refreshed because they were filled with the default values earlier in
			// onCreate.
			invoiceNoView.setText(prefix + invoiceNo);
			termsView.setText(getString(R.string.due_in) + " " + getTermsText(terms));
			dateView.setText(InvoiceUtils.formatDate(this, date, dateFormat) + "");
			this.noteField.setText(getIntent().getStringExtra("INVOICE_NOTES"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// For estimates the paid item is relabeled, but onOptionsItemSelected acts on paidBtn only
		// for invoices; the sent label follows isSent.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		if (this.isInvoice == 0) {
			MenuItem menuItem = menu.findItem(R.id.paidBtn);
			menuItem.setTitle(getString(R.string.make_invoice));
		}
		if (isSent == 0) {
			MenuItem menuItem = menu.findItem(R.id.sentBtn);
			menuItem.setTitle(getString(R.string.mark_sent));
		} else {
			MenuItem menuItem = menu.findItem(R.id.sentBtn);
			menuItem.setTitle(getString(R.string.mark_unsent));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Set to null so onResume knows to reopen it.
		if (database != null) {
			database.close();
			database = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// The trimmed note is used both for change detection and for saving.
		String newNote = this.noteField.getText().toString().trim();

		if (getIntent().getBooleanExtra("IS_UPDATE", false)) {
			// Compares each editable field with the value the screen was opened with; date, PO
			// number and note are compared only when non-null, and floats are compared exactly.
			boolean isChanged = invoiceNo != getIntent().getIntExtra("INVOICE_NO", 1)
								|| (date != null && !date.equals(getIntent().getStringExtra("INVOICE_DATE")))
								|| terms != getIntent().getIntExtra("INVOICE_TERMS", 9)
								|| clientId != getIntent().getIntExtra("INVOICE_CLIENT_ID", -1)
								|| (poNumber != null && !poNumber.equals(getIntent().getStringExtra("INVOICE_PO_NUMBER")))
								|| (newNote != null && !newNote.equals(getIntent().getStringExtra("INVOICE_NOTES")))
								|| discountType != getIntent().getIntExtra("INVOICE_DISCOUNT_TYPE", 0)
								|| discountValue != getIntent().getFloatExtra("INVOICE_DISCOUNT_VAL", 0f)
								|| taxType != getIntent().getIntExtra("INVOICE_TAX_TYPE", 0)
								|| taxRate != getIntent().getFloatExtra("INVOICE_TAX_RATE", 0f)
								|| taxInclusive != getIntent().getIntExtra("INVOICE_TAX_IS_INCLUSIVE", 1);
			boolean isUpdate = false;
			if (isChanged) {
				// The due date is derived again from date and terms, so changing either moves it.
				isUpdate = database.updateInvoice(getIntent().getIntExtra("INVOICE_ID", -1), invoiceNo, date, terms,
						InvoiceUtils.addTermDays(date, terms), clientId, poNumber, newNote, discountType, discountValue, taxType, taxRate,
						taxInclusive);
				String alert = getString(R.string.edit_inv);
				if (isInvoice == 0) {
					alert = getString(R.string.edit_est);
				}
				if (isUpdate) {
					Toast.makeText(IMAddInvoice.this, alert + " '" + prefix + invoiceNo + "'", Toast.LENGTH_SHORT).show();
				}
			}

			/* get amount comparators */
			float oldAmountPaid = this.total - this.amountPaid;
			int oldIsFullPaid = 0;
			if (paymentInfo != null) {
				oldIsFullPaid = paymentInfo.getFullyPaid();
			}

			/* update amount */
			if (this.total != getIntent().getFloatExtra("INVOICE_TOTAL", 0f) 
					|| (oldAmountPaid != getIntent().getFloatExtra("INVOICE_BALANCE", 0f))
					|| oldIsFullPaid != getIntent().getIntExtra("INVOICE_IS_FULLY_PAID", 0)) {
				database.updateInvoiceAmount(getIntent().getIntExtra("INVOICE_ID", -1), this.total, 
						oldAmountPaid, oldIsFullPaid);
			}

		} else {
			// create invoice
			float balance = this.total - this.amountPaid;
			// The fully-paid preference is applied only to invoices; estimates are always stored
			// with 0.
			long id = database.insertInvoice(invoiceNo, prefix, date, terms, InvoiceUtils.addTermDays(date, terms), clientId, this.poNumber, newNote,
					discountType, discountValue, taxType, taxRate, taxInclusive, this.total, balance, this.isInvoice, this.isInvoice == 1 ? InvoiceUtils.prefs.getInt("is_fully_paid", 0) : 0);
			// Each new record gets default tax, shipping and payment rows keyed by the new id.
			database.insertDefaultTax((int) id);
			database.insertDefaultShipping((int) id);
			database.insertDefaultPayment((int) id);
			// A sent mark set before this first save had no record to go to.
			database.updateSentStatus((int) id, this.isSent);
			// The counter for the matching type is raised by one and committed synchronously, so
			// the next new record gets the next number.
			SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
			if (this.isInvoice == 1) {
				editor.putInt("inv_auto_inc_no", InvoiceUtils.prefs.getInt("inv_auto_inc_no", 1) + 1);
			} else {
				editor.putInt("est_auto_inc_no", InvoiceUtils.prefs.getInt("est_auto_inc_no", 1) + 1);
			}
			editor.commit();
			String alert = getString(R.string.add_inv);
			if (isInvoice == 0) {
				alert = getString(R.string.add_est);
			}

			// The success toast is shown only when the returned id is not -1.
			if (id != -1) {
				Toast.makeText(IMAddInvoice.this, alert + " '" + prefix + invoiceNo + "'", Toast.LENGTH_SHORT).show();
			}

			// Mark fully paid; an estimate is not paid
			if (this.isInvoice == 1 && InvoiceUtils.prefs.getInt("is_fully_paid", 0) == 1) {
				// Records a full payment of the current total dated today.
				database.updatePayment((int) id, 1, this.total, InvoiceUtils.todayKey(), "");
			}
		}
		// Always reached, so Back both saves and closes.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent;

		switch (item.getItemId()) {
		case R.id.paidBtn: {
			// Uses the same balance rule as summary row 5: an existing full payment is edited with
			// its own amount, otherwise the editor starts from total minus paid.
			if (this.isInvoice != 0) {
				intent = new Intent();
				intent.putExtra("INVOICE_ID", this.getIntent().getIntExtra("INVOICE_ID", -1));
				float balDue;
				if (IMAddInvoice.this.paymentInfo != null) {
					intent.putExtra("PAID_ID", IMAddInvoice.this.paymentInfo.getPaidId());
					intent.putExtra("PAID_IS_FULLY", IMAddInvoice.this.paymentInfo.getFullyPaid());
					intent.putExtra("PAID_DATE", IMAddInvoice.this.paymentInfo.getPaidDate());
					intent.putExtra("PAID_NOTE", IMAddInvoice.this.paymentInfo.getNotes());
					balDue = IMAddInvoice.this.paymentInfo.getFullyPaid() == 1 ? IMAddInvoice.this.paymentInfo.getPartialAmount() : IMAddInvoice.this.total - IMAddInvoice.this.amountPaid;
				} else {
					balDue = IMAddInvoice.this.total - IMAddInvoice.this.amountPaid;
				}
				intent.putExtra("INVOICE_PAID_BALANCE", balDue);
				intent.setClass(this, IMPaidInfo.class);
				this.startActivity(intent);
			}
			break;
		}
		case R.id.sentBtn: {
			if (this.isSent == 0) {
				this.isSent = 1;
			} else {
				this.isSent = 0;
			}
			// invalidateOptionsMenu reruns onCreateOptionsMenu so the label follows the new state.
			database.updateSentStatus(this.getIntent().getIntExtra("INVOICE_ID", -1), this.isSent);
			// reload menu
			invalidateOptionsMenu();
			break;
		}
		case R.id.shareBtn: {
			intent = new Intent();
			// Each preview launch differs only in this mode code: 1 share, 2 preview, 0 email, 3
			// open in.
			intent.putExtra("IS_EMAIL_SHARE_PREVIEW_OPEN", 1);
			intent.putExtra("FROM_INVOICE", true);
			launchPreview(intent);
			break;
		}
		case R.id.previewBtn: {
			intent = new Intent();
			intent.putExtra("IS_EMAIL_SHARE_PREVIEW_OPEN", 2);
			launchPreview(intent);
			break;
		}
		case R.id.emailBtn: {
			intent = new Intent();
			intent.putExtra("IS_EMAIL_SHARE_PREVIEW_OPEN", 0);
			intent.putExtra("FROM_INVOICE", true);
			launchPreview(intent);
			break;
		}
		case R.id.openInBtn: {
			intent = new Intent();
			intent.putExtra("IS_EMAIL_SHARE_PREVIEW_OPEN", 3);
			intent.putExtra("FROM_INVOICE", true);
			launchPreview(intent);
			break;
		}
		case R.id.printBtn: {
			// The print dialog appears once the hidden page loads.
			printInvoice();
			break;
		}
		case R.id.deleteBtn: {
			// A new record has no INVOICE_ID extra, so -1 is passed.
			confirmDelete(this.getIntent().getIntExtra("INVOICE_ID", -1));
			break;
		}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopens the database if it was closed.
		if (database == null) {
			database = new InvoiceDatabase(this);
			database.open();
		}
		// Load and show if something new was
		// added
		LoadInvoiceTask loadData = new LoadInvoiceTask();
		loadData.execute(new String[] { "" });
	}
}
