/*
 * Loads the caller's name and round photo for ConfirmActivity off the UI thread. doInBackground
 * fills the activity's contactId and contactName from a phone lookup when either is missing, and
 * publishes progress so onProgressUpdate shows the name. It then takes the photo from the cached
 * PNG or from the contact's photo, crops it to a circle and caches it. onPostExecute sets any
 * resulting bitmap on the photo view, and each of the three methods holds the activity weakly and
 * checks it is not finishing.
 */
package app.callconfirm;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import pt.caldalin.callconfirmation.ConfirmActivity;
import pt.caldalin.callconfirmation.R;

public final class ContactPhotoTask extends AsyncTask<Void, String, Bitmap> {

    /**
     * circlePaint draws the opaque circle mask, and bitmapPaint uses SRC_IN so the photo is kept
     * only where that circle was drawn.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final WeakReference<ConfirmActivity> activityRef;

    public ContactPhotoTask(ConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final Bitmap doInBackground(Void... voids) {
        Bitmap callerPhoto = null;
        ConfirmActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // get contact info
            if (activity.contactId == null || activity.contactName == null) {
                // The lookup runs when either value is missing and uses only the first matching
                // row; with no match both fields keep their earlier values.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(activity.phoneNumber));
                String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.Data.DISPLAY_NAME};
                Cursor lookup = activity.getContentResolver().query(uri, columns, null, null, null);
                if (lookup != null) {
                    if (lookup.moveToFirst()) {
                        activity.contactId = lookup.getString(0);
                        activity.contactName = lookup.getString(1);
                    }
                    lookup.close();
                }
            }
            publishProgress(activity.contactName);

            // get cached photo if any
            if (activity.contactId != null && activity.callerPhotoView != null) {
                // The cache file is named by contact id, so each contact has one PNG; these are
                // among the files clearCallCache deletes.
                File file = new File(activity.getCacheDir(), activity.contactId + ".png");
                if (file.exists()) {
                    callerPhoto = BitmapFactory.decodeFile(file.getPath());
                }
                // couldn't retrieve cached photo, get contact photo
                if (callerPhoto == null) {
                    // contactId must parse as a long here, or parseLong throws
                    // NumberFormatException.
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(activity.contactId));
                    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactUri, true);
                    if (photoStream != null) {
                        callerPhoto = BitmapFactory.decodeStream(photoStream);
                        try {
                            photoStream.close();
                        } catch (IOException ignored) {
                        }
                        if (callerPhoto != null) {
                            int photoSize = activity.getResources().getDimensionPixelSize(R.dimen.caller_photo_size);
                            // The photo is stretched to a photoSize square whatever its aspect
                            // ratio, with filtering off.
                            callerPhoto = Bitmap.createScaledBitmap(callerPhoto, photoSize, photoSize, false);
                            Bitmap outBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);

                            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), outBitmap);
                            Canvas c = new Canvas(outBitmap);
                            c.drawARGB(0, 255, 255, 255);
                            circlePaint.setStyle(Paint.Style.FILL);
                            circlePaint.setColor(Color.WHITE);
                            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                            // Center and radius are half of photoSize, e.g. 96 pixels gives a
                            // circle of radius 48 at (48, 48) that fills the square.
                            c.drawCircle(photoSize >> 1, photoSize >> 1, photoSize >> 1, circlePaint);
                            c.drawBitmap(callerPhoto, 0, 0, bitmapPaint);

                            // convert canvas to bitmap
                            drawable.draw(c);
                            // The drawable wraps outBitmap, so getBitmap returns the bitmap the
                            // canvas drew into.
                            callerPhoto = drawable.getBitmap();

                            File f = new File(activity.getCacheDir(), activity.contactId + ".png");
                            boolean isNewFileCreated = false;
                            try {
                                // createNewFile returns false for an existing file, so an existing
                                // cache file is never overwritten; on failure the photo simply
                                // stays uncached.
                                isNewFileCreated = f.createNewFile();
                            } catch (IOException ignored) {
                            }

                            if (isNewFileCreated) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality of 0 is ignored.
                                callerPhoto.compress(Bitmap.CompressFormat.PNG, 0, bos);
                                byte[] bitmapData = bos.toByteArray();

                                FileOutputStream fos;
                                try {
                                    fos = new FileOutputStream(f);
                                    fos.write(bitmapData);
                                    fos.flush();
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null when the activity is gone or finishing, when no contact id or photo view exists, or
        // when no photo could be decoded.
        return callerPhoto;
    }

    @Override
    public final void onPostExecute(Bitmap callerPhoto) {
        if (callerPhoto != null) {
            ConfirmActivity activity = activityRef.get();
            // Runs on the UI thread; the activity is checked again because it may have finished
            // while the background work ran.
            if (activity != null && !activity.isFinishing()) {
                activity.callerPhotoView.setImageBitmap(callerPhoto);
            }
        }
    }

    @Override
    public final void onProgressUpdate(String... values) {
        ConfirmActivity activity = activityRef.get();
        // This reads contactName from the activity rather than the published value, and skips a
        // null name.
        if (activity != null && !activity.isFinishing() && activity.contactName != null) {
            if (activity.callerNameView != null) {
                activity.callerNameView.setText(activity.contactName);
            }
        }
    }
}
