/*
 * Loads display-sized bitmaps from content URIs. For images, it reads the header for the full
 * size, picks a sample size, decodes to ARGB_8888, fits the result to the target box in either
 * orientation with even dimensions, and then rotates it by the MediaStore orientation. For videos,
 * it takes the embedded picture or the first frame and applies the same fitting. drawTransformed
 * copies a region through a matrix into a new bitmap. Bitmaps replaced along the way are recycled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
  private final Context context;
  private static final String[] ORIENTATION_PROJECTION = { MediaStore
      .Images.ImageColumns.ORIENTATION };

  public BitmapUtils(Context contextp) {
    context = contextp;
  }

  /**
   * The target is sized from the matrix-mapped rectangle and shifted by its top-left, so the
   * content lands at the origin; e.g. rotating 400x300 by 90 maps to x in [-300,0], y in [0,400],
   * giving a 300x400 target translated by +300.
   */
  public static Bitmap drawTransformed(Bitmap bitmap, int x, int y, int w,
      int h, Matrix matrix) {
    final Bitmap target;
    final Paint p;
    final Canvas canvas = new Canvas();

    // If the matrix includes rotations/skews, we have to do bilinear
    // filtering, and use
    // more than a single color for each pixel. If we know the matrix
    // is only a translation
    // plus an optional 90' rotation, then we can get by with simple
    // point sampling.
    if (matrix == null || matrix.isIdentity()) {
      target = Bitmap.createBitmap(w, h, bitmap.getConfig());
      p = null;
    } else {
      final RectF r = new RectF(0, 0, w, h);
      matrix.mapRect(r);
      target = Bitmap.createBitmap(Math.round(r.width()), Math.round(r
          .height()), bitmap.getConfig());
      canvas.translate(-r.left, -r.top);
      canvas.concat(matrix);
      p = new Paint(Paint.FILTER_BITMAP_FLAG);
      // Anti-aliasing is added only when edges stop being axis-aligned, such as a 45 degree
      // rotation.
      if (!matrix.rectStaysRect()) {
        p.setAntiAlias(true);
      }
    }
    // Copying the density keeps the new bitmap's display scaling the same as the source's.
    target.setDensity(bitmap.getDensity());
    canvas.setBitmap(target);
    canvas.drawBitmap(bitmap, new Rect(x, y, x + w, y + h), new RectF(0,
        0, w, h), p);
    return target;
  }

  // get image size without loading
  private Rect getImageBounds(Uri photoUri) {

    InputStream in = null;
    final Rect rs = new Rect();
    try {
      in = context.getContentResolver().openInputStream(photoUri);
      final BitmapFactory.Options dbo = new BitmapFactory.Options();
      dbo.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, null, dbo);
      rs.right = dbo.outWidth;
      rs.bottom = dbo.outHeight;

    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    } finally {
      closeQuietly(in);
    }
    return rs;
  }

  private void closeQuietly(final Closeable closable) {
    if (closable != null) {
      try {
        closable.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the first row's orientation in degrees, or 0 when there is no row or any exception
   * occurs.
   */
  private int readOrientation(Uri photoUri) {
    Cursor c = null;
    try {
      int result = 0;
      c = context.getContentResolver().query(photoUri,
          ORIENTATION_PROJECTION, null, null, null);
      if (c != null && c.moveToNext()) {
        result = c.getInt(0);
      }
      return result;
    } catch (final Exception e) {
      return 0;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  private Bitmap decodeSampled(Uri photoUri, int toWidth, int toHeight) {
    InputStream in = null;
    Bitmap result = null;
    final Rect fullSize = getImageBounds(photoUri);
    // Tries the target box in both orientations and keeps the smaller ratio, so the sample stays
    // large enough; e.g. 4000x3000 into 800x600 gives min(max(5,5), max(6,3)) = 5.
    final int div = Math.min(Math.max(fullSize.width() / toWidth,
        fullSize.height() / toHeight), Math.max(fullSize.width()
        / toHeight, fullSize.height() / toWidth));
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // The sample size is clamped to at least 1, so a 0x0 bounds result decodes at full size.
    options.inSampleSize = Math.max(div, 1);
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    try {
      in = context.getContentResolver().openInputStream(photoUri);
      result = BitmapFactory.decodeStream(in, null, options);

    } catch (final FileNotFoundException e) {
      Log.e("BitmapUtils", "FileNotFoundException: " + photoUri);
    } finally {
      closeQuietly(in);
    }
    // Non-ARGB_8888 decodes are converted to a mutable ARGB_8888 copy, and the original is freed.
    if (result != null
        && result.getConfig() != Bitmap.Config.ARGB_8888) {
      final Bitmap tmp = result;
      result = tmp.copy(Bitmap.Config.ARGB_8888, true);
      tmp.recycle();
    }
    // scale to fit one of the dimension and it will fit
    if (result != null) {
      // Fits the bitmap to the box in whichever orientation allows the larger scale; e.g. 1000x750
      // into 800x600 gives max(0.8, 0.6) = 0.8, so 800x600.
      float scale = Math.max(Math.min((float) toWidth
          / result.getWidth(), (float) toHeight
          / result.getHeight()), Math.min((float) toHeight
          / result.getWidth(), (float) toWidth
          / result.getHeight()));
      if (scale >= 1) {
        // no downscaling needed; only rescale when a dimension is odd
        if ((result.getWidth() & 0x01) == 0
            && (result.getHeight() & 0x01) == 0) return result;
        scale = 1f;
      }
      // Example: an 801x600 bitmap already small enough keeps scale 1, so w is 801, then rounded
      // up to 802.
      int w = Math.round(result.getWidth() * scale);
      int h = Math.round(result.getHeight() * scale);

      // resize to even numbers
      if ((w & 0x01) != 0) w += 1;
      if ((h & 0x01) != 0) h += 1;
      final Bitmap tmp = result;
      result = Bitmap.createScaledBitmap(tmp, w, h, true);
      tmp.recycle();
    }
    return result;
  }

  /**
   * Orientation is applied after sampling, so the rotation works on the smaller bitmap; a non-zero
   * angle replaces the decoded bitmap with a rotated copy and recycles it.
   */
  public Bitmap loadOriented(Uri photoUri, int toWidth, int toHeight) {
    Bitmap result = decodeSampled(photoUri, toWidth, toHeight);
    if (result != null) {
      final int orientate = readOrientation(photoUri);
      if (orientate != 0) {
        final Matrix matrix = new Matrix();
        matrix.setRotate(orientate);
        final Bitmap tmp = drawTransformed(result, 0, 0, result
            .getWidth(), result.getHeight(), matrix);
        result.recycle();
        result = tmp;
      }
    }
    return result;

  }

  /** Frees the retriever's native decoder once its picture is taken. */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A failed setDataSource returns null after releasing the retriever. Otherwise an embedded
   * picture is preferred over the frame at time 0, the retriever is released, and the same
   * fit-and-even-size step as for images follows, with no orientation step.
   */
  public Bitmap loadVideoThumbnail(Uri videoUri, int toWidth, int toHeight) {
    
    Bitmap result = null;

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
   	
    try {
    	retriever.setDataSource(context,videoUri);
	} catch (Exception e) {
		e.printStackTrace();
		release(retriever);
		return null;
	}
	
	byte[] thumbdata = retriever.getEmbeddedPicture();

	if(thumbdata!=null)
	{
		result = BitmapFactory.decodeByteArray(thumbdata, 0, thumbdata.length);
	}
    else
    {
    	result=retriever.getFrameAtTime(0L);
    }
    release(retriever);
    
    if (result != null) {
      float scale = Math.max(Math.min((float) toWidth
          / result.getWidth(), (float) toHeight
          / result.getHeight()), Math.min((float) toHeight
          / result.getWidth(), (float) toWidth
          / result.getHeight()));
      if (scale >= 1) {
        // no downscaling needed; only rescale when a dimension is odd
        if ((result.getWidth() & 0x01) == 0
            && (result.getHeight() & 0x01) == 0) return result;
        scale = 1f;
      }
      int w = Math.round(result.getWidth() * scale);
      int h = Math.round(result.getHeight() * scale);

      // resize to even numbers
      if ((w & 0x01) != 0) w += 1;
      if ((h & 0x01) != 0) h += 1;
      final Bitmap tmp = result;
      result = Bitmap.createScaledBitmap(tmp, w, h, true);
      tmp.recycle();
    }

    return result;
 

  }
}
