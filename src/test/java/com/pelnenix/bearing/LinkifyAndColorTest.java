/*
 * Checks that NXLinkify turns the anchors of an HTML description into clickable NXLink spans, and
 * how its fourth argument decides whether nx links are accepted. It also checks that ColorSetter
 * picks a text colour from the background colour. Link clicks are observed through the Robolectric
 * shadows of the activity and of the latest alert dialog.
 */
package com.pelnenix.bearing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.widget.TextView;

import com.pelnenix.bearing.client.util.InvalidLink;
import com.pelnenix.bearing.client.util.NXLink;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.view.util.ColorSetter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkifyAndColorTest extends AppTestBase {

    @Test
    public void anchorsBecomeLinksThatOpenTheirUrlOrTellTheyAreInvalid() {
        Activity a = Robolectric.setupActivity(Activity.class);
        TextView v = new TextView(a);
        String html = "<p>See <a href=\"http://x.org/a\">W&amp;b</a>, <a href=\"nx://badges\">Nx</a> or <a href=\"tel:+4712345\">F</a></p>";
        // The same HTML runs once with nx links accepted and once refused, so only the treatment
        // of the nx anchor should differ between the passes.
        for (boolean nx : new boolean[]{true, false}) {
            NXLinkify.setDescription(html, v, a, nx);
            Spanned text = (Spanned) v.getText();
            // The entity &amp; is decoded, and each link text is framed by zero-width spaces,
            // which the span range checked below includes.
            assertEquals("See \u200BW&b\u200B, \u200BNx\u200B or \u200BF\u200B", text.toString());
            NXLink[] links = text.getSpans(0, text.length(), NXLink.class);
            assertEquals(3, links.length);
            assertEquals("\u200BNx\u200B", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
            // With nx refused, the nx anchor becomes an InvalidLink; the tel anchor is invalid
            // either way.
            assertEquals(!nx, links[1] instanceof InvalidLink);
            assertTrue(links[2] instanceof InvalidLink);

            links[0].onClick(v);
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("http://x.org/a", web.getDataString());
            links[1].onClick(v);
            if (nx) {
                Intent in = shadowOf(a).getNextStartedActivity();
                assertEquals("nx://badges", in.getDataString());
                assertEquals(a.getPackageName(), in.getPackage());
            }
            links[2].onClick(v);
            // Neither the tel link nor a refused nx link may start an activity, because any intent
            // they started would still be queued here. Instead, a dialog titled Link not supported
            // is the latest one.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals("Link not supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    @Test
    public void dependentColourContrastsWithTheBackgroundOrFollowsIt() {
        ColorSetter c = new ColorSetter();
        c.setBackgroundColor(Color.rgb(20, 40, 90));
        // For the dark blue background the default is white, and passing false gives dark grey
        // 0xFF333333. For the pale yellow background both answers swap, so false inverts the
        // choice.
        assertEquals(Color.WHITE, c.getBackgroundDependentColor());
        assertEquals(0xFF333333, c.getBackgroundDependentColor(false));
        c.setBackgroundColor(Color.rgb(250, 230, 120));
        assertEquals(0xFF333333, c.getBackgroundDependentColor());
        assertEquals(Color.WHITE, c.getBackgroundDependentColor(false));
    }
}
