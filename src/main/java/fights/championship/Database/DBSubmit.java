/*
 * Moves one uploaded AI file from the temporary upload folder into the players' AI folder and then
 * updates the player. All paths sit under the parent of the working directory. The constructor
 * computes the three file locations; applySubmit then moves the file, removes the old one when the
 * language changed, resets the iteration count and records the new language.
 */
package fights.championship.Database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mainclasses.Language;

public class DBSubmit {

    private static final String DIRECTORY = System.getProperty("user.dir")+"/";
    /**
     * Example: working directory /srv/app gives PARENT /srv/ and upload folder /srv/html/tmp/.
     */
    private static final String PARENT = new File(DIRECTORY).getParent()+"/";
    private static final String PLAYERS_IA_DIR = PARENT+"playersIA/";
    private static final String TMP_DIR = PARENT+"html/tmp/";

    private int id;
    private DBPlayer player;
    private Language language;

    /**location of the uploaded file */
    private File origin;
    /**destination of the submit */
    private File destination;
    /**location of previous IA file*/
    private File previous;

    public DBSubmit(int id, DBPlayer player, Language language) {
        this.id = id;
        this.player = player;
        this.language = language;

        origin = new File(TMP_DIR+player.getName()+"-"+id+language.getExtension());
        destination = new File(PLAYERS_IA_DIR+player.getName()+language.getExtension());
        // Uses the player's language at construction time, so it names the file in place before
        // applySubmit changes the language.
        previous = new File(PLAYERS_IA_DIR+player.getName()+player.getLanguage().getExtension());
    }

    public int getId() { return id; }

    public DBPlayer getPlayer() { return player; }

    public void applySubmit () {
        try {
            Files.move(
                origin.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            // With the same language, previous and destination are the same path, already
            // overwritten by the move, so the delete is skipped.
            if(language != player.getLanguage()) { previous.delete(); }
            origin.delete();
            player.resetNbIterations();
            player.setLanguage(language);
            System.out.println("New Submission for player "+player.getId()+" : "+destination.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
