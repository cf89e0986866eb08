/*
 * Lists saved products as white rows grouped under lowercase first-letter headers. A search box
 * filters the list, and a "show more" row pages through results 20 at a time. Each load runs in a
 * LoadProductsTask that reads rows from InvoiceDatabase in the background into its own list. On
 * the UI thread it then appends them to products and draws only the new rows, starting at the
 * offset field. The fields page, offset and lastSectionLetter carry paging and grouping state
 * between loads and are reset together before every fresh list, on resume and on each search
 * change. Tapping a row opens IMAddProduct with IS_UPDATE set and the product's fields.
 */
package droid.apps.invoice.invoicemaker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import droid.apps.invoice.invoicemaker.dataholder.LineItem;

public class ProductListFragment extends Fragment {

    /**
     * Letter of the last section header drawn. 0 means none yet, so the first row drawn after a
     * reset always gets a header.
     */
    char lastSectionLetter = 0;

    LinearLayout rowContainer;

    /**
     * Every product loaded since the last reset, in load order. Later pages are appended to it
     * with addAll.
     */
    ArrayList<LineItem> products;

    /**
     * page counts "show more" taps. offset is page*20, the index in products where the next page's
     * rows begin.
     */
    int page = 0;
    int offset = 0;

    InvoiceDatabase database;

    /**
     * Latest search text, stored by onTextChanged before afterTextChanged reads it.
     */
    CharSequence query;

    EditText searchBox;

    /**
     * Written by loadProducts and read by addRows to decide whether to add a "show more" row.
     */
    boolean hasMore;

    /**
     * The latest load. An earlier one still running when a new one starts adds and draws nothing.
     */
    LoadProductsTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imlist, container, false);
        setHasOptionsMenu(true);
        // The fragment owns this database. It is closed and nulled in onDestroyView() and reopened
        // in onResume() when null.
        database = new InvoiceDatabase(getActivity());
        database.open();
        products = new ArrayList<LineItem>();

        rowContainer = (LinearLayout) rootView.findViewById(R.id.row);
        searchBox = (EditText) rootView.findViewById(R.id.searchView);
        searchBox.setVisibility(View.VISIBLE);
        searchBox.addTextChangedListener(new SearchTextWatcher());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the save/cancel menu: the cancel item is hidden, and the save item gets a "new"
        // icon and becomes the add-product action handled below.
        inflater.inflate(R.menu.save_cancel_menu, menu);
        menu.findItem(R.id.cancelBtn).setVisible(false);
        menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_new);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.saveBtn:
                startActivity(new Intent(getActivity(),IMAddProduct.class));
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {

            // Clears the list, the views and the paging state, so search results are drawn from
            // index 0 with fresh section headers.
            if (products != null) {
                products.clear();
            }
            if (rowContainer != null) {
                rowContainer.removeAllViews();
            }
            page = 0;
            offset = 0;
            lastSectionLetter = 0;

            // an offset of -1 marks a search, which gets no "show more" row
            if(query == null || query.toString().trim().equals("")){
                (loadTask = new LoadProductsTask()).execute(new String[]{query.toString().trim(),"0"});

            } else {
                (loadTask = new LoadProductsTask()).execute(new String[]{query.toString().trim(),"-1"});

            }

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {
            query = arg0;
        }

    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reopens the database if onDestroyView() closed it earlier.
        if (database == null) {
            database = new InvoiceDatabase(getActivity());
            database.open();
        }

        // Rebuilds the whole list from the first unfiltered page each time the fragment resumes,
        // so changes made in IMAddProduct appear on return.
        if (products != null) {
            products.clear();
        }
        if (rowContainer != null) {
            rowContainer.removeAllViews();
        }
        page = 0;
        offset = 0;
        lastSectionLetter = 0;
        (loadTask = new LoadProductsTask()).execute(new String[]{"","0"});
    }
    
    @Override
    public void onDestroyView() {
        // Pairs with the reopen in onResume, so the database is not left open while the fragment
        // has no view.
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroyView();
    }
    
    /**
     * Calls database.getProducts with the query, 20 and the offset, fills loaded, and sets
     * hasMore. For example, with 45 matching products and at most 20 rows per call, offsets 0 and
     * 20 each return 20 rows and keep hasMore true. Offset 40 returns 5 rows and clears it.
     */
    private void loadProducts(String query,int offset, ArrayList<LineItem> loaded) {
        hasMore = true;
        Cursor productCursor = database.getProducts(query, 20,offset);
        if (productCursor != null && productCursor.getCount() > 0) {

            // A short page means the end of the results. A search (offset -1) counts as one
            // complete page.
            if(productCursor.getCount() < 20 || offset == -1){
                hasMore= false;
            }
            while (productCursor.moveToNext()) {

                // LineItem fields carry product columns: productId holds pro_id, total holds the
                // unit cost, index holds pro_is_tax, and unit holds the notes. The row click reads
                // them back in this mapping.
                LineItem item = new LineItem();
                item.setProductId(productCursor.getInt(productCursor
                        .getColumnIndexOrThrow("pro_id")));
                item.setName(productCursor.getString(productCursor
                        .getColumnIndexOrThrow("pro_desc")));
                item.setTotal(productCursor.getFloat(productCursor
                        .getColumnIndexOrThrow("pro_unit_cost")));
                item.setIndex(productCursor.getInt(productCursor
                        .getColumnIndexOrThrow("pro_is_tax")));
                item.setUnit(productCursor.getString(productCursor
                        .getColumnIndexOrThrow("pro_notes")));

                loaded.add(item);
            }

        } else {
            // A null or empty cursor also means there is nothing more to load.
            hasMore = false;
        }
        if (productCursor != null) {
            productCursor.close();
        }
    }

    /**
     * The parameter is the task's requested offset and only decides the "show more" row; drawing
     * starts at the field this.offset. For example, after the second page products holds 40 items
     * and this.offset is 20, so items 20 to 39 are drawn below the first page.
     */
    private void addRows(int offset){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);

        for (int i = this.offset; i < products.size(); i++) {
            LineItem item = products.get(i);

            final View row = LayoutInflater.from(getActivity()).inflate(
                    R.layout.improduct_row, null);

            row.setBackgroundColor(Color.WHITE);
            TextView productTxt = (TextView) row
                    .findViewById(R.id.productTxt);
            productTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            productTxt.setText(item.getName() + "");

            TextView unitCostTxt = (TextView) row
                    .findViewById(R.id.unitCostTxt);
            unitCostTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The unit cost travels in the total field, following the mapping in loadProducts.
            String amount = InvoiceUtils.formatCurrency(item.getTotal());
            unitCostTxt.setText(amount + "");

            char c = sectionOf(item.getName());

            // A header is added only when the letter differs from the previous row's, so headers
            // group consecutive rows. Because lastSectionLetter survives between pages, a page
            // that continues the same letter gets no repeated header.
            if (lastSectionLetter != c) {
                lastSectionLetter = c;
                TextView sectionText = new TextView(getActivity());
                String sectionStr = c + "";
                sectionText.setText(sectionStr);
                sectionText.setTextColor(Color.DKGRAY);
                sectionText.setPadding(5, 5, 5, 5);
                sectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                rowContainer.addView(sectionText, params);
            }
            View view = new View(getActivity());
            view.setBackgroundColor(Color.LTGRAY);

            // The tag holds the row's LineItem, so the click handler reads the item from the view
            // itself.
            row.setTag(item);
            rowContainer.addView(row);
            rowContainer.addView(view, dividerParams);

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LineItem selectedLineItem = (LineItem) row.getTag();
                    Intent addProductIntent = new Intent();
                    // IS_UPDATE is sent as true together with the product's id and fields, read
                    // back from the LineItem in the same mapping loadProducts used.
                    addProductIntent.putExtra(
                            "IS_UPDATE", true);
                    addProductIntent.putExtra("PRODUCT_ID",
                            selectedLineItem.getProductId());
                    addProductIntent.putExtra("PRODUCT_DESC",
                            selectedLineItem.getName());
                    addProductIntent.putExtra(
                            "PRODUCT_UNIT_COST",
                            selectedLineItem.getTotal());
                    addProductIntent.putExtra(
                            "PRODUCT_IS_TAXABLE",
                            selectedLineItem.getIndex());
                    addProductIntent.putExtra(
                            "PRODUCT_NOTES",
                            selectedLineItem.getUnit());
                    addProductIntent.setClass(getActivity(), IMAddProduct.class);
                    startActivity(addProductIntent);
                }
            });
        }

        // Searches (offset -1) and the last page get no "show more" row.
        if(offset != -1 && hasMore){
            
            final TextView moreView = new TextView(getActivity());
            String more = getString(R.string.show_more)+"...";
            moreView.setText(more);
            moreView.setTextColor(Color.DKGRAY);
            moreView.setPadding(20, 20, 20, 20);
            moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            moreView.setGravity(Gravity.CENTER_HORIZONTAL);
            
            rowContainer.addView(moreView, params);
            
            moreView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    if(moreView != null){
                        // The tapped row removes itself, so the next page's rows are appended in
                        // its place. addRows adds a new one at the end if hasMore is still true.
                        rowContainer.removeView(moreView);
                    }
                    
                    page++;

                    // For example, the first tap sets page to 1 and offset to 20. The next load
                    // passes an empty query.
                    ProductListFragment.this.offset = page*20;
                    (loadTask = new LoadProductsTask()).execute(new String[]{"",ProductListFragment.this.offset+""});

                }
            });
        }

    }

    char sectionOf(String item) {
        // Headers compare lowercase first characters, so "apple" and "Avocado" share the "a"
        // section.
        char c = item.charAt(0);

        c = Character.toLowerCase(c);
        return c;
    }

    class LoadProductsTask extends AsyncTask<String, String, String> {

        /**
         * Each task owns its dialog, opened in onPreExecute and closed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        
        /**
         * Stays -1 if parsing params[1] fails, and addRows then adds no "show more" row.
         */
        int offset = -1;
        ArrayList<LineItem> loaded = new ArrayList<LineItem>();
        
        @Override
        protected String doInBackground(String... params) {
            try{
                // params[0] is the query and params[1] the offset as text, for example {"", "20"}
                // for the second page.
                offset = Integer.parseInt(params[1]);
                // Runs off the UI thread and only fills loaded. Views are built afterwards in
                // onPostExecute.
                loadProducts(params[0], offset, loaded);

            } catch(Exception e){
                // Any failure is only printed. onPostExecute still runs with whatever was added to
                // loaded before it.
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading)
                    + "....", true);
            progressDialog.setCancelable(true);

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String message) {

            // The dialog is closed before the staleness check, so every task clears its own
            // dialog, including one that has been superseded.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (this != loadTask) {
                return;
            }
            // Only the latest task gets here, so a superseded load cannot append rows to a list
            // that has since been reset.
            products.addAll(loaded);
            addRows(offset);
        }

    }

}
