/*
 * The profile photo from MainActivity: a selfie through SelfieActivity, a large gallery image
 * scaled by ProfilePhoto, and a file that is no image; the JPEG goes to the stand-in.
 */
package br.com.dorbezo.transporte.motoboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Each test signs in, hands MainActivity an image through the result of an activity it started,
 * and then reads back what the test server keeps for ACCOUNT. The server keeps the photo as a
 * base64 JPEG, which jpeg() and stored() turn back into bytes and a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest extends AppTest {
    @Test public void aSelfieFromSelfieActivityBecomesTheProfilePhoto() throws Exception {
        // SelfieActivity needs camera permission and a front-facing camera. Robolectric's camera
        // shadow gets camera id 0, facing front with orientation 270, before MainActivity starts
        // the selfie.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        MainActivity main = signedIn();
        click(main, "Tirar selfie");
        // The intent MainActivity started for a result is reused to build SelfieActivity, so its
        // extras reach the selfie screen. The same intent is passed to receiveResult later, so the
        // result matches that request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SelfieActivity selfie = Robolectric.buildActivity(SelfieActivity.class, started).setup().visible().get();
        // The host's part: the preview's surface becomes available and the camera reports a frame.
        TextureView preview = views(selfie, TextureView.class).get(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        selfie.onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        selfie.onSurfaceTextureUpdated(texture);
        click(selfie, "Tirar foto");
        click(selfie, "Usar selfie");
        // "Usar selfie" must finish SelfieActivity. Its result intent is then handed to
        // MainActivity by hand, because the two activities are built separately here.
        assertTrue(selfie.isFinishing());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(selfie).getResultIntent());
        until(() -> find(main, "Foto do perfil atualizada.") != null);
        // stored() decodes the uploaded bytes. decodeByteArray gives null for bytes that are not
        // an image, so this line fails unless the upload is a decodable picture.
        assertTrue(stored().getWidth() > 0);
        assertEquals(View.VISIBLE, photo(main).getVisibility());
    }

    @Test public void aLargeGalleryImageIsScaledTo512PixelsUnder256KiB() throws Exception {
        // Every third pixel of every third row gets a random colour from seed 7. The picture is
        // noisy, so it does not compress to a trivial size, yet it is the same on every run.
        Bitmap large = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 1800; y += 3) for (int x = 0; x < 2400; x += 3) large.setPixel(x, y, random.nextInt());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grande.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            large.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        MainActivity main = pick(file);
        until(() -> find(main, "Foto do perfil atualizada.") != null);
        Bitmap stored = stored();
        // The 2400×1800 source is scaled so its longer side is 512. The short side becomes 1800 ×
        // 512 / 2400 = 384, which keeps the 4:3 shape.
        assertEquals(512, stored.getWidth());
        assertEquals(384, stored.getHeight());
        // 262_144 bytes is 256 × 1024, the 256 KiB limit named in the test.
        assertTrue(jpeg().length <= 262_144);
    }

    @Test public void aFileThatIsNoImageShowsProfilePhotosMessageAndUploadsNothing() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nota.jpg");
        // The file has a .jpg name but holds plain text, so only decoding can show that it is no
        // image.
        Files.writeString(file.toPath(), "não é uma imagem");
        String failure = null;
        try {
            // ProfilePhoto.jpeg is called directly first to learn the exact message of its
            // IOException. The test then expects that same text on screen instead of hard-coding
            // it.
            ProfilePhoto.jpeg(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file));
        } catch (java.io.IOException expected) {
            failure = expected.getMessage();
        }
        assertNotNull(failure);
        String shown = failure;
        MainActivity main = pick(file);
        until(() -> find(main, shown) != null);
        // The courier record has no photo key, so no upload reached the server.
        assertFalse(server.courier(ACCOUNT).has("photo"));
        assertEquals(View.GONE, photo(main).getVisibility());
    }

    /** MainActivity's gallery button, answered by the picker with the file. */
    private static MainActivity pick(File file) throws Exception {
        MainActivity main = signedIn();
        click(main, "Escolher da galeria");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker request must ask for any image type. The answer carries the file URI as its
        // data, as a gallery picker's result would.
        assertEquals("image/*", started.getType());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return main;
    }

    /** The photo the stand-in keeps, as the JPEG bytes uploaded. */
    private byte[] jpeg() throws Exception {
        return Base64.decode(server.courier(ACCOUNT).getString("photo"), Base64.DEFAULT);
    }

    private Bitmap stored() throws Exception {
        byte[] jpeg = jpeg();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * The profile photo is taken to be the first ImageView in the activity's view list, so this
     * depends on that order.
     */
    private static ImageView photo(Activity activity) {
        return views(activity, ImageView.class).get(0);
    }
}
