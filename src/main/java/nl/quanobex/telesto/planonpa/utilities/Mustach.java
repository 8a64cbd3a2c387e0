package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;

import nl.quanobex.telesto.planonpa.R;

/**
 * Handles face detection and adds a mustache to a detected face.
 */
public class Mustach {

    /**
     * Adds a mustache bitmap to the passed in bitmap, based on the Face passed in.
     *
     * @param context interface to global information about an application environment
     * @param face Native face detection object.
     * @param bitmap Source image to add a mustache to.
     * @return Bitmap with mustache.
     */
    private static Bitmap addMustache(Context context, FaceDetector.Face face, Bitmap bitmap) {

        // Positions the mustache bitmap below the face midpoint and scales it to the eye distance,
        // drawing onto the passed bitmap, which must be mutable.
        Bitmap mustache = BitmapFactory.decodeResource(context.getResources(), R.drawable.mustache);
        Canvas canvas = new Canvas(bitmap);

        //get face eye distance
        float eyesDistance = face.eyesDistance();
        //determine scale of mustache
        float scale = (eyesDistance * 0.6F) / mustache.getWidth();

        //Get position of face, so we know where to position the mustache
        PointF pointF = new PointF();
        face.getMidPoint(pointF);

        Matrix matrix = new Matrix();
        // Centring before scaling keeps the mustache centred on the point it is moved to
        // afterwards.
        matrix.postTranslate(-mustache.getWidth() / 2F, -mustache.getHeight() / 2F);
        matrix.postScale(scale, scale);

        XLog.debug("" + face.pose(FaceDetector.Face.EULER_X));
        XLog.debug("" + face.pose(FaceDetector.Face.EULER_Y));
        XLog.debug("" + face.pose(FaceDetector.Face.EULER_Z));

        // Moves it 0.8 eye distances below the face midpoint, e.g. 80 px down for eyes 100 px
        // apart.
        matrix.postTranslate(pointF.x, pointF.y + eyesDistance * 0.8F);

        canvas.drawBitmap(mustache, matrix, new Paint());

        return bitmap;
    }

    /**
     * Returns a new bitmap with a mustache when one face is found with confidence of at least 0.3,
     * and recycles the input; otherwise returns the input, possibly rescaled.
     */
    public static Bitmap setMustache(Context context, Bitmap bitmap) {
        Bitmap source = bitmap;
        // make the width even before running face detection
        if (bitmap.getWidth() % 2 != 0) {
            // FaceDetector needs an even width, so odd widths lose one column, e.g. 641 px becomes
            // 640 px.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - 1,
                    bitmap.getHeight(), true);
        }
        // FaceDetector only accepts RGB_565 bitmaps, so detection runs on a copy that is always
        // recycled.
        Bitmap fBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        // Searches for at most one face.
        FaceDetector detector = new FaceDetector(fBitmap.getWidth(), fBitmap.getHeight(), 1);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        try {
            int facesFound = detector.findFaces(fBitmap, faces);
            if (facesFound >= 1) {
                if (faces[0].confidence() >= 0.3F) {
                    Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
                    mutableBitmap = addMustache(context, faces[0], mutableBitmap);
                    bitmap.recycle();
                    source.recycle();
                    return mutableBitmap;
                }
            }
        } catch (Exception e) { // we don't want a crash over a mustache.
            e.printStackTrace();
        } finally {
            fBitmap.recycle();
        }
        return bitmap; // if no face is detected, return the original photo
    }
}
