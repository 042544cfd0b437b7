/*
 * Covers CommonUtil's toast, formatting and file-type helpers. The toast test shows two error
 * toasts in a row and reads Robolectric's toast record. It checks that the first toast was
 * cancelled and that the second carries the new text on the error background. The other tests pin
 * examples at unit and extension boundaries.
 */
package com.dalrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.R;
import com.dalrorio.widget.MyToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void errorToastReplacesThePreviousOne() {
        Context context = RuntimeEnvironment.getApplication();
        // showToastDontStack must cancel the toast it showed before, so only the latest one stays.
        CommonUtil.showToastDontStack(context, R.string.hint_crash, MyToast.LEVEL_ERRO);
        Toast first = ShadowToast.getLatestToast();
        CommonUtil.showToastDontStack(context, R.string.hint_no_internet, MyToast.LEVEL_ERRO);
        Toast second = ShadowToast.getLatestToast();

        assertTrue(shadowOf(first).isCancelled());
        assertFalse(shadowOf(second).isCancelled());
        TextView text = second.getView().findViewById(R.id.my_toast_text);
        assertEquals(context.getString(R.string.hint_no_internet), text.getText().toString());
        assertEquals(R.drawable.toast_erro_bg, shadowOf(text.getBackground()).getCreatedFromResId());
    }

    @Test
    public void formatsSizesAndTimes() {
        // 1023 stays in bytes, and 1024 is the first value shown in KB, with two decimals.
        // storageMBFormatter takes megabytes, so 2048 reads as 2.00 GB.
        assertEquals("1023 B", CommonUtil.storageFormatter(1023));
        assertEquals("1.00 KB", CommonUtil.storageFormatter(1024));
        assertEquals("2.00 GB", CommonUtil.storageMBFormatter(2048));

        // The hour field appears only from 3600 s on: 3599 s is 59:59, while 3600 s is 01:00:00.
        assertEquals("59:59", CommonUtil.secondsToTime(3599));
        assertEquals("01:00:00", CommonUtil.secondsToTime(3600));
    }

    @Test
    public void tellsPhotosFromVideosByExtension() {
        // Extensions are matched in upper case (JPG, MOV) and lower case (mp4), and inside paths
        // and URLs. A bare "mp4" with no dot is not a video.
        assertTrue(CommonUtil.isPhotoFile("/DCIM/PHOTO/2020_0101_000001.JPG"));
        assertFalse(CommonUtil.isPhotoFile("a.mp4"));
        assertTrue(CommonUtil.isVideoFile("http://127.0.0.1/DCIM/MOVIE/a.MOV"));
        assertTrue(CommonUtil.isVideoFile("ftp://127.0.0.1/video/a.mp4"));
        assertFalse(CommonUtil.isVideoFile("a.jpg"));
        assertFalse(CommonUtil.isVideoFile("mp4"));
    }
}
