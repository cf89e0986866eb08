/*
 * Exercises the product and client lists: paging, search, adding with validation, editing,
 * deleting, and the client picker in the invoice editor. Each change is checked both on screen and
 * in the database. Lists are read from the view with id row, where letter headers appear as
 * TextView children. The last test types a new search while the previous one is still loading and
 * checks that each match is listed once, on both lists and in the picker.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ProductsAndClientsTest extends AppTestBase {


    /**
     * Looks only at the list's direct children and is true when a TextView child's text equals the
     * letter exactly; the list view must be a ViewGroup or the cast fails.
     */
    private static boolean hasHeader(View list, String letter) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof android.widget.TextView
                    && letter.equals(((android.widget.TextView) rows.getChildAt(i)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static View list(IMMainActivity main) {
        return main.findViewById(R.id.row);
    }

    @Test
    public void productListPagesSearchesAndProductsAreAddedEditedAndDeleted() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        for (int i = 0; i < 22; i++) {
            // Names run from a to f, four per letter: i = 0 to 3 give aitem10 to aitem13, i = 4
            // gives bitem14, and i = 20 and 21 give fitem30 and fitem31. Each unit cost is 1 + i.
            db.addProduct((char) ('a' + i / 4) + "item" + (10 + i), 1f + i, 0, "");
        }
        db.close();
        IMMainActivity main = mainAt(5);
        assertTrue(shows(list(main), "aitem10"));
        assertTrue(rowWith(list(main), "bitem14") != null && hasHeader(list(main), "b"));
        // The last product stays hidden until show more is clicked, so not all 22 rows fit on the
        // first page.
        assertFalse(shows(list(main), "fitem31"));
        rowWith(list(main), app.getString(R.string.show_more)).performClick();
        idle();
        assertTrue(shows(list(main), "fitem31"));
        // A search for item31 narrows the list to one product; clearing it restores the full list
        // before adding.
        type(main.getWindow().getDecorView(), R.id.searchView, "item31");
        idle();
        assertFalse(shows(list(main), "aitem10"));
        assertTrue(shows(list(main), "fitem31"));
        type(main.getWindow().getDecorView(), R.id.searchView, "");
        idle();

        menu(main, R.id.saveBtn);
        IMAddProduct add = launch(IMAddProduct.class, nextStarted());
        menu(add, R.id.saveBtn);
        // Saving with nothing entered fails on the description first.
        assertEquals(app.getString(R.string.missing_input), ((EditText) add.findViewById(R.id.product_desc)).getError());
        type(add.getWindow().getDecorView(), R.id.product_desc, "Zebra paint");
        menu(add, R.id.saveBtn);
        // With a description but no cost, saving fails on the cost; only with both filled does the
        // screen finish.
        assertEquals(app.getString(R.string.invalid_input), ((EditText) add.findViewById(R.id.unitCost)).getError());
        type(add.getWindow().getDecorView(), R.id.unitCost, "12.5");
        menu(add, R.id.saveBtn);
        assertTrue(add.isFinishing());

        main = mainAt(5);
        type(main.getWindow().getDecorView(), R.id.searchView, "Zebra");
        idle();
        rowWith(list(main), "Zebra paint").performClick();
        IMAddProduct edit = launch(IMAddProduct.class, nextStarted());
        type(edit.getWindow().getDecorView(), R.id.unitCost, "14");
        menu(edit, R.id.saveBtn);
        // The database is checked directly: after the edit the stored unit cost is 14, not 12.5.
        db = new InvoiceDatabase(app).open();
        Cursor c = db.getProducts("Zebra", 20, 0);
        assertTrue(c.moveToFirst());
        assertEquals(14f, c.getFloat(c.getColumnIndexOrThrow("pro_unit_cost")), 0.001);

        main = mainAt(5);
        type(main.getWindow().getDecorView(), R.id.searchView, "Zebra");
        idle();
        rowWith(list(main), "Zebra paint").performClick();
        edit = launch(IMAddProduct.class, nextStarted());
        menu(edit, R.id.cancelBtn);
        // Cancel on the edit screen raises a dialog, and its positive button must remove the
        // product, leaving no match.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The connection opened above is still open and sees the delete.
        assertEquals(0, db.getProducts("Zebra", 20, 0).getCount());
        db.close();
    }

    private void fill(IMAddClient screen, int id, String value) {
        type(screen.getWindow().getDecorView(), id, value);
    }

    @Test
    public void clientsAreAddedWithAPhotoListedSearchedEditedAndDeleted() throws Exception {
        pastFirstStart();
        IMMainActivity home = launch(IMMainActivity.class, intent(IMMainActivity.class));
        click(home, R.id.addClient);
        IMAddClient add = launch(IMAddClient.class, nextStarted());
        menu(add, R.id.saveBtn);
        assertEquals(app.getString(R.string.missing_input), ((EditText) add.findViewById(R.id.nameET)).getError());
        // A client without a name is refused with an error, and the screen stays open.
        assertFalse(add.isFinishing());
        fill(add, R.id.nameET, "Zed Corp");
        fill(add, R.id.emailET, "zed@example.test");
        fill(add, R.id.shipAddress1ET, "4 Quay");
        click(add, R.id.logoLay);
        // pickImage feeds a solid-colour image to the picker opened from the logo row.
        pickImage(add, 0xFFFF0000);
        menu(add, R.id.saveBtn);
        assertTrue(add.isFinishing());

        IMMainActivity main = mainAt(6);
        // The new client is listed under a z header, with its photo shown as a bitmap.
        assertTrue(hasHeader(list(main), "z"));
        View row = rowWith(list(main), "Zed Corp");
        ImageView photo = row.findViewById(R.id.clientImg);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the test decides when each load finishes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        type(main.getWindow().getDecorView(), R.id.searchView, "Zed");
        // Only the first queued task runs before the side menu item is clicked. The rest run after
        // the executor is switched back to inline, so their results arrive after the screen has
        // changed.
        waiting.remove(0).run();
        idle();
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(5);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waiting.forEach(Runnable::run);
        main = mainAt(6);
        row = rowWith(list(main), "Zed Corp");
        row.performClick();
        Intent editIntent = nextStarted();
        // The edit intent carries the photo's path, which must lie under Invoice/client_photo and
        // exist on disk.
        String photoPath = editIntent.getStringExtra("CLIENT_IMAGE");
        assertTrue(photoPath.startsWith(new File(InvoiceUtils.storageRoot, "Invoice/client_photo").getPath()));
        assertTrue(new File(photoPath).exists());
        IMAddClient edit = launch(IMAddClient.class, editIntent);
        assertEquals("4 Quay", ((EditText) edit.findViewById(R.id.shipAddress1ET)).getText().toString());
        fill(edit, R.id.phoneET, "555");
        menu(edit, R.id.saveBtn);

        InvoiceDatabase db = new InvoiceDatabase(app).open();
        Cursor c = db.getClients("Zed", 20, 0);
        assertTrue(c.moveToFirst());
        // The phone is updated to 555, while the email entered at creation is kept.
        assertEquals("555", c.getString(c.getColumnIndexOrThrow("client_phone")));
        assertEquals("zed@example.test", c.getString(c.getColumnIndexOrThrow("client_email")));

        IMAddInvoice editor = launch(IMAddInvoice.class, intent(IMAddInvoice.class).putExtra("IS_INVOICE", 1));
        click(editor, R.id.clientLay);
        IMListPopupActivity picker = callee(editor, IMListPopupActivity.class);
        // The client picker in a new invoice lists the new client too.
        assertNotNull(rowWith(picker.findViewById(R.id.row), "Zed Corp"));

        main = mainAt(6);
        // A search with no match hides the client.
        type(main.getWindow().getDecorView(), R.id.searchView, "nobody");
        idle();
        assertFalse(shows(list(main), "Zed Corp"));
        type(main.getWindow().getDecorView(), R.id.searchView, "Zed");
        idle();
        rowWith(list(main), "Zed Corp").performClick();
        edit = launch(IMAddClient.class, nextStarted());
        menu(edit, R.id.cancelBtn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getClients("Zed", 20, 0).getCount());
        db.close();
    }

    /**
     * Types each text in order into searchView, all inside one whileLoading call.
     */
    private static void typeWhileLoading(View root, String... texts) {
        whileLoading(() -> {
            for (String text : texts) {
                type(root, R.id.searchView, text);
            }
        });
    }

    @Test
    public void aSearchTypedWhileTheLastOneLoadsListsEachMatchOnce() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        db.addProduct("Zebra paint", 12f, 0, "");
        db.addClient("Zed Corp", "", "", "", "", "", "", "", "", "", "", "", "", "");
        db.close();
        IMMainActivity main = mainAt(5);
        typeWhileLoading(main.getWindow().getDecorView(), "Ze", "Zeb");
        // Exactly one row must show for the product after both searches, not one per search.
        assertEquals(1, rowsShowing(list(main), "Zebra paint"));
        main = mainAt(6);
        typeWhileLoading(main.getWindow().getDecorView(), "Ze", "Zed");
        assertEquals(1, rowsShowing(list(main), "Zed Corp"));
        IMAddInvoice editor = launch(IMAddInvoice.class, intent(IMAddInvoice.class).putExtra("IS_INVOICE", 1));
        click(editor, R.id.clientLay);
        IMListPopupActivity picker = callee(editor, IMListPopupActivity.class);
        // The same check is made on the client picker opened from a new invoice.
        typeWhileLoading(picker.getWindow().getDecorView(), "Ze", "Zed");
        assertEquals(1, rowsShowing(picker.findViewById(R.id.row), "Zed Corp"));
    }
}
