/*
 * Stores an entry's file, language, optional leading command words and working directory, and
 * launches it as a process. start puts the leading words first, then the command for the language,
 * and runs the result in the set directory, or in the current one if none is set.
 */
package mainclasses;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A script is a game entry for an IA contest. It is used to stock the entry filename, language, and to launch the entry game process.
 */
public class Script {

    private String filename;
    private Language language;
    List<String> precommand;
    String directory;

    public Script(final String filename, final Language language) {
        this.filename = filename;
        this.language = language;
        precommand = new LinkedList<>();
    }

    public String getFilename() {
        return filename;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * setPrecommand replaces the leading words; addPrecommand appends to them.
     */
    public void setPrecommand(final String... precommand) {
        this.precommand.clear();
        this.precommand.addAll(Arrays.asList(precommand));
    }

    public void addPrecommand(final String... precommand) {
        this.precommand.addAll(Arrays.asList(precommand));
    }

    public void setDirectory(final String directory) {
        this.directory = directory;
    }

    public Process start() {
        final List<String> command = new LinkedList<String>(precommand);

        // With a precommand of "nice", Python3 entry "bot.py" runs "nice python3 bot.py". A Java
        // entry uses the filename as the classpath and runs class Main, and a C entry runs the
        // file itself.
        switch (getLanguage()) {
        case C:
            Collections.addAll(command, getFilename());
            break;
        case Java:
            Collections.addAll(command, "java", "-classpath", getFilename(), "Main");
            break;
        case Python3:
            Collections.addAll(command, "python3", getFilename());
            break;
        default:
            // A language without a case here gives null, the same result as a failed launch.
            return null;
        }

        final ProcessBuilder builder = new ProcessBuilder(command);
        if (directory != null) {
            builder.directory(new File(directory));
        }

        try {
            return builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
