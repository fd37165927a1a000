package com.zalberen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapUtilsTest {

    /** Camera, filter and recorder output goes to a writable new file that deleteFile removes again. */
    @Test
    public void generatedFilesAreWritableAndDeletable() throws Exception {
        Uri picture = BitmapUtils.generateFile(0);
        Uri video = BitmapUtils.generateFile(1);
        assertTrue(picture.getPath().endsWith(".jpg"));
        assertTrue(video.getPath().endsWith(".mp4"));
        assertNotEquals(picture.getPath(), video.getPath());

        File file = new File(picture.getPath());
        new FileOutputStream(file).close();
        BitmapUtils.deleteFile(RuntimeEnvironment.getApplication(), picture.toString());
        assertFalse(file.exists());
    }
}
