/*
 * Wraps one SQLiteOpenHelper and a lazily reopened SQLiteDatabase behind typed methods for each
 * table; callers pass plain values and get Cursors back, which they must close. The child tables
 * (items, shipping, payments, tax and attachments) point at an invoice through their *_inv_ref_id
 * column, with no declared foreign keys. For that reason deleteInvoice and deleteClient clear the
 * related rows themselves. Each payment insert, update or delete calls settle, which recomputes
 * the parent invoice's balance and fully-paid flag from its payment rows. Internal lookups such as
 * hasRow and settle close their own cursors.
 */
package droid.apps.invoice.invoicemaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store in the file invoice.db: invoices and estimates, their items, shipping,
 * payments and tax, the products, the clients and a copy of the settings. Backup and restore copy
 * that one file, so it keeps no write-ahead log. Dates are yyyyMMdd text. Rows that the editor
 * stores before a new invoice is first saved carry invoice id -1 until insertInvoice takes them.
 * Every query opens the database again if it was closed.
 */
public class InvoiceDatabase {

	/**
	 * The helper opens this one file, and backup and restore copy it as a whole.
	 */
	static final String DB_NAME = "invoice.db";

	/**
	 * These are the settings column names in the exact order of the values array in
	 * insertSettings, so a new setting must be added at the same position in both places.
	 */
	static final String[] SETTINGS = { "IS_FIRST_TIME", "IS_PASSWORD_SETUP", "PASSCODE",
			"NumberOfBackupToKeep", "SEC_Q", "SEC_A", "INV_TYPE_VAL", "INV_GROUP_BY_VAL",
			"EST_TYPE_VAL", "EST_GROUP_BY_VAL", "inv_auto_inc_no", "est_auto_inc_no",
			"invoice_prefix", "estimate_prefix", "tax_type", "tax_rate", "tax_is_inclusive", "terms",
			"is_show_client_photo", "is_fully_paid", "email_msg", "email_cc", "email_bcc",
			"invoice_note", "estimate_note", "DateFormat", "CurrencyIndex", "CustomCurrencySymbol",
			"firstDayOfWeek", "FiscalMonth", "BUSINESS_NAME", "BUSINESS_REGIS_NO",
			"BUSINESS_ADDRESS_1", "BUSINESS_ADDRESS_2", "BUSINESS_ADDRESS_3", "BUSINESS_PHONE",
			"BUSINESS_MOBILE", "BUSINESS_FAX", "BUSINESS_EMAIL", "BUSINESS_WEBSITE",
			"BUSINESS_PAYPAL", "BUSINESS_CHECK", "BUSINESS_BANK_TRANSFER", "BUSINESS_OTHER" };

	/**
	 * Same order as the parameters of addClient and updateClient; client pairs the two by index.
	 */
	static final String[] CLIENT = { "client_name", "client_img", "client_address_1",
			"client_address_2", "client_address_3", "client_ship_name", "client_ship_address_1",
			"client_ship_address_2", "client_ship_address_3", "client_phone", "client_mob",
			"client_fax", "client_email", "client_web" };

	/**
	 * Builds the whole schema on first creation; the version is fixed at 1.
	 */
	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, 1);
			// Turned off both here and in onConfigure, so a connection opened by either path uses
			// SQLite's rollback journal.
			setWriteAheadLoggingEnabled(false);
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			db.disableWriteAheadLogging();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every optional client column defaults to empty text, and the name is the only
			// required field.
			db.execSQL("CREATE TABLE clients (client_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " client_name TEXT NOT NULL, client_img TEXT DEFAULT '',"
					+ " client_address_1 TEXT DEFAULT '', client_address_2 TEXT DEFAULT '',"
					+ " client_address_3 TEXT DEFAULT '', client_ship_name TEXT DEFAULT '',"
					+ " client_ship_address_1 TEXT DEFAULT '', client_ship_address_2 TEXT DEFAULT '',"
					+ " client_ship_address_3 TEXT DEFAULT '', client_phone TEXT DEFAULT '',"
					+ " client_mob TEXT DEFAULT '', client_fax TEXT DEFAULT '',"
					+ " client_email TEXT DEFAULT '', client_web TEXT DEFAULT '')");
			db.execSQL("CREATE TABLE products (pro_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " pro_desc TEXT NOT NULL, pro_unit_cost REAL NOT NULL DEFAULT 0,"
					+ " pro_is_tax INTEGER NOT NULL DEFAULT 0, pro_notes TEXT DEFAULT '')");
			// An inv_client_id of -1 means no client; the LEFT JOINs below then return a null
			// client_name for that invoice.
			db.execSQL("CREATE TABLE invoices (inv_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " inv_no INTEGER NOT NULL DEFAULT 1, inv_prefix TEXT DEFAULT '',"
					+ " inv_date TEXT NOT NULL, inv_terms INTEGER NOT NULL DEFAULT 9,"
					+ " inv_due_date TEXT NOT NULL, inv_client_id INTEGER NOT NULL DEFAULT -1,"
					+ " inv_po_number TEXT DEFAULT '', inv_note TEXT DEFAULT '',"
					+ " inv_discount_type INTEGER NOT NULL DEFAULT 0, inv_discount_val REAL NOT NULL DEFAULT 0,"
					+ " inv_tax_type INTEGER NOT NULL DEFAULT 0, inv_tax_rate REAL NOT NULL DEFAULT 0,"
					+ " inv_tax_is_inclusive INTEGER NOT NULL DEFAULT 1, inv_total REAL NOT NULL DEFAULT 0,"
					+ " inv_balance REAL NOT NULL DEFAULT 0, inv_is_invoice INTEGER NOT NULL DEFAULT 1,"
					+ " inv_is_fully_paid INTEGER NOT NULL DEFAULT 0, inv_is_sent INTEGER NOT NULL DEFAULT 0,"
					+ " inv_is_closed INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE items (item_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " item_inv_ref_id INTEGER NOT NULL, item_desc TEXT NOT NULL,"
					+ " item_unit_cost REAL NOT NULL DEFAULT 0, item_is_tax INTEGER NOT NULL DEFAULT 0,"
					+ " item_notes TEXT DEFAULT '', item_quan REAL NOT NULL DEFAULT 1,"
					+ " item_discount REAL NOT NULL DEFAULT 0, item_tax REAL NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE shipping (ship_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " ship_inv_ref_id INTEGER NOT NULL, ship_date TEXT,"
					+ " ship_amount REAL NOT NULL DEFAULT 0, ship_via TEXT DEFAULT '',"
					+ " ship_tracking TEXT DEFAULT '', ship_fob TEXT DEFAULT '')");
			// paid_date has no default, so a row inserted without a date keeps it null; the
			// placeholder payment relies on this.
			db.execSQL("CREATE TABLE payments (paid_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " paid_inv_ref_id INTEGER NOT NULL, paid_date TEXT,"
					+ " paid_partial_amt REAL NOT NULL DEFAULT 0, paid_is_fully INTEGER NOT NULL DEFAULT 0,"
					+ " paid_notes TEXT DEFAULT '')");
			db.execSQL("CREATE TABLE tax (tax_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " tax_inv_ref_id INTEGER NOT NULL, tax_type INTEGER NOT NULL DEFAULT 0,"
					+ " tax_rate REAL NOT NULL DEFAULT 0, tax_is_inclusive INTEGER NOT NULL DEFAULT 1)");
			db.execSQL("CREATE TABLE attachments (att_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " att_inv_ref_id INTEGER NOT NULL, att_path TEXT NOT NULL, att_name TEXT DEFAULT '')");
			// The settings columns are declared without a type, so each value keeps the type
			// insertSettings puts in: integer, real or text.
			StringBuilder settings = new StringBuilder("CREATE TABLE settings (id INTEGER PRIMARY KEY");
			for (String column : SETTINGS) {
				settings.append(", ").append(column);
			}
			db.execSQL(settings.append(")").toString());
		}

		/**
		 * Not reached while the version passed to the helper stays 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Helper helper;
	/**
	 * A cached handle; db() replaces it whenever it is null or closed, so any call after close()
	 * reopens the database.
	 */
	private SQLiteDatabase db;

	public InvoiceDatabase(Context context) {
		helper = new Helper(context.getApplicationContext());
	}

	private SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		return db;
	}

	public InvoiceDatabase open() {
		db();
		return this;
	}

	/**
	 * helper.close also closes the cached handle; nulling db makes the next db() call ask the
	 * helper again.
	 */
	public void close() {
		helper.close();
		db = null;
	}

	/**
	 * Turns every bound value into its string form, because rawQuery and the where-args accept
	 * only strings. For example, 3 becomes "3". SQLite still matches integer columns because it
	 * applies the column's affinity to the bound text.
	 */
	private static String[] args(Object... values) {
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = String.valueOf(values[i]);
		}
		return out;
	}

	/**
	 * Every raw query goes through db(), so it works even after close().
	 */
	private Cursor query(String sql, Object... values) {
		return db().rawQuery(sql, args(values));
	}

	/**
	 * Maps null to an empty string, so the text columns that default to '' get '' instead of null
	 * from these setters.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	// ---- invoices and estimates ----

	public long insertInvoice(int invNo, String prefix, String date, int terms, String dueDate,
			int clientId, String poNumber, String note, int discountType, float discountVal,
			int taxType, float taxRate, int taxIsInclusive, float total, float balance,
			int isInvoice, int isFullyPaid) {
		ContentValues cv = header(invNo, date, terms, dueDate, clientId, poNumber, note,
				discountType, discountVal, taxType, taxRate, taxIsInclusive);
		cv.put("inv_prefix", text(prefix));
		cv.put("inv_total", total);
		cv.put("inv_balance", balance);
		cv.put("inv_is_invoice", isInvoice);
		cv.put("inv_is_fully_paid", isFullyPaid);
		// insert returns -1 on failure, and then the rows still marked -1 are left as they are.
		long id = db().insert("invoices", null, cv);
		if (id != -1) {
			// Each entry pairs a table with its column prefix. For example, "payments:paid" builds
			// UPDATE payments SET paid_inv_ref_id=? WHERE paid_inv_ref_id=-1, which moves every
			// row stored before the first save to the new id.
			for (String table : new String[] { "items:item", "shipping:ship", "payments:paid",
					"tax:tax", "attachments:att" }) {
				String[] t = table.split(":");
				db().execSQL("UPDATE " + t[0] + " SET " + t[1] + "_inv_ref_id=? WHERE " + t[1]
						+ "_inv_ref_id=-1", args(id));
			}
			// Only when payments were moved is the balance recomputed from them; it then replaces
			// the balance argument just written.
			if (hasRow("payments", "paid_inv_ref_id", (int) id)) {
				settle((int) id);
			}
		}
		return id;
	}

	/**
	 * Shared by insert and update, so updateInvoice never changes the prefix, total, balance, type
	 * or paid flag.
	 */
	private static ContentValues header(int invNo, String date, int terms, String dueDate,
			int clientId, String poNumber, String note, int discountType, float discountVal,
			int taxType, float taxRate, int taxIsInclusive) {
		ContentValues cv = new ContentValues();
		cv.put("inv_no", invNo);
		cv.put("inv_date", date);
		cv.put("inv_terms", terms);
		cv.put("inv_due_date", dueDate);
		cv.put("inv_client_id", clientId);
		cv.put("inv_po_number", text(poNumber));
		cv.put("inv_note", text(note));
		cv.put("inv_discount_type", discountType);
		cv.put("inv_discount_val", discountVal);
		cv.put("inv_tax_type", taxType);
		cv.put("inv_tax_rate", taxRate);
		cv.put("inv_tax_is_inclusive", taxIsInclusive);
		return cv;
	}

	public boolean updateInvoice(int invId, int invNo, String date, int terms, String dueDate,
			int clientId, String poNumber, String note, int discountType, float discountVal,
			int taxType, float taxRate, int taxIsInclusive) {
		// Returns true only if a row with that id was changed.
		return db().update("invoices", header(invNo, date, terms, dueDate, clientId, poNumber,
				note, discountType, discountVal, taxType, taxRate, taxIsInclusive), "inv_id=?",
				args(invId)) > 0;
	}

	/**
	 * Writes the figures as given without reading the payments; the next payment change runs
	 * settle, which overwrites balance and flag.
	 */
	public void updateInvoiceAmount(int invId, float total, float balance, int isFullyPaid) {
		ContentValues cv = new ContentValues();
		cv.put("inv_total", total);
		cv.put("inv_balance", balance);
		cv.put("inv_is_fully_paid", isFullyPaid);
		db().update("invoices", cv, "inv_id=?", args(invId));
	}

	/**
	 * Removes the invoice and then its rows in each child table; the client row is untouched.
	 */
	public void deleteInvoice(int invId) {
		String[] id = args(invId);
		db().delete("invoices", "inv_id=?", id);
		db().delete("items", "item_inv_ref_id=?", id);
		db().delete("shipping", "ship_inv_ref_id=?", id);
		db().delete("payments", "paid_inv_ref_id=?", id);
		db().delete("tax", "tax_inv_ref_id=?", id);
		db().delete("attachments", "att_inv_ref_id=?", id);
	}

	private void setFlag(int invId, String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		db().update("invoices", cv, "inv_id=?", args(invId));
	}

	public void updateSentStatus(int invId, int isSent) {
		setFlag(invId, "inv_is_sent", isSent);
	}

	public void setEstimateClosed(int invId, int isClosed) {
		setFlag(invId, "inv_is_closed", isClosed);
	}

	/**
	 * Invoices (isInvoice 1) or estimates (0) with their client's name and photo. A null dateKey
	 * takes every row; otherwise the due date, or the created date when byCreatedDate, must equal
	 * it. Rows of one group come together: invoices by due date, created date or client (groupBy
	 * 0, 1, 2), estimates by created date or client (0, 1).
	 */
	public Cursor queryInvoices(String dateKey, int groupBy, int isInvoice, boolean byCreatedDate) {
		// The LEFT JOIN keeps invoices whose client is -1 or was deleted, with a null name and
		// image.
		String sql = "SELECT i.*, c.client_name, c.client_img FROM invoices i"
				+ " LEFT JOIN clients c ON c.client_id=i.inv_client_id WHERE i.inv_is_invoice=?";
		// The chosen order is the group key, and ties fall back to the newest inv_id. For example,
		// invoices with groupBy 2 sort by client name ignoring case, then by inv_id descending.
		String order = isInvoice == 1
				? (groupBy == 0 ? "i.inv_due_date DESC" : groupBy == 1 ? "i.inv_date DESC" : "c.client_name COLLATE NOCASE")
				: (groupBy == 0 ? "i.inv_date DESC" : "c.client_name COLLATE NOCASE");
		if (dateKey == null) {
			return query(sql + " ORDER BY " + order + ", i.inv_id DESC", isInvoice);
		}
		// Only one of the two dates is filtered, and byCreatedDate has no effect when dateKey is
		// null.
		return query(sql + (byCreatedDate ? " AND i.inv_date=?" : " AND i.inv_due_date=?")
				+ " ORDER BY " + order + ", i.inv_id DESC", isInvoice, dateKey);
	}

	public void copyInvoiceItems(int fromInvId, int toInvId) {
		// Inserting in item_id order gives the copies ascending ids in the same sequence, so
		// getItems lists them in the source order.
		db().execSQL("INSERT INTO items (item_inv_ref_id, item_desc, item_unit_cost, item_is_tax,"
				+ " item_notes, item_quan, item_discount, item_tax) SELECT ?, item_desc,"
				+ " item_unit_cost, item_is_tax, item_notes, item_quan, item_discount, item_tax"
				+ " FROM items WHERE item_inv_ref_id=? ORDER BY item_id", args(toInvId, fromInvId));
	}

	public void copyInvoiceAttachments(int fromInvId, int toInvId) {
		db().execSQL("INSERT INTO attachments (att_inv_ref_id, att_path, att_name) SELECT ?,"
				+ " att_path, att_name FROM attachments WHERE att_inv_ref_id=?",
				args(toInvId, fromInvId));
	}

	/** Copies the shipping, tax and payment rows; a copy with no payment row gets a placeholder. */
	public void copyInvoiceDetails(int fromInvId, int toInvId) {
		// Each copy keeps its values and only swaps the invoice reference to toInvId.
		db().execSQL("INSERT INTO shipping (ship_inv_ref_id, ship_date, ship_amount, ship_via,"
				+ " ship_tracking, ship_fob) SELECT ?, ship_date, ship_amount, ship_via,"
				+ " ship_tracking, ship_fob FROM shipping WHERE ship_inv_ref_id=?",
				args(toInvId, fromInvId));
		db().execSQL("INSERT INTO tax (tax_inv_ref_id, tax_type, tax_rate, tax_is_inclusive)"
				+ " SELECT ?, tax_type, tax_rate, tax_is_inclusive FROM tax WHERE tax_inv_ref_id=?",
				args(toInvId, fromInvId));
		db().execSQL("INSERT INTO payments (paid_inv_ref_id, paid_date, paid_partial_amt, paid_is_fully,"
				+ " paid_notes) SELECT ?, paid_date, paid_partial_amt, paid_is_fully, paid_notes"
				+ " FROM payments WHERE paid_inv_ref_id=? ORDER BY paid_id", args(toInvId, fromInvId));
		// This must run after the payment copy; run first, it would leave a dateless extra row
		// beside the copied payments.
		insertDefaultPayment(toInvId);
	}

	private boolean hasRow(String table, String refColumn, int invId) {
		// SELECT 1 returns one row per match, and only whether the count is above zero matters.
		Cursor c = query("SELECT 1 FROM " + table + " WHERE " + refColumn + "=?", invId);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	public void insertDefaultTax(int invId) {
		if (!hasRow("tax", "tax_inv_ref_id", invId)) {
			// Copies the invoice's own tax type, rate and inclusive flag into a single tax row. If
			// the invoice row is missing, the SELECT finds nothing and no tax row is added.
			db().execSQL("INSERT INTO tax (tax_inv_ref_id, tax_type, tax_rate, tax_is_inclusive)"
					+ " SELECT inv_id, inv_tax_type, inv_tax_rate, inv_tax_is_inclusive FROM invoices"
					+ " WHERE inv_id=?", args(invId));
		}
	}

	public void insertDefaultShipping(int invId) {
		if (!hasRow("shipping", "ship_inv_ref_id", invId)) {
			// The default shipping row has a zero amount, a null date and empty text fields, and
			// is added at most once per invoice.
			insertShipping(invId, 0f, null, "", "", "");
		}
	}

	public void insertDefaultPayment(int invId) {
		if (!hasRow("payments", "paid_inv_ref_id", invId)) {
			// The placeholder sets only the invoice id, so paid_date stays null and the amount
			// stays 0. getPayment therefore hides it, and the sums are unchanged.
			ContentValues cv = new ContentValues();
			cv.put("paid_inv_ref_id", invId);
			db().insert("payments", null, cv);
		}
	}

	// ---- line items ----

	public Cursor getItems(int invId) {
		// Ordering by item_id lists items in the order they were added.
		return query("SELECT * FROM items WHERE item_inv_ref_id=? ORDER BY item_id", invId);
	}

	private static ContentValues item(int invId, String desc, float unitCost, int isTaxable,
			String notes, float quantity, float discount, float taxRate) {
		ContentValues cv = new ContentValues();
		cv.put("item_inv_ref_id", invId);
		cv.put("item_desc", desc);
		cv.put("item_unit_cost", unitCost);
		cv.put("item_is_tax", isTaxable);
		cv.put("item_notes", text(notes));
		cv.put("item_quan", quantity);
		cv.put("item_discount", discount);
		cv.put("item_tax", taxRate);
		return cv;
	}

	public long addInvoiceItem(int invId, String desc, float unitCost, int isTaxable, String notes,
			float quantity, float discount, float taxRate) {
		return db().insert("items", null,
				item(invId, desc, unitCost, isTaxable, notes, quantity, discount, taxRate));
	}

	public boolean updateInvoiceItem(int invId, int itemId, String desc, float unitCost,
			int isTaxable, String notes, float quantity, float discount, float taxRate) {
		// Rewrites every column including item_inv_ref_id, so passing a different invId moves the
		// item to that invoice.
		return db().update("items",
				item(invId, desc, unitCost, isTaxable, notes, quantity, discount, taxRate),
				"item_id=?", args(itemId)) > 0;
	}

	public void deleteInvoiceItem(int itemId) {
		db().delete("items", "item_id=?", args(itemId));
	}

	// ---- products ----

	private static ContentValues product(String desc, float unitCost, int isTaxable, String notes) {
		ContentValues cv = new ContentValues();
		cv.put("pro_desc", desc);
		cv.put("pro_unit_cost", unitCost);
		cv.put("pro_is_tax", isTaxable);
		cv.put("pro_notes", text(notes));
		return cv;
	}

	public long addProduct(String desc, float unitCost, int isTaxable, String notes) {
		return db().insert("products", null, product(desc, unitCost, isTaxable, notes));
	}

	public boolean updateProduct(int proId, String desc, float unitCost, int isTaxable, String notes) {
		return db().update("products", product(desc, unitCost, isTaxable, notes), "pro_id=?",
				args(proId)) > 0;
	}

	public void deleteProduct(int proId) {
		db().delete("products", "pro_id=?", args(proId));
	}

	/** Rows whose name holds search, by name; limit rows from offset, or all of them for offset -1. */
	private Cursor page(String table, String nameColumn, String search, int limit, int offset) {
		// The table and column names are built into the SQL; only the search text and the paging
		// values are bound.
		String sql = "SELECT * FROM " + table + " WHERE " + nameColumn + " LIKE ? ORDER BY "
				+ nameColumn + " COLLATE NOCASE";
		// A null search becomes "%%", which matches every non-null name. For example, "ab" becomes
		// "%ab%", and SQLite's LIKE ignores ASCII case, so "Fab Ltd" matches.
		String like = "%" + text(search) + "%";
		if (offset == -1) {
			return query(sql, like);
		}
		// Any offset other than -1 pages the results; for example, limit 20 with offset 40 returns
		// the third page of twenty.
		return query(sql + " LIMIT ? OFFSET ?", like, limit, offset);
	}

	public Cursor getProducts(String search, int limit, int offset) {
		return page("products", "pro_desc", search, limit, offset);
	}

	// ---- clients ----

	public Cursor getClients(String search, int limit, int offset) {
		return page("clients", "client_name", search, limit, offset);
	}

	public Cursor getClient(int clientId) {
		return query("SELECT * FROM clients WHERE client_id=?", clientId);
	}

	private static ContentValues client(String... values) {
		ContentValues cv = new ContentValues();
		// values must follow CLIENT order and hold at least CLIENT.length entries; text turns each
		// null into an empty string.
		for (int i = 0; i < CLIENT.length; i++) {
			cv.put(CLIENT[i], text(values[i]));
		}
		return cv;
	}

	public long addClient(String name, String image, String address1, String address2,
			String address3, String shipName, String shipAddress1, String shipAddress2,
			String shipAddress3, String phone, String mobile, String fax, String email, String web) {
		// Returns the new client_id, or -1 if the insert fails.
		return db().insert("clients", null, client(name, image, address1, address2, address3,
				shipName, shipAddress1, shipAddress2, shipAddress3, phone, mobile, fax, email, web));
	}

	public boolean updateClient(int clientId, String name, String image, String address1,
			String address2, String address3, String shipName, String shipAddress1,
			String shipAddress2, String shipAddress3, String phone, String mobile, String fax,
			String email, String web) {
		return db().update("clients", client(name, image, address1, address2, address3, shipName,
				shipAddress1, shipAddress2, shipAddress3, phone, mobile, fax, email, web),
				"client_id=?", args(clientId)) > 0;
	}

	/** Deletes the client; its invoices keep their figures and have no client afterwards. */
	public void deleteClient(int clientId) {
		db().delete("clients", "client_id=?", args(clientId));
		// -1 is the same no-client value the invoices table uses by default, so these invoices
		// show no name in the joined lists.
		db().execSQL("UPDATE invoices SET inv_client_id=-1 WHERE inv_client_id=?", args(clientId));
	}

	// ---- shipping ----

	public Cursor getShipping(int invId) {
		return query("SELECT * FROM shipping WHERE ship_inv_ref_id=? ORDER BY ship_id", invId);
	}

	private static ContentValues shipping(int invId, float amount, String date, String via,
			String tracking, String fob) {
		ContentValues cv = new ContentValues();
		cv.put("ship_inv_ref_id", invId);
		cv.put("ship_amount", amount);
		// The date is stored as given, so null stays null instead of becoming empty text.
		cv.put("ship_date", date);
		cv.put("ship_via", text(via));
		cv.put("ship_tracking", text(tracking));
		cv.put("ship_fob", text(fob));
		return cv;
	}

	public long insertShipping(int invId, float amount, String date, String via, String tracking,
			String fob) {
		return db().insert("shipping", null, shipping(invId, amount, date, via, tracking, fob));
	}

	public boolean updateShipping(int shipId, int invId, float amount, String date, String via,
			String tracking, String fob) {
		return db().update("shipping", shipping(invId, amount, date, via, tracking, fob),
				"ship_id=?", args(shipId)) > 0;
	}

	// ---- payments; the row with no date is a new invoice's placeholder, not a payment ----

	public Cursor getPaidAmount(int invId) {
		// IFNULL turns the sum over no rows into 0, so this cursor always has exactly one row; the
		// placeholder adds 0.
		return query("SELECT IFNULL(SUM(paid_partial_amt), 0) FROM payments WHERE paid_inv_ref_id=?",
				invId);
	}

	public Cursor getPayment(int invId) {
		// Excludes the dateless placeholder and lists payments in the order they were entered.
		return query("SELECT * FROM payments WHERE paid_inv_ref_id=? AND paid_date IS NOT NULL"
				+ " ORDER BY paid_id", invId);
	}

	private static ContentValues payment(int isFully, float amount, String date, String note) {
		ContentValues cv = new ContentValues();
		cv.put("paid_is_fully", isFully);
		cv.put("paid_partial_amt", amount);
		cv.put("paid_date", date);
		cv.put("paid_notes", text(note));
		return cv;
	}

	/**
	 * Sets the invoice's balance to its total less its payments, and marks it fully paid when a
	 * payment says so or the payments reach the total.
	 */
	private void settle(int invId) {
		// One query reads the total, the sum of all payment amounts, and the number of dated
		// payments flagged fully paid.
		Cursor c = query("SELECT inv_total, (SELECT IFNULL(SUM(paid_partial_amt), 0) FROM payments"
				+ " WHERE paid_inv_ref_id=inv_id), (SELECT COUNT(*) FROM payments WHERE"
				+ " paid_inv_ref_id=inv_id AND paid_is_fully=1 AND paid_date IS NOT NULL)"
				+ " FROM invoices WHERE inv_id=?", invId);
		// If no invoice has that id, nothing changes; this covers payments whose invoice id is
		// still -1.
		if (c.moveToFirst()) {
			double total = c.getDouble(0);
			double paid = c.getDouble(1);
			// Half a cent of tolerance absorbs float rounding. For example, a total of 100 with
			// payments of 60.00 and 39.996 sums to 99.996, which is at least 99.995, so the
			// invoice counts as paid. A total of 0 or less becomes fully paid only through an
			// explicit flag.
			boolean fully = c.getInt(2) > 0 || (total > 0 && paid >= total - 0.005);
			ContentValues cv = new ContentValues();
			// Fully paid forces the balance to 0, so an overpayment on a positive total never
			// shows as a negative balance. Otherwise the balance is total minus paid; for example,
			// 200 minus 50 gives 150 with the flag at 0.
			cv.put("inv_balance", fully ? 0 : total - paid);
			cv.put("inv_is_fully_paid", fully ? 1 : 0);
			db().update("invoices", cv, "inv_id=?", args(invId));
		}
		c.close();
	}

	public long insertPaid(int invId, int isFully, float amount, String date, String note) {
		ContentValues cv = payment(isFully, amount, date, note);
		cv.put("paid_inv_ref_id", invId);
		long id = db().insert("payments", null, cv);
		// Settles right after the insert so the balance and flag match the new payment.
		settle(invId);
		return id;
	}

	public boolean updatePaid(int paidId, int isFully, float amount, String date, String note) {
		boolean done = db().update("payments", payment(isFully, amount, date, note), "paid_id=?",
				args(paidId)) > 0;
		// settleFor finds the invoice from the payment row, because this method receives only the
		// payment id.
		settleFor(paidId);
		return done;
	}

	private void settleFor(int paidId) {
		Cursor c = query("SELECT paid_inv_ref_id FROM payments WHERE paid_id=?", paidId);
		if (c.moveToFirst()) {
			settle(c.getInt(0));
		}
		c.close();
	}

	/** Records a payment by invoice id: fills the placeholder or the latest payment, or adds one. */
	public boolean updatePayment(int invId, int isFully, float amount, String date, String note) {
		// Newest first, so the row overwritten is the placeholder when it is the only row, and
		// otherwise the latest payment.
		Cursor c = query("SELECT paid_id FROM payments WHERE paid_inv_ref_id=? ORDER BY paid_id DESC",
				invId);
		boolean found = c.moveToFirst();
		int paidId = found ? c.getInt(0) : -1;
		c.close();
		// With no payment row at all, a new payment is inserted and settled, and the result is
		// then true.
		if (!found) {
			insertPaid(invId, isFully, amount, date, note);
			return true;
		}
		return updatePaid(paidId, isFully, amount, date, note);
	}

	public void deletePaid(int paidId) {
		Cursor c = query("SELECT paid_inv_ref_id FROM payments WHERE paid_id=?", paidId);
		// The invoice id is read before the delete because the row holding it is about to go. An
		// unknown paidId gives -1, which settle matches to no invoice.
		int invId = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db().delete("payments", "paid_id=?", args(paidId));
		settle(invId);
	}

	public boolean checkFullyPaid(int invId) {
		// Settles first, so the flag read back reflects the current payments rather than an
		// earlier stored value.
		settle(invId);
		Cursor c = query("SELECT inv_is_fully_paid FROM invoices WHERE inv_id=?", invId);
		boolean fully = c.moveToFirst() && c.getInt(0) == 1;
		c.close();
		return fully;
	}

	// ---- dashboard: invoices only; a payment has a date ----

	/** Count, largest and sum of the balances of the invoices not fully paid. */
	public Cursor getOutstandingStats() {
		// IFNULL keeps MAX and SUM at 0 when no invoice is unpaid, and COUNT is then 0.
		return query("SELECT COUNT(inv_id), IFNULL(MAX(inv_balance), 0), IFNULL(SUM(inv_balance), 0)"
				+ " FROM invoices WHERE inv_is_invoice=1 AND inv_is_fully_paid=0");
	}

	/** Sales between two date keys. */
	public Cursor getSalesTotal(String from, String to) {
		// BETWEEN includes both ends, and because the keys are fixed-width digits, text order is
		// date order.
		return query("SELECT IFNULL(SUM(inv_total), 0) FROM invoices WHERE inv_is_invoice=1"
				+ " AND inv_date BETWEEN ? AND ?", from, to);
	}

	/**
	 * Client name and amount, largest first: what each client owes when owing (from and to are
	 * then null), else what each client was invoiced between from and to.
	 */
	public Cursor queryTopCustomers(boolean owing, String from, String to) {
		// The summed column switches between balance and total. Invoices with client -1 form one
		// group with a null name.
		String sql = "SELECT c.client_name, SUM(" + (owing ? "i.inv_balance" : "i.inv_total")
				+ ") AS amount FROM invoices i LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE i.inv_is_invoice=1 AND ";
		// Keeps only the ten largest groups.
		String end = " GROUP BY i.inv_client_id ORDER BY amount DESC LIMIT 10";
		if (owing) {
			return query(sql + "i.inv_is_fully_paid=0" + end);
		}
		return query(sql + "i.inv_date BETWEEN ? AND ?" + end, from, to);
	}

	/** Item description and amount sold between from and to, largest first. */
	public Cursor queryTopProducts(String from, String to) {
		// The amount is quantity times unit cost; the item discount and tax columns are not part
		// of it. Items with the same description on different invoices add into one row.
		return query("SELECT it.item_desc, SUM(it.item_quan * it.item_unit_cost) AS amount FROM items it"
				+ " JOIN invoices i ON i.inv_id=it.item_inv_ref_id WHERE i.inv_is_invoice=1"
				+ " AND i.inv_date BETWEEN ? AND ? GROUP BY it.item_desc ORDER BY amount DESC LIMIT 10",
				from, to);
	}

	// ---- calendar: one day; a day with nothing due or received gives no row ----

	public Cursor queryDueTotal(String dateKey) {
		// Without the GROUP BY, an aggregate over no rows would still return one row with a null
		// sum; grouping drops that row.
		return query("SELECT SUM(inv_balance) FROM invoices WHERE inv_is_invoice=1"
				+ " AND inv_is_fully_paid=0 AND inv_due_date=? GROUP BY inv_due_date", dateKey);
	}

	public Cursor queryReceivedTotal(String dateKey) {
		// This query does not join invoices, so it does not check inv_is_invoice.
		return query("SELECT SUM(paid_partial_amt) FROM payments WHERE paid_date=? GROUP BY paid_date",
				dateKey);
	}

	/** Count and sum of the invoices created that day. */
	public Cursor querySalesSummary(String dateKey) {
		// With no GROUP BY this always returns one row, giving 0 and 0 on a day with no invoices.
		return query("SELECT COUNT(inv_id), IFNULL(SUM(inv_total), 0) FROM invoices"
				+ " WHERE inv_is_invoice=1 AND inv_date=?", dateKey);
	}

	/** The payments of a day with their invoice's client, prefix, number and balance. */
	public Cursor queryPayments(String dateKey) {
		// The join drops payments whose invoice id is -1 or no longer exists.
		return query("SELECT p.*, i.inv_client_id, i.inv_prefix, i.inv_no, i.inv_balance FROM payments p"
				+ " JOIN invoices i ON i.inv_id=p.paid_inv_ref_id WHERE p.paid_date=? ORDER BY p.paid_id",
				dateKey);
	}

	// ---- reports: between two date keys ----

	/** Count, sales and balance of the invoices; no row when there is none. */
	public Cursor getSalesSummary(String from, String to) {
		// HAVING removes the single row an empty range would otherwise give, whose sums would be
		// null.
		return query("SELECT COUNT(inv_id), SUM(inv_total), SUM(inv_balance) FROM invoices"
				+ " WHERE inv_is_invoice=1 AND inv_date BETWEEN ? AND ? HAVING COUNT(inv_id) > 0",
				from, to);
	}

	/** Count and sum of the payments; no row when there is none. */
	public Cursor getCountAndTotal(String from, String to) {
		// Like the query above, the empty case gives no row rather than a null sum.
		return query("SELECT COUNT(paid_id), SUM(paid_partial_amt) FROM payments"
				+ " WHERE paid_date BETWEEN ? AND ? HAVING COUNT(paid_id) > 0", from, to);
	}

	/** Per client: count, sales, balance and name. */
	public Cursor getClientSummary(String from, String to) {
		// Invoices without a client group under inv_client_id -1 with a null name.
		return query("SELECT COUNT(i.inv_id), SUM(i.inv_total), SUM(i.inv_balance), c.client_name"
				+ " FROM invoices i LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE i.inv_is_invoice=1 AND i.inv_date BETWEEN ? AND ? GROUP BY i.inv_client_id",
				from, to);
	}

	/** Per item: count, quantity, unit cost weighted by quantity and description. */
	public Cursor getItemSummary(String from, String to) {
		// The third column is the unit cost weighted by quantity; for example, 2 at 10 and 3 at 20
		// give (20 + 60) / 5 = 16. A total quantity of 0 makes SQLite return null for the
		// division.
		return query("SELECT COUNT(it.item_id), SUM(it.item_quan),"
				+ " SUM(it.item_quan * it.item_unit_cost) / SUM(it.item_quan), it.item_desc"
				+ " FROM items it JOIN invoices i ON i.inv_id=it.item_inv_ref_id"
				+ " WHERE i.inv_is_invoice=1 AND i.inv_date BETWEEN ? AND ? GROUP BY it.item_desc",
				from, to);
	}

	/** Per client: count and sum of the payments, and the name. */
	public Cursor getTotalsByName(String from, String to) {
		// The inner join drops payments that are not attached to an existing invoice.
		return query("SELECT COUNT(p.paid_id), SUM(p.paid_partial_amt), c.client_name FROM payments p"
				+ " JOIN invoices i ON i.inv_id=p.paid_inv_ref_id"
				+ " LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE p.paid_date BETWEEN ? AND ? GROUP BY i.inv_client_id", from, to);
	}

	public Cursor getInvoicesBetween(String from, String to) {
		// Rows come in date order, and inv_id orders invoices made on the same day.
		return query("SELECT i.*, c.client_name FROM invoices i"
				+ " LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE i.inv_is_invoice=1 AND i.inv_date BETWEEN ? AND ? ORDER BY i.inv_date, i.inv_id",
				from, to);
	}

	public Cursor getPaymentsBetween(String from, String to) {
		// Only dated payments fall in a range, so the placeholder never appears here.
		return query("SELECT p.*, i.inv_date, i.inv_no, c.client_name FROM payments p"
				+ " JOIN invoices i ON i.inv_id=p.paid_inv_ref_id"
				+ " LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE p.paid_date BETWEEN ? AND ? ORDER BY p.paid_date, p.paid_id", from, to);
	}

	/** The invoices with a balance, grouped by client, with due date, balance and client name. */
	public Cursor getUnpaidInvoices() {
		// Aliasing inv_client_id as client_id gives callers a stable column name. Rows come by
		// client and then earliest due date, so one pass can build each client's group.
		return query("SELECT i.inv_client_id AS client_id, c.client_name, i.inv_due_date, i.inv_balance"
				+ " FROM invoices i LEFT JOIN clients c ON c.client_id=i.inv_client_id"
				+ " WHERE i.inv_is_invoice=1 AND i.inv_is_fully_paid=0 AND i.inv_balance>0"
				+ " ORDER BY i.inv_client_id, i.inv_due_date");
	}

	// ---- settings: a copy of the preferences, one row with id 1 ----

	public long insertSettings(int id, int isFirstTime, int isPasswordSetup, String passcode,
			int numberOfBackupToKeep, String secQ, String secA, int invTypeVal, int invGroupByVal,
			int estTypeVal, int estGroupByVal, int invAutoIncNo, int estAutoIncNo,
			String invoicePrefix, String estimatePrefix, int taxType, float taxRate,
			int taxIsInclusive, int terms, int isShowClientPhoto, int isFullyPaid, String emailMsg,
			String emailCc, String emailBcc, String invoiceNote, String estimateNote,
			int dateFormat, int currencyIndex, String customCurrencySymbol, int firstDayOfWeek,
			int fiscalMonth, String businessName, String businessRegisNo, String businessAddress1,
			String businessAddress2, String businessAddress3, String businessPhone,
			String businessMobile, String businessFax, String businessEmail,
			String businessWebsite, String businessPaypal, String businessCheck,
			String businessBankTransfer, String businessOther) {
		// Must match SETTINGS one for one. The loop below picks the put overload by runtime type:
		// an int boxes to Integer, a float to Float, and anything else is cast to String.
		Object[] values = { isFirstTime, isPasswordSetup, passcode, numberOfBackupToKeep, secQ,
				secA, invTypeVal, invGroupByVal, estTypeVal, estGroupByVal, invAutoIncNo,
				estAutoIncNo, invoicePrefix, estimatePrefix, taxType, taxRate, taxIsInclusive, terms,
				isShowClientPhoto, isFullyPaid, emailMsg, emailCc, emailBcc, invoiceNote,
				estimateNote, dateFormat, currencyIndex, customCurrencySymbol, firstDayOfWeek,
				fiscalMonth, businessName, businessRegisNo, businessAddress1, businessAddress2,
				businessAddress3, businessPhone, businessMobile, businessFax, businessEmail,
				businessWebsite, businessPaypal, businessCheck, businessBankTransfer, businessOther };
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		for (int i = 0; i < SETTINGS.length; i++) {
			if (values[i] instanceof Integer) {
				cv.put(SETTINGS[i], (Integer) values[i]);
			} else if (values[i] instanceof Float) {
				cv.put(SETTINGS[i], (Float) values[i]);
			} else {
				cv.put(SETTINGS[i], text((String) values[i]));
			}
		}
		// CONFLICT_REPLACE deletes any row with the same id before inserting, so saving again
		// replaces that row whole.
		return db().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void saveSettings(int isFirstTime, int isPasswordSetup, String passcode,
			int numberOfBackupToKeep, String secQ, String secA, int invTypeVal, int invGroupByVal,
			int estTypeVal, int estGroupByVal, int invAutoIncNo, int estAutoIncNo,
			String invoicePrefix, String estimatePrefix, int taxType, float taxRate,
			int taxIsInclusive, int terms, int isShowClientPhoto, int isFullyPaid, String emailMsg,
			String emailCc, String emailBcc, String invoiceNote, String estimateNote,
			int dateFormat, int currencyIndex, String customCurrencySymbol, int firstDayOfWeek,
			int fiscalMonth, String businessName, String businessRegisNo, String businessAddress1,
			String businessAddress2, String businessAddress3, String businessPhone,
			String businessMobile, String businessFax, String businessEmail,
			String businessWebsite, String businessPaypal, String businessCheck,
			String businessBankTransfer, String businessOther) {
		// Always writes id 1, the row getSettingsCursor reads back.
		insertSettings(1, isFirstTime, isPasswordSetup, passcode, numberOfBackupToKeep, secQ, secA,
				invTypeVal, invGroupByVal, estTypeVal, estGroupByVal, invAutoIncNo, estAutoIncNo,
				invoicePrefix, estimatePrefix, taxType, taxRate, taxIsInclusive, terms,
				isShowClientPhoto, isFullyPaid, emailMsg, emailCc, emailBcc, invoiceNote,
				estimateNote, dateFormat, currencyIndex, customCurrencySymbol, firstDayOfWeek,
				fiscalMonth, businessName, businessRegisNo, businessAddress1, businessAddress2,
				businessAddress3, businessPhone, businessMobile, businessFax, businessEmail,
				businessWebsite, businessPaypal, businessCheck, businessBankTransfer, businessOther);
	}

	public Cursor getSettingsCursor() {
		// Returns no row until the settings have been saved once.
		return query("SELECT * FROM settings WHERE id=1");
	}
}
