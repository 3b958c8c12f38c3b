/*
 * Adds the privacy redirect to the base activity: when the base start counter or a shake calls
 * forPrivact, a stored user is sent to CalcActivity. Shake detection listens to the accelerometer
 * only between onResume and onPause, and only while the "shake_to_calc" preference is on.
 */
package com.quaravik.camera.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 用于摇一摇进入隐私模式
 *
 */
public class BaseActivityForPrivacy extends BaseActivity implements
        SensorEventListener {
    private SensorManager sensorManager;
    private Sensor sensor;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;
    /**
     * Static and not final, so once an OPPO-branded device raises it to 2000 in onCreate, the new
     * value holds for every instance in the process.
     */
    private static int SPEED_SHRESHOLD = 1000;
    private static final int UPTATE_INTERVAL_TIME = 100;

    @Override
    public void forPrivact() {
        super.forPrivact();
        // mIsPausePrivate is set while the camera capture runs; an empty mUserId means no stored
        // user, and in that case nothing opens either.
        if (mIsPausePrivate) {
            // 拍照时暂不进入
            return;
        }
        if (!TextUtils.isEmpty(mUserId)) {
            Intent intent = new Intent(mContext, CalcActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.BRAND.toLowerCase().contains("oppo")){
         SPEED_SHRESHOLD = 2000;
        }
        sensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // 获取加速度传感器
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this); // 解除监听器注册
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is read again on each resume, so a change made elsewhere takes effect on
        // return; when it is off, any earlier registration is removed.
        if (mPreferences.getBoolean("shake_to_calc", false)) {
            if (sensor != null) {
                sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                // 注册listener
            }
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * 传感器监听器
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastUpdateTime; // 间隔时间

        // Readings less than 100 ms apart are dropped without updating the stored values, so every
        // delta spans at least 100 ms.
        if (timeInterval < UPTATE_INTERVAL_TIME) {
            return;

        }
        lastUpdateTime = currentUpdateTime;

        // 获得x,y,z坐标
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // 获得x,y,z的变化值
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Change magnitude divided by the elapsed milliseconds and scaled by 10000. Example:
        // deltas (3, 4, 0) over 100 ms give 5 / 100 * 10000 = 500, below the 1000 threshold, while
        // a magnitude of 12 over 100 ms gives 1200 and triggers. The first event compares against
        // zeros over a huge interval, so its speed is close to zero.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ)
                / timeInterval * 10000;

        if (speed >= SPEED_SHRESHOLD) {
            // 达到指定值
            forPrivact();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
