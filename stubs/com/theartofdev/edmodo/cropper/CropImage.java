// Replacement for Android-Image-Cropper's CropImage: builds the request for CropImageActivity and reads back its result (Java, so callers may treat the result as nullable or not, as they do).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    /** Extra of the request: the Uri of the picture to cut. */
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    /** Extra of the result: the Uri of the cut picture. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";

    private CropImage() {}

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result CropImageActivity put in its result intent, or null if there is none. */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data == null ? null : (Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Integer aspectX, aspectY;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        // There is no crop overlay to draw guidelines on.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            return this;
        }

        // The cut is always a rectangle.
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class).putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            if (aspectX != null) intent.putExtra(EXTRA_ASPECT_X, aspectX).putExtra(EXTRA_ASPECT_Y, aspectY);
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Holds only the Uri; the library's result also carries the error, crop rectangle and
     * rotation.
     */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
