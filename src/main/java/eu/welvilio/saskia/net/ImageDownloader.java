package eu.welvilio.saskia.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and sets it on the view when it arrives. A recycled row
 * view keeps only the image of the last url asked for it.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    public void download(String url, ImageView imageView) {
        imageView.setTag(url);
        new DownloadTask(imageView, url).execute();
    }

    private static class DownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView mImageView;
        private final String mUrl;

        DownloadTask(ImageView imageView, String url) {
            mImageView = imageView;
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(mUrl).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Errorea irudia jasotzean: " + mUrl);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && mUrl.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
