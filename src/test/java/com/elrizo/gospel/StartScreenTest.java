/*
 * Checks the start screen, Activity000. Its list shows the six audio screens' titles in order
 * below a toolbar, and a tap starts the chosen screen. An AspectRatioImageView still measures when
 * its parentViewId names an id that no ancestor carries.
 */
package com.elrizo.gospel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void listsTheSixScreensUnderAToolbarAndATapOpensOne() {
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        // Rows are built straight from the adapter with getView, so no layout pass is needed to
        // read them.
        ListView list = (ListView) start.findViewById(android.R.id.list);
        int[] titles = {R.string.Audio307953_activity_title, R.string.Audio307954_activity_title,
            R.string.Audio307955_activity_title, R.string.Audio307956_activity_title,
            R.string.Audio308000_activity_title, R.string.Audio308004_activity_title};
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row is expected to be a TextView whose text is that screen's title string.
            assertEquals(start.getString(titles[i]), ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        ViewGroup column = (ViewGroup) list.getParent();
        // The toolbar must be the first child of the list's parent.
        assertTrue(column.getChildAt(0) instanceof Toolbar);

        // Position 3 is the fourth title, Audio307956, so that activity is the one expected to
        // start.
        list.performItemClick(null, 3, 3);
        assertEquals("com.elrizo.gospel.Audio307956",
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anImageCappedByAnIdNoAncestorHasStillMeasures() {
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        // @id/recycler is meant to match no ancestor of the image, and widthRatio is 0.5.
        AspectRatioImageView image = new AspectRatioImageView(start, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) start.findViewById(android.R.id.content)).addView(image, 40, 30);

        // With an exact 40 by 30 spec, measuring must complete and keep the width at 40.
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        assertEquals(40, image.getMeasuredWidth());
    }
}
