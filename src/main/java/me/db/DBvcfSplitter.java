package me.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBvcfSplitter implements Runnable {

    static String filePath = "";
    final String startTag = "BEGIN:VCARD";
    final String endTag = "END:VCARD";
    final String defaultType = "TEL;TYPE=CELL:";
    String version = "";
    String fileName = "db";
    static String directory = "";
    BufferedReader bufferedReader = null;
    BufferedWriter bufferedWriter = null;
    FileReader fileReader = null;
    FileWriter fileWriter = null;
    StringWriter card = null;
    int count = 0;
    File file = null;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Provide input file as an argument!!\nExiting...");
            System.exit(1);
        }
        String inputFile = args[0];
        File file = new File("temp");
        // The working directory is found by stripping the trailing "temp" from the absolute path of
        // a relative file, so "/home/u/temp" gives "/home/u/" with its trailing separator.
        directory = file.getAbsolutePath().replaceAll("temp$", "");
        filePath = new File(inputFile).getAbsolutePath();
        // directory and filePath must be set before this, since the constructor opens filePath at
        // once.
        DBvcfSplitter dBvcfSplitter = new DBvcfSplitter();
        new Thread(dBvcfSplitter).start();
    }

    public DBvcfSplitter() {
        try {
            fileReader = new FileReader(filePath);
            bufferedReader = new BufferedReader(fileReader);
        } catch (FileNotFoundException ex) {
            System.out.println("The file " + filePath + " is NOT found!!\nExiting...");
            System.exit(1);
        }
    }

    /**
     * Takes the contact name from FN lines, rewrites itemN.TEL lines to the
     * default phone type and drops itemN.X-ABLabel lines (returns null).
     */
    private String processOneLine(String str) {
        // Only item1 to item10 are rewritten or dropped; item11 and above pass unchanged.
        for (int i = 1; i <= 10; i++) {
            String pattern = "item" + i;
            if (str.startsWith("FN:")) {
                fileName = toFileName(str.substring(3));
                return str;
            }
            if (str.startsWith(pattern + ".TEL:")) {
                str = str.replaceFirst(pattern + ".TEL:", defaultType);
                return str;
            }
            if (str.startsWith(pattern + ".X-ABLabel:")) {
                return null;
            }
        }
        return str;
    }

    private String toFileName(String name) {
        // Separators are replaced so a contact name cannot point into another directory.
        return name.replace('/', '_').replace('\\', '_')
                .replace(File.separatorChar, '_');
    }

    private boolean isStart(String str) {
        if (str == null) {
            return false;
        }
        if (str.equalsIgnoreCase(startTag)) {
            return true;
        }
        return false;
    }

    private boolean isEnd(String str) {
        if (str == null) {
            return false;
        }
        if (str.equalsIgnoreCase(endTag)) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        String line;
        boolean isFirst = false;
        try {
            while (bufferedReader.ready()) {
                line = bufferedReader.readLine();

                if (line == null) {
                    continue;
                } else if (line.equalsIgnoreCase(startTag)) {//Detect begin tag
                    isFirst = true;//Lets make it as true for the next iteration
                    continue;
                } else if (line.startsWith("VERSION:")) {
                    // VERSION is not copied where it appears; it is kept and written right after
                    // BEGIN in the next file.
                    version = line;
                    continue;
                }

                if (line != null) {
                    line = processOneLine(line); //Process the each line from the file
                }

                if (line == null) {
                    continue;//Ignore this iteration, as this line should be ignored
                }

                // The card is gathered from its first kept line after BEGIN and written at END,
                // to a file named from the last FN seen; a card without FN takes the previous
                // card's name, or "db".
                if (isFirst) {
                    card = new StringWriter();
                    bufferedWriter = new BufferedWriter(card);
                    //Adding begin tag as the start
                    bufferedWriter.write(startTag + "\n");
                    bufferedWriter.flush();
                    //Adding the version line after the begin tag
                    bufferedWriter.write(version + "\n");
                    bufferedWriter.flush();
                    isFirst = false;//Make the flag as false, to prevent adding start tag again

                }

                if (line.equalsIgnoreCase(endTag)) {//Detect end tag and create file
                    // The end tag is written without a trailing newline, and the file is written
                    // and closed here.
                    bufferedWriter.write(endTag);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    file = new File(directory + File.separator
                            + fileName + ".vcf");
                    file = checkFile(file);
                    fileWriter = new FileWriter(file);
                    try {
                        fileWriter.write(card.toString());
                    } finally {
                        fileWriter.close();
                    }
                    // The counter restarts after each card, so numbering starts at 1 again for the
                    // next name.
                    count = 0;
                    System.out.println("Created " + file.getName());
                } else {
                    bufferedWriter.write(line + "\n");
                    bufferedWriter.flush();
                }
            }
            bufferedReader.close();
        } catch (IOException ex) {
            Logger.getLogger(DBvcfSplitter.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    private File checkFile(File file) {
        // Existing names get a counter, e.g. "Bob.vcf", then "Bob(1).vcf", "Bob(2).vcf".
        while (file.exists()) {
            file = new File(directory + File.separator
                    + fileName + "(" + getCount() + ").vcf");
        }
        return file;
    }

    private int getCount() {
        return ++count;
    }
}
