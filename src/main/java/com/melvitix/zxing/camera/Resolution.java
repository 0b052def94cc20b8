/*
 * A mutable width-and-height pair used for screen and preview sizes; the public fields are written
 * directly, as findBestPreviewResolution does. toString gives, for example, "1080x1920".
 */
package com.melvitix.zxing.camera;

/**
 * 分辨率。
 *
 */
public class Resolution {

	public int width;
	public int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Resolution(Resolution resolution) {
		width = resolution.width;
		height = resolution.height;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Resolution) {
			Resolution another = (Resolution) obj;
			return (width == another.width && height == another.height);
		}
		return false;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}

}
