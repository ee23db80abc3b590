/*
 * Probes the camera with the android.hardware.Camera API and releases it before answering.
 */
package com.lannomex.bluetooth.anlockbluenewface.utility;

import android.hardware.Camera;

public class CommonUtil {

	/**
	 * 摄像头能否打开：没有摄像头、未授权或被占用时返回false
	 */
	public static boolean isCameraCanUse() {
		Camera camera = null;
		try {
			camera = Camera.open();
			// 有的机型未授权时open不抛异常，设置参数才会失败
			camera.setParameters(camera.getParameters());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Releasing in finally frees the camera on both outcomes, so later opens are not
			// blocked.
			if (camera != null) {
				camera.release();
			}
		}
	}
}
