/*
 * Integration test of LocalBattle, run from the example game's folder with SumReferee and a
 * shell-script AI written to a temporary folder. start swaps System.out for a buffer, sets the
 * static player timeouts, runs the battle and returns what it printed. The tests check
 * html/results.json, the message printed for each bad argument, and which lines each log option
 * prints. Log flags are static and are cleared after every test.
 */
package fights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mainclasses.AbstractReferee;
import mainclasses.Player;
import utils.Log;

/**
 * LocalBattle, run from the example game's folder (html, ligueIA, jars), with a referee of its own:
 * each player answers a number each turn, and scores their sum after two turns.
 */
public class LocalBattleIT {

    /**
     * Also used by ChampionshipIT. Each turn it sends the turn number and adds each answer to its
     * player's sum; at turn 2 every player ends with that sum as score.
     */
    public static class SumReferee extends AbstractReferee {
        int[] sums;

        @Override
        protected void init() {
            sums = new int[players.size()];
            // The first input line is just the player's id, which the test scripts consume with
            // read id.
            players.forEach(player -> player.setInputLineNl(player.getPlayerId()));
        }

        @Override
        protected void gameTurn(int turn) {
            Player.setInputLineNlToAllPlayers(players, turn);
            Map<Player, String> outputs = Player.getOutputLineFromAllPlayers(players);
            for (Player player : players) {
                // parseInt throws NumberFormatException on an answer that is not a number, and
                // nothing here catches it.
                sums[player.getPlayerId()] += Integer.parseInt(outputs.get(player));
                player.sendGameInfos("turn " + turn);
                if (turn == 2)
                    player.win(sums[player.getPlayerId()]);
            }
        }

        @Override protected int getxMin() { return 0; }
        @Override protected int getyMin() { return 0; }
        @Override protected int getxMax() { return 100; }
        @Override protected int getyMax() { return 100; }
        @Override public String getName() { return "Somme"; }
        @Override public String getAuthor() { return "tests"; }
    }

    @TempDir
    static Path dir;
    static String ai;

    @BeforeAll
    static void writeAI() throws IOException {
        Path file = dir.resolve("ai.sh");
        // After reading its id, the script writes dbg and the turn number to stderr for each turn
        // line, then answers 1 on stdout.
        Files.writeString(file, "#!/bin/sh\nread id\nwhile read turn; do echo \"dbg $turn\" >&2; echo 1; done\n");
        file.toFile().setExecutable(true);
        // The argument form is language:path, which the error test checks separately.
        ai = "C:" + file;
    }

    @AfterEach
    void resetLogs() {
        // The log options set these static flags, and the flags would otherwise stay on for the
        // next test.
        Log.LOG_OUTPUT = Log.LOG_INPUT = Log.LOG_DEBUG = Log.LOG_GAME = Log.LOG_RESULTS = false;
    }

    static LocalBattle battle(List<String> iaB1) {
        // Only the bois1 list varies between tests; absent checks the message for a missing
        // ligueIA file.
        return new LocalBattle(2, new SumReferee(), iaB1, List.of("bois2"), List.of("bois3"));
    }

    /** Starts the battle with generous timeouts, and returns what it printed. */
    static String start(LocalBattle battle, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            Player.FIRST_TIMEOUT = Player.TIMEOUT = 20000;
            battle.start(args);
        } finally {
            // Standard output is restored in finally, even when start throws.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void aGameWritesItsResults() throws IOException {
        // The old file is deleted first, so the checks below read this run's results.
        new File("html/results.json").delete();
        start(battle(List.of("bois1")), "-b1", ai);

        JSONObject results = new JSONObject(Files.readString(Path.of("html/results.json")));
        assertEquals("Somme", results.getJSONObject("infos").getString("name"));
        // The script's name without its extension, ai, is the second player's name; both players
        // lasted the 2 turns.
        assertEquals("[\"bois1\",\"ai\"]", results.getJSONObject("infos").getJSONArray("playersNames").toString());
        assertEquals("[2,2]", results.getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        assertEquals("[6,2]", results.getJSONArray("scores").toString());
        // Each turn's output line, 3 from bois1 and 1 from the script, is stored followed by
        // <br/>.
        assertEquals("[[\"3<br/>\",\"1<br/>\"],[\"3<br/>\",\"1<br/>\"]]", results.getJSONArray("stdout").toString());
    }

    @Test
    void wrongArgumentsAreReportedAndNothingIsPlayed() throws Exception {
        assertTrue(start(battle(List.of("bois1")), "-b1", "-h").contains("Fonctionnement : java -jar Somme.jar"));
        assertTrue(start(battle(List.of("bois1"))).startsWith("Aucun argument."));
        assertTrue(start(battle(List.of("absent")), "-b1").startsWith("Fichier ligueIA/absent manquant."));
        String noLanguage = start(battle(List.of("bois1")), "ai.sh");
        assertTrue(noLanguage.startsWith("Mauvais argument : ai.sh"));
        assertTrue(noLanguage.contains("doit être précédé du nom du langage"));
        assertTrue(start(battle(List.of("bois1")), "Cobol:ai").contains("Seuls les langages C, Java et Python3 sont acceptés"));
        assertTrue(start(battle(List.of("bois1")), "C:absent").startsWith("Fichier C:absent introuvable."));
        // -b1 twice plus the script makes three AIs for a two-player battle.
        assertTrue(start(battle(List.of("bois1")), "-b1", "-b1", ai).startsWith("Plus de 2 IAs ont été selectionnées."));
        assertTrue(start(battle(List.of("bois1")), "-tm", "vite", "-b1").startsWith("vite n'est pas un entier."));

        // A folder without html: the example game itself, started from it
        Process example = new ProcessBuilder("java", "-cp", new File("jars").getAbsolutePath() + "/*",
                new File("Example.java").getAbsolutePath(), "-b1").directory(dir.toFile()).redirectErrorStream(true).start();
        // The process runs in the temporary folder, which has no html folder, so it must stop with
        // this message.
        assertTrue(new String(example.getInputStream().readAllBytes()).startsWith("Dossier html manquant."));
    }

    @Test
    void eachLogOptionPrintsItsMessages() {
        Map<String, String> lines = Map.of(
                "-lo", "Player ai OUTPUT : 1",
                "-li", "Player ai INPUT : 0",
                "-ld", "Player ai DEBUG : dbg 1",
                "-lr", "Player ai SCORE : 2",
                "-lg", "Player ai GAME : turn 1");
        // Each option must print its own line and none of the other four. The script is given
        // first, so it has id 0 and its first input line is 0.
        lines.forEach((option, line) -> {
            String printed = start(battle(List.of("bois1")), option, ai, "-b1");
            lines.values().forEach(other -> assertEquals(other.equals(line), printed.contains(other), option + " " + other));
            resetLogs();
        });
        String printed = start(battle(List.of("bois1")), "-la", ai, "-b1");
        lines.values().forEach(line -> assertTrue(printed.contains(line), line));
        // -la turns on every log, including the line sent to all players at turn 2.
        assertTrue(printed.contains("All Players INPUT : 2"));
    }
}
