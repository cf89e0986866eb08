/*
 * Builds a white vertical layout with a save/clear button bar above a finger-drawing signature
 * canvas. If signature.jpg already exists in the Invoice folder under InvoiceUtils.storageRoot, it
 * is decoded into an ImageView, the canvas is hidden, and the static hasSignature flag is set.
 * Clear either swaps the saved image back out for the canvas or erases the drawn strokes.
 * saveBitmap replaces that file with a JPEG. The canvas collects all strokes in one Path and
 * redraws only the area each touch batch covered.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("ViewConstructor")
public class SignaturePad extends LinearLayout implements android.view.View.OnClickListener {

	LinearLayout buttonBar;
	Button saveButton;
	SignatureCanvas canvas;
	ImageView signatureImage;
	/**
	 * Static, so the flag is shared by every SignaturePad: it is set when a saved image loads and
	 * cleared when clear removes that image.
	 */
	static boolean hasSignature;
	/**
	 * Built from InvoiceUtils.storageRoot once, when the instance is created.
	 */
	String signatureDir = InvoiceUtils.storageRoot + File.separator + "Invoice";
	File signatureFile;

	public SignaturePad(Context context) 
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);

		signatureFile = new File(signatureDir,"signature.jpg");
		saveButton = new Button(getContext());
		// saveButton is created before createButtonBar because that method styles this field
		// rather than making its own save button.
		saveButton.setId(1);
		buttonBar=createButtonBar();
		canvas = new SignatureCanvas(context);

		// The button bar is added first so it sits above the canvas in the vertical layout.
		addView(buttonBar);
		addView(canvas);

		// show the previously saved signature instead of the drawing canvas
		if(signatureFile.exists()){
			canvas.setVisibility(View.GONE);
			signatureImage=new ImageView(context);
			signatureImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			addView(signatureImage);
			signatureImage.setImageBitmap(BitmapFactory.decodeFile(signatureFile.getAbsolutePath()));
			hasSignature=true;
		}
	}

	private LinearLayout createButtonBar() 
	{
		LinearLayout buttonBar = new LinearLayout(getContext());
		buttonBar.setBackgroundColor(Color.WHITE);

		Button clearButton = new Button(getContext());

		buttonBar.setOrientation(LinearLayout.HORIZONTAL);

		saveButton.setText(getContext().getString(R.string.save));
		saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_accept,0,0,0);
		saveButton.setBackgroundResource(R.drawable.button_selector_white);
		saveButton.setCompoundDrawablePadding(10);
		saveButton.setTextColor(Color.BLACK);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		// onClick tells the buttons apart by these Integer tags, not by view ids.
		saveButton.setTag(1);
		saveButton.setOnClickListener(this);		

		clearButton.setText(getContext().getString(R.string.clear));
		clearButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel,0,0,0);
		clearButton.setCompoundDrawablePadding(10);
		clearButton.setBackgroundResource(R.drawable.button_selector_white);
		clearButton.setTextColor(Color.BLACK);
		clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		clearButton.setTag(2);
		clearButton.setOnClickListener(this);		

		buttonBar.addView(saveButton);
		buttonBar.addView(clearButton);

		return buttonBar;
	}

	/**
	 * Creates the folder if it is missing, deletes any old file, then writes a JPEG at quality 90;
	 * exceptions are printed and not rethrown, so the caller gets no failure signal.
	 */
	final void saveBitmap(Bitmap bitmap) 
	{
		File dir = new File(signatureDir);
		if(!dir.exists())
			dir.mkdirs();
		if(signatureFile.exists())
			signatureFile.delete();
		try (FileOutputStream fos = new FileOutputStream(signatureFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = ((Integer) v.getTag()).intValue();
		switch(id){
		// Tag 2 is clear: when a saved image is showing, it is hidden and dropped and the empty
		// canvas comes back; otherwise the drawn path is erased.
		case 2:
			if(signatureImage!=null){
				signatureImage.setVisibility(View.GONE);
				this.canvas.setVisibility(View.VISIBLE);
				signatureImage=null;
				hasSignature=false;
			} else
				canvas.clear();
			break;
		}
	}

	class SignatureCanvas extends View 
	{
		/**
		 * Bounds of the latest batch of touch points, rebuilt on every MOVE or UP from the
		 * previous event point.
		 */
		private final RectF dirtyRect = new RectF();
		private float lastX;
		private float lastY;
		private Paint paint = new Paint();
		private Path path = new Path();		

		public SignatureCanvas(Context context) 
		{
			super(context);

			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(5f);
			this.setBackgroundColor(Color.WHITE);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}

		/**
		 * Grows the rect to include the point; the else-if is enough because initDirtyRect always
		 * leaves left ≤ right and top ≤ bottom.
		 */
		private void expandDirtyRect(float x, float y) {
			if (x < dirtyRect.left) {
				dirtyRect.left = x;
			} else if (x > dirtyRect.right) {
				dirtyRect.right = x;
			}

			if (y < dirtyRect.top) {
				dirtyRect.top = y;
			} else if (y > dirtyRect.bottom) {
				dirtyRect.bottom = y;
			}
		} 

		/**
		 * Resetting the path drops every stroke at once, so the whole view is invalidated.
		 */
		private void clear() 
		{
			path.reset();
			invalidate();
		}

		/**
		 * Starts the rect as the box spanning the previous event point and the current one.
		 */
		private void initDirtyRect(float x, float y) {
			dirtyRect.left = Math.min(this.lastX, x);
			dirtyRect.right = Math.max(this.lastX, x);
			dirtyRect.top = Math.min(this.lastY, y);
			dirtyRect.bottom = Math.max(this.lastY, y);
		}

		/**
		 * Draws the view, white background included, into an RGB_565 bitmap of its current size;
		 * it must run after layout, because createBitmap rejects a zero width or height.
		 */
		Bitmap toBitmap()
		{
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);			
			Canvas canvas = new Canvas(bitmap);
			this.draw(canvas);
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) 
		{
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			float eventX = event.getX();
			float eventY = event.getY();

			// DOWN starts a new subpath; MOVE falls through to UP, so both add the batched history
			// points and then the current point.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(eventX, eventY);
				lastX = eventX;
				lastY = eventY;
				return true;

			case MotionEvent.ACTION_MOVE:

			case MotionEvent.ACTION_UP:

				// Example: previous point (10,10), current (30,20) and one historical point (40,5)
				// give a rect of 10..40 by 5..20, so the invalidated area is (7,2,42,22) after
				// padding and truncation.
				int historyLength = event.getHistorySize();
				initDirtyRect(eventX, eventY);

				for (int i = 0; i < historyLength; i++) {
					float historicalX = event.getHistoricalX(i);
					float historicalY = event.getHistoricalY(i);
					expandDirtyRect(historicalX, historicalY);
					path.lineTo(historicalX, historicalY);
				}
				path.lineTo(eventX, eventY);
				// redraw only the area touched by the stroke, padded by half the stroke width
				invalidate(
						(int) (dirtyRect.left - 2.5f),
						(int) (dirtyRect.top - 2.5f),
						(int) (dirtyRect.right + 2.5f),
						(int) (dirtyRect.bottom + 2.5f));				
				break;
			// Other actions, such as cancel, are not consumed and leave the path unchanged.
			default:
				return false;
			}
			// Stored so the next batch's initDirtyRect begins at this point.
			lastX = eventX;
			lastY = eventY;
			return true;
		}
	}
}
