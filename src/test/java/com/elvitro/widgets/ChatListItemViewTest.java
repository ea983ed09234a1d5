/*
 * Builds a chat list row from an attribute set and checks that the name, checked and text_color
 * attributes reach the title view and the background. It then checks that updateContent fills the
 * time view. A row built with no attributes falls back to white title text and a white background.
 */
package com.elvitro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.elvitro.nursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListItemViewTest {

    @Test
    public void rowTakesItsAttributesAndContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatListItemView row = new ChatListItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.name, "Music class")
                .addAttribute(R.attr.checked, "true")
                .addAttribute(R.attr.text_color, "#ff112233")
                .build());
        TextView title = row.findViewById(R.id.item_title);
        assertEquals("Music class", title.getText().toString());
        // The text_color string #ff112233 arrives as the ARGB int 0xff112233.
        assertEquals(0xff112233, title.getCurrentTextColor());
        assertTrue(row.isChecked());
        // A checked row has a gray background.
        assertEquals(Color.GRAY, ((ColorDrawable) row.getBackground()).getColor());
        row.updateContent("See you at ten", "09:30");
        TextView time = row.findViewById(R.id.item_time);
        assertEquals("09:30", time.getText().toString());
        // Only a difference from gray is asserted for the time color, not a specific value.
        assertTrue("the time stands out from a checked row", time.getCurrentTextColor() != Color.GRAY);

        // One-argument constructor, with no attribute set to read.
        ChatListItemView plain = new ChatListItemView(activity);
        assertEquals(Color.WHITE, ((TextView) plain.findViewById(R.id.item_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) plain.getBackground()).getColor());
    }
}
