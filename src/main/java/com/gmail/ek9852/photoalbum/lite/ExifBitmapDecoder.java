package com.gmail.ek9852.photoalbum.lite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ExifBitmapDecoder {
	private static final String TAG = "StreamingBitmapUtils"; 
    private static final int TAG_ORIENTATION = 0x0112;
    private static final int[] BYTES_PER_FORMAT = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
	private boolean bigEndian;
	private int orientation = 0;

    private int entryOffset(int entryBase, int entryIndex) {
        return entryBase + 2 + entryIndex * 12;
    }

    private int findExifSegment(InputStream stream) {
        try {
        	if (stream.read() != 0xff ||
                stream.read() != 0xd8)
        		return -1;
        	int rotation = 0;
            while (true) {
                int marker = 0;
                int head, length;

                // skip padding
                for (int i = 0; i <= 16; ++i) {
                    marker = stream.read();
                    if (marker != 0xff) break;
                    if (i >= 16) {
                        Log.e(TAG, "too many padding bytes");
                        return -1;
                    }
                }

                head = stream.read();
                length = stream.read();
                if (head == -1 || length == -1) {
                    Log.e(TAG, "read item length, reach EOF");
                    return -1;
                }
                length |= head << 8;

                if (length < 2) {
                    Log.e(TAG, "invalid marker");
                    return -1;
                }

                if (length > 0x200000) {  // 2M
                    Log.e(TAG, "invalid marker");
                    return -1;
                }

                byte[] data = new byte[length];
                data[0] = (byte) head;
                data[1] = (byte) length;
                for (int read = 2; read < length; ) {
                    int n = stream.read(data, read, length - read);
                    if (n == -1) {
                        Log.e(TAG, "read item data, reach EOF");
                        return -1;
                    }
                    read += n;
                }

                switch (marker) {
                    case 0xe1:
                        if (startsWithTag(data, 2, 4, "Exif")) {
                        	rotation = readExifRotation(data, length);
                        }
                        break;
                    case 0xd9:
                    	return -1;
                    case 0xda:
                        return rotation;
                }
            }
        } catch (Exception e) {
            // Ignore invalid jpeg file.
        }
    	return -1;
    }

    private int readUint16(byte[] data, int offset) {
        if (bigEndian) {
            return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        } else {
            return ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
        }
    }

    private long readUint32(byte[] data, int offset) {
        if (bigEndian) {
            return (((long) (data[offset] & 0xff) << 24) |
                    ((data[offset + 1] & 0xff) << 16) |
                    ((data[offset + 2] & 0xff) << 8) |
                    ((data[offset + 3] & 0xff))) & 0xffffffffL;
        } else {
            return (((long) (data[offset + 3] & 0xff) << 24) |
                    ((data[offset + 2] & 0xff) << 16) |
                    ((data[offset + 1] & 0xff) << 8) |
                    ((data[offset] & 0xff))) & 0xffffffffL;
        }
    }

    private void readIfd(byte[] data, int offset, int base, int length, int depth) {
        if (depth > 4) {
            Log.d(TAG, "Maximum directory nesting exceeded (corrupt exif header)");
            return;
        }
        final int numberOfDirectoryEntries = readUint16(data, offset);
        final int entriesEnd = entryOffset(offset, numberOfDirectoryEntries);

        if (entriesEnd + 4 > base + length &&
                entriesEnd + 2 != base + length && entriesEnd != base + length) {
            Log.d(TAG, "Illegally sized exif subdirectory (" +
                    numberOfDirectoryEntries + " entries)");
            return;
        }

        for (int i = 0; i < numberOfDirectoryEntries; ++i) {
            final int tagOffset = entryOffset(offset, i);
            final int tagNumber = readUint16(data, tagOffset);
            final int dataFormat = readUint16(data, tagOffset + 2);
            final long numberOfElements = readUint32(data, tagOffset + 4);
            if (dataFormat - 1 >= 12) {
                Log.d(TAG, "Illegal number format " + dataFormat + " for tag "
                        + tagNumber);
                continue;
            }

            if (numberOfElements > 0x10000) {
                Log.d(TAG, "Illegal number of components " + numberOfElements + " for tag "
                        + tagNumber);
                continue;
            }

            final int byteCount = (int) numberOfElements * BYTES_PER_FORMAT[dataFormat];
            int valueOffset = tagOffset + 8;

            if (byteCount > 4) {
                final long offsetVal = readUint32(data, valueOffset);
                if (offsetVal + byteCount > length) {
                    Log.d(TAG, "Illegal value pointer for tag " + tagNumber);
                    continue;
                }
                valueOffset = (int)offsetVal + base;
            }
            switch (tagNumber) {
                case TAG_ORIENTATION: {
                    if (dataFormat != 3) {
                        Log.d(TAG, "Undefined rotation format " + dataFormat);
                        orientation = 0;
                        return;
                    }
                    orientation = readUint16(data, valueOffset);
                    if (orientation < 0 || orientation > 8) {
                        Log.d(TAG, "Undefined rotation value " + orientation);
                        orientation = 0;
                        return;
                    }
                    return;
                }
            }
        }
    }

    private boolean startsWithTag(byte[] data, int offset, int length, String tag) {
        byte[] tagBytes = tag.getBytes();
        for (int i = 0; i < length; i++) {
            if (data[offset + i] != tagBytes[i]) {
                return false;
            }
        }
        return true;
    }

    private int readExifRotation(byte[] data, int length) {
        final int base = 8;
        int rotation = 0;

        if (!startsWithTag(data, 2, 6, "Exif\u0000\u0000")) {
            Log.d(TAG, "Incorrect Exif header");
            return rotation;
        }

        // otherwise, this is meant to be a tiff...

        if (startsWithTag(data, base, 2, "II")) {
            bigEndian = false;
        } else if (startsWithTag(data, base, 2, "MM")) {
            bigEndian = true;
        } else {
            // unsupported alignment
            Log.d(TAG, "Invalid Exif alignment marker");
            return rotation;
        }

        if (readUint16(data, base + 2) != 42) {
            Log.d(TAG, "Invalid Exif start");
            return rotation;
        }

        long firstIfdOffset = readUint32(data, base + 4);
        if (firstIfdOffset < 8 || firstIfdOffset > 16) {
            Log.d(TAG, "Suspicious offset of first IFD value");
            return rotation;
        }

        // A photo without the orientation tag must not keep the one before it.
        orientation = 0;
        readIfd(data, base + (int)firstIfdOffset, base, length - base, 0);
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
        }
        return rotation;
    }

    private DecodedBitmap decodeFromStream(InputStream stream, int requestedWidth, int requestedHeight) {
        DecodedBitmap result = new DecodedBitmap(this);
        try {
        	final int SIXTEEN_K = 16384;
            final int TWO_M = 2048*1024;
            stream.mark(TWO_M);
            result.rotation = findExifSegment(stream);
            if (result.rotation == -1) result.rotation = 0;
            stream.reset();
            stream.mark(TWO_M);
	        BitmapFactory.Options m_options = new BitmapFactory.Options();
	        m_options.inSampleSize = 1;
	        m_options.inJustDecodeBounds = true;
			m_options.outWidth = 0;
            m_options.outHeight = 0;
	        BufferedInputStream bis = new BufferedInputStream(stream, SIXTEEN_K);
            try {
                BitmapFactory.decodeStream(bis, null, m_options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
	        result.width = m_options.outWidth;
	        result.height = m_options.outHeight;
	        stream.reset();
            if (result.width <= 1 || result.height <= 1) {
                return null;
            }
            int scale = Math.min(Math.max(result.width / requestedWidth, result.height / requestedHeight),
                    Math.max(result.width / requestedHeight, result.height / requestedWidth));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(scale, 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result.bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (result.bitmap == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "StreamingDecodeBitmapError: "+stream);
            return null;
        }
        if (result.bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap converted = result.bitmap.copy(Bitmap.Config.ARGB_8888, true);
            result.bitmap.recycle();
            result.bitmap = converted;
        }
        if (result.bitmap == null) {
            return null;
        }
        float scaleWidth = Math.max(Math.min((float) requestedWidth / (float) result.bitmap.getWidth(), (float) requestedHeight / (float) result.bitmap.getHeight()),
                Math.min((float) requestedHeight / (float) result.bitmap.getWidth(), (float) requestedWidth / (float) result.bitmap.getHeight()));
        if (scaleWidth < 1) {
            int scaledWidth = Math.round(result.bitmap.getWidth() * scaleWidth);
            int scaledHeight = Math.round(result.bitmap.getHeight() * scaleWidth);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result.bitmap, (scaledWidth & 1) != 0 ? scaledWidth + 1 : scaledWidth, (scaledHeight & 1) != 0 ? scaledHeight + 1: scaledHeight, true);
            result.bitmap.recycle();
            result.bitmap = scaledBitmap;
        } else {
            if ((result.bitmap.getWidth() & 1) == 0 && (result.bitmap.getHeight() & 1) == 0) return result;
            int scaledWidth = result.bitmap.getWidth();
            int scaledHeight = result.bitmap.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result.bitmap, (scaledWidth & 1) != 0 ? scaledWidth + 1 : scaledWidth, (scaledHeight & 1) != 0 ? scaledHeight + 1 : scaledHeight, true);
            result.bitmap.recycle();
            result.bitmap = scaledBitmap;
        }
        return result;
    }

    public Bitmap decodeFromStreamScaled(InputStream stream, int requestedWidth, int requestedHeight) {
        DecodedBitmap intermediate = decodeFromStream(stream, requestedWidth, requestedHeight);
        Bitmap result = null;
        if (intermediate != null) {
            if (intermediate.width < 0.f || intermediate.height < 0.f) {
            	return result;
            }
            if (intermediate.bitmap != null) {
	            if (intermediate.rotation != 0) {
	                android.graphics.Matrix matrix = new android.graphics.Matrix();
	                matrix.setRotate(intermediate.rotation);
	                result = BitmapUtils.drawTransformed(intermediate.bitmap, 0, 0, intermediate.bitmap.getWidth(), intermediate.bitmap.getHeight(), matrix);
	                intermediate.bitmap.recycle();
	            } else {
	                result = intermediate.bitmap;
	            }
            }
        }
        return result;
    }

    public Bitmap decodeFromPath(String filePath, int requestedWidth, int requestedHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath, new HashMap<String, String>());
        } catch (Exception e) {
        	e.printStackTrace();
        	BitmapUtils.release(retriever);
        	return null;
        }
        byte[] art = retriever.getEmbeddedPicture();
        Bitmap videoThumbnail = null;
        if (art != null) {
            videoThumbnail = BitmapFactory.decodeByteArray(art, 0, art.length);
        } else {
            videoThumbnail = retriever.getFrameAtTime(0);
        }
        BitmapUtils.release(retriever);
        if (videoThumbnail != null) {
            float scaleWidth = Math.max(Math.min((float) requestedWidth / (float) videoThumbnail.getWidth(), (float) requestedHeight / (float) videoThumbnail.getHeight()),
                    Math.min((float) requestedHeight / (float) videoThumbnail.getWidth(), (float) requestedWidth / (float) videoThumbnail.getHeight()));
            if (scaleWidth < 1) {
                int scaledWidth = Math.round(videoThumbnail.getWidth() * scaleWidth);
                int scaledHeight = Math.round(videoThumbnail.getHeight() * scaleWidth);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(videoThumbnail, (scaledWidth & 1) != 0 ? scaledWidth + 1 : scaledWidth, (scaledHeight & 1) != 0 ? scaledHeight + 1 : scaledHeight, true);
                videoThumbnail.recycle();
                videoThumbnail = scaledBitmap;
            } else if ((videoThumbnail.getWidth() & 1) != 0 || (videoThumbnail.getHeight() & 1) != 0) {
                int scaledWidth = videoThumbnail.getWidth();
                int scaledHeight = videoThumbnail.getHeight();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(videoThumbnail, (scaledWidth & 1) != 0 ? scaledWidth + 1 : scaledWidth, (scaledHeight & 1) != 0 ? scaledHeight + 1 : scaledHeight, true);
                videoThumbnail.recycle();
                videoThumbnail = scaledBitmap;
            }
        }
        return videoThumbnail;
    }
}
