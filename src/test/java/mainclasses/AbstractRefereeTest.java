/*
 * Plays a real game through a Referee subclass with three shell-script players, then checks the
 * scores and the JSON record: names, last turns, per-turn stdout, gameInfos and stderr, SVG
 * bounds, SVG and animations. The results written as plain JSON and as gzip must hold the same
 * object. A second play on the same referee must start from a fresh record. A separate test shows
 * that a line written after a read has timed out is returned by the next read. The timeouts are
 * static fields on Player, so each test sets the values it needs.
 */
package mainclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import graphics.shapes.Oval;

/**
 * A game through AbstractReferee.play, with real player processes: fast answers the turn number
 * until it wins at turn 3, quitter answers once and wins at turn 1, silent never answers and
 * looses at turn 1.
 */
class AbstractRefereeTest {

    /**
     * Decides each player's fate from its name and keeps what it sees in fields, so the test can
     * assert on them afterwards.
     */
    static class Referee extends AbstractReferee {
        List<String> silentOutputs = new ArrayList<>();
        /**
         * Read at turn 1, before any player has ended, so it holds the starting last-turn values,
         * which the test expects to be -1.
         */
        JSONArray lastTurnsAtStart;
        Oval dot;
        int sum;

        @Override
        protected void init() {
            dot = new Oval("dot", 0, 0, 5, 5);
            graphics.add(dot);
            sum = 0;
        }

        @Override
        protected void gameTurn(int turn) {
            if (turn == 1)
                lastTurnsAtStart = getJSON().getJSONObject("infos").getJSONArray("playersLastTurns");
            // The turn number is the input line, but outputs are read only from the players still
            // running, so a player that has ended is never read again.
            Player.setInputLineNlToAllPlayers(players, turn);
            List<Player> running = players.stream().filter(Player::isNotEnded).toList();
            // A player that gives no line in time maps to null here, which is how silent's output
            // becomes null.
            Map<Player, String> outputs = Player.getOutputLineFromAllPlayers(running);
            for (Player player : running) {
                String output = outputs.get(player);
                // Each entry is the name followed by the output, for example "silent null" when no
                // line came back.
                player.sendGameInfos(player.getName() + " " + output);
                if (player.getName().equals("silent")) {
                    silentOutputs.add(output);
                    player.loose();
                } else if (player.getName().equals("quitter")) {
                    player.win(5);
                } else {
                    // fast echoes the turn number, so by turn 3 sum is 1 + 2 + 3 = 6, which
                    // becomes its score.
                    sum += Integer.parseInt(output);
                    if (turn == 3)
                        player.win(sum);
                }
            }
            // Saving the dot once per turn gives three animation entries for a three-turn game.
            dot.setCx(turn);
            dot.saveState(turn);
        }

        /**
         * These bounds appear unchanged in svgInfos as xMin, yMin, xMax and yMax.
         */
        @Override protected int getxMin() { return -1; }
        @Override protected int getyMin() { return -2; }
        @Override protected int getxMax() { return 30; }
        @Override protected int getyMax() { return 40; }
        @Override public String getName() { return "Test"; }
        @Override public String getAuthor() { return "tests"; }
    }

    @TempDir
    Path dir;

    /**
     * Writes an executable shell script and runs it as Language.C, which starts the file directly.
     */
    Script script(String name, String body) throws IOException {
        Path file = dir.resolve(name);
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        file.toFile().setExecutable(true);
        return new Script(file.toString(), Language.C);
    }

    @Test
    void aGameRecordsEachTurnOfEachPlayer() throws IOException {
        // Large limits keep the script players from timing out on a slow machine.
        Player.FIRST_TIMEOUT = 5000;
        Player.TIMEOUT = 20000;
        Referee referee = new Referee();
        referee.play(List.of(script("fast.sh", "while read t; do echo $t; done"), script("quitter.sh", "read t; echo q"),
                script("silent.sh", "while read t; do :; done")));

        // silent is read only once, because it loses at turn 1 and the filter on running players
        // drops it after that.
        assertEquals(Collections.singletonList(null), referee.silentOutputs);
        // The scores are 6 for fast, 5 from quitter's win(5) and 0 for silent, which lost.
        assertEquals(List.of(6, 5, 0), referee.getScores());
        assertEquals("[-1,-1,-1]", referee.lastTurnsAtStart.toString());
        JSONObject json = referee.getJSON();
        JSONObject infos = json.getJSONObject("infos");
        assertEquals(3, infos.getInt("nbPlayers"));
        assertEquals("Test", infos.getString("name"));
        assertEquals("[\"fast\",\"quitter\",\"silent\"]", infos.getJSONArray("playersNames").toString());
        assertEquals("[3,1,1]", infos.getJSONArray("playersLastTurns").toString());
        assertEquals("[6,5,0]", json.getJSONArray("scores").toString());
        JSONObject svgInfos = json.getJSONObject("svgInfos");
        assertEquals(List.of(-1, -2, 30, 40), List.of(svgInfos.getInt("xMin"), svgInfos.getInt("yMin"), svgInfos.getInt("xMax"), svgInfos.getInt("yMax")));
        // Each turn has one string per player, with lines ending in "<br/>". A player that printed
        // nothing has "", as do the players that had ended by turns 2 and 3.
        assertEquals("[[\"1<br/>\",\"q<br/>\",\"\"],[\"2<br/>\",\"\",\"\"],[\"3<br/>\",\"\",\"\"]]", json.getJSONArray("stdout").toString());
        assertEquals("[[\"fast 1<br/>\",\"quitter q<br/>\",\"silent null<br/>\"],[\"fast 2<br/>\",\"\",\"\"],[\"fast 3<br/>\",\"\",\"\"]]",
                json.getJSONArray("gameInfos").toString());
        JSONArray stderr = json.getJSONArray("stderr");
        assertEquals(3, stderr.length());
        // By turn 3, quitter and silent have ended, and their stderr entries are empty.
        assertEquals(List.of("", ""), List.of(stderr.getJSONArray(2).getString(1), stderr.getJSONArray(2).getString(2)));
        assertTrue(json.getString("svg").contains("id=\"dot0\""));
        assertEquals(3, json.getJSONArray("animations").length());

        Path results = dir.resolve("results.json");
        Path compressed = dir.resolve("results.json.gz");
        referee.writeResultsTo(results.toString());
        referee.compressResultsTo(compressed.toString());
        try (GZIPInputStream gzip = new GZIPInputStream(Files.newInputStream(compressed))) {
            // similar compares the two objects regardless of key order, so the gzip copy only has
            // to hold the same data as the plain file.
            assertTrue(new JSONObject(new String(gzip.readAllBytes())).similar(new JSONObject(Files.readString(results))));
        }

        // A second game on the same referee starts clean
        referee.play(List.of(script("fast.sh", "while read t; do echo $t; done")));
        json = referee.getJSON();
        assertEquals("[\"fast\"]", json.getJSONObject("infos").getJSONArray("playersNames").toString());
        assertEquals("[3]", json.getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        assertEquals(3, json.getJSONArray("stdout").length());
        assertTrue(json.getString("svg").startsWith("<ellipse cx=\"1\" cy=\"0\" rx=\"5\" ry=\"5\" id=\"dot0\""));
    }

    @Test
    void aLineWrittenAfterTheTimeoutIsReadOnTheNextTurn() throws IOException {
        // A short first limit makes the first read, which comes before any input, return null
        // quickly.
        Player.FIRST_TIMEOUT = 100;
        Player.TIMEOUT = 20000;
        Player player = new Player(script("echo.sh", "while read t; do echo $t; done"));
        // Nothing is written before the player gets a line, so the first read times out
        assertNull(player.getOutputLine());
        player.setInputLineNl("late");
        // The echo of "late" is then returned by this read, under the longer TIMEOUT.
        assertEquals("late", player.getOutputLine());
        player.win(0);
    }
}
