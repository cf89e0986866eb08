/*
 * Builds a plain list of settings titles from a string-array resource inside the inflated layout's
 * row container, and opens a settings screen when a row is tapped. populateSettings adds a
 * TextView and a one-pixel divider for each title and tags each row with its position. The click
 * handler maps positions 0, 1 and 2 to screens; any other position does nothing.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.settings.IMBusinessSettings;
import droid.apps.invoice.invoicemaker.settings.IMGeneralSettingsActivity;

public class SettingsListFragment extends Fragment {

	LinearLayout container;

	private void populateSettings() {
		// Clearing first means each call leaves exactly one row and one divider per title.
		container.removeAllViews();
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LayoutParams lineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		String[] titleArray = getActivity().getResources().getStringArray(
				R.array.settings_array);

		for (int i = 0; i < titleArray.length; i++) {
			TextView item = new TextView(getActivity());
			item.setTextColor(Color.DKGRAY);
			item.setPadding(10, 20, 10, 20);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setText(titleArray[i]);
			// The tag holds the position used to pick the settings screen
			item.setTag(i);

			View dottedLine = new View(getActivity());
			dottedLine.setBackgroundColor(Color.LTGRAY);

			container.addView(item, params);
			container.addView(dottedLine, lineParams);

			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int index = (Integer) item.getTag();
					Intent settingsIntent = null;
					switch (index) {
					case 0:
						settingsIntent = new Intent(getActivity(),
								IMGeneralSettingsActivity.class);
						// GEN_SETTING true and false open the same activity in two modes; only the
						// false case also passes the tapped row's trimmed text as Title.
						settingsIntent.putExtra("GEN_SETTING", true);
						startActivity(settingsIntent);
						break;

					case 1:
						settingsIntent = new Intent(getActivity(),
								IMBusinessSettings.class);
						startActivity(settingsIntent);
						break;

					case 2:
						settingsIntent = new Intent(getActivity(),
								IMGeneralSettingsActivity.class);
						settingsIntent.putExtra("GEN_SETTING", false);
						settingsIntent.putExtra("Title", item.getText().toString()
								.trim());
						startActivity(settingsIntent);
						break;
					}

				}
			});

		}

	}
	
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedValues) {
		
		View v = inflater.inflate(R.layout.imlist, container, false);
		// The field is set from the inflated layout; the container parameter of this method is the
		// parent view and shadows the field.
		this.container = (LinearLayout) v.findViewById(R.id.row);
		populateSettings();		
		return v;

	}

}
