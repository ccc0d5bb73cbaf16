/*
 * Callback for decoded images, plus the Handler to deliver them on.
 */
package com.zenmelin.image;

import android.os.Handler;

public interface ImageLoaded {
  Handler callOn();
  void loadedImage(ImageCache.ImageSpec imageSpec, ImageInfo imageInfo);
}
