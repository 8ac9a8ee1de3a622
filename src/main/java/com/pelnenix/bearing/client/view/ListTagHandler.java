package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Renders the list tags that Html.fromHtml hands over: ul items get a bullet, ol items their
 * number, each item on its own line, nested lists indented.
 */
public class ListTagHandler implements Html.TagHandler {
    private static final String BULLET = "\u2022 ";
    private static final String INDENT = "    ";

    /** One entry per open list: -1 for ul, else the number of the next ol item. */
    private final Deque<Integer> lists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase(Locale.US);
        if (name.equals("ul") || name.equals("ol")) {
            if (opening) {
                lists.push(name.equals("ul") ? -1 : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            endLine(output);
        } else if (name.equals("li")) {
            if (opening) {
                endLine(output);
                for (int i = 1; i < lists.size(); i++) {
                    output.append(INDENT);
                }
                Integer next = lists.peek();
                if (next == null || next < 0) {
                    output.append(BULLET);
                } else {
                    output.append(String.valueOf(next)).append(". ");
                    lists.pop();
                    lists.push(next + 1);
                }
            } else {
                endLine(output);
            }
        }
    }

    private static void endLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
