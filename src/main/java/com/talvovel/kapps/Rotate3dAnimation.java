/*
 * Animates a view turning around its vertical axis while moving along the depth axis. On each
 * frame the angle and the depth are interpolated linearly and turned into a matrix by a Camera,
 * and the pivot is then shifted to the given centre.
 */
package com.talvovel.kapps;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around its vertical axis through the given centre, moving it away on the depth axis (back towards the viewer when
 * <code>reverse</code>).
 */
public final class Rotate3dAnimation
    extends Animation
{

  private final float fromDegrees;

  private final float toDegrees;

  private final float centerX;

  private final float centerY;

  private final float depthZ;

  private final boolean reverse;

  private final Camera camera = new Camera();

  public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
  {
    this.fromDegrees = fromDegrees;
    this.toDegrees = toDegrees;
    this.centerX = centerX;
    this.centerY = centerY;
    this.depthZ = depthZ;
    this.reverse = reverse;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    final Matrix matrix = transformation.getMatrix();
    camera.save();
    // Depth goes from 0 to depthZ, or from depthZ back to 0 when reverse is set; with depthZ 300
    // and time 0.25 it is 75, or 225 when reversed.
    camera.translate(0.0f, 0.0f, depthZ * (reverse == true ? 1.0f - interpolatedTime : interpolatedTime));
    // Linear interpolation: going from 0 to 90 degrees, time 0.5 gives 45 degrees.
    camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
    camera.getMatrix(matrix);
    // save and restore bracket the changes made on each frame, so the shared camera starts from
    // the same state every time.
    camera.restore();
    // Moving the centre to the origin before the rotation and back after it makes the view turn
    // around centerX and centerY instead of its top-left corner.
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(centerX, centerY);
  }

}
