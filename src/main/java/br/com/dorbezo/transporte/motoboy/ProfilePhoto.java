/*
 * Turns a chosen image into JPEG bytes for a profile photo, with the longest edge at most 512 px
 * and the size at most 256 KiB. On Android P and later ImageDecoder scales while decoding; older
 * versions use decodeLegacy, which samples, scales and applies EXIF orientation itself. Both paths
 * feed the shared jpeg(Bitmap) step, and the decoded bitmap is always recycled after encoding.
 */
package br.com.dorbezo.transporte.motoboy;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ProfilePhoto {
    private static final int MAX_BYTES = 262_144;
    private static final int MAX_EDGE = 512;

    private ProfilePhoto() {
    }

    static byte[] jpeg(ContentResolver resolver, Uri selected) throws IOException {
        Bitmap bitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, selected),
                        (decoder, info, source) -> {
                            // Software allocation keeps the pixels in ordinary memory, which
                            // compress needs.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            int width = info.getSize().getWidth();
                            int height = info.getSize().getHeight();
                            int edge = Math.max(width, height);
                            if (edge > MAX_EDGE) {
                                // The long arithmetic avoids int overflow; a 4000×3000 image
                                // becomes 512×384, and max(1, …) keeps a very thin side from
                                // reaching zero.
                                decoder.setTargetSize(
                                        Math.max(1, (int) ((long) width * MAX_EDGE / edge)),
                                        Math.max(1, (int) ((long) height * MAX_EDGE / edge)));
                            }
                        })
                : decodeLegacy(resolver, selected);
        try {
            return jpeg(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    static byte[] jpeg(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) {
            throw new IOException("Foto inválida.");
        }
        // Quality 82 is tried first; only if the output exceeds the limit is it redone once at 65,
        // and a second failure is reported instead of lowering quality further.
        if (output.size() > MAX_BYTES) {
            output.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output)
                    || output.size() > MAX_BYTES) {
                throw new IOException("Foto muito grande.");
            }
        }
        return output.toByteArray();
    }

    private static Bitmap decodeLegacy(ContentResolver resolver, Uri selected) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated for large images.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(selected)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Foto inválida.");
        }
        bounds.inSampleSize = 1;
        int edge = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size while the edge stays above 1024; 4000 px goes 1 → 2 → 4,
        // decoding about 1000 px, which is then scaled exactly below.
        while (edge / bounds.inSampleSize > MAX_EDGE * 2) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap sampled;
        // A second stream is opened because the first was consumed by the bounds pass.
        try (InputStream secondPass = resolver.openInputStream(selected)) {
            sampled = BitmapFactory.decodeStream(secondPass, null, bounds);
        }
        if (sampled == null) throw new IOException("Foto inválida.");

        edge = Math.max(sampled.getWidth(), sampled.getHeight());
        Bitmap scaled = sampled;
        if (edge > MAX_EDGE) {
            scaled = Bitmap.createScaledBitmap(sampled,
                    Math.max(1, sampled.getWidth() * MAX_EDGE / edge),
                    Math.max(1, sampled.getHeight() * MAX_EDGE / edge), true);
            // The sampled bitmap is recycled once scaled, so only one full copy remains.
            sampled.recycle();
        }
        Matrix matrix = orientation(resolver, selected);
        if (matrix.isIdentity()) return scaled;
        Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0,
                scaled.getWidth(), scaled.getHeight(), matrix, true);
        // createBitmap may return its input unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != scaled) scaled.recycle();
        return rotated;
    }

    private static Matrix orientation(ContentResolver resolver, Uri selected) {
        Matrix matrix = new Matrix();
        try (InputStream input = resolver.openInputStream(selected)) {
            // Any read failure or unknown value leaves the identity matrix, so the photo is used
            // unrotated rather than rejected.
            if (input == null) return matrix;
            int value = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (value) {
                case ExifInterface.ORIENTATION_ROTATE_90 ->
                        matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 ->
                        matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 ->
                        matrix.setRotate(270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                        matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                        matrix.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose and transverse are a quarter turn followed by a horizontal mirror.
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                }
                default -> {
                }
            }
        } catch (IOException ignored) {
        }
        return matrix;
    }
}
