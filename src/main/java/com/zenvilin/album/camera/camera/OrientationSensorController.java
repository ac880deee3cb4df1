/*
 * Watches the orientation sensor and calls a listener when any of its first three angles moves
 * past a threshold from a stored baseline. register and unregister attach the sensor listener, but
 * events are ignored until enableDetection and after disableDetection. After a reset, the next
 * event only sets the baseline. The baseline is replaced only when a change is reported, so slow
 * drift adds up until it crosses the threshold.
 */
package com.zenvilin.album.camera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zenvilin.base.util.AppLog;

public class OrientationSensorController {
    public enum OrientationMode {
        NORMAL,
        FACE
    }
    /**
     * initialized stays false until the first event after construction or after reset.
     */
    private class MotionDetector {
        private float[] lastValues;
        private boolean initialized = false;

        /**
         * Returns true as soon as any of the first three axes differs from the baseline by more
         * than the threshold.
         */
        private boolean isSignificantChange(float[] values) {
            if (mode == null) {
                return false;
            }

            // FACE mode is more sensitive, at 20 degrees instead of 25.
            float yawThreshold = (mode == OrientationMode.FACE) ? 20f : 25f;

            for (int index = 0; index < 3; index++) {
                float largest = Math.max(lastValues[index], values[index]);
                float smallest = Math.min(lastValues[index], values[index]);
                float distanceAround = largest - smallest;

                // Angles wrap at 360 degrees, so measure the shorter way around
                if (360f - yawThreshold < distanceAround) {
                    // Example at 25: baseline 350 and new value 5 give 345, which is past 335, so
                    // the gap becomes 360 - 350 + 5 = 15 and is no change.
                    distanceAround = 360f - largest + smallest;
                    if (distanceAround > yawThreshold) {
                        return true;
                    }
                } else if (distanceAround > yawThreshold) {
                    // Example: baseline 10 and new value 40 give 30, which is above 25.
                    return true;
                }
            }
            return false;
        }

        /**
         * True only for the first event after construction or reset; that event becomes the
         * baseline and never triggers the listener.
         */
        public boolean initialize(float[] values) {
            if (!initialized) {
                initialized = true;
                storeValues(values);
                return true;
            }
            return false;
        }

        /**
         * Readings with three or fewer values are never counted as a change.
         */
        public boolean hasChanged(float[] values) {
            if (!initialized) {
                initialized = true;
                return true;
            }

            if (values.length > 2) {
                return isSignificantChange(values);
            }
            return false;
        }

        public void storeValues(float[] values) {
            if (values.length > 2) {
                // Copied so the stored baseline cannot change through the event's array.
                lastValues = values.clone();
            }
        }

        /**
         * Only clears the flag; the next event overwrites the old baseline.
         */
        public void reset() {
            initialized = false;
        }
    }
    public interface OnOrientationChangedListener {
        void onOrientationChanged();
    }
    private OrientationMode mode = null;
    private OnOrientationChangedListener listener = null;
    private Sensor sensor = null;
    private SensorManager sensorManager = null;
    private MotionDetector detector;
    private boolean active;
    private boolean registered;
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (active) {
                    if (detector != null) {
                        // Order matters: initialize runs first and absorbs the baseline event,
                        // then hasChanged compares, and the baseline moves only on a reported
                        // change.
                        if (!detector.initialize(event.values) && detector.hasChanged(event.values)) {
                            detector.storeValues(event.values);

                            if (listener != null) {
                                listener.onOrientationChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("Morgan", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public OrientationSensorController(SensorManager sensorManager) {
        this.detector = new MotionDetector();
        this.active = false;
        this.registered = false;
        this.mode = OrientationMode.NORMAL;
        this.sensorManager = sensorManager;
        // Null on a device without this sensor, in which case register never registers.
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void unregister() {
        registered = false;
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Does nothing while already registered, and updates arrive at the UI delay rate. On failure
     * the flag stays false, so a later call can try again.
     */
    public void register() {
        if (!registered) {
            try {
                if (this.sensorManager != null && this.sensor != null) {
                    this.sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
                    registered = true;
                }
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("Morgan", "Exception : " + e.toString());
                e.printStackTrace();
                registered = false;
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setListener(OnOrientationChangedListener listener) {
        this.listener = listener;
    }

    public void resetDetector() {
        if (this.detector != null)
            this.detector.reset();
    }

    /**
     * Also resets the mode to NORMAL, so the 25-degree threshold applies afterwards.
     */
    public void enableDetection() {
        this.mode = OrientationMode.NORMAL;
        this.active = true;
    }

    public void disableDetection() {
        this.active = false;
    }
}
