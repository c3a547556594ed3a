/*
 * Reads the accelerometer and magnetometer, turns each pair of readings into azimuth, pitch and
 * roll, and smooths these in three ring buffers. The buffer averages drive two sliding degree
 * rulers drawn on a canvas. Sensor events are used only while the orientation mode feature is on,
 * and each one marks the session for redraw. The owner calls resume to register for events and
 * pause to stop them, and draw uses the averages and the screen size captured at construction.
 * Pitch feeds the ruler along the top edge and roll the ruler along the left edge; azimuth is
 * buffered but not drawn.
 */
package dk.evvabex.protractor.objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import dk.evvabex.protractor.utils.BitmapUtil;
import dk.evvabex.protractor.utils.CanvasUtil;
import dk.evvabex.protractor.utils.ModeUtil;

public class Orientation implements SensorEventListener {

    /**
     * Latest raw readings. The Set flags record whether each has arrived since resume, and both
     * must be true before the matrix is recomputed.
     */
    public float[] mLastAccelerometer = new float[3];
    public float[] mLastMagnetometer = new float[3];
    public boolean mLastAccelerometerSet = false;
    public boolean mLastMagnetometerSet = false;

    /**
     * mR is a 3x3 rotation matrix stored as 9 floats. mOrientation holds azimuth, pitch and roll
     * in radians, in that order, as SensorManager.getOrientation fills it.
     */
    public float[] mR = new float[9];
    public float[] mOrientation = new float[3];

    public SensorManager mSensorManager;
    public Sensor mAccelerometer;
    public Sensor mMagnetometer;

    /**
     * Ruler layout set by fitScreen: samples are the ticks per ruler, one per degree, and
     * sampleWidth is the pixel spacing between ticks. lineL and lineS are the long and short tick
     * lengths, and w and h are the screen size.
     */
    int samplesX, samplesY;
    float sampleWidthX, sampleWidthY;
    float lineL, lineS;
    float w, h;
    /**
     * These arrays are replaced by the constructor's setBufferSize call with arrays of bufferSize
     * entries.
     */
    float[] xBuffer = new float[10];
    float[] yBuffer = new float[10];
    float[] zBuffer = new float[10];
    /**
     * Next slot to write in all three buffers; they advance together and wrap at bufferSize.
     */
    int i = 0;
    private int bufferSize = 15;

    SessionProvider sessionProvider;

    public Orientation(SessionProvider sessionProvider, Activity context) {
        setBufferSize(bufferSize);
        this.sessionProvider = sessionProvider;

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // is hardware sensors supported
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                &&
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // The flag is true only when both sensors exist, and only then is the UI refreshed
            // here.
            sessionProvider.modeUtil.sensorIsAvliable = true;
            sessionProvider.modeUtil.updateUi();
        } else {
            sessionProvider.modeUtil.sensorIsAvliable = false;

        }

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        fitScreen();
    }

    public void resume() {

        // Clearing the flags means the rotation matrix is not recomputed until a fresh reading
        // from each sensor arrives after resuming.
        mLastAccelerometerSet = false;
        mLastMagnetometerSet = false;

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void pause() {

        // Removes this listener from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }

    /**
     * Allocates new zeroed buffers, which drops all earlier samples. Averages then read low until
     * bufferSize samples have been written.
     */
    public void setBufferSize(int size) {
        bufferSize = size;
        xBuffer = new float[bufferSize];
        yBuffer = new float[bufferSize];
        zBuffer = new float[bufferSize];

    }

    /**
     * Ring-buffer write, so res must hold at least three values. With bufferSize 15, the 16th
     * sample overwrites slot 0.
     */
    public void updateOrientation(float[] res) {
        xBuffer[i] = res[0];
        yBuffer[i] = res[1];
        zBuffer[i] = res[2];
        i++;
        if (i >= bufferSize) {
            i = 0;
        }
    }

    /**
     * Averages over the whole array, including slots not yet written. Example: three samples of
     * 0.3 in a 15-slot buffer give 0.9 / 15 = 0.06.
     */
    public float average(float[] arr) {
        float total = 0;

        for (float ele : arr) {
            total += ele;
        }
        return total / arr.length;
    }

    public float getX() {
        return average(xBuffer);
    }

    public float getY() {
        return average(yBuffer);
    }

    public float getZ() {
        return average(zBuffer);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive while the mode is off are dropped, so the readings and buffers keep
        // their last state.
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_ORIENTATION)) {
            if (event.sensor == mAccelerometer) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagnetometer) {
                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
            }

            // Runs on every accepted event, even before both sensors have reported, when
            // mOrientation still holds its previous or initial zero values. One rotation result
            // can therefore be buffered twice, once for each sensor's event.
            updateOrientation(mOrientation);
            sessionProvider.isDrawn = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs only from the constructor, so w and h are the display size at that moment. Example: a
     * 1080-pixel-wide screen gives 1080 / 50 = 21.6 pixels per degree on the top ruler.
     */
    private void fitScreen() {
        samplesX = 50;
        samplesY = 30;
        lineL = BitmapUtil.dpToPx(48, sessionProvider.getContext());
        lineS = BitmapUtil.dpToPx(24, sessionProvider.getContext());
        w = sessionProvider.displayMetrics.widthPixels;
        h = sessionProvider.displayMetrics.heightPixels;

        sampleWidthX = w / samplesX;
        sampleWidthY = h / samplesY;

    }

    public void draw(Canvas c, SessionProvider sessionProvider) {
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_ORIENTATION)) {
            float currentOrientationX;
            float currentOrientationY;
            float currentOrientationZ;

            // The buffered averages are radians; each is converted to degrees for the labels and
            // tick offsets.
            currentOrientationX = (float) Math.toDegrees(Double.parseDouble("" + getX()));
            currentOrientationY = (float) Math.toDegrees(Double.parseDouble("" + getY()));
            currentOrientationZ = (float) Math.toDegrees(Double.parseDouble("" + getZ()));

            // Centre marker of the top ruler. The secondary tint is drawn first and the primary
            // tint over the same segment, and the pitch label sits at its lower end.
            c.drawLine(w / 2, 0, w / 2, lineL, sessionProvider.paintLineSecondaryTint);
            c.drawLine(w / 2, 0, w / 2, lineL, sessionProvider.paintLinePrimaryTint);

            sessionProvider.canvasUtil.drawTextWithBackground(c, w / 2, lineL, CanvasUtil.formatedNumber(currentOrientationY , 1) + "°", true, sessionProvider.paintAnglesText, sessionProvider.paintAnglesBg);
            // Draws one tick per whole degree, from 25 below to 24 above the current pitch. pos
            // subtracts the fractional part so the scale slides smoothly: at pitch 12.3, i = 0
            // lands 0.3 spacings left of centre. The tick for degree d always lands d - pitch
            // spacings from centre, for negative pitch as well.
            for (int i = -samplesX / 2; i < samplesX / 2; i++) {
                float pos = i - currentOrientationY % 1;
                // Length factor that falls linearly from 0.5 at the centre (i = 0) to 0 at i =
                // -25, so ticks shrink toward the edges.
                float alphaDif = 1f / samplesX * (samplesX / 2f - Math.abs(i));
                // The degree is (int)pitch + i. At pitch 12.3, i = -12 gives degree 0, a multiple
                // of 45, so it gets a long tick in the untinted paints. Java's % keeps the sign,
                // but negative multiples such as -45 still give 0 and match.
                if (((int) currentOrientationY + i) % 45 == 0) {
                    c.drawLine(w / 2 + sampleWidthX * pos, 0, w / 2 + sampleWidthX * pos, lineL * alphaDif, sessionProvider.paintLineSecondary);
                    c.drawLine(w / 2 + sampleWidthX * pos, 0, w / 2 + sampleWidthX * pos, lineL * alphaDif, sessionProvider.paintLinePrimary);
                } else if (((int) currentOrientationY + i) % 5 == 0) {
                    c.drawLine(w / 2 + sampleWidthX * pos, 0, w / 2 + sampleWidthX * pos, lineS * alphaDif, sessionProvider.paintLineSecondaryTint);
                    c.drawLine(w / 2 + sampleWidthX * pos, 0, w / 2 + sampleWidthX * pos, lineS * alphaDif, sessionProvider.paintLinePrimaryTint);

                } else {
                    // All other degrees get a short tick drawn in one tinted paint only.
                    c.drawLine(w / 2 + sampleWidthX * pos, 0, w / 2 + sampleWidthX * pos, lineS * alphaDif, sessionProvider.paintLineSecondaryTint);
                }

            }
            // The left ruler repeats the top one vertically for roll, with 30 ticks spaced h / 30
            // pixels apart.
            c.drawLine(0, h / 2, lineL, h / 2, sessionProvider.paintLineSecondaryTint);
            c.drawLine(0, h / 2, lineL, h / 2, sessionProvider.paintLinePrimaryTint);
            sessionProvider.canvasUtil.drawTextWithBackground(c, lineL, h / 2, CanvasUtil.formatedNumber(currentOrientationZ , 1) + "°", true, sessionProvider.paintAnglesText, sessionProvider.paintAnglesBg);
            for (int i = -samplesY / 2; i < samplesY / 2; i++) {
                float pos = i - currentOrientationZ % 1;
                // Same fall-off as the top ruler: 0.5 at the centre down to 0 at i = -15.
                float alphaDif = 1f / samplesY * (samplesY / 2f - Math.abs(i));
                if (((int) currentOrientationZ + i) % 45 == 0) {
                    c.drawLine(0, h / 2 + sampleWidthY * pos, lineL * alphaDif, h / 2 + sampleWidthY * pos, sessionProvider.paintLineSecondary);
                    c.drawLine(0, h / 2 + sampleWidthY * pos, lineL * alphaDif, h / 2 + sampleWidthY * pos, sessionProvider.paintLinePrimary);
                } else if (((int) currentOrientationZ + i) % 5 == 0) {
                    c.drawLine(0, h / 2 + sampleWidthY * pos, lineS * alphaDif, h / 2 + sampleWidthY * pos, sessionProvider.paintLineSecondaryTint);
                    c.drawLine(0, h / 2 + sampleWidthY * pos, lineS * alphaDif, h / 2 + sampleWidthY * pos, sessionProvider.paintLinePrimaryTint);

                } else {
                    c.drawLine(0, h / 2 + sampleWidthY * pos, lineS * alphaDif, h / 2 + sampleWidthY * pos, sessionProvider.paintLineSecondaryTint);
                }

            }
        }
    }
}
