/*
 * Shows a date picker dialog for the year, month and day given in the arguments and reports the
 * chosen date to dateSetListener. Before Jelly Bean the listener is passed to DatePickerDialog
 * itself. From Jelly Bean on it is left out of the constructor; instead an OK button reads the
 * picker and calls it, and a Cancel button only closes the dialog. On those versions
 * setDateSetListener has to be called before OK is pressed.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment {

	private int year;
	private int month;
	private int day;
	DatePickerDialog.OnDateSetListener dateSetListener;

	@SuppressLint("NewApi")
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// month is zero-based, as DatePickerDialog expects. A missing key reads as 0.
		year = args.getInt("year");
		month = args.getInt("month");
		day = args.getInt("day");
	}

	private static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	// On Jelly Bean and later the positive button reports the date instead.
	private DatePickerDialog.OnDateSetListener getDateSetListener() {
		return isJellyBeanOrLater() ? null : dateSetListener;
	}

	public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
		this.dateSetListener = dateSetListener;
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Empty listener: the button only dismisses the dialog.
		}
	}

	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				getDateSetListener(), year, month, day);
		if (isJellyBeanOrLater()) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							DatePicker datePicker = dialog.getDatePicker();
							// Clearing focus commits a value still being typed into the picker's
							// fields before it is read.
							datePicker.clearFocus();
							dateSetListener.onDateSet(datePicker, datePicker.getYear(),
									datePicker.getMonth(), datePicker.getDayOfMonth());
						}
					});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getString(android.R.string.cancel),
					new CancelClickListener());
		}
		return dialog;
	}
}
