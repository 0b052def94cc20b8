package com.melvitix.zxing.camera;

/**
 * 帧回调接口。
 *
 */
public interface FrameCallback {

	/**
	 * 当采集到新帧时调用。
	 *
	 * @param frame 帧数据
	 * @param resolution 分辨率
	 */
	public void onFrame(byte[] frame, Resolution resolution);

}
