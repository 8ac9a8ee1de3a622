package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Turns the anchor tags in HTML text into NXLink click spans on a TextView.
 */
public class NXLinkify {
  private static final String TAG = NXLinkify.class.getSimpleName();

  /**
   * Creates a list of links for the given source
   *
   * @param source the html string to parse.
   * @param listener used to handle any clicks on the generated links
   * @param allowNxUrls true if NXUrl's should be parsed into links.
   *
   * @return the links found in the source
   */
  protected static List<NXLink> buildLinks(String source , NXLink.OnClickListener listener, boolean allowNxUrls) {
    List<NXLink> links = new ArrayList<NXLink>();
    
    // Every anchor yields a link, including one without an href, whose url is then the empty
    // string.
    Elements tags = Jsoup.parse(source).select("a");

    for (Element element: tags) {
      String originalText = element.outerHtml();
      String url = element.attr("href");
      //Wrap the anchor's text in zero-width spaces.
      String html = "\u200B" + StringEscapeUtils.unescapeHtml4(element.html()) + "\u200B";

      // Rejected urls still become InvalidLink objects, so clicking one shows the invalid-URL
      // dialog instead of doing nothing.
      if (NavigationType.isNXUrl(url)) {
        if (allowNxUrls) {
          links.add(new NXLink(originalText, url, html, listener));
        } else {
          links.add(new InvalidLink(originalText, url, html, listener));
        }
      } else {
        if (IntentBuilder.isSupportedURL(url)) {
          links.add(new NXLink(originalText, url, html, listener));
        } else {
          links.add(new InvalidLink(originalText, url, html, listener));
        }
      }
    }

    return links;
  }

  static Spannable getSpannable(List<NXLink> links, String value) {
    String linkified = value;

    for (NXLink link: links) {
      String linkOriginal = link.getOriginalText();
      String linkHtml = link.getDisplayText();
      // String.replace swaps every occurrence, so repeated identical anchors are all replaced on
      // the first matching pass.
      linkified = linkified.replace(linkOriginal, linkHtml);
    }

    // From here on, linkified is the displayed plain text, and the span indexes below refer to it.
    Spanned spanned = Html.fromHtml(linkified, null, new ListTagHandler());
    Spannable spannable = null;
    if (spanned != null) {
      spannable = SpannableString.valueOf(spanned);
      linkified = spanned.toString();
    } else {
      spannable = new SpannableString(linkified);
    }

    /*
    We now need to make our best estimation for what span to apply to each link.
    Each update to the link indexes is relative to the previous updates. so when updating
    an inner link the starting index may be very far in the original string but relatively
     at a point very close to zero.

    We'll be stripping the value to containing only the part that we're checking each time.
     */
    int previousEnd = 0;
    String html = linkified;
    for (NXLink link: links) {

      //determine the actual displayable string for the link
      String displayName = Html.fromHtml(link.getDisplayText()).toString();

      //determine where in the current html this title is found.
      int nxLinkIndex = html.indexOf(displayName);
      // A link whose text is empty or not found after the previous link gets no span, and the
      // search position stays where it was.
      if (nxLinkIndex <= -1 || TextUtils.isEmpty(displayName)) {
        continue;
      }
      
      //recalculate the actual start and end indexes based on our current position in the html.
      int startIndex = nxLinkIndex + previousEnd;
      int endIndex = startIndex+displayName.length();

      spannable.setSpan(link, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      //strip any preceding characters as they're relative to updating the current link
      html = linkified.substring(endIndex);
      previousEnd = endIndex;
    }

    return spannable;
  }

  /**
   * Sets the given description value as markup on the given view. This will pass in a default
   * @see NXLink.OnClickListener implementation that will allow native links to be launched to a context activity.
   *
   * @param description the html markup value to render
   * @param view that mark up will be applied to
   * @param context that can launch intent's in this context.
   */
  public static void setDescription(String description, final TextView view, final Context context) {
    // Nx urls are allowed by default.
    setDescription(description, view, context, true);
  }

  /**
   * Sets the given description value as markup on the given view. This will pass in a default
   * @see NXLink.OnClickListener implementation that will allow native links to be launched to a context activity.
   *
   * @param description the html markup value to render
   * @param view that mark up will be applied to
   * @param context that can launch intent's in this context.
   * @param allowNxUrls true if nxlinks should be allowed to render.
   */
  public static void setDescription(String description, final TextView view, final Context context, boolean allowNxUrls) {
    NXLink.OnClickListener listener = new NXLink.OnClickListener() {
      @Override
      public void onClick(NXLink link) {
        // Clicking an InvalidLink only shows a dialog; it never starts an activity.
        if (link instanceof InvalidLink) {
          SimpleAlertDialogBuilder.showInvalidURLDialog(context);
        } else {
          String url = link.getUrl();
          IntentBuilder builder = new IntentBuilder();
          // Web and email urls are logged and then opened through buildIntentFromUrl. Every other
          // url is treated as an nx url.
          if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || (NavigationType.typeForUrl(url) == NavigationType.EMAIL)) {
            AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);
            context.startActivity(builder.buildIntentFromUrl(context, link.getUrl()));
          } else {
            context.startActivity(builder.buildBaseActivityIntentFromNxUrl(context, link.getUrl()));
          }
        }
      }
    };

    List<NXLink> links = buildLinks(description, listener, allowNxUrls);
    Spannable output = getSpannable(links, description);
    // Trailing whitespace is trimmed only after the spans have been placed.
    view.setText(StringUtility.trimTrailingWhitespace(output));
  }
}
