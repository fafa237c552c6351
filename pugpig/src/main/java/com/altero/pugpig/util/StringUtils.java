/*
 * Holds static helpers for slash-separated path strings, lenient number parsing, byte conversion,
 * splitting, resource lookup and text measurement. The measurement methods set up or borrow a
 * TextPaint. They share one StaticLayout-based routine that wraps the text and clamps the result
 * to the given constraint.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * String helpers named after their NSString counterparts: "/"-separated paths, conversions,
 * localised resources and text measurement.
 */
public class StringUtils
{
    /**
     * Joins with a single "/". For example, "/a/" and "/b" give "/a/b"; an empty path gives the
     * component alone.
     */
    public static String stringByAppendingPathComponent(String path, String pathComponent) {
        if (path == null || path.length() == 0)
            return pathComponent;

        // Trailing slashes are trimmed but a lone "/" is kept, so "/" and "a" give "/a".
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        while (pathComponent.startsWith("/"))
            pathComponent = pathComponent.substring(1);

        // An empty or all-slash component returns the trimmed path, so "a/" and "/" give "a".
        if (pathComponent.length() == 0)
            return path;
        else if (path.endsWith("/"))
            return path + pathComponent;
        else
            return path + "/" + pathComponent;
    }

    /**
     * Drops the last component and trailing "/". For example, "/a/b" gives "/a", "/a" gives "/",
     * and "a" gives "".
     */
    public static String stringByDeletingLastPathComponent(String path) {
        // Trimming first makes "a/b/" act as "a/b" and give "a", while "/" stays "/" and gives
        // "/".
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        int slash = path.lastIndexOf('/');
        if (slash < 0)
            return "";
        else if (slash == 0)
            return "/";
        else
            return path.substring(0, slash);
    }

    /**
     * Returns the text after the last "." of the last component, or "" when there is none. For
     * example, "/a.b/c.tar.gz" gives "gz" and "/a.b/c" gives "".
     */
    public static String stringPathExtension(String path) {
        // Only the last component is searched, so a dot in a folder name is ignored; ".profile"
        // gives "profile" and "a." gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    public static String stringByAppendingPathExtension(String path, String extension) {
        // There is no dot handling, so "a" and "txt" give "a.txt", and an empty extension gives
        // "a.".
        return path + "." + extension;
    }

    /**
     * Reads the leading integer after any white space, as NSString's integerValue does. For
     * example, " -12.7px" gives -12; null or text without digits gives 0.
     */
    public static int stringIntegerValue(String string) {
        if (string == null)
            return 0;

        String s = string.trim();
        int end = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        while (end < s.length() && Character.isDigit(s.charAt(end)))
            end++;

        try {
            // A lone sign, or a value beyond int range such as "99999999999", throws here and
            // gives 0 rather than a clamped value.
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Returns null for a null string or an unknown encoding.
     */
    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        try {
            // The encoding is a charset name such as "UTF-8", and an unsupported name gives null.
            return (string == null) ? null : string.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Decodes length bytes from offset. Returns null for null data or an unknown encoding.
     */
    public static String stringWithData(byte[] data, int offset, int length, String encoding) {
        try {
            return (data == null) ? null : new String(data, offset, length, encoding);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Splits on each occurrence of separator, keeping empty pieces, so "a  b" on " " gives
     * "a", "", "b".
     */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        ArrayList<String> components = new ArrayList<String>();
        int start = 0;
        int found;
        // For example, "a,b," split on "," gives "a", "b" and "", and a leading separator likewise
        // gives a leading empty piece.
        while ((found = string.indexOf(separator, start)) >= 0) {
            components.add(string.substring(start, found));
            start = found + separator.length();
        }
        components.add(string.substring(start));
        return components;
    }

    /**
     * Looks up the app's string resource called name, giving defaultValue when there is none.
     */
    public static String getLocalizedString(String name, String defaultValue) {
        Context context = Application.context();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier gives 0 when no such resource exists, so 0 selects the default.
        return (id == 0) ? defaultValue : context.getString(id);
    }

    /**
     * Measures the text wrapped to the constraint's width. The result is as wide as the widest
     * line and no taller than the constraint.
     */
    public static Size stringSizeWithFont(String string, Font font, Size constraint) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface());
        paint.setTextSize(font.size());
        return stringSizeWithPaint(string, paint, constraint);
    }

    /**
     * Measures the text in the label's font, as stringSizeWithFont does.
     */
    public static Size stringSizeWithLabel(String string, Label label, Size constraint) {
        return stringSizeWithPaint(string, label.getPaint(), constraint);
    }

    private static Size stringSizeWithPaint(String string, TextPaint paint, Size constraint) {
        if (string == null)
            string = "";

        // Rounds the width up to whole pixels and floors it at 0, since the layout needs a
        // non-negative int width.
        int width = Math.max(0, (int) Math.ceil(constraint.width));
        // Without include padding, the height is just the lines' own heights.
        StaticLayout layout = StaticLayout.Builder.obtain(string, 0, string.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build();

        float textWidth = 0;
        // The widest wrapped line gives the width, which can be less than the constraint for short
        // text.
        for (int i = 0; i < layout.getLineCount(); i++)
            textWidth = Math.max(textWidth, layout.getLineWidth(i));

        return new Size(Math.min((float) Math.ceil(textWidth), constraint.width),
                Math.min(layout.getHeight(), constraint.height));
    }
}
