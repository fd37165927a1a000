/*
 * Writes an image to a file off the main thread, asks the media scanner to index it, and reports
 * the file's Uri or the failure to a SaveListener on the main thread. The with methods set the
 * source and target and must be called before execute, since doInBackground reads the fields they
 * fill.
 */
package com.zalberen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class SavePictureAsyncTask extends AsyncTask<Void, Void, Uri> {

    protected SaveListener listener;
    protected Context mContext;
    protected Bitmap mBitmapToSave;
    protected GPUImageView mImageView;
    protected Uri mSaveUri;
    protected boolean mPrescale;

    private Exception error;
    protected byte[] array;
    protected int rotation;

    public SavePictureAsyncTask(Context context, SaveListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    public SavePictureAsyncTask withUri(Uri uri) {
        mSaveUri = uri;
        return this;
    }

    public SavePictureAsyncTask withPrescale(boolean prescale) {
        mPrescale = prescale;
        return this;
    }

    public SavePictureAsyncTask withBitmap(Bitmap bitmapToSave) {
        mBitmapToSave = bitmapToSave;
        return this;
    }

    public SavePictureAsyncTask withArray(byte[] array) {
        this.array = array;
        return this;
    }

    public SavePictureAsyncTask withRotation(int rotation) {
        this.rotation = rotation;
        return this;
    }

    public SavePictureAsyncTask withImageView(GPUImageView imageView) {
        mImageView = imageView;
        return this;
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        Uri uri = null;
        try {
            // A GPUImageView, when set, wins over any bitmap: its capture at 600 by 600 replaces
            // mBitmapToSave.
            if(mImageView != null)
                mBitmapToSave = mImageView.capture(600, 600);
            if (mSaveUri == null) {
                // With no target given, BitmapUtils.generateFile supplies one; the Uri's path is
                // then used as a plain file path.
                mSaveUri = BitmapUtils.generateFile(0);
            }

            File mediaFile = new File(mSaveUri.getPath());
            // The stream is closed whether writing succeeds or throws, and any failure is
            // reported through onError.
            try (FileOutputStream stream = new FileOutputStream(mediaFile)) {
                // A bitmap is compressed to JPEG at quality 90; without one, the byte array is
                // written unchanged.
                if(mBitmapToSave != null)
                    mBitmapToSave.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                else {
                    stream.write(array);
                }
            }

            // The scan is requested with the image/jpeg type for either source; uri is set only
            // after every step succeeds, so it stays null on any exception.
            MediaScannerConnection.scanFile(mContext, new String[]{mediaFile.toString()}, new String[]{"image/jpeg"}, null);
            uri = mSaveUri;
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        return uri;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        super.onPostExecute(uri);
        if (error != null)
            listener.onError(error);
        else
            listener.onSave(uri);
    }

    public interface SaveListener {
        void onSave(Uri uri);

        void onError(Exception e);
    }
}
