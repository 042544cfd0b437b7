// Stand-in for TuSDK's photo editor (an editor with its own screens, not rebuilt): shown on an
// image, it "edits" it without a screen, into a grey copy, and hands that back to the delegate on
// the main thread as the user's finished edit. Its options are accepted and have no effect.
package org.lasque.tusdk.impl.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

public class TuEditMultipleComponent {
    private final TuSdkComponent.TuSdkComponentDelegate mDelegate;
    private final Option mOption = new Option();
    private Bitmap mImage;

    public TuEditMultipleComponent(TuSdkComponent.TuSdkComponentDelegate delegate) {
        mDelegate = delegate;
    }

    public Option componentOption() {
        return mOption;
    }

    public TuEditMultipleComponent setImage(Bitmap image) {
        mImage = image;
        return this;
    }

    public TuEditMultipleComponent setAutoDismissWhenCompleted(boolean dismiss) {
        return this;
    }

    public void showComponent() {
        final TuSdkResult result = new TuSdkResult();
        int width = mImage.getWidth();
        int height = mImage.getHeight();
        int[] pixels = new int[width * height];
        mImage.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int luma = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), luma, luma, luma);
        }
        result.image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.image.setPixels(pixels, 0, width, 0, 0, width, height);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDelegate.onComponentFinished(result, null, null);
            }
        });
    }

    public static class Option {
        private final FilterOption mFilter = new FilterOption();
        private final MultipleOption mMultiple = new MultipleOption();

        public FilterOption editFilterOption() {
            return mFilter;
        }

        public MultipleOption editMultipleOption() {
            return mMultiple;
        }
    }

    public static class FilterOption {
        public void setEnableOnlineFilter(boolean enable) {
        }
    }

    public static class MultipleOption {
        public void setSaveToAlbum(boolean save) {
        }

        public void disableModule(TuEditActionType type) {
        }
    }
}
