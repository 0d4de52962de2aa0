/*
 * Holds the metadata of one media-store image (id, names, mime type, file path, size, times,
 * rotation and its position in a list) and reads its pixel size and a small rotated thumbnail on
 * demand through a ContentResolver. Only the long constructor sets uri, resolver and container,
 * and equals, hashCode, toString, the size getters and miniThumbBitmap all read those fields.
 * Identity is by uri alone. The compressed path and size and the cached thumbnail are plain
 * holders that callers fill in.
 */
package com.solletia.nscreen.mobile.dapingmu.bean;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.ImageList;
import com.solletia.nscreen.mobile.image.component.Util;
import com.solletia.nscreen.mobile.image.util.BitmapManager;

import java.io.FileNotFoundException;

public class Image implements IImage {

    /**
     * Marks a width or height that has not been read yet; getWidth and getHeight compare against
     * it to decide whether to decode the image header.
     */
    private static final int UNKNOWN_LENGTH = -1;

    protected ContentResolver contentResolver;

    protected ImageList container;

    protected Uri uri;

    private static final String TAG = "Image";

    /**
     * pos is the image's index in its list, taken from the long constructor's index argument or
     * from setPos.
     */
    private int id, rotation, pos;

    private String title;

    private String displayName;

    private String mimeType;

    private String path;

    private long size, dateTaken;

    private long addTime;

    private long mCompressSize;

    private String mCompressPath;

    /**
     * A bitmap handed in by the caller and returned as is; miniThumbBitmap does not use or fill
     * it.
     */
    private Bitmap thumbnail;

    private int mWidth = UNKNOWN_LENGTH;

    private int mHeight = UNKNOWN_LENGTH;

    public Image(int id, String title, String displayName, String mimeType,
            String path, long size, long addTime) {
        super();
        this.id = id;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.addTime = addTime;
    }

    /**
     * Full constructor for an image that belongs to an ImageList; index becomes pos, and every
     * value is logged at verbose level.
     */
    public Image(ImageList image, ContentResolver cr, int id, int index,
            Uri uri, String dataPath, String mimeType, long dateTaken,
            String title, String displayName, long size, long addTime,
            int rotation) {
        super();
        container = image;
        contentResolver = cr;
        this.id = id;
        this.pos = index;
        this.uri = uri;
        this.path = dataPath;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
        this.title = title;
        this.rotation = rotation;
        this.displayName = displayName;
        this.size = size;
        this.addTime = addTime;
        Log.v(
                "Image",
                "========Image::=id:=" + id + ";index:=" + index + ";uri:="
                        + uri + ";dataPath:=" + dataPath + ";mimeType:="
                        + mimeType + ";dateTaken:=" + dateTaken + ";title:="
                        + title + ";rotation:=" + rotation);
    }

    public String getDataPath() {
        return path;
    }

    /**
     * Two images are equal when their uris are equal, whatever their ids or titles; hashCode uses
     * the same uri so hash-based collections agree with this.
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && (obj instanceof Image)) ? uri
                .equals(((Image) obj).uri) : false;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public Uri fullSizeImageUri() {
        return uri;
    }

    public IImageList getContainer() {
        return container;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * inJustDecodeBounds makes the decoder fill outWidth and outHeight without allocating pixels.
     * Both fields are set in one pass, so a single call serves both getters. If the uri cannot be
     * opened, both become 0, which differs from UNKNOWN_LENGTH, so later calls do not retry. The
     * descriptor is closed in finally whether decoding succeeded or not.
     */
    private void setupDimension() {
        ParcelFileDescriptor input = null;

        try {
            input = contentResolver.openFileDescriptor(uri, "r");

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapManager.instance().decodeFileDescriptor(
                    input.getFileDescriptor(), options);

            mWidth = options.outWidth;
            mHeight = options.outHeight;
        } catch (FileNotFoundException ex) {
            mWidth = 0;
            mHeight = 0;
        } finally {
            Util.closeSilently(input);
        }
    }

    /**
     * The first call decodes and later calls return the cached value. If the decoder reports -1,
     * its value when decoding fails, the field still equals UNKNOWN_LENGTH and the next call
     * decodes again.
     */
    public int getWidth() {
        if (mWidth == UNKNOWN_LENGTH) {
            setupDimension();
        }
        return mWidth;
    }

    public int getHeight() {
        if (mHeight == UNKNOWN_LENGTH) {
            setupDimension();
        }
        return mHeight;
    }

    /*
     * 得到图片的截图 ms - Microthumbnail Size. A 96x96 thumbnail image that is cropped
     * from the center of the original.
     */
    public Bitmap miniThumbBitmap() {
        // Asks BitmapManager for the micro-kind thumbnail by media-store id on every call, without
        // caching. Any Throwable is logged and gives null. A non-null bitmap is rotated by the
        // stored rotation; for example, a rotation of 90 returns it turned 90 degrees.
        Bitmap b = null;
        try {
            // The int id is widened into a long local, which is passed as the thumbnail id.
            long id = this.id;
            b = BitmapManager.instance().getThumbnail(contentResolver, id,
                    Images.Thumbnails.MICRO_KIND, null, false);
        } catch (Throwable t) {
            Log.e(TAG, "miniThumbBitmap got exception", t);
            return null;
        }

        if (b != null) {
            b = Util.rotate(b, getDegreesRotated());
        }

        return b;
    }

    // 删除之前的
    public void onRemove() {

    }

    public String toString() {
        return uri.toString();
    }

    /**
     * Returns the same field as getRotation.
     */
    public int getDegreesRotated() {
        return rotation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setThumbnail(Bitmap thumnail) {
        this.thumbnail = thumnail;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public void setThirdBitmap(Bitmap bitmap) {

    }

    public void setCompressPath(String path) {
        mCompressPath = path;
    }

    public String getCompressPath() {
        return mCompressPath;
    }

    public void setCompressSize(long size) {
        mCompressSize = size;
    }

    public long getCompressSize() {
        return mCompressSize;
    }

    @Override
    public Bitmap getThirdBitmap() {
        return null;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
