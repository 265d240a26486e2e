/*
 * An ImageView that tints its image with a ColorStateList through a color filter. It picks the
 * color that matches the current drawable state and reapplies it when that state changes. The tint
 * comes from the tint attribute at construction or from setImageTint, and the mode defaults to
 * SRC_IN.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  private ColorStateList tint;
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTint(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTint(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tint != null) {
      // Uses the color for the current drawable state, or 0 when no state in the list matches.
      final int color = tint.getColorForState(getDrawableState(), 0);
      super.setColorFilter(color, tintMode);
    }
  }

  private void initTint(Context context, AttributeSet attrs, int defStyle) {
    // A missing resource is swallowed, which leaves tint null and the image untinted.
    try {
      if (context != null) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

        final int colorRes = a.getResourceId(R.styleable.TintableImageView_tint, 0);

        // A resource reference is resolved through AppCompatResources. A literal color has no
        // resource id and falls through to getColorStateList.
        if (colorRes != 0) {
          tint = AppCompatResources.getColorStateList(context, colorRes);
        } else {
          tint = a.getColorStateList(R.styleable.TintableImageView_tint);
        }

        a.recycle();

        applyTint();
      }
    } catch (Resources.NotFoundException e) {
      // NOP
    }
  }

  /**
   * A null tint clears the filter. The mode is kept so later state changes reuse it.
   */
  public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
    this.tint = tint;
    this.tintMode = mode;

    if (tint != null) {
      super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);

      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  // Reapply the tint whenever the drawable state changes
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    // Only a stateful list can give a different color when the drawable state changes, so other
    // lists are not reapplied.
    if (tint != null && tint.isStateful()) {
      applyTint();
    }
  }
}
