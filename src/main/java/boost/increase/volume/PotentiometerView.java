/*
 * Image view that acts as a rotary dial: dragging around its centre turns the drawn pointer in
 * 3-degree steps between -135 and 135 degrees and reports the position as a progress value. Touch
 * handling updates angle, onDraw rotates the canvas by it, and setProgress maps a progress value
 * back to an angle.
 */
package boost.increase.volume;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PotentiometerView extends ImageView {

  public interface PotentiometerListener {
    public void onPotentiometerChanged(int progress);
  }

  /**
   * Rotation in degrees, 0 at mid-scale; progress is (135 + angle) * 3.7, so -135 gives 0 and 135
   * gives about 999.
   */
  private float angle = 0;
  /**
   * Touch angle of the previous event, used only for the direction of the next move.
   */
  private float theta_old = 0;
  private PotentiometerListener listener;

  public PotentiometerView(Context context) {
    super(context);
    initialize();
  }

  public PotentiometerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public PotentiometerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  public void setPotentiometerListener(PotentiometerListener listener) {
    this.listener = listener;
  }

  /**
   * Returns the touch direction around the view centre in degrees, from 0 to under 360; negative
   * atan2 results are shifted by 360, so -90 becomes 270.
   */
  private float getTheta(float x, float y) {
    float cx = getWidth() / 2.0f;
    float cy = getHeight() / 2.0f;
    x -= cx;
    y -= cy;
    float length = (float) Math.sqrt(x * x + y * y);
    x /= length;
    y /= length;
    float thetaDeg = (float) Math.atan2(y, x) * 57.29578f;
    thetaDeg = (thetaDeg < 0) ? thetaDeg + 360 : thetaDeg;
    return thetaDeg;
  }

  @SuppressLint("ClickableViewAccessibility") public void initialize() {
    setImageResource(R.drawable.pointer);
    setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        float x = event.getX(0);
        float y = event.getY(0);
        float theta = getTheta(x, y);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

          case MotionEvent.ACTION_DOWN:
            theta_old = theta;
            break;

          case MotionEvent.ACTION_MOVE:
            float delta_theta = theta - theta_old;
            theta_old = theta;
            if (delta_theta == 0) {
              break;
            }
            // Only the direction of the drag matters. Each move event that changes the angle turns
            // the dial exactly 3 degrees.
            int increment = (delta_theta > 0) ? 1 : -1;
            float newAngle = angle + increment * 3;

            // Steps from 0 land on multiples of 3, so 135 is the last one allowed and 138 is
            // rejected.
            if (-136 <= newAngle && 136 >= newAngle) {
              angle = newAngle;
              invalidate();
              notifyListener(angle);
            }
            break;
        }
        return true;
      }
    });

  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }

  private void notifyListener(float angle) {
    if (listener != null) {
      int progress = (int) ((135 + angle) * 3.7f);
      listener.onPotentiometerChanged(progress);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Rotates about the centre before the image draws, so the pointer turns in place.
    canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
    super.onDraw(canvas);
  }

  public void setProgress(int progress) {
    // Inverse of the formula in notifyListener: progress 800 gives 800/3.7 - 135, about 81
    // degrees.
    angle = progress / 3.7f - 135;
    invalidate();
  }
}
