/*
 * Robolectric tests of the app's custom views: AspectRatioImageView measurement, TintableImageView
 * color filters, the SlidingPanel fade and its saved state, DetachingRecyclerView releasing its
 * adapter, and SelectiveDividerItemDecoration offsets and drawing. Private fields are reached by
 * reflection through field(). The nested Adapter supplies items 10 px high, with position 2 not
 * selectable, for the RecyclerView tests.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks up a declared field of the given class and makes it accessible; getDeclaredField
     * throws if the name is absent, which fails the test.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Builds a view that fits width and height to a 200x100 drawable, with the cap taken from
     * widthRatio times the width of the ancestor whose id is android:id/content. That ancestor is
     * placed two levels up with a 400x400 size, and the view is measured against AT_MOST 300 in
     * both directions.
     */
    private AspectRatioImageView measured(String widthRatio, int padding) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioView, "@android:id/content").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        view.setPadding(padding, padding, padding, padding);
        FrameLayout ancestor = new FrameLayout(context), parent = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(parent);
        parent.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsDrawableWithinSpecAndAncestorCap() {
        // 200x100 in 300x300, ratio 1: no cap, factor 1.5
        AspectRatioImageView view = measured("1.0", 0);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // ancestor 400 wide, widthRatio 0.5, padding 2*10: cap 180, factor 0.9, plus padding
        view = measured("0.5", 10);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
        // no ancestor has the id: the walk ends at the window's root
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.ratioView, "@android:id/list").build()));
        // No assertion: the test passes as long as measuring completes without throwing when no
        // ancestor has the ratioView id.
        activity.getWindow().getDecorView().measure(0, 0);
    }

    @Test
    public void tintableImageViewTintFollowsDrawableState() {
        // The tint is a color state list, so the filter must change as the view's enabled state
        // changes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_disable_only_material_dark").build();
        TintableImageView view = new TintableImageView(context, attrs);
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.bright_foreground_material_dark),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling the view must swap in the disabled color, still with SRC_IN.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.bright_foreground_disabled_material_dark),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesForItsDurationThenHidesAndKeepsVisibilityAcrossSaveRestore() throws Exception {
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        // The fade animation is private, so it is fetched by reflection and stepped by hand with
        // explicit times.
        Animation fade = (Animation) field(SlidingPanel.class, "fadeAnimation").get(panel);
        Transformation t = new Transformation();
        // The first call fixes the start at 1000 ms, so a duration of 500 ends the fade at 1500
        // ms: still visible at 1499 and GONE at 1500.
        fade.getTransformation(1000, t);
        fade.getTransformation(1499, t);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, t);
        assertEquals(View.GONE, panel.getVisibility());

        // The saved state goes through a real Parcel write and read, so the state class has to
        // survive parcelling, not only the in-memory handoff.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(panel.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(SlidingPanel.class.getClassLoader());
        parcel.recycle();
        // A new panel built without attributes must take its visibility from the restored state.
        SlidingPanel restored = new SlidingPanel(context, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void detachingRecyclerViewReleasesAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(context);
        view.setLayoutManager(new LinearLayoutManager(context));
        Adapter adapter = new Adapter(3);
        view.setAdapter(adapter);
        activity.setContentView(view);
        // Attaching the view in an activity registers the RecyclerView as an observer of the
        // adapter.
        assertTrue(adapter.hasObservers());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it, and the view must then drop its adapter
        // so the adapter has no observers left.
        assertNull(view.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void selectiveDividerOffsetsAndDrawsOnlySelectableItemsPastTheHeader() throws Exception {
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        final List<Integer> tops = new ArrayList<>();
        // Swaps the private divider for a 2 px drawable that records the top of its bounds each
        // time it draws, so the offsets and draw positions can be checked.
        field(SelectiveDividerItemDecoration.class, "divider").set(decoration, new ColorDrawable() {
            @Override public int getIntrinsicHeight() { return 2; }
            @Override public void draw(Canvas canvas) { tops.add(getBounds().top); }
        });
        RecyclerView view = new RecyclerView(context);
        LinearLayoutManager layout = new LinearLayoutManager(context);
        view.setLayoutManager(layout);
        view.setAdapter(new Adapter(4));
        view.addItemDecoration(decoration);
        // 100x1000 px is tall enough for all four 10 px items to be laid out as children.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 1000);
        // header 0: nothing; first item 1: divider + padding + edge; 2: not selectable; last 3: end edge
        int[][] expected = {{0, 0}, {2 + 16 + 16, 0}, {0, 0}, {2 + 16, 16}};
        for (int i = 0; i < 4; i++) {
            View child = view.getChildAt(i);
            assertEquals(expected[i][0], layout.getTopDecorationHeight(child));
            assertEquals(expected[i][1], layout.getBottomDecorationHeight(child));
        }
        // The divider must be drawn only twice, for items 1 and 3, each at the top of its child.
        decoration.onDraw(new Canvas(), view, null);
        assertEquals(Arrays.asList(view.getChildAt(1).getTop(), view.getChildAt(3).getTop()), tops);
    }

    /** Items of height 10; item 2 is not selectable. */
    private static class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final int count;

        Adapter(int count) { this.count = count; }

        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
            Holder(View view) { super(view); }
            /**
             * getAdapterPosition makes position 2 unselectable, so its divider and offsets are
             * skipped.
             */
            @Override public boolean isSelectable() { return getAdapterPosition() != 2; }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            return new Holder(view);
        }

        /**
         * Nothing to bind; the items are blank views.
         */
        @Override public void onBindViewHolder(Holder holder, int position) { }
        @Override public int getItemCount() { return count; }
    }
}
