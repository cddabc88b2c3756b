/*
 * Builds the commons-csv parser the importer uses. The input has its zero bytes removed and any
 * UTF-8 or UTF-16 byte order mark dropped, and is then decoded as UTF-8. It is parsed with the
 * first record as header, backslash escapes, and spaces around values trimmed.
 */
package com.melvodor.nuxeo.importer.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class CsvParserBuilder {

    public static final char ANTI_SLASH_ESCAPE = '\\';

    public static final CSVFormat STANDARD_CSV_FORMAT = CSVFormat.DEFAULT.builder().setHeader().setEscape(ANTI_SLASH_ESCAPE)
            .setIgnoreSurroundingSpaces(true).get();

    protected static Reader buildReader(InputStream is) throws IOException {
        // NULs are stripped before BOM detection, so UTF-16 text made only of ASCII characters
        // shrinks to single bytes that decode correctly as UTF-8 once the BOM is removed.
        InputStream nulFiltered = new NulStrippingInputStream(is);
        BOMInputStream bomIs = BOMInputStream.builder()
                .setInputStream(nulFiltered)
                .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE)
                .get();
        return new InputStreamReader(bomIs, StandardCharsets.UTF_8);
    }

    private static class NulStrippingInputStream extends FilterInputStream {

        protected NulStrippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b;
            do {
                b = super.read();
            } while (b == 0);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // skip empty
            if (n <= 0) {
                return n;
            }
            // bubble up in the buffer any non zero character
            int write = off;
            // Non-zero bytes are moved toward off in place, so 41 00 42 becomes 41 42 and 2 is
            // returned.
            for (int read = off; read < off + n; read++) {
                if (b[read] != 0) {
                    b[write++] = b[read];
                }
            }
            // A chunk of only zeros triggers another read, so a non-empty request gets data or end
            // of stream, never 0.
            if (write - off == 0) {
                // no data, read more
                return read(b, off, len);
            } else {
                return write - off;
            }
        }

    }

    @SneakyThrows
    public static CSVParser getImporterParser(InputStream is) {
        return STANDARD_CSV_FORMAT.parse(buildReader(is));
    }
}
