/*
 * Writes a two-line text file, reads it through a record reader built by
 * DefaultRecordReaderFacotry, and checks that each line becomes a numbered UsageLine. The factory
 * is given a charset and a record factory before getRecordReader is called. The reader then hands
 * out one new record per line until hasNext is false.
 */
package com.galvedex.file.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordReaderTest {

    /** A fixed-width record: account in columns 0-5, amount from column 6. */
    public static class UsageLine extends AbstractRecord {
        /**
         * For "ACC001  12.50" this gives "ACC001".
         */
        String account() {
            return new String(read(0, 6)).trim();
        }

        /**
         * Trimmed so the padding spaces go: "ACC001  12.50" gives "12.50", and "ACC002 300" gives
         * "300".
         */
        String amount() {
            return new String(read(6, 10)).trim();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEachLineIntoANumberedRecord() throws Exception {
        File file = folder.newFile("usage.txt");
        Files.write(file.toPath(), Arrays.asList("ACC001  12.50", "ACC002 300"), StandardCharsets.UTF_8);

        DefaultRecordReaderFacotry<UsageLine> factory = new DefaultRecordReaderFacotry<UsageLine>();
        // Matches the UTF-8 used to write the file.
        factory.setCharSet("UTF-8");
        factory.setRecordFactory(new AbstractRecordFactory<UsageLine>() {
            private static final long serialVersionUID = 1L;

            @Override
            public UsageLine newInstace() {
                return new UsageLine();
            }
        });
        RecordReader<UsageLine> reader = factory.getRecordReader(file);

        assertTrue(reader.hasNext());
        UsageLine first = reader.next();
        // Record numbers start at 1, not 0.
        assertEquals(1, first.getRecordNumber());
        assertEquals("ACC001", first.account());
        assertEquals("12.50", first.amount());
        assertTrue(reader.hasNext());
        UsageLine second = reader.next();
        assertEquals(2, second.getRecordNumber());
        assertEquals("300", second.amount());
        // "ACC002 300" has 10 characters, so the length excludes the line break.
        assertEquals(10, second.getLength());
        assertFalse(reader.hasNext());
    }
}
