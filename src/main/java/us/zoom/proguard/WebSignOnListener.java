package us.zoom.proguard;

import android.graphics.Bitmap;

public interface WebSignOnListener {
  /**
   * getQrSize is passed alongside the bitmap as a separate value.
   */
  void showQrCode(Bitmap bitmap, int getQrSize, int deviceType);
  void setLoading(boolean isLoading);
  void onCancel();
  void onRefresh();
  boolean isWebSignedOn();
}
