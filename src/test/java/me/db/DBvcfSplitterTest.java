/*
 * Tests the vCard splitter end to end by launching its main in a separate JVM inside temporary
 * folders, then checking the exit code, the printed messages and the files written. Each run call
 * overwrites the shared output field, so assertions on output must follow the run they refer to.
 */
package me.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBvcfSplitterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    /** Starts the program's main in its own JVM, in dir, and returns its exit code. */
    private int run(File dir, String... args) throws Exception {
        // The classpath is the location the compiled DBvcfSplitter was loaded from, so the child
        // JVM runs the same classes.
        String classes = new File(DBvcfSplitter.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "-cp", classes, "me.db.DBvcfSplitter"));
        command.addAll(Arrays.asList(args));
        // Setting the working directory makes relative arguments and output files resolve inside
        // dir, and merging stderr puts error messages into output.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    @Test
    public void splitsEachCardIntoItsOwnFile() throws Exception {
        File dir = tmp.newFolder("temp");
        // There are three cards: two share the FN "Ann Lee", and the third has a '/' in its FN.
        Files.writeString(new File(dir, "contacts.vcf").toPath(), String.join("\n",
                "BEGIN:VCARD", "VERSION:3.0", "FN:Ann Lee", "N:Lee;Ann;;;",
                "item1.TEL:+1 555 0101", "item1.X-ABLabel:mobile", "END:VCARD",
                "BEGIN:VCARD", "VERSION:3.0", "FN:Ann Lee",
                "item10.TEL:+1 555 0102", "item10.X-ABLabel:work", "END:VCARD",
                "BEGIN:VCARD", "VERSION:3.0", "N:Ray;Bob;;;", "FN:Bob/Ray",
                "TEL;TYPE=HOME:+1 555 0103", "END:VCARD", ""));

        int code = run(dir, "contacts.vcf");
        assertEquals(output, 0, code);
        // A repeated name gets "(1)" appended and '/' becomes '_'. An item-grouped TEL labelled
        // mobile or work becomes TEL;TYPE=CELL, and its label line is dropped.
        assertEquals("Created Ann Lee.vcf\nCreated Ann Lee(1).vcf\nCreated Bob_Ray.vcf\n", output);
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("Ann Lee(1).vcf", "Ann Lee.vcf", "Bob_Ray.vcf", "contacts.vcf"),
                Arrays.asList(names));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nN:Lee;Ann;;;\n"
                + "TEL;TYPE=CELL:+1 555 0101\nEND:VCARD", read(dir, "Ann Lee.vcf"));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL;TYPE=CELL:+1 555 0102\nEND:VCARD",
                read(dir, "Ann Lee(1).vcf"));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Ray;Bob;;;\nFN:Bob/Ray\n"
                + "TEL;TYPE=HOME:+1 555 0103\nEND:VCARD", read(dir, "Bob_Ray.vcf"));

        File other = tmp.newFolder("other");
        // With an absolute input path, all three cards are written to the working directory rather
        // than next to the input.
        assertEquals(0, run(other, new File(dir, "contacts.vcf").getAbsolutePath()));
        assertEquals(output, 3, other.list().length);
    }

    @Test
    public void refusesAMissingArgumentOrFile() throws Exception {
        File dir = tmp.newFolder("empty");
        assertEquals(1, run(dir));
        assertTrue(output, output.startsWith("Provide input file as an argument!!"));

        String missing = dir.getCanonicalPath() + File.separator + "missing.vcf";
        assertEquals(1, run(dir, "missing.vcf"));
        // The relative argument is reported as a canonical path resolved against the working
        // directory.
        assertTrue(output, output.startsWith("The file " + missing + " is NOT found!!"));
    }
}
