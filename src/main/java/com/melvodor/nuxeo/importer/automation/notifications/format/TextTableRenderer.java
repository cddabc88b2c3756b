/*
 * Renders a plain-text table with each column as wide as its widest header or cell. One pass
 * measures widths, then the header, a dash rule and each data row are written. Cells are padded
 * left or right and separated by two spaces. The header fixes the column count: short rows are
 * filled with blanks and extra cells are ignored. The two-argument render left-aligns every
 * column.
 */
package com.melvodor.nuxeo.importer.automation.notifications.format;

import java.util.ArrayList;
import java.util.List;

public final class TextTableRenderer extends TableRenderer {

    public enum Alignment {LEFT, RIGHT}

    /**
     * Uses the platform separator, so line endings in the output depend on the operating system.
     */
    private static final String LINE_BREAK = System.lineSeparator();

    /**
     * Renders rows and columns in proper format
     *
     * @param header headers list
     * @param rows   data rows list
     * @return text result of formatting
     */
    @Override
    public String render(List<String> header, List<Alignment> alignment, List<List<?>> rows) {
        int columnCount = header.size();
        int[] width = new int[columnCount];

        for (int i = 0; i < columnCount; i++) {
            width[i] = length(header.get(i));
        }

        for (List<?> row : rows) {

            // Math.min guards rows shorter than the header, and cells beyond the header count
            // never widen a column.
            for (int i = 0; i < Math.min(columnCount, row.size()); i++) {
                // String.valueOf renders a null cell as "null", so it counts as 4 wide. For
                // example, header "Created" (7) and cell 12345 (5) leave the width at 7.
                width[i] = Math.max(width[i], length(String.valueOf(row.get(i))));
            }
        }

        StringBuilder result = new StringBuilder();

        appendRow(result, header, width, alignment);

        for (int i = 0; i < columnCount; i++) {
            if (i > 0) {
                result.append("  ");
            }
            // For widths 6 and 5 this writes "------  -----", matching the cell separator below.
            result.append("-".repeat(width[i]));
        }

        result.append(LINE_BREAK);

        for (List<?> row : rows) {

            List<String> normalized = new ArrayList<>(columnCount);

            for (int i = 0; i < columnCount; i++) {
                // Every row is padded to exactly columnCount strings before output, so each line
                // has the same layout.
                normalized.add(i < row.size() ? String.valueOf(row.get(i)) : "");
            }
            appendRow(result, normalized, width, alignment);
        }

        return result.toString();
    }

    @Override
    public String render(List<String> headers, List<List<?>> rows) {
        return this.render(headers, headers.stream().map(h -> Alignment.LEFT).toList(), rows);
    }

    /**
     * Inserts new row to text table result builder
     *
     * @param sb        text table builder
     * @param values    row values
     * @param widths    values widths
     * @param alignment alignment modes
     */
    private static void appendRow(StringBuilder sb, List<String> values, int[] widths, List<Alignment> alignment) {

        for (int i = 0; i < widths.length; i++) {

            if (i > 0) {
                sb.append("  ");
            }

            String value = (i < values.size()) ? values.get(i) : "";

            // A null or too-short alignment list falls back to LEFT for the missing columns.
            Alignment rowModes = (alignment != null && i < alignment.size())
                    ? alignment.get(i) : Alignment.LEFT;

            sb.append(pad(value, widths[i], rowModes));
        }

        sb.append(LINE_BREAK);
    }

    /**
     * @param value     original string value
     * @param width     value width
     * @param alignment alig mode
     * @return text string with spaces set
     */
    private static String pad(String value, int width, Alignment alignment) {

        // Null values are printed as empty padding rather than "null".
        value = value == null ? "" : value;

        return switch (alignment) {
            // For example, pad("ab", 5, LEFT) gives "ab   " and RIGHT gives "   ab". Widths come
            // from the maximum length, so nothing is ever cut.
            case LEFT -> String.format("%-" + width + "s", value);
            case RIGHT -> String.format("%" + width + "s", value);
        };
    }

    /**
     * Counts {@param value} length
     *
     * @param value source value
     * @return value length
     */
    private static int length(String value) {
        return value == null ? 0 : value.length();
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

}
