/*
 * Builds an invoice or estimate from intent extras and saved business settings, shows it on
 * screen, and draws the same views page by page into a 300 dpi US Letter PDF. onCreate reads the
 * data and fills the header and client blocks. layoutPreview then adds the item, note and total
 * blocks, and drawOnPage measures each one onto PrintedPdfDocument pages, keeping the running page
 * height in shared fields. Text views are tracked in two lists so their sizes can be enlarged for
 * drawing and then set back for the screen. When opened from an invoice in an export mode, PdfTask
 * writes the file on a worker thread and then emails, shares or opens it.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.apps.invoice.invoicemaker.dataholder.ClientProfile;
import droid.apps.invoice.invoicemaker.dataholder.Invoice;
import droid.apps.invoice.invoicemaker.dataholder.LineItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The print and PDF classes used here need API 19; the lint check is suppressed because onCreate
 * only builds the document when SDK_INT is above JELLY_BEAN_MR2 (API 18) and otherwise finishes.
 */
@SuppressLint("NewApi")
public class IMPreviewActivity extends AppCompatActivity {
    /**
     * Page size in pixels at 300 dpi, set by createPdfDocument; for US Letter this is 2550 wide.
     */
    int pageWidth;
    /**
     * One document for the whole activity; pages are opened and finished by drawOnPage and
     * layoutPreview, written by savePdfFile and closed in onDestroy.
     */
    PrintedPdfDocument pdfDocument;
    /**
     * 1 gives the invoice heading plus the paid and balance-due lines; 0 selects the estimates
     * output folder and an extra spacer before the total.
     */
    int docType;
    /**
     * Text views in the header and client block. Index 0 is the business name, because
     * addBusinessHeader adds it first; it gets the largest font.
     */
    ArrayList<TextView> headingViews;
    /**
     * Text views in the note, payment and totals blocks; their font is enlarged only while the
     * bottom layout is drawn.
     */
    ArrayList<TextView> bottomTextViews;
    Invoice clientData;
    ClientProfile shipData;
    ArrayList<LineItem> items;
    /**
     * 2 (the default) only shows the preview. 0, 1 and 3 hide it and export by email, share or
     * open, but only when fromInvoice is set.
     */
    int previewMode;
    /**
     * Set once in onCreate, before any scaleToDpi call.
     */
    float dpiScale;
    String note;
    int invoiceNo;
    String invoicePrefix;
    String date;
    String terms;
    String dueDate;
    float subtotal, discount, shipping, taxAmount, amountPaid, total;
    String fileName;
    /**
     * -1 means no page has been started, which makes the first drawOnPage call open page 1.
     */
    int pageIndex=-1;
    /**
     * Base folder path with a trailing separator; onCreate appends or replaces the last folder
     * name depending on docType.
     */
    String outputDir=InvoiceUtils.storageRoot
            +File.separator
            +"Invoice"+File.separator;
    /**
     * The page being drawn on, or null before the first draw; it must be finished before the
     * document is written.
     */
    PdfDocument.Page currentPage=null;
    /**
     * Pixel height already drawn on the current page, counted from the top margin.
     */
    int usedHeight=0;
    int pageHeight;
    /**
     * Both are derived from pageHeight: 4% and 3%, so 132 and 99 pixels on a 3300-pixel Letter
     * page.
     */
    int sideMargin, verticalMargin;
    /**
     * 1 adds a per-line tax column to the item table; other values leave it as the layout file
     * sets it.
     */
    int taxType;
    boolean fromInvoice;



    /**
     * Reads every extra before building views, because the header and totals text is set from
     * these fields as the views are created. The PDF pages are drawn during layoutPreview, so the
     * document exists by the time any export task runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impreview_layout);


        try{
            // Ad View
            AdRequest ar=new AdRequest.Builder().build();
            AdView adView1 = (AdView) findViewById(R.id.adView);
            adView1.loadAd(ar);
        }catch(Exception ex){}



        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Read before the header is built, because the logo and signature decode sizes depend
            // on it.
            previewMode = getIntent().getIntExtra("IS_EMAIL_SHARE_PREVIEW_OPEN", 2);
            fromInvoice = this.getIntent().getBooleanExtra("FROM_INVOICE", false);
            headingViews = new ArrayList<TextView>();
            bottomTextViews = new ArrayList<TextView>();

            // Ratio between the 300 dpi page and the screen density
            dpiScale = (float)(300 / ((double)getResources().getDisplayMetrics().densityDpi));

            // Must run before layoutPreview, which uses pageWidth, pageHeight, the margins and
            // pdfDocument.
            createPdfDocument();

            // Read the invoice details from intent
            docType = this.getIntent().getIntExtra("IS_INV", 0);
            // Each string extra may be null; it is then shown as "null" by the concatenations in
            // addInvoiceHeader and as empty by setText.
            note = this.getIntent().getStringExtra("INV_NOTE");
            invoiceNo = this.getIntent().getIntExtra("INV_NO", 1);
            invoicePrefix = this.getIntent().getStringExtra("INV_PREFIX");
            date = this.getIntent().getStringExtra("INV_DATE");
            terms = this.getIntent().getStringExtra("INV_TERMS");
            dueDate = this.getIntent().getStringExtra("INV_DUE_DATE");

            // Either object may be null; addBillTo, addShipTo and getClientEmail check clientData,
            // and shipData is only stored here.
            clientData = (Invoice) this.getIntent().getSerializableExtra("ClientData");
            shipData=(ClientProfile) this.getIntent().getSerializableExtra("ShipData");
            items = (ArrayList<LineItem>) this.getIntent().getSerializableExtra("ItemsArrayList");

            // Totals arrive already computed; only the balance due (total minus paid) and per-line
            // amounts are worked out in this class.
            subtotal = this.getIntent().getFloatExtra("INV_SUBTOTAL", 0);
            discount = this.getIntent().getFloatExtra("INV_DISCOUNT", 0);
            shipping = this.getIntent().getFloatExtra("INV_SHIPPING", 0);
            taxType=this.getIntent().getIntExtra("INV_TAX_TYPE", 0);
            taxAmount = this.getIntent().getFloatExtra("INV_TAX", 0);
            amountPaid = this.getIntent().getFloatExtra("INV_PAID", 0);
            total = this.getIntent().getFloatExtra("INV_TOTAL", 0);

            // Output folder and name of the PDF file
            outputDir+="invoices_pdf";
            // docType 0 writes to Invoice/estimates_pdf; any other value keeps
            // Invoice/invoices_pdf.
            String outputDir2 = InvoiceUtils.storageRoot
                    +File.separator
                    +"Invoice"+File.separator+"estimates_pdf";
            outputDir=docType==0?outputDir2:outputDir;
            // No separator is added between prefix and number: prefix "INV" with number 7 gives
            // "INV7.pdf". The same name is the email and share subject.
            fileName = invoicePrefix+Integer.toString(invoiceNo)+".pdf";

            // Set the UI
            addBusinessHeader();
            // Both header blocks must exist before layoutPreview, which draws the upper layout
            // first and relies on headingViews being filled.
            addClientBlock();
            layoutPreview();
            if(fromInvoice){
                // Hide the preview when only exporting
                if(previewMode!=2) {
                    getSupportActionBar().hide();
                    ScrollView previewLay = (ScrollView)findViewById(R.id.previewLay);
                    previewLay.setVisibility(View.GONE);
                }
                // Mode 2 starts no task; other modes have no case and start no task either.
                switch(previewMode){
                    case 0:
                        // Email
                        new PdfTask().execute(new Integer[]{1});
                        break;
                    case 1:
                        // Share
                        new PdfTask().execute(new Integer[]{2});
                        break;
                    case 3:
                        // Open in another app
                        new PdfTask().execute(new Integer[]{3});
                        break;
                }
            }
        }else{
            Toast.makeText(this, "Document not supported..", Toast.LENGTH_LONG).show();
            this.finish();
        }


    }


    /**
     * Fills the upper-left column from saved preferences. The business name is always added, even
     * when empty, so it stays at index 0 of headingViews. Every other line is added only when its
     * preference is non-empty.
     */
    private void addBusinessHeader(){
        LinearLayout upperLeftLayout = (LinearLayout)findViewById(R.id.upperLeftLay);
        upperLeftLayout.removeAllViews();

        TextView bizTitleTV = new TextView(this);
        trackTextView(bizTitleTV, true);

        bizTitleTV.setText(InvoiceUtils.prefs.getString("BUSINESS_NAME", ""));
        upperLeftLayout.addView(bizTitleTV);

        // Add Logo
        String fname=InvoiceUtils.storageRoot
                +File.separator
                +"Invoice"+File.separator+"logo.jpg";
        File f= new File(fname);
        // A missing logo file skips the image; a decode failure is printed and the header
        // continues without it.
        if(f.exists()){
            try{
                // A larger source bitmap is requested when exporting, 256 against 128, since the
                // image is drawn into a 300 dpi page.
                int h = previewMode != 2 ? 256 : 128;
                Uri u=getFileUri(getPackageName(), f);
                Bitmap sigbm = InvoiceUtils.decodeSampledBitmap(this, u, h);
                ImageView logoImageView = new ImageView(this);
                logoImageView.setImageBitmap(sigbm);
                logoImageView.setScaleType(ImageView.ScaleType.FIT_START);
                upperLeftLayout.addView(logoImageView);
            }catch(FileNotFoundException ex){
                ex.printStackTrace();
            }
        }

        // TAX REG. No
        if(!InvoiceUtils.prefs.getString("BUSINESS_REGIS_NO", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(getString(R.string.regis_no)+": " + InvoiceUtils.prefs.getString("BUSINESS_REGIS_NO", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Address Line 1
        if(!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_1", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_1", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Address Line 2
        if(!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_2", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_2", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Address Line 3
        if(!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_3", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_3", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Phone
        if(!InvoiceUtils.prefs.getString("BUSINESS_PHONE", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText("P: " + InvoiceUtils.prefs.getString("BUSINESS_PHONE", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Mobile
        if(!InvoiceUtils.prefs.getString("BUSINESS_MOBILE", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText("M: " + InvoiceUtils.prefs.getString("BUSINESS_MOBILE", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Fax
        if(!InvoiceUtils.prefs.getString("BUSINESS_FAX", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText("F: " + InvoiceUtils.prefs.getString("BUSINESS_FAX", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Email
        if(!InvoiceUtils.prefs.getString("BUSINESS_EMAIL", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(InvoiceUtils.prefs.getString("BUSINESS_EMAIL", ""));
            upperLeftLayout.addView(cityTV);
        }

        // Website
        if(!InvoiceUtils.prefs.getString("BUSINESS_WEBSITE", "").equals("")){
            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            cityTV.setText(InvoiceUtils.prefs.getString("BUSINESS_WEBSITE", ""));
            upperLeftLayout.addView(cityTV);
        }
    }


    /**
     * Tracked as a bottom view, so it is enlarged with the payment block when the bottom layout is
     * drawn.
     */
    private void addPaymentHeading(LinearLayout layout){
        TextView heading = new TextView(this);
        trackTextView(heading, false);
        heading.setText(getString(R.string.payment_options));
        heading.setTypeface(null, Typeface.BOLD);
        layout.addView(heading);
    }


    /**
     * Right-aligned bold heading, tracked with the heading views because it is used in the
     * upper-right client block.
     */
    private void addBoldHeading(LinearLayout layout, String text){
        TextView tv = new TextView(this);

        trackTextView(tv, true);
        alignRight(tv);

        tv.setText(text);
        tv.setTypeface(null, Typeface.BOLD);
        layout.addView(tv);
    }


    /**
     * Clears the column first so rebuilding does not duplicate rows; the order fixes the vertical
     * order: document heading, bill-to, ship-to, each separated by an empty spacer line.
     */
    private void addClientBlock()
    {
        LinearLayout upperRightLayout = (LinearLayout)findViewById(R.id.upperRightLay);
        upperRightLayout.removeAllViews();
        addInvoiceHeader(upperRightLayout);
        addSpacer(upperRightLayout);
        addBillTo(upperRightLayout);
        addSpacer(upperRightLayout);
        addShipTo(upperRightLayout);
    }

    /**
     * docType 1 shows the invoice title; every other value shows the estimate title.
     */
    private void addInvoiceHeader(LinearLayout layout){
        // "INVOICE" OR "ESTIMATE"
        TextView docType2DI = new TextView(this);
        trackTextView(docType2DI, true);
        alignRight(docType2DI);

        docType2DI.setTypeface(null, Typeface.BOLD);
        docType2DI.setText(getString(docType == 1 ? R.string.invoice : R.string.estimate));
        layout.addView(docType2DI);

        // Prefix & Invoice #
        TextView invoiceNoTV = new TextView(this);

        trackTextView(invoiceNoTV, true);
        alignRight(invoiceNoTV);

        // Unlike the file name, a space separates prefix and number here, e.g. "INV 7".
        invoiceNoTV.setText(invoicePrefix + " " + Integer.toString(invoiceNo));
        layout.addView(invoiceNoTV);

        // Date
        TextView invoiceDT = new TextView(this);

        trackTextView(invoiceDT, true);
        alignRight(invoiceDT);

        invoiceDT.setText(getString(R.string.date)+": " + date);
        layout.addView(invoiceDT);

        // Due Date
        TextView invoiceDD = new TextView(this);

        trackTextView(invoiceDD, true);
        alignRight(invoiceDD);

        invoiceDD.setText(getString(R.string.due_date)+": " + dueDate);
        layout.addView(invoiceDD);
    }

    /**
     * Adds the bill-to block only for non-empty fields. needbillto makes the "Bill To" heading
     * appear once, right before the first field present; with all fields empty or null, no heading
     * is added.
     */
    private void addBillTo(LinearLayout layout){
        if(clientData==null)
            return;

        boolean needbillto = true;

        // Bill to Company
        if(clientData.getCompany()!=null
                &&!clientData.getCompany().equals("")){
            // Add Bill To
            addBoldHeading(layout, getString(R.string.bill_to));
            // Company is the first field checked, so when present it always carries the heading
            // and the later checks skip it.
            needbillto=false;

            TextView companyTV = new TextView(this);

            trackTextView(companyTV, true);
            alignRight(companyTV);

            companyTV.setText(clientData.getCompany());
            layout.addView(companyTV);

        }

        // Bill to Contact Person
        if(clientData.getContactName()!=null
                &&!clientData.getContactName().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView contactTV = new TextView(this);

            trackTextView(contactTV, true);
            alignRight(contactTV);

            contactTV.setText(clientData.getContactName());
            layout.addView(contactTV);
        }

        // Address Line 1
        if(clientData.getAddress1()!=null
                &&!clientData.getAddress1().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText(clientData.getAddress1());
            layout.addView(cityTV);
        }

        // Address Line 2
        if(clientData.getAddress2()!=null
                &&!clientData.getAddress2().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText(clientData.getAddress2());
            layout.addView(cityTV);
        }

        // Phone
        if(clientData.getPhone()!=null
                &&!clientData.getPhone().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText("P: " + clientData.getPhone());
            layout.addView(cityTV);
        }

        // Mobile
        if(clientData.getMobile()!=null
                &&!clientData.getMobile().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText("M: " + clientData.getMobile());
            layout.addView(cityTV);
        }

        // Fax
        if(clientData.getFax()!=null
                &&!clientData.getFax().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText("F: " + clientData.getFax());
            layout.addView(cityTV);
        }

        // Email
        if(clientData.getEmail()!=null
                &&!clientData.getEmail().equals("")){
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
                needbillto=false;
            }

            TextView emailTV = new TextView(this);
            trackTextView(emailTV, true);
            alignRight(emailTV);

            emailTV.setText(clientData.getEmail());
            layout.addView(emailTV);
        }

        // Other
        if(clientData.getOther()!=null
                &&!clientData.getOther().equals("")){
            // The last field does not clear the flag, since no later field reads it.
            if(needbillto){
                addBoldHeading(layout, getString(R.string.bill_to));
            }

            TextView otherTV = new TextView(this);
            trackTextView(otherTV, true);
            alignRight(otherTV);

            otherTV.setText(clientData.getOther());
            layout.addView(otherTV);
        }

    }

    /**
     * Same pattern as addBillTo for the shipping fields of clientData: a single "Ship To" heading
     * before the first non-empty field. shipData is not read here.
     */
    private void addShipTo(LinearLayout layout){
        if(clientData==null) return;

        boolean needshipTo=true;

        // Company
        if(clientData.getShipCompany()!=null
                &&!clientData.getShipCompany().equals("")){
            addBoldHeading(layout, getString(R.string.ship_to));
            needshipTo=false;

            TextView companyTV = new TextView(this);
            trackTextView(companyTV, true);
            alignRight(companyTV);

            companyTV.setText(clientData.getShipCompany());
            layout.addView(companyTV);
        }

        // Address Line 1
        if(clientData.getShipAddress1()!=null
                &&!clientData.getShipAddress1().equals("")){
            if(needshipTo){
                addBoldHeading(layout, getString(R.string.ship_to));
                needshipTo=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText(clientData.getShipAddress1());
            layout.addView(cityTV);
        }

        // Address Line 2
        if(clientData.getShipAddress2()!=null
                &&!clientData.getShipAddress2().equals("")){
            if(needshipTo){
                addBoldHeading(layout, getString(R.string.ship_to));
                needshipTo=false;
            }

            TextView cityTV = new TextView(this);
            trackTextView(cityTV, true);
            alignRight(cityTV);

            cityTV.setText(clientData.getShipAddress2());
            layout.addView(cityTV);
        }

        // Other
        if(clientData.getShipOther()!=null
                &&!clientData.getShipOther().equals("")){
            if(needshipTo){
                addBoldHeading(layout, getString(R.string.ship_to));
            }

            TextView otherTV = new TextView(this);
            trackTextView(otherTV, true);
            alignRight(otherTV);

            otherTV.setText(clientData.getShipOther());
            layout.addView(otherTV);
        }
    }


    /**
     * Fills the lower-left column: the note in italics, a spacer line, then any payment options.
     * The note view is always added, even when the note is null or empty.
     */
    private void addNoteAndPayment(){
        LinearLayout bottomLeftLay = (LinearLayout)findViewById(R.id.bottomLeftLay);
        bottomLeftLay.removeAllViews();

        // Note Text
        TextView noteTV = new TextView(this);
        trackTextView(noteTV, false);

        noteTV.setTypeface(null, Typeface.ITALIC);
        noteTV.setText(note);
        bottomLeftLay.addView(noteTV);

        addSpacer(bottomLeftLay);

        addPaymentOptions(bottomLeftLay);
    }

    /**
     * Each option with a non-empty preference adds a label line and an italic value line.
     * needPaymentHeading puts the "Payment options" heading before the first option found, and
     * none at all when all four are empty.
     */
    private void addPaymentOptions(LinearLayout layout){
        boolean needPaymentHeading=true;

        // PayPal
        if(!InvoiceUtils.prefs.getString("BUSINESS_PAYPAL", "").equals("")){
            // Title
            addPaymentHeading(layout);
            needPaymentHeading=false;

            TextView tv1 = new TextView(this);

            trackTextView(tv1, false);
            tv1.setText(getString(R.string.paypal_address));
            layout.addView(tv1);

            TextView tv2 = new TextView(this);

            trackTextView(tv2, false);
            tv2.setTypeface(null, Typeface.ITALIC);
            tv2.setText(InvoiceUtils.prefs.getString("BUSINESS_PAYPAL", ""));
            layout.addView(tv2);
        }

        // Check
        if(!InvoiceUtils.prefs.getString("BUSINESS_CHECK", "").equals("")){
            if(needPaymentHeading){
                addPaymentHeading(layout);
                needPaymentHeading=false;
            }

            // Title
            TextView tv1 = new TextView(this);

            trackTextView(tv1, false);
            tv1.setText(getString(R.string.check_payable));
            layout.addView(tv1);

            TextView tv2 = new TextView(this);

            trackTextView(tv2, false);
            tv2.setTypeface(null, Typeface.ITALIC);
            tv2.setText(InvoiceUtils.prefs.getString("BUSINESS_CHECK", ""));
            layout.addView(tv2);
        }

        // Bank Transfer
        if(!InvoiceUtils.prefs.getString("BUSINESS_BANK_TRANSFER", "").equals("")){
            if(needPaymentHeading){
                addPaymentHeading(layout);
                needPaymentHeading=false;
            }

            // Title
            TextView tv1 = new TextView(this);

            trackTextView(tv1, false);
            tv1.setText(getString(R.string.bank_transfer));
            layout.addView(tv1);

            TextView tv2 = new TextView(this);

            trackTextView(tv2, false);
            tv2.setTypeface(null, Typeface.ITALIC);
            tv2.setText(InvoiceUtils.prefs.getString("BUSINESS_BANK_TRANSFER", ""));
            layout.addView(tv2);
        }

        // Other
        if(!InvoiceUtils.prefs.getString("BUSINESS_OTHER", "").equals("")){
            if(needPaymentHeading){
                addPaymentHeading(layout);
            }

            // Title
            TextView tv1 = new TextView(this);

            trackTextView(tv1, false);
            tv1.setText(getString(R.string.other));
            layout.addView(tv1);

            TextView tv2 = new TextView(this);

            trackTextView(tv2, false);
            tv2.setTypeface(null, Typeface.ITALIC);
            tv2.setText(InvoiceUtils.prefs.getString("BUSINESS_OTHER", ""));
            layout.addView(tv2);
        }
    }

    /**
     * Clears and fills the lower-right column: totals first, then the signature image below them.
     */
    private void addTotalsSection(){
        LinearLayout bottomRightLayout = (LinearLayout)findViewById(R.id.bottomRightLay);
        bottomRightLayout.removeAllViews();

        addTotals(bottomRightLayout);
        addSignature(bottomRightLayout);
    }

    /**
     * Subtotal and total are always shown; discount, shipping and tax lines appear only when above
     * zero, so a value of 0 or below hides the line.
     */
    private void addTotals(LinearLayout layout){
        // Subtotal
        TextView subtotalTV = new TextView(this);
        trackTextView(subtotalTV, false);

        subtotalTV.setTypeface(null, Typeface.BOLD);
        subtotalTV.setText(getString(R.string.subtotal)+": "+ InvoiceUtils.formatCurrency(subtotal));
        alignRight(subtotalTV);

        layout.addView(subtotalTV);
        addSpacer(layout);

        if(discount>0){
            // Discount
            TextView discountTV = new TextView(this);

            trackTextView(discountTV, false);
            discountTV.setTypeface(null, Typeface.BOLD);
            alignRight(discountTV);

            discountTV.setText(getString(R.string.discount)+": "+ InvoiceUtils.formatCurrency(discount));
            layout.addView(discountTV);
        }

        if(shipping>0){
            // Shipping
            TextView shippingTV = new TextView(this);
            trackTextView(shippingTV, false);

            shippingTV.setTypeface(null, Typeface.BOLD);
            alignRight(shippingTV);

            shippingTV.setText(getString(R.string.shipping)+": "+ InvoiceUtils.formatCurrency(shipping));
            layout.addView(shippingTV);
        }

        if(taxAmount>0){
            // Tax
            TextView taxTV = new TextView(this);
            trackTextView(taxTV, false);

            taxTV.setTypeface(null, Typeface.BOLD);
            alignRight(taxTV);

            taxTV.setText(getString(R.string.tax)+": "+ InvoiceUtils.formatCurrency(taxAmount));
            layout.addView(taxTV);
        }

        // Estimates get a spacer before the total; invoices get theirs after the paid line
        // instead.
        if(docType==0)
            addSpacer(layout);


        // Total
        TextView totalTV = new TextView(this);
        trackTextView(totalTV, false);

        totalTV.setTypeface(null, Typeface.BOLD);
        alignRight(totalTV);

        totalTV.setText(getString(R.string.total)+": "+ InvoiceUtils.formatCurrency(total));
        layout.addView(totalTV);


        // Balance due is derived here: total 100 with 40 paid shows 60; a payment above the total
        // shows a negative balance.
        if(docType==1){
            // Amount Paid
            TextView amountPaidTV = new TextView(this);
            trackTextView(amountPaidTV, false);

            amountPaidTV.setTypeface(null, Typeface.BOLD);
            alignRight(amountPaidTV);

            amountPaidTV.setText(getString(R.string.paid)+": "+ InvoiceUtils.formatCurrency(amountPaid));
            layout.addView(amountPaidTV);

            addSpacer(layout);

            // Balance Due
            TextView balanceDueTV = new TextView(this);
            trackTextView(balanceDueTV, false);

            balanceDueTV.setTypeface(null, Typeface.BOLD);
            alignRight(balanceDueTV);

            balanceDueTV.setText(getString(R.string.bal_due)+": "+ InvoiceUtils.formatCurrency(total-amountPaid));
            layout.addView(balanceDueTV);
        }
    }

    /**
     * Adds the signature image when the file exists, right-aligned by FIT_END; a decode failure is
     * printed and the column keeps only the totals.
     */
    private void addSignature(LinearLayout layout){
        // Add Signature
        String fname=InvoiceUtils.storageRoot
                +File.separator
                +"Invoice"+File.separator+"signature.jpg";
        File f= new File(fname);
        if(f.exists()){
            try{
                // As with the logo, exports request a larger source bitmap (128 against 72) for
                // the 300 dpi page.
                int h = previewMode != 2 ? 128 : 72;
                Uri u=getFileUri(getPackageName(), f);
                Bitmap sigbm = InvoiceUtils.decodeSampledBitmap(this, u, h);
                ImageView signatureImageView = new ImageView(this);
                signatureImageView.setImageBitmap(sigbm);
                signatureImageView.setScaleType(ImageView.ScaleType.FIT_END);
                layout.addView(signatureImageView);
            }catch(FileNotFoundException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws the invoice into the PDF in block order: upper layout, item header, each item row,
     * then the bottom layout. Items are drawn row by row so page breaks fall between rows; the
     * upper and bottom layouts are each drawn as one block and move to a new page whole. Before
     * each draw, fonts are enlarged by scaleToDpi and padding is added; afterwards both are set
     * back for the screen.
     */
    private void layoutPreview(){
        // Upper Layout
        RelativeLayout upperLayout = (RelativeLayout)findViewById(R.id.upperLayout);
        addSpacer(upperLayout);

        // With a density of 480 dpi the scale is 0.625, so 24 becomes 15 and 42 becomes 27.
        final int headingFS = scaleToDpi(24);
        final int headingFS1st = scaleToDpi(42);
        for (int i=0; i<headingViews.size(); i++) {
            if(headingViews.get(i)==null) continue;
            int fs = i == 0 ? headingFS1st : headingFS;
            headingViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
        }

        // Right padding of twice sideMargin keeps the right edge clear: with the canvas moved 132
        // right, content spans 132 to 2418 of the 2550-pixel width, leaving 132 pixels on each
        // side.
        setViewPadding(upperLayout, 0, 0, sideMargin*2, verticalMargin);
        drawOnPage(upperLayout);
        // Padding is added only for the PDF draw and removed so the on-screen preview has none.
        clearPadding(upperLayout);

        for (int i=0; i<headingViews.size(); i++) {
            if(headingViews.get(i)==null) continue;
            // On-screen sizes after drawing: 16 sp for the business name, 10 sp for the other
            // header lines.
            int fs = i == 0 ? 16 : 10;
            headingViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
        }

        // Items Layout
		/*
	              * Header
        		   - "#"
        		   - Items
        		   - Quantity
        		   - Unit Cost
        		   - Line Total
		             * Line Items
		   - Inflate <layout> for each item
		*/
        int headingFSI = scaleToDpi(18);
        // Item notes use a smaller enlarged size than the row text; on screen they go back to 8 sp
        // against 10 sp.
        int noteFSI = scaleToDpi(15);

        LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.itemRowLay);
        itemsLayout.removeAllViews();

        // The header row reuses the item row layout with column titles in bold on a light gray
        // background.
        View itemRow=LayoutInflater.from(this).inflate(R.layout.impreview_item_row, null);
        TextView counterTV = (TextView)itemRow.findViewById(R.id.counterTV);
        counterTV.setTypeface(null, Typeface.BOLD);
        TextView itemTV = (TextView)itemRow.findViewById(R.id.itemTV);
        TextView itemNoteTV = (TextView)itemRow.findViewById(R.id.itemNoteTV);
        itemNoteTV.setVisibility(View.GONE);
        itemTV.setTypeface(null, Typeface.BOLD);
        TextView qtyTV = (TextView)itemRow.findViewById(R.id.qtyTV);
        qtyTV.setTypeface(null, Typeface.BOLD);
        TextView rateTV = (TextView)itemRow.findViewById(R.id.rateTV);
        rateTV.setTypeface(null, Typeface.BOLD);
        TextView totalTV = (TextView)itemRow.findViewById(R.id.totalTV);
        totalTV.setTypeface(null, Typeface.BOLD);
        TextView taxTV = (TextView)itemRow.findViewById(R.id.taxTV);

        counterTV.setText("#");
        itemTV.setText(getString(R.string.items));
        qtyTV.setText(getString(R.string.qty));
        rateTV.setText(getString(R.string.unit_cost));
        totalTV.setText(getString(R.string.total));
        // The tax column title is shown only when tax is per line, matching the per-row tax cells
        // below.
        if(taxType==1){
            taxTV.setVisibility(View.VISIBLE);
            taxTV.setText(getString(R.string.tax));
            taxTV.setTypeface(null, Typeface.BOLD);
        }

        itemRow.setBackgroundColor(Color.LTGRAY);
        itemsLayout.addView(itemRow);

        counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
        itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
        qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
        rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
        totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
        taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);

        // Five pixels of top and bottom padding separate rows in the PDF; the right padding
        // matches the upper layout's.
        setViewPadding(itemRow, 0, 5, sideMargin*2, 5);
        drawOnPage(itemRow);
        clearPadding(itemRow);

        counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        // A null list draws only the header row and skips the spacer after the items.
        if(items!=null){
            for(int i=0; i<items.size(); i++){
                itemRow= LayoutInflater.from(this).inflate(R.layout.impreview_item_row, null);
                counterTV = (TextView)itemRow.findViewById(R.id.counterTV);
                itemTV = (TextView)itemRow.findViewById(R.id.itemTV);
                itemNoteTV = (TextView)itemRow.findViewById(R.id.itemNoteTV);
                qtyTV = (TextView)itemRow.findViewById(R.id.qtyTV);
                rateTV = (TextView)itemRow.findViewById(R.id.rateTV);
                totalTV = (TextView)itemRow.findViewById(R.id.totalTV);
                taxTV = (TextView)itemRow.findViewById(R.id.taxTV);

                // The line total is quantity times rate. With taxType 1, the tax cell is rate
                // percent of it: quantity 2 at 12.5 gives 25, and an 8% rate gives 2.0, shown with
                // "(8.0%)" appended. The rate suffix is left off when the tax is 0 or less.
                float q = items.get(i).getQuantity();
                float r = items.get(i).getRate();
                float v = q * r;
                if(taxType==1){
                    taxTV.setVisibility(View.VISIBLE);
                    float taxRate=items.get(i).getTaxRate();
                    float taxAmount=taxRate*v/100;
                    String taxText=InvoiceUtils.formatCurrency(taxAmount);
                    if(taxAmount>0)
                        taxText+="("+taxRate+"%)";
                    taxTV.setText(taxText);
                }

                counterTV.setText((i+1)+"");
                itemTV.setText(items.get(i).getName() + "");

                // Add Item Note
                String noteText=items.get(i).getNote();
                // Both branches draw the row the same way; they differ only in whether the note
                // line is shown.
                if(noteText!=null
                        &&!noteText.equals("")){
                    itemNoteTV.setVisibility(View.VISIBLE);
                    itemNoteTV.setText(noteText);

                    // Add clean views
                    qtyTV.setText(InvoiceUtils.formatNumber(q));
                    rateTV.setText(InvoiceUtils.formatCurrency(r));
                    totalTV.setText(InvoiceUtils.formatCurrency(v));
                    // The row is added to the on-screen list before it is measured and drawn into
                    // the PDF.
                    itemsLayout.addView(itemRow);

                    counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    itemNoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, noteFSI);
                    qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);

                    setViewPadding(itemRow, 0, 5, sideMargin*2, 5);
                    drawOnPage(itemRow);
                    clearPadding(itemRow);

                    counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    itemNoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }else{
                    // Clean item note
                    itemNoteTV.setVisibility(View.GONE);

                    // Add clean views
                    qtyTV.setText(InvoiceUtils.formatNumber(q));
                    rateTV.setText(InvoiceUtils.formatCurrency(r));
                    totalTV.setText(InvoiceUtils.formatCurrency(v));
                    itemsLayout.addView(itemRow);

                    counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    itemNoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, noteFSI);
                    qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);
                    taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFSI);

                    setViewPadding(itemRow, 0, 5, sideMargin*2, 5);
                    drawOnPage(itemRow);
                    clearPadding(itemRow);

                    counterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    itemTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    itemNoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    qtyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    rateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    totalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    taxTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
            }

            // The spacer is added to the screen list only and is not drawn into the PDF.
            addSpacer(itemsLayout);
        }

        // Add Notes, Payment and Totals
        addNoteAndPayment();
        addTotalsSection();

        // Bottom Layout
        RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
        for (int i=0; i<bottomTextViews.size(); i++) {
            if(bottomTextViews.get(i)==null) continue;
            // Bottom text uses the same enlarged size as the header lines other than the business
            // name.
            bottomTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, headingFS);
        }

        // Top padding of verticalMargin separates the bottom block from the last item row in the
        // PDF.
        setViewPadding(bottomLayout, 0, verticalMargin, sideMargin*2, 0);
        drawOnPage(bottomLayout);
        clearPadding(bottomLayout);

        for (int i=0; i<bottomTextViews.size(); i++) {
            if(bottomTextViews.get(i)==null) continue;
            bottomTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        // The last open page must be finished before writeTo, which PdfDocument refuses while a
        // page is open; earlier pages are finished by drawOnPage when it opens the next one.
        if(currentPage!=null)
            pdfDocument.finishPage(currentPage);
    }

    /**
     * Writes the PDF on a worker thread, then runs the chosen action on the UI thread. The
     * argument is 1 for email, 2 for share and 3 for open; any other value only saves the file.
     */
    class PdfTask extends AsyncTask<Integer, Integer, Void> {
        private ProgressDialog progressDialog;
        int action=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(IMPreviewActivity.this, "",
                    getString(R.string.gen_pdf)+"...", true);
            // Back dismisses the dialog, but the task keeps running to the end.
            progressDialog.setCancelable(true);
        }

        // function is executed by worker thread.
        protected Void doInBackground(Integer... input){
            // Writes the pages already drawn by layoutPreview, so the task must start after it has
            // run.
            savePdfFile();
            action = input[0];
            return null;
        }

        // handles result on UI thread
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only if still showing; if it was cancelled, the reference is
            // left as is.
            if (progressDialog != null) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // All three actions rebuild the same path that savePdfFile wrote to, from outputDir
            // and fileName.
            switch(action){
                case 1:{
                    // Email
                    sendEmail(new File(outputDir+File.separator+fileName));
                    break;
                }
                case 2:{
                    // Share
                    Uri u=getFileUri(getPackageName(), new File(outputDir+File.separator+fileName));
                    sharePdf(u);
                    break;
                }
                case 3:{
                    // Open in another app
                    File pdfFile = new File(outputDir+File.separator+fileName);

                    // savePdfFile gives no result, so this existence check is what shows the user
                    // a failed or missing file.
                    if(pdfFile.exists() ){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri u=getFileUri(getPackageName(), pdfFile);
                        intent.setDataAndType(u, "application/pdf");
                        // The viewer is kept out of the back stack and may read the file.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }else{
                        Toast.makeText(IMPreviewActivity.this, "Error in open file",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }

            // Finish activity when opened from an invoice
            if (fromInvoice)
                finish();

        }
    }

    /**
     * Writes the whole document to outputDir/fileName. createNewFile does nothing for an existing
     * file, and FileOutputStream then truncates it, so an earlier export is overwritten. An
     * IOException, for example from a missing folder, is only printed.
     */
    private void savePdfFile(){
        final File file = new File(outputDir, fileName);
        try {
            file.createNewFile();
            try (OutputStream os = new FileOutputStream(file)) {
                pdfDocument.writeTo(os);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * From API 24 returns a content URI from the FileProvider whose authority is auth plus
     * ".provider", so a provider with that authority must be declared for the package; older
     * versions get a file URI. A NullPointerException is caught and gives null, which callers pass
     * on unchecked.
     */
    public Uri getFileUri(String auth, File f){
        Uri u = null;
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                u=FileProvider.getUriForFile(this, auth + ".provider", f);
            else
                u =Uri.fromFile(f);
        }catch(NullPointerException ex){}
        return u;
    }

    /**
     * Opens a chooser for a mailto intent addressed to the client, with the PDF as a stream extra.
     * The cc and bcc lists come from semicolon-separated preferences; the subject is the file name
     * and the body the saved message or its default string.
     */
    private void sendEmail(File pdf_file){
        Uri uri=getFileUri(getPackageName(), pdf_file);

        Intent emailInt=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",getClientEmail(), null));

        String[] cc= splitEmails(InvoiceUtils.prefs.getString("email_cc", ""));
        String[] bcc= splitEmails(InvoiceUtils.prefs.getString("email_bcc", ""));

        String defaultSubject=fileName;
        String defaultBody=InvoiceUtils.prefs.getString("email_msg", getString(R.string.email_msg_txt));
        emailInt.putExtra(Intent.EXTRA_CC, cc);
        emailInt.putExtra(Intent.EXTRA_BCC, bcc);
        emailInt.putExtra(Intent.EXTRA_SUBJECT, defaultSubject);
        emailInt.putExtra(Intent.EXTRA_TEXT, defaultBody);
        emailInt.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(emailInt, "Send email..."));
    }
    private String[] splitEmails(String s){
        return s!=null&&!s.equals("")?s.split(";"):new String[]{""};
    }
    /**
     * An empty address is returned when there is no client or no email, so the mailto intent is
     * still built with an empty recipient.
     */
    private String getClientEmail(){
        if(clientData!=null)
            if(clientData.getEmail()!=null)
                return clientData.getEmail();
        return "";
    }

    /**
     * Sends the PDF through any app that accepts application/pdf, with the file name as the
     * subject.
     */
    private void sharePdf(Uri uri){
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        intentShareFile.setType("application/pdf");
        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(intentShareFile);
    }



// ========== View Generation Code ===========

    private void drawOnPage(View itemTV){
        // Measures against the full page: a MATCH_PARENT width gives exactly pageWidth,
        // WRAP_CONTENT at most pageWidth. Height is bounded the same way by pageHeight.
        int mWidth = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY), 0,
                itemTV.getLayoutParams().width);
        int mHeight = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY), 0,
                itemTV.getLayoutParams().height);
        itemTV.measure(mWidth, mHeight);

        // Start a new page when the view does not fit on the current one
        usedHeight+=itemTV.getMeasuredHeight();
        // A negative pageIndex means no page has been started yet, so the first call always opens
        // page 1. Later calls open a new page only when the running height passes the height
        // between the top and bottom margins. The overflowing view then starts the new page's
        // usedHeight on its own.
        if(pageIndex<0||(usedHeight>pageHeight-2*verticalMargin)){
            // Example with 3300-pixel pages: the usable height is 3300 minus 2 times 99, so 3102.
            // At 3000 used, a 150-pixel row gives 3150, which opens a new page with usedHeight
            // 150. A view taller than 3102 still gets its own page and runs past the bottom
            // margin.
            usedHeight=itemTV.getMeasuredHeight();
            pageIndex++;
            if(currentPage!=null)
                pdfDocument.finishPage(currentPage);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    pageWidth, pageHeight, pageIndex+1).create();
            currentPage = pdfDocument.startPage(pageInfo);
            // Each new canvas starts at the top-left margin; the later translate calls stack each
            // drawn view below the previous one.
            currentPage.getCanvas().translate(sideMargin, verticalMargin);
        }

        if(currentPage!=null){
            // Layout at the origin is needed before draw; getHeight then equals the measured
            // height, which moves the canvas down past this view.
            itemTV.layout(0, 0, itemTV.getMeasuredWidth(), itemTV.getMeasuredHeight());
            itemTV.draw(currentPage.getCanvas());
            currentPage.getCanvas().translate(0, itemTV.getHeight());
        }
    }

    private void alignRight(TextView tv){
        tv.setGravity(Gravity.RIGHT);
    }

    /**
     * Sorts views by the font they get while drawing: headings go to the upper block's list, the
     * rest to the bottom list. A view must be tracked before layoutPreview runs, or its font is
     * not enlarged for the PDF.
     */
    private void trackTextView(TextView tv, boolean isHeading){
        if(isHeading)
            headingViews.add(tv);
        else
            bottomTextViews.add(tv);
    }

    private void setViewPadding(View view, int l, int t, int r, int b){
        view.setPadding(l, t, r, b);
    }

    private void clearPadding(View view){
        view.setPadding(0, 0, 0, 0);
    }

    /**
     * The spacer is an empty text view one line high. The argument must be a ViewGroup, or the
     * cast throws ClassCastException.
     */
    private void addSpacer(View layout){
        // Add Spacer
        TextView spacer = new TextView(this);
        spacer.setText("");
        ((ViewGroup)layout).addView(spacer);
    }

    /**
     * Letter is 8500 by 11000 mils, so at 300 dpi the page is 2550 by 3300 pixels, with sideMargin
     * 132 and verticalMargin 99. The margins are applied by drawOnPage and layoutPreview's
     * padding, since the print attributes ask for none.
     */
    private void createPdfDocument(){
        PrintAttributes pdfAttr = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("zooey", "PRINT_SERVICE", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        pageWidth = (int)(pdfAttr.getMediaSize().getWidthMils() * 300f / 1000);
        pageHeight = (int)(pdfAttr.getMediaSize().getHeightMils() * 300f / 1000);
        sideMargin = pageHeight*4/100;
        verticalMargin = pageHeight*3/100;
        pdfDocument = new PrintedPdfDocument(this, pdfAttr);
    }

    /**
     * A size in sp becomes roughly sp times densityDpi over 160 pixels, and multiplying by 300
     * over densityDpi cancels the device density: 24 gives about 45 page pixels on any screen at
     * the default font scale. The ceiling rounds up, so any positive size stays at least 1.
     */
    private int scaleToDpi(int sp){
        return (int)Math.ceil((double)sp*dpiScale);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closing releases the document's native resources; the check covers the
        // unsupported-version path, where no document is created.
        if(pdfDocument!=null)
            pdfDocument.close();
    }
}
