package us.zoom.proguard;

import android.graphics.Bitmap;

public interface WebSignOnListener {
  /**
   * qrSize is passed alongside the bitmap as a separate value.
   */
  void showQrCode(Bitmap bitmap, int qrSize, int deviceType);
  void setLoading(boolean isLoading);
  void onCancel();
  void onRefresh();
  boolean isWebSignedOn();
}
