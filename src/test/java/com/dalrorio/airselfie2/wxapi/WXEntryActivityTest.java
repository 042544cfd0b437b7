/*
 * Robolectric check that WXEntryActivity, started with an intent whose BaseResp.EXTRA_ERR_CODE is
 * -2, shows the share_cancel string as its latest toast and is finishing.
 */
package com.dalrorio.airselfie2.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrorio.airselfie2.R;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void shareResultShowsItsToastAndCloses() {
        Intent result = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(BaseResp.EXTRA_ERR_CODE, -2);

        // setup() takes the activity through create, start and resume, so the result intent has
        // been handled before the assertions read the toast and the finishing state.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, result)
                .setup().get();

        assertEquals(activity.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
