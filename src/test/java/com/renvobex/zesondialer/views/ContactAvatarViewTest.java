/*
 * Tests for ContactAvatarView, the contacts' avatar (J9): a photo is loaded into the avatar, and
 * rebinding the view to a contact without a photo while the earlier load still runs keeps that
 * photo out.
 */
package com.renvobex.zesondialer.views;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvobex.zesondialer.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ContactAvatarViewTest {

    /** A new photo file, so that no cache already holds its image. */
    private static String photoUri() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        return Uri.fromFile(photo).toString();
    }

    @Test
    public void photoLoadsAndARebindWithoutPhotoKeepsTheEarlierPhotoOut() throws Exception {
        TestHost.start();
        String uri = photoUri();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ContactAvatarView avatar = new ContactAvatarView(activity);
        root.addView(avatar, new FrameLayout.LayoutParams(48, 48));
        activity.setContentView(root, new ViewGroup.LayoutParams(200, 200));
        TestHost.idle(50);

        avatar.setContact("Ann", uri);
        TestHost.waitFor(() -> avatar.getDrawable() != null);

        ContactAvatarView second = new ContactAvatarView(activity);
        root.addView(second, new FrameLayout.LayoutParams(48, 48));
        TestHost.idle(50);
        second.setContact("Ann", photoUri());
        second.setContact("Bob", null);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            TestHost.idle(50);
        }
        assertNull(second.getDrawable());
    }
}
