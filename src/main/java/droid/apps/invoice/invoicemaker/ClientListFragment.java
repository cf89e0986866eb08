/*
 * Shows the saved clients as a paged, searchable list of rows grouped under first-letter headers,
 * and opens the client editor when a row is tapped or the add action is chosen. onResume and the
 * search field's watcher both clear the list, reset the paging state and start a ClientLoadTask,
 * which reads up to 20 rows from the database on a background thread into its own list. Back on
 * the UI thread the task appends that list to clients, and showClients draws the new rows from
 * offset onward, adding a show-more control that starts the next page. lastLetter carries the
 * current header letter across pages, so a new page doesn't repeat a header. Client photos are
 * decoded in separate ImageLoadTasks that fill row images once ready.
 */
package droid.apps.invoice.invoicemaker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.dataholder.Invoice;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClientListFragment extends Fragment {
    /**
     * Opened in onCreateView, or in onResume if it was set to null; closed and set to null in
     * onDestroyView.
     */
    InvoiceDatabase database;
    LinearLayout clientRows;
    /**
     * Every client drawn so far across pages, in load order; showClients indexes into it starting
     * at offset.
     */
    ArrayList<Invoice> clients;
    /**
     * Letter of the last header drawn; 0 matches no letter, so the first row after a reset always
     * gets a header.
     */
    char lastLetter = 0;
    EditText searchView;
    /**
     * Latest text seen by onTextChanged, which runs before afterTextChanged reads it for the same
     * edit.
     */
    CharSequence searchText;
    /**
     * pageIndex counts show-more taps since the last reset, and offset is pageIndex * 20. offset
     * is both the database offset of the next page and the index in clients where that page's rows
     * will start.
     */
    int offset, pageIndex;
    /**
     * Written by loadClients on the background thread, then read by showClients on the UI thread
     * to decide whether to add the show-more control.
     */
    boolean hasMore;
    /**
     * The latest load. An earlier one still running when a new one starts adds and draws nothing.
     */
    ClientLoadTask loadTask;

    /**
     * Appends matching rows to loaded, never to clients. Runs on the background thread of
     * ClientLoadTask.
     */
    private void loadClients(String searchTxt, int pageOffset, ArrayList<Invoice> loaded) {
        // Starts as true, and stays true only if the cursor comes back with a full page.
        hasMore = true;
        Invoice client;
        // Asks for a page of 20 rows starting at pageOffset. The same 20 is used in the short-page
        // test below and in offset = pageIndex * 20.
        Cursor cursor = database.getClients(searchTxt, 20, pageOffset);
        if (cursor != null && cursor.getCount() > 0) {
            // an offset of -1 loads all search matches at once
            if (cursor.getCount() < 20
                    || pageOffset == -1)
                hasMore = false;
            // Each row becomes an Invoice holding only client fields. An unknown column name makes
            // getColumnIndexOrThrow throw; doInBackground logs it, and the rows read before it
            // stay in loaded.
            while (cursor.moveToNext()) {
                client = new Invoice();
                client.setId(cursor.getInt(cursor
                        .getColumnIndexOrThrow("client_id")));
                client.setName(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_name")));
                client.setImage(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_img")));
                client.setAddress1(cursor
                        .getString(cursor.getColumnIndexOrThrow("client_address_1")));
                client.setAddress2(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_address_2")));
                client.setAddress3(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_address_3")));
                client.setShippingName(cursor
                        .getString(cursor.getColumnIndexOrThrow("client_ship_name")));
                client.setShipAddress1(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_ship_address_1")));
                client.setShipAddress2(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_ship_address_2")));
                client.setShipAddress3(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_ship_address_3")));
                client.setPhone(cursor
                        .getString(cursor.getColumnIndexOrThrow("client_phone")));
                client.setMobile(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_mob")));
                client.setFax(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_fax")));
                client.setEmail(cursor
                        .getString(cursor.getColumnIndexOrThrow("client_email")));
                client.setWeb(cursor.getString(cursor
                        .getColumnIndexOrThrow("client_web")));

                loaded.add(client);
            }
        } else {
            // A null or empty cursor means either no match or a previous page that ended exactly
            // on a multiple of 20, so no show-more control is offered.
            hasMore = false;
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Renders only the rows from offset onward, so earlier pages stay on screen. Runs on the UI
     * thread after the latest load's rows have been added to clients.
     */
    private void showClients(int pageOffset) {
        // lp is used for full-width headers and for the show-more view; sep makes separators 1
        // pixel high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        TextView client_txt, letterView;
        View sepView;
        // Starting at offset draws only the newest page. After a reset, offset is 0 and clientRows
        // has already been emptied.
        for (int idx = offset; idx < clients.size(); idx++) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.imclient_item_row,
                    null);
            row.setBackgroundColor(Color.WHITE);
            ImageView img = (ImageView) row.findViewById(R.id.clientImg);
            // An unset preference counts as 1, which shows photos; any other value hides the image
            // view.
            if (InvoiceUtils.prefs.getInt(
                    "is_show_client_photo", 1) == 1) {
                String imgPath = clients.get(idx).getImage();

                // Rows with no stored path leave the image view as the layout defines it.
                if (imgPath != null && !imgPath.equals("")) {
                    // Decoding finishes later, so the photo appears after the row is already on
                    // screen.
                    loadClientImage(imgPath, img);
                }
            } else {
                img.setVisibility(View.GONE);
            }
            client_txt = (TextView) row.findViewById(R.id.client_txt);
            client_txt.setText(clients.get(idx).getName());
            // Consecutive rows with the same lowercase first letter share one header. For example,
            // Adam, alice, Bob produces headers a and b.
            char letter = firstLetter(clients.get(idx).getName());
            if (lastLetter != letter) {
                lastLetter = letter;
                letterView = new TextView(getActivity());
                letterView.setText(letter + "");
                letterView.setTextColor(Color.DKGRAY);
                letterView.setPadding(5, 5, 5, 5);
                letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        16.0F);
                clientRows.addView(letterView, lp);
            }
            sepView = new View(getActivity());
            sepView.setBackgroundColor(Color.LTGRAY);
            clientRows.addView(row);
            clientRows.addView(sepView, sep);
            // The click listener reads the client back from this tag instead of capturing idx.
            row.setTag(clients.get(idx));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Invoice obj = (Invoice) row.getTag();
                    // IS_UPDATE is set to true and every client field is passed to IMAddClient;
                    // the add action in onOptionsItemSelected starts the same activity with no
                    // extras.
                    Intent data = new Intent();
                    data.putExtra("IS_UPDATE", true);
                    data.putExtra("CLIENT_ID", obj.getId());
                    data.putExtra("CLIENT_NAME", obj.getName());
                    data.putExtra("CLIENT_IMAGE", obj.getImage());
                    data.putExtra("CLIENT_ADDRESS_1", obj.getAddress1());
                    data.putExtra("CLIENT_ADDRESS_2", obj.getAddress2());
                    data.putExtra("CLIENT_ADDRESS_3", obj.getAddress3());
                    data.putExtra("CLIENT_SHIPPING_NAME",
                            obj.getShippingName());
                    data.putExtra("CLIENT_SHIP_ADDRESS_1",
                            obj.getShipAddress1());
                    data.putExtra("CLIENT_SHIP_ADDRESS_2",
                            obj.getShipAddress2());
                    data.putExtra("CLIENT_SHIP_ADDRESS_3",
                            obj.getShipAddress3());
                    data.putExtra("CLIENT_PHONE", obj.getPhone());
                    data.putExtra("CLIENT_FAX", obj.getFax());
                    data.putExtra("CLIENT_EMAIL", obj.getEmail());
                    data.putExtra("CLIENT_MOB", obj.getMobile());
                    data.putExtra("CLIENT_WEB", obj.getWeb());
                    data.setClass(getActivity(), IMAddClient.class);
                    startActivity(data);
                }
            });
        }
        // A search load (offset -1) has already returned all its matches, so no show-more control
        // is added.
        if (pageOffset != -1) {
            if (hasMore) {
                final TextView moreView = new TextView(getActivity());
                moreView.setText(getString(R.string.show_more) + "...");
                moreView.setTextColor(Color.DKGRAY);
                moreView.setPadding(20, 20, 20, 20);
                moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        12.0F);
                moreView.setGravity(Gravity.CENTER_HORIZONTAL);
                clientRows.addView(moreView, lp);
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (moreView != null)
                            clientRows.removeView(moreView);
                        // The control is removed first so the next page's rows append where it
                        // stood. For example, a second tap gives pageIndex 2 and offset 40, so
                        // rows 40 onward are fetched and drawn.
                        pageIndex += 1;
                        offset = pageIndex * 20;
                        (loadTask = new ClientLoadTask()).execute("",
                                offset + "");
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // Builds the view and opens the database but loads nothing; the first load is started by
        // onResume.
        View v = inflater.inflate(R.layout.imlist, container, false);
        setHasOptionsMenu(true);
        database = new InvoiceDatabase(getActivity());
        database.open();
        clients = new ArrayList<>();
        clientRows = (LinearLayout) v.findViewById(R.id.row);
        searchView = (EditText) v.findViewById(R.id.searchView);
        searchView.setVisibility(View.VISIBLE);
        // Every edit to the search text rebuilds the list through SearchWatcher.
        searchView.addTextChangedListener(new SearchWatcher());
        return v;
    }

    /**
     * From Android N on, the URI comes from the FileProvider registered under appId + ".provider";
     * earlier versions get a plain file URI. A NullPointerException, for example when there is no
     * activity, is swallowed and returns null.
     */
    public Uri getFileUri(String appId, File imgFile) {
        Uri u = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u = FileProvider.getUriForFile(getActivity().getApplicationContext(), appId + ".provider",
                        imgFile);
            } else {
                u = Uri.fromFile(imgFile);
            }
        } catch (NullPointerException e) {
        }
        return u;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the save/cancel menu: cancel is hidden and the save item gets the new icon,
        // acting as the add-client action.
        inflater.inflate(R.menu.save_cancel_menu, menu);
        menu.findItem(R.id.cancelBtn).setVisible(false);
        menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_new);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * args[0] is the search text and args[1] is the offset as a string, where -1 means all matches
     * of a search. Rows collect in loaded, not clients, so a load replaced before it finishes
     * leaves clients untouched.
     */
    class ClientLoadTask extends AsyncTask<String, String, String> {
        /**
         * Stays -1 if parsing fails, and showClients then adds no show-more control.
         */
        int pageOffset = -1;
        ArrayList<Invoice> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... args) {
            // Exceptions are only logged; onPostExecute still renders whatever loaded holds.
            try {
                pageOffset = Integer.parseInt(args[1]);
                loadClients(args[0], pageOffset, loaded);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load shows its own cancelable dialog; onPostExecute dismisses it even when this
            // load is no longer the latest.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading)
                    + "....", true);
            progressDialog.setCancelable(true);
        }

        private ProgressDialog progressDialog;

        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (this != loadTask) {
                return;
            }
            // Rows join clients before showClients runs, because it draws from offset to the end
            // of clients.
            clients.addAll(loaded);
            showClients(pageOffset);
        }
    }

    public void loadClientImage(String imgPath, ImageView img) {
        // Starts one decode per call. The task holds the ImageView only weakly, so a row that is
        // removed can still be garbage-collected.
        new ImageLoadTask(img).execute(imgPath);
    }

    class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String filePath = null;

        public ImageLoadTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            filePath = params[0];
            // Once the screen is left there is no activity to decode with and no row to fill.
            if (getActivity() == null) {
                return null;
            }
            try {
                // Decodes a downsampled image sized to the screen density's icon size, through a
                // URI built for the app's own package. A missing file is logged and leaves the
                // image unset.
                return InvoiceUtils.decodeSampledBitmap(getActivity(),
                        getFileUri(
                                getActivity().getApplicationContext().getPackageName(),
                                new File(filePath)), InvoiceUtils
                                .iconSizeForDensity(getActivity()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The bitmap is set only if decoding produced one and the view has not been
            // garbage-collected.
            if (imageViewReference != null && result != null) {
                ImageView v = imageViewReference.get();
                if (v != null) {
                    v.setImageBitmap(result);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveBtn) {
            startActivity(new Intent(getActivity(), IMAddClient.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lowercased so headers don't split by case; for example, anna and Alex both map to a. The
     * name must be non-empty for charAt(0).
     */
    char firstLetter(String clientName) {
        return Character.toLowerCase(clientName.charAt(0));
    }

    /**
     * Reopens the database if onDestroyView() closed it, then rebuilds the list from the first page
     * with no search text.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (database == null) {
            database = new InvoiceDatabase(getActivity());
            database.open();
        }
        if (clients != null) {
            clients.clear();
        }
        if (clientRows != null) {
            clientRows.removeAllViews();
        }
        // Paging and lastLetter are reset together with the cleared list, so the first page draws
        // from index 0 with fresh headers.
        pageIndex = 0;
        offset = 0;
        lastLetter = 0;
        (loadTask = new ClientLoadTask()).execute("", 0 + "");
    }

    @Override
    public void onDestroyView() {
        // Nulling database is how onResume() knows to open it again.
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroyView();
    }

    /**
     * Any edit clears the list and restarts loading from the current text.
     */
    class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (clients != null) {
                clients.clear();
            }
            if (clientRows != null) {
                clientRows.removeAllViews();
            }
            pageIndex = 0;
            offset = 0;
            lastLetter = 0;
            // Non-blank text loads all matches at once at offset -1 with no paging; blank text
            // returns to paged loading from 0.
            if (searchText != null
                    && !searchText.toString().trim().equals("")) {
                // Replacing loadTask makes any load still running discard its rows, so fast typing
                // draws only the last search.
                loadTask = new ClientLoadTask();
                loadTask.execute(searchText.toString().trim(), -1 + "");
            } else {
                loadTask = new ClientLoadTask();
                loadTask.execute(searchText.toString().trim(), 0 + "");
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
}
