/*
 * Supplies Android's animation framework with a matrix for each frame. applyTransformation
 * interpolates the angle, moves and rotates a Camera, and copies its projection into the
 * Transformation. The single Camera is reused across frames, so save and restore bracket each use.
 */
package com.wiyun.offer;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D from one angle to another about its centre, about the Y axis when horizontal
 * and the X axis otherwise. The view moves away by depthZ as it turns when reverse is true, and
 * comes back from depthZ when false.
 */
class FlipAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final boolean horizontal;
    private final Camera camera = new Camera();

    FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
            boolean reverse, boolean horizontal) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
        this.horizontal = horizontal;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend of the two angles: from 0 to 180 at interpolatedTime 0.5 gives 90.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        camera.save();
        // With depthZ 300 and reverse true, z grows from 0 to 300. With reverse false it shrinks
        // from 300 to 0.
        camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
        if (horizontal) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        // restore undoes this frame's translate and rotate, so the next frame starts from the
        // saved state.
        camera.restore();

        // The camera rotates about the origin. Moving the centre to the origin first and back
        // afterwards makes the view turn about centerX, centerY.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
