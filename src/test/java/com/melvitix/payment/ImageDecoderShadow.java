package com.melvitix.payment;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host fix for Robolectric, not app code: its ImageDecoder shadow has no nCreate for a file
 * descriptor with a length (SDK 31 on), so decoding a file, as MediaStore.Images.Media.insertImage
 * does, met a null decoder. This reads the file and hands it to the shadow's byte-array decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ImageDecoderShadow extends ShadowImageDecoder {

	@Implementation(minSdk = 31)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
			throws IOException {
		byte[] data = new FileInputStream(fd).readAllBytes();
		return nCreate(data, 0, data.length, preferAnimation, src);
	}
}
