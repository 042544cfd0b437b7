/*
 * Rate-limits a speed value: each updateSpeed call moves the output at most limit away from the
 * previous output. With limit 0.1 and a jump from 0 to 1, successive calls return 0.1, 0.2, 0.3
 * and so on.
 */
package com.dalrorio.rc;

public class SpeedControl {
    private float limit;
    private float last_value;
    private float curr_value;

    public SpeedControl(float limit) {
        this.limit = limit;
        this.last_value = 0;
        this.curr_value = 0;
    }

    public float updateSpeed(float curr_value) {
        float diff = curr_value - last_value;
        if (diff > limit) {
            this.curr_value = last_value + limit;
        }else if (diff < -limit) {
            this.curr_value = last_value - limit;
        }else {
            this.curr_value = curr_value;
        }
        // The clamped value, not the requested one, becomes the base for the next step.
        last_value = this.curr_value;
        return this.curr_value;
    }
}
