/*
 * Resolves an image Uri to a file path, then loads it with a power-of-two sample size. The path is
 * taken from a file Uri directly, or from the DATA column of a MediaStore query for content Uris.
 */
package com.melvitix.zxing.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 图片工具
 *
 */
public class BitmapUtils {

    // 解码图片的最大边长，超过则按2的幂缩小
    private static final int MAX_SIZE = 1280;

    /**
     * 取得Uri对应的文件路径。
     *
     * @param context Context
     * @param uri     file或content形式的Uri
     * @return 文件路径，取不到时为{@code null}
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String selection = null;
        String[] selectionArgs = null;
        // 相册文档的ID形如"image:123"，到媒体库里按_id查
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Takes the part after the last colon, so "image:123" gives "123", and an id without a
            // colon is used whole.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // The query then runs against the external images table instead of the document Uri.
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{split[split.length - 1]};
        }
        String path = null;
        // Other content Uris are queried as they are, for their DATA column.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                selection, selectionArgs, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex returns -1 when the provider has no DATA column, and the path then
            // stays null.
            if (column >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 读取图片，过大时缩小。
     *
     * @param path 文件路径
     * @return 图片，读不出时为{@code null}
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable or non-image file leaves outWidth and outHeight unset, which are not
        // positive, so null is returned.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // For example, 4000 by 3000: 4000 is over 1280, 2000 is still over, 1000 is not, so the
        // sample size is 4 and the decoded image is about 1000 by 750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

}
