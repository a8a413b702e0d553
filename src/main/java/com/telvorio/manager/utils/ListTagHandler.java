/*
 * Renders ul and ol list items for Html as plain text, a tab and bullet for ul and a tab and
 * running number for ol. Html calls handleTag for both opening and closing tags; this code ignores
 * `opening` and toggles `first` instead, so a prefix is written on every other li call. For
 * example "<ol><li>a</li><li>b</li></ol>" becomes "\n\t1. a\n\t2. b". Any ul or ol tag, opening or
 * closing, resets the counter.
 */
package com.telvorio.manager.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    /**
     * State lives on the instance, so one handler carries `first` and the counter across every tag
     * in a parse.
     */
    boolean first = true;
    String parent = null;
    int index = 1;
    @Override public void handleTag(final boolean opening, final String tag,
                                    Editable output, final XMLReader xmlReader) {
        if (tag.equals("ul")) {
            parent = "ul";
            index = 1;
        } else if (tag.equals("ol")) {
            parent = "ol";
            index = 1;
        }
        if (tag.equals("li")) {
            // Empty output leaves lastChar as 0, not a newline, so the prefix starts with "\n".
            char lastChar = 0;
            if (output.length() > 0) {
                lastChar = output.charAt(output.length() - 1);
            }
            if (parent.equals("ul")) {
                if (first) {
                    if (lastChar == '\n') {
                        output.append("\t•  ");
                    } else {
                        output.append("\n\t•  ");
                    }
                    first = false;
                } else {
                    first = true;
                }
            } else {
                if (first) {
                    if (lastChar == '\n') {
                        output.append("\t" + index + ". ");
                    } else {
                        output.append("\n\t" + index + ". ");
                    }
                    first = false;
                    index++;
                } else {
                    first = true;
                }
            }
        }
    }
}
