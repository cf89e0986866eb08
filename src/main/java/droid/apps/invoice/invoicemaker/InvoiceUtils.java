/*
 * Static helpers shared by the app: parsing and formatting amounts and currency, building and
 * formatting date keys, adding payment-term days, decoding downsampled images, choosing icon sizes
 * by density and pruning old backups. Date keys are strings made of a four-digit year followed by
 * a two-digit month and a two-digit day. prefs is a static SharedPreferences that has to be
 * assigned before formatCurrency, backupsToKeep or deleteOldBackups run, since they read it
 * directly.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class InvoiceUtils {
	public static String storageRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Uses the default locale's grouping and decimal marks; for example, "1,234.5" gives 1234.5 in
	 * an English locale. Parsing stops at the first character it can't use, so trailing text is
	 * ignored, and text with no leading number gives 0.
	 */
	public static float parseAmount(String inputStr) {
		float val = 0;
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		try {
			val = nf.parse(inputStr).floatValue();
		} catch (ParseException e) {
			val = 0;
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Works in two passes: the first reads only the dimensions, the second decodes with a
	 * power-of-two inSampleSize chosen between them.
	 */
	public static Bitmap decodeSampledBitmap(Context ctx, Uri uri, int newSize)
			throws FileNotFoundException {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri), null, options);

        // Calculate inSampleSize
		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		// Halves both sides while both halves stay at least newSize. For example, 1000x800 with
		// newSize 72 doubles three times (500x400, 250x200, 125x100), then stops when the width
		// halves to 62, so the image decodes at 125x100.
		while ((width /= 2) >= newSize && (height /= 2) >= newSize) {
			inSampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		bitmap = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri), null, options);
		return bitmap;
	}

	public static SharedPreferences prefs;

	public static String formatCurrency(float amount) {
		// A CurrencyIndex of -1, which is also the value when unset, uses the locale's currency
		// format. Any other index puts the stored custom symbol before a plain locale number; for
		// example, symbol R and 1234.5 give R1,234.5 in an English locale.
		if (prefs.getInt("CurrencyIndex", -1) == -1) {
			return NumberFormat.getCurrencyInstance().format(amount);
		} else {
			return prefs.getString("CustomCurrencySymbol", "")
					+ NumberFormat.getInstance().format(amount);
		}
	}

	public static String formatNumber(float val) {
		// The int cast truncates toward zero. Whole values print with no separators or decimals
		// (1500.0 gives 1500), while fractional ones go through formatDecimal (1500.25 gives
		// 1,500.25 in an English locale).
		int intDigit = (int) val;
		if (val - intDigit != 0) {
			return InvoiceUtils.formatDecimal(val);
		} else {
			return intDigit + "";
		}
	}

	public static String twoDigits(int n) {
		return (n < 10) ? "0" + n : n + "";
	}

	public static String currentYear() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) + "";
	}
	
	public static String formatMonthDate(Context ctx, String date) {
		// The month name comes from R.array.monthStr, indexed from 0, hence month - 1.
		int month = Integer.parseInt(date.substring(4, 6));
		String year = date.substring(0, 4);
		String[] monthArray = ctx.getResources().getStringArray(
				R.array.monthStr);
		return monthArray[month - 1] + ", " + year;
	}

	public static String formatDate(Context ctx, String date, int format) {
		String year = date.substring(0, 4);
		String month = date.substring(4, 6);
		// Day is everything from position 6 on, so year and month must have exactly 4 and 2
		// digits.
		String day = date.substring(6);
		String[] monthArray = ctx.getResources().getStringArray(
				R.array.monthStr);
		// format picks one of eleven layouts, 0 to 10; any other value falls back to the same
		// layout as 1, month/day/year.
		switch (format) {
		case 0:
			return monthArray[Integer.parseInt(month) - 1] + " " + day + ", "
					+ year;
		case 1:
			return month + "/" + day + "/" + year;
		case 2:
			return day + "/" + month + "/" + year;
		case 3:
			return year + "/" + month + "/" + day;
		case 4:
			return year + "-" + month + "-" + day;
		case 5:
			return monthArray[Integer.parseInt(month) - 1] + "-" + day + "-"
					+ year;
		case 6:
			return month + "-" + day + "-" + year;
		case 7:
			return day + "-" + month + "-" + year;
		case 8:
			return month + "." + day + "." + year;
		case 9:
			return day + "." + month + "." + year;
		case 10:
			return year + "." + month + "." + day;
		default:
			return month + "/" + day + "/" + year;
		}
	}

	public static String formatDecimal(float decimal) {
		return NumberFormat.getInstance().format(decimal);
	}

	/**
	 * Labels in the same order as the term positions in addTermDays; for example, position 8 is
	 * "10 Days" and adds 10 days.
	 */
	public static String[] dueTerms = { "Due on receipt", "Next day", "2 Days",
			"3 Days", "4 Days", "5 Days", "6 Days", "7 Days", "10 Days",
			"14 Days", "21 Days", "30 Days", "45 Days", "60 Days", "90 Days",
			"120 Days", "180 Days", "365 Days" };

	public static String currentYearMonth() {
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH);

		// Calendar.MONTH is zero-based, hence + 1 before padding to two digits.
		return (currentYear() + twoDigits(month + 1));
	}
	
	/**
	 * dueDays is a position in the switch below, not a day count. Positions outside 0 to 17 add no
	 * days. Calendar.add carries over month and year ends, and the result is a yyyyMMdd key.
	 */
	public static String addTermDays(String dueDate, int dueDays) {
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(dueDate.substring(0, 4)),
				Integer.parseInt(dueDate.substring(4, 6)) - 1,
				Integer.parseInt(dueDate.substring(6)));
		int daysToAdd = 0;
		switch (dueDays) {
		case 0:
			daysToAdd = 0;
			break;
		case 1:
			daysToAdd = 1;
			break;
		case 2:
			daysToAdd = 2;
			break;
		case 3:
			daysToAdd = 3;
			break;
		case 4:
			daysToAdd = 4;
			break;
		case 5:
			daysToAdd = 5;
			break;
		case 6:
			daysToAdd = 6;
			break;
		case 7:
			daysToAdd = 7;
			break;
		case 8:
			daysToAdd = 10;
			break;
		case 9:
			daysToAdd = 14;
			break;
		case 10:
			daysToAdd = 21;
			break;
		case 11:
			daysToAdd = 30;
			break;
		case 12:
			daysToAdd = 45;
			break;
		case 13:
			daysToAdd = 60;
			break;
		case 14:
			daysToAdd = 90;
			break;
		case 15:
			daysToAdd = 120;
			break;
		case 16:
			daysToAdd = 180;
			break;
		case 17:
			daysToAdd = 365;
			break;
		}

		// Calendar carries the result past month ends; for example, day 28 of a 30-day month at
		// position 7 becomes the 5th of the next month.
		cal.add(Calendar.DAY_OF_MONTH, daysToAdd);

		return (cal.get(Calendar.YEAR) + twoDigits(cal.get(Calendar.MONTH) + 1) + twoDigits(cal
				.get(Calendar.DAY_OF_MONTH) ));
	}

	public static String todayKey() {
		Calendar cal = Calendar.getInstance();
		return currentYearMonth() + twoDigits(cal.get(Calendar.DAY_OF_MONTH));
	}

	public static boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static boolean hasStorageAccess(Context ctx) {
		return true;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context con) {
		WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm;
	}
	
	public static int iconSizeForDensity(Context ctx) {
		int densityIndex = ctx.getResources().getDisplayMetrics().densityDpi;
		// Only the four exact density buckets are mapped; any other dpi, including values between
		// buckets, gets 72.
		switch (densityIndex) {
		case DisplayMetrics.DENSITY_MEDIUM:
			return 32;
		case DisplayMetrics.DENSITY_HIGH:
			return 48;
		case DisplayMetrics.DENSITY_XHIGH:
			return 72;
		case DisplayMetrics.DENSITY_XXHIGH:
			return 96;
		}
		return 72;
	}
	
	public static int backupsToKeep() {
		// The preference stores a choice position, not a count: 0 to 4 map to 1, 3, 5, 10 and 20,
		// 5 maps to -1 (keep all), and unset or unknown values keep 5.
		int toKeep = InvoiceUtils.prefs.getInt("NumberOfBackupToKeep", 2);
		switch (toKeep) {
		case 0:
			toKeep = 1;
			break;
		case 1:
			toKeep = 3;
			break;
		case 2:
			toKeep = 5;
			break;
		case 3:
			toKeep = 10;
			break;
		case 4:
			toKeep = 20;
			break;
		case 5:
			toKeep = -1;
			break;
		default:
			toKeep = 5;
		}
		return toKeep;
	}

	public static void deleteOldBackups() {
		File bckFolder = new File(storageRoot
				+ "/Invoice/Backups");
		File[] files = bckFolder.listFiles();
		// Sorts newest first by modification time so that the first toKeep entries survive; for
		// example, with toKeep 3 and five files, the two oldest are deleted.
		Arrays.sort(files, new Comparator<Object>() {

			@Override
			public int compare(Object obj1, Object obj2) {
				File f1 = (File) obj1;
				File f2 = (File) obj2;
				if (f1.lastModified() > f2.lastModified())
					return -1;
				else if (f1.lastModified() < f2.lastModified())
					return 1;
				return 0;
			}
		});
		int toKeep = backupsToKeep();
		if (toKeep != -1) {
			for (int i = toKeep; i < files.length; i++) {
				files[i].delete();
			}
		}
	}
}
