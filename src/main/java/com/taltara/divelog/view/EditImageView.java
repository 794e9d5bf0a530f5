/*
 * Turns an image from a content Uri into a small PNG thumbnail off the UI thread, shows it, and
 * holds a spinner for the image's source. A ViewFlipper switches between a status text (child 0)
 * and the image. setImageUri starts a LoadImageThumbTask: its constructor shows the loading text,
 * and doInBackground reads, samples and scales the image into PNG bytes. onPostExecute then either
 * shows the image and records the Uri, or puts a message in the status text. Source selection
 * calls pass through to the inner EditSelectionView.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.taltara.divelog.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class EditImageView extends LinearLayout {
    private static final boolean D = false;
    private static final String TAG = "EditImageView";
	
	private Context context;

    private ViewFlipper viewFlipper;
    private TextView textView;
	private ImageView imageView;
    private EditSelectionView sourceEdit;
    private Button selectButton;

    /**
     * Set only when a thumbnail loads and cleared when the Uri yields no data; after a missing
     * stream or an exception it keeps its previous value.
     */
    private Uri imageUri = null;
    
    private String noImageMsg = "No Image";
    private String imageLoadingMsg = "Loading...";
    private String imageMissingMsg = "Image Missing";
    private String thumbnailErrorShortMsg = "No Thumbnail";
    private String thumbnailErrorLongMsg = "There was a problem creating the image thumbnail. The device could be low on available memory.";

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditImageView );
        String msg;
        
        // Each attribute left unset in XML keeps the English default above, whatever order the
        // indices are read in.
        if ((msg = a.getString( 1 )) != null)
            imageLoadingMsg = msg;
        if ((msg = a.getString( 0 )) != null)
            noImageMsg = msg;
        if ((msg = a.getString( 2 )) != null)
            imageMissingMsg = msg;
        if ((msg = a.getString( 3 )) != null)
            thumbnailErrorShortMsg = msg;
        if ((msg = a.getString( 4 )) != null)
            thumbnailErrorLongMsg = msg;
        a.recycle();
    }
	    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.lt_edit_image, this);
        
        // The layout is inflated into this view on the line above, which needs an Activity
        // context; these fields stay null until then.
        viewFlipper = (ViewFlipper)findViewById(R.id.editImageFlipper);
        textView = (TextView)findViewById(R.id.editImageText);
        imageView = (ImageView)findViewById(R.id.editImageImageView);
        selectButton = (Button)findViewById(R.id.editImageSelectButton);
        sourceEdit = (EditSelectionView)findViewById(R.id.editImageSourceEdit);
    }
	    
    public void setEnabled (boolean enabled) {
        super.setEnabled(enabled);
        updateState(enabled);
    }
    
    public void setClickable (boolean enabled) {
        super.setClickable(enabled);
        updateState(enabled);
    }
    
    private void updateState(boolean enabled) {
        sourceEdit.setClickable(enabled);
        sourceEdit.setFocusable(enabled);
        sourceEdit.setFocusableInTouchMode(enabled);
        selectButton.setClickable(enabled);
        // Disabling hides the select button entirely rather than only making it unclickable.
        selectButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
    
    public void showNext() {
        viewFlipper.showNext();
    }
    
    public void showPrevious() {
        viewFlipper.showPrevious();
    }

    public void setImageUri(Uri uri) {
        // Each call starts a new task; AsyncTask.execute has to run on the UI thread, where the
        // task's constructor also touches the views.
        new LoadImageThumbTask(uri).execute();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * A null array leaves the current image; bytes that BitmapFactory cannot decode give a null
     * bitmap, which clears the image view.
     */
    public void loadImageData(byte[] data) {
        Bitmap bm;
        if (data != null) {
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            imageView.setImageBitmap(bm);
        }
        
    }

    private class LoadImageThumbTask extends AsyncTask<Void, Void, byte[]> {
        
        private Uri _uri;
        /**
         * Set in doInBackground and read in onPostExecute: 0 means no error, 1 that the resolver
         * gave no stream, 2 that an exception was thrown.
         */
        private int errorCode;

        public LoadImageThumbTask(Uri imageUri) {
            _uri = imageUri; 
            textView.setText(imageLoadingMsg);
            // Child 0 holds the status text, so every load starts from the text side showing the
            // loading message.
            viewFlipper.setDisplayedChild(0);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            
            byte[] imageData = null;
            Bitmap photoBitmap;
            errorCode = 0;
            
            // A null or empty Uri skips loading, giving a null result with code 0, which
            // onPostExecute shows as the no-image message.
            if ((_uri != null) && (_uri.toString().length() > 0) && (imageView != null)) {

                try {
                    
                    InputStream photoStream = context.getContentResolver().openInputStream(_uri);
                    if (photoStream == null) {
                        errorCode = 1;
                    } else {
                        /* Loading with a sample size of 2 shrinks the image considerably
                         * while it is decoded into memory.
                         */
                        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                        imageOptions.inSampleSize = 2;
                        // A stream BitmapFactory cannot decode gives a null bitmap; the getHeight
                        // call then throws and the catch below sets code 2.
                        photoBitmap = BitmapFactory.decodeStream(photoStream, null, imageOptions);
                        photoStream.close();

                        int th = photoBitmap.getHeight(); 
                        int tw = photoBitmap.getWidth();

                        // Scales the longer side down to 256 and keeps the aspect ratio, e.g.
                        // 1024x768 after sampling gives 256x192, and a square image gives 256x256.
                        if (tw > th) {
                            // width is greater than height (landscape)
                            if ( tw > 256) {
                                double r = 256d / (double)tw;
                                tw = 256;
                                th = (int)(th * r);
                            }
                        } else {
                            if ( th > 256 ) {
                                double r = 256d / (double)th;
                                th = 256;
                                // The cast truncates: a portrait 600x900 gives r = 256/900, th =
                                // 256 and tw = (int)(600 * 0.2844) = 170; images whose longer side
                                // is at most 256 keep their size.
                                tw = (int)(tw * r);
                            }                        
                        }

                        Bitmap thumb = Bitmap.createScaledBitmap(photoBitmap, tw, th, true);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        thumb.compress(Bitmap.CompressFormat.PNG, 80, baos);

                        imageData = baos.toByteArray();

                        // The scaled thumbnail is already encoded into the byte array, so only the
                        // decoded full bitmap is recycled here.
                        photoBitmap.recycle();
                    }

                } catch ( Exception e ) {
                    // Catches every exception from opening, decoding, scaling and compressing, so
                    // a failure shows as status text and a toast instead of ending the task.
                    errorCode = 2;
                }

            }

            return imageData;
        }
        
        @Override
        protected void onPostExecute(byte[] result) {
            super.onPostExecute( result );
            switch (errorCode) {
            case 0:
                if (result != null) {
                    imageUri = _uri;
                    loadImageData(result);
                    // Moves from the status text child to the image child.
                    viewFlipper.showNext();
                } else {
                   imageUri = null;
                   textView.setText(noImageMsg);
                }
                break;
            case 1:
                textView.setText(imageMissingMsg);
                break;
            case 2:
                textView.setText(thumbnailErrorShortMsg);
                Toast.makeText(context, thumbnailErrorLongMsg, Toast.LENGTH_SHORT).show();
                break;
            }
        }        
    }

    public void initSourceSpinnerFromCursorAdapter(SimpleCursorAdapter adapter) {
        if (sourceEdit != null) {
            sourceEdit.initSpinnerFromCursorAdapter(adapter);
        }
    }
    
    public int getSelectedSource() {
        // Returns -1 while the inner selection view has not been found.
        return sourceEdit != null ? sourceEdit.getSelection() : -1;
    }
    
    public void setSelectedSource(int selection) {
        if (sourceEdit != null) {
            sourceEdit.setSelection(selection);
        }
    }
    
    public int getTextArrayResId() {
        return sourceEdit.getTextArrayResId();
    }

    public void setTextArrayResId(int textArrayResId) {
        sourceEdit.setTextArrayResId(textArrayResId);
    }
}
