/*
 * Substitutes values into a DASH segment URL template. buildUri scans the template for pairs of
 * '$' signs, copies the text before each pair and replaces the identifier between them. A lone
 * trailing '$' and the text after it are copied unchanged.
 */
package com.akamai.android.sdk.internal.dash.util;

import java.util.Locale;

/**
 * A DASH URL template with $RepresentationID$, $Number$, $Bandwidth$ and $Time$ identifiers.
 * Number, Bandwidth and Time take an optional width format such as $Number%05d$, and $$ stands
 * for a single $. Unknown identifiers are kept as they are.
 */
public final class UrlTemplate {

    private final String template;

    private UrlTemplate(String template) {
        this.template = template;
    }

    public static UrlTemplate compile(String template) {
        return new UrlTemplate(template);
    }

    public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
        StringBuilder builder = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            int start = template.indexOf('$', index);
            int end = start < 0 ? -1 : template.indexOf('$', start + 1);
            // No closing '$' is left, or no '$' at all, so the rest of the template is literal.
            if (end < 0) {
                builder.append(template, index, template.length());
                break;
            }
            builder.append(template, index, start);
            String identifier = template.substring(start + 1, end);
            // Without a width suffix the value is printed plainly. With one, e.g. Number%05d and
            // segment 42, the format becomes %05d and gives 00042.
            String format = "%d";
            int formatStart = identifier.indexOf('%');
            if (formatStart >= 0) {
                format = identifier.substring(formatStart);
                identifier = identifier.substring(0, formatStart);
            }
            switch (identifier) {
                // An empty identifier comes from two adjacent '$' signs.
                case "":
                    builder.append('$');
                    break;
                case "RepresentationID":
                    builder.append(representationId);
                    break;
                case "Number":
                    builder.append(String.format(Locale.US, format, segmentNumber));
                    break;
                case "Bandwidth":
                    builder.append(String.format(Locale.US, format, bandwidth));
                    break;
                case "Time":
                    builder.append(String.format(Locale.US, format, time));
                    break;
                default:
                    // Copies both '$' signs and everything between them, format included, so
                    // $Foo%03d$ stays $Foo%03d$.
                    builder.append(template, start, end + 1);
                    break;
            }
            // Scanning resumes after the closing '$', so that '$' is never reused as an opening
            // one.
            index = end + 1;
        }
        return builder.toString();
    }
}
