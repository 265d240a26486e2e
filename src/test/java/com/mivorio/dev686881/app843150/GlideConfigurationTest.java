/*
 * Checks that the first Glide.get on the application applies the app's Glide module. It reads
 * Glide's private decodeFormat field by reflection and expects PREFER_ARGB_8888.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheManifestModuleOnFirstUse() throws Exception {
        // Glide 3.7.0 defaults to PREFER_RGB_565; only the module's applyOptions gives ARGB_8888
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        // The field is private, so setAccessible must come before get.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
