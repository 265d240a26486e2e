/*
 * A LinearLayout that carries a fade animation, whose length comes from the animationDuration
 * attribute, and that hides itself (GONE) when that animation ends. It also saves its visibility
 * with the view state and restores it, so a hidden panel stays hidden after its view is recreated.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  /**
   * By default the duration for the animation will be 300.
   */
  private int duration = 300;

  private boolean animating=false;

  /**
   * Holds the animation that is used for the view animation
   */
  private Animation fadeAnimation = null;

  /**
   * Hides the panel once the animation ends.
   */
  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(Animation animation)
    {
      setVisibility(GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) { }

    @Override
    public final void onAnimationStart(Animation animation) { }
  };

  public SlidingPanel(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    TypedArray a =
      context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // The value 300 applies when the attribute is unset.
    duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

    a.recycle();

    // Setting the duration after loading overrides any duration declared in the animation resource
    // itself.
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    fadeAnimation.setDuration(duration);
    fadeAnimation.setAnimationListener(animationListener);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // The visibility is wrapped together with LinearLayout's own state, so both survive
    // recreation.
    SavedState ss = new SavedState(super.onSaveInstanceState());
    ss.visibility = getVisibility();
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // A state this class did not produce is passed straight to the superclass.
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    SavedState ss = (SavedState) state;
    // Only the unwrapped superclass state goes up, because LinearLayout expects its own state and
    // not this wrapper.
    super.onRestoreInstanceState(ss.getSuperState());
    setVisibility(ss.visibility);
  }

  static class SavedState extends View.BaseSavedState {
    int visibility;

    SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * The read order must match writeToParcel: superclass fields first, then the visibility int.
     */
    SavedState(Parcel in) {
      super(in);
      this.visibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(this.visibility);
    }

    /**
     * Parcelable requires this creator to rebuild SavedState from a parcel and to allocate arrays
     * of it.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
