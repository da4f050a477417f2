/*
 * Robolectric tests that start the app and each check one of its Android pieces. These are the
 * Application object and Glide setup, the preferences fragment inside an activity,
 * AspectRatioImageView's aspect-ratio sizing, DetachingRecyclerView dropping its adapter, and
 * MaxTextureSizeLinearLayout's draw flag. Each test builds its views in the shared application or
 * in an activity from setupActivity, so no test relies on another's state.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndGlideUsesTheConfiguredDecodeFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The runner builds the application class the manifest names, so this checks that class
        // and that its static getAppContext returns the same instance.
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.getAppContext());

        // getDecodeFormat is not public, so reflection reads the format that Glide was set up with
        // when it was first obtained.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }

    @Test
    public void preferencesFragmentShowsInAnActivity() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once. Because setupActivity has already resumed the
        // activity, the fragment reaches the resumed state within this call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A non-null list view shows that the fragment has built its view.
        assertNotNull(fragment.getListView());
        assertTrue(fragment.isResumed());
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawableAndAttributes() {
        // Only width is flagged: the exact width of 300 stays, and the height follows the
        // drawable's 200 by 100 ratio, 300 * 100 / 200 = 150.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioEnabled, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // both flags and a parent cap: the drawable fits into half of the 400x400 parent
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        // The id lets parentViewId below find this layout, and its 400 by 400 size is the base
        // that the 0.5 ratios scale.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioEnabled, "width|height")
                        .addAttribute(R.attr.parentViewId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5")
                        .addAttribute(R.attr.heightRatio, "0.5").build());
        capped.setImageDrawable(drawable);
        parent.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Half of 400 caps the width at 200, and the 2:1 drawable then gives a height of 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Adding it to the activity's content view attaches the list to a window. Removing it
        // detaches it, and that is the step the test expects to clear the adapter.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        assertNotNull(list.getAdapter());
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutStopsDrawingAfterItsFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // The flag starts false, so the first draw call reaches the layout's drawing; afterwards
        // the layout has turned the flag on.
        assertFalse(layout.willNotDraw());
        // A 10 by 10 bitmap is enough of a canvas for one draw pass.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }
}
