/*
 * Integration tests of the championship and of the database classes it drives. The main test fills
 * the tables and the folders beside the working directory with players, submits, AI scripts and 95
 * old battles. It runs one iteration, polls the captured output for its end, and then checks
 * player rows, submits, AI files, fighters, pruned battles and replays, and syntheses. The two
 * other tests call DBSubmit.applySubmit and DBPlayer's setters directly. Each test starts by
 * emptying the three folders, and only the main test empties the tables.
 */
package fights.championship.trueElo;

import static fights.championship.Database.DatabaseTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fights.LocalBattleIT.SumReferee;
import fights.championship.Database.DBPlayer;
import fights.championship.Database.DBSubmit;
import fights.championship.Database.DatabaseTest;
import fights.championship.Database.Ligue;
import mainclasses.Language;
import mainclasses.Player;

/**
 * The championship, run from the example game's folder: its ligueIA AIs answer 2 (bois3), 2 then 3
 * (bois2) and 3 (bois1) each turn, and SumReferee plays two turns. The players' AIs stand in the
 * folders beside it (html/tmp, html/battle/battles, playersIA), which each test empties first.
 */
class ChampionshipIT {
    /**
     * The folders sit in the parent of the working directory, the example game's folder.
     */
    static final Path PARENT = Path.of(System.getProperty("user.dir")).toAbsolutePath().getParent();
    static final Path TMP = PARENT.resolve("html/tmp");
    static final Path BATTLES = PARENT.resolve("html/battle/battles");
    static final Path PLAYERS_IA = PARENT.resolve("playersIA");

    @BeforeEach
    void emptyFolders() throws IOException {
        for (Path folder : List.of(TMP, BATTLES, PLAYERS_IA)) {
            if (Files.exists(folder))
                try (Stream<Path> files = Files.walk(folder)) {
                    // Reverse order deletes each file before its folder; the folder itself is
                    // deleted too, then recreated below.
                    files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                }
            Files.createDirectories(folder);
        }
    }

    /** An AI that reads its id, then answers the same number each turn. */
    static void ai(Path file, int answer) throws IOException {
        // A .py name gets a Python script that flushes each answer; any other name gets a shell
        // script. Neither looks at what its input lines hold.
        if (file.toString().endsWith(".py"))
            Files.writeString(file, "input()\nwhile True:\n    input()\n    print(" + answer + ", flush=True)\n");
        else
            Files.writeString(file, "#!/bin/sh\nread id\nwhile read turn; do echo " + answer + "; done\n");
        file.toFile().setExecutable(true);
    }

    /** The fighters (player:rankingScore) of the battles of the player, in order. */
    static String fighters(int player) throws Exception {
        // Lists every fighter of every battle the player fought in, ordered by battle and then
        // fighter index; GROUP_CONCAT returns one row, hence get(0).
        return sql("SELECT GROUP_CONCAT(CONCAT(player, ':', COALESCE(rankingScore, 'null')) ORDER BY battle, fighterIndex SEPARATOR ' ') "
                + "FROM fighter WHERE battle IN (SELECT battle FROM fighter WHERE player = ?)", player).get(0);
    }

    @Test
    void anIterationAppliesSubmitsPlaysAndStoresItsBattles() throws Exception {
        DatabaseTest.emptyTables();
        sql("INSERT INTO player (id, name, language, ligue, rank, nbIterations) VALUES (1, 'woody', 'Python3', 'BOIS3', 0, 0), "
                + "(2, 'promo', 'Python3', 'BOIS3', 0, 1), (3, 'b1', 'C', 'BRONZE', 0, 9), (4, 'b2', 'Python3', 'BRONZE', 0, 9)");
        // Player 1 resubmits in Python3 and player 2 switches to C. The uploads in html/tmp are
        // named name-submitId, plus .py for Python.
        sql("INSERT INTO submit (id, player, language) VALUES (1, 1, 'Python3'), (2, 2, 'C')");
        ai(TMP.resolve("woody-1.py"), 1);
        ai(TMP.resolve("promo-2"), 2);
        // Player 2's old Python file must be gone after its C submit.
        ai(PLAYERS_IA.resolve("promo.py"), 3);
        ai(PLAYERS_IA.resolve("b1"), 3);
        ai(PLAYERS_IA.resolve("b2.py"), 1);
        // 95 older battles, the oldest of which go once there are more than 100
        for (int id = 1; id <= 95; id++) {
            sql("INSERT INTO battle (id) VALUES (?)", id);
            Files.createFile(BATTLES.resolve(String.format("battle-%08d.json.gz", id)));
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Player.FIRST_TIMEOUT = Player.TIMEOUT = 20000;
            new Championship(2, new SumReferee(), List.of("bois1"), List.of("bois2"), List.of("bois3")).start();
            // The captured output is polled once a second, for at most 600 tries, until the end
            // message shows.
            for (int second = 0; second < 600 && !printed.toString().contains("Stop iteration"); second++)
                Thread.sleep(1000);
        } finally {
            System.setOut(out);
        }
        // On failure, the message shows everything that was printed.
        assertTrue(printed.toString().contains("Stop iteration"), printed.toString());

        // woody lost its ten battles (2 against 4); promo tied its ten (4 against 4), went up to
        // BOIS2, and lost its ten there (4 against 5); b1 won its ten bronze battles (6 against 2)
        assertEquals(List.of("1 woody Python3 BOIS3 0 1", "2 promo C BOIS2 0 1", "3 b1 C BRONZE 3 10", "4 b2 Python3 BRONZE 0 10"),
                sql("SELECT CONCAT_WS(' ', id, name, language, ligue, rank, nbIterations) FROM player ORDER BY id"));
        assertEquals(List.of(), sql("SELECT id FROM submit"));
        // Each upload has moved into playersIA, and player 2's C file replaces its former
        // promo.py.
        assertEquals(List.of("b1", "b2.py", "promo", "woody.py"),
                Files.list(PLAYERS_IA).map(file -> file.getFileName().toString()).sorted().toList());
        assertEquals(0, Files.list(TMP).count());

        assertEquals(String.join(" ", Collections.nCopies(10, "-1:-1 1:0")), fighters(1));
        assertEquals((String.join(" ", Collections.nCopies(10, "-1:-1 2:100")) + " "
                + String.join(" ", Collections.nCopies(10, "-2:-1 2:0"))), fighters(2));
        // Two fighters per battle, so half the entries gives the battle count, 10, all between
        // players 3 and 4 at plus or minus 300.
        assertEquals(10, fighters(3).split(" ").length / 2);
        assertTrue(fighters(3).matches("([34]:(300|-300) ?)+"));

        // Battles 96 to 135 were played: the newest 100 are kept with their replays
        assertEquals(List.of("36 135 100"), sql("SELECT CONCAT_WS(' ', MIN(id), MAX(id), COUNT(*)) FROM battle"));
        // Pruning a battle also removes its replay file, while the kept ones remain.
        assertFalse(Files.exists(BATTLES.resolve("battle-00000035.json.gz")));
        assertTrue(Files.exists(BATTLES.resolve("battle-00000036.json.gz")));
        // The replay is gzipped JSON; the last battle is player 2 against the bois2 AI.
        try (GZIPInputStream replay = new GZIPInputStream(Files.newInputStream(BATTLES.resolve("battle-00000135.json.gz")))) {
            JSONObject json = new JSONObject(new String(replay.readAllBytes()));
            assertEquals("Somme", json.getJSONObject("infos").getString("name"));
            assertEquals("[\"bois2\",\"promo\"]", json.getJSONObject("infos").getJSONArray("playersNames").toString());
        }

        // The IF shows ranks and score deltas only for players 3 and 4; player 3's delta 3000 is
        // its 10 battles at 300 each.
        assertEquals(List.of("1 BOIS3 BOIS3", "2 BOIS2 BOIS2", "3 BRONZE BRONZE 0 3 3000", "4 BRONZE BRONZE 0 0 -3000"), sql(
                "SELECT CONCAT_WS(' ', player, previousLigue, newLigue, IF(player > 2, CONCAT_WS(' ', previousRank, newRank, deltaRankingScore), NULL)) FROM synthesis ORDER BY player"));
    }

    @Test
    void applySubmitMovesTheUploadAndRemovesThePreviousFileOnAChangeOfLanguage() throws IOException {
        // The constructor takes the id, name, language, league, rank and iteration count, the
        // column order of the player table.
        DBPlayer player = new DBPlayer(7, "ann", Language.C, Ligue.BOIS1, 0, 4);
        ai(PLAYERS_IA.resolve("ann"), 1);
        ai(TMP.resolve("ann-1"), 2);
        // Same language: the upload replaces the file of the same name, and the iteration count
        // drops from 4 to 0.
        new DBSubmit(1, player, Language.C).applySubmit();
        assertEquals(List.of("ann"), Files.list(PLAYERS_IA).map(file -> file.getFileName().toString()).toList());
        assertTrue(Files.readString(PLAYERS_IA.resolve("ann")).contains("echo 2"));
        assertEquals(0, player.getNbIterations());

        ai(TMP.resolve("ann-2.py"), 3);
        // The change to Python3 moves the upload to ann.py, deletes the old C file and leaves
        // html/tmp empty.
        new DBSubmit(2, player, Language.Python3).applySubmit();
        assertEquals(List.of("ann.py"), Files.list(PLAYERS_IA).map(file -> file.getFileName().toString()).toList());
        assertEquals(Language.Python3, player.getLanguage());
        assertEquals(0, Files.list(TMP).count());

        // Without the upload, nothing changes
        DBPlayer other = new DBPlayer(8, "ben", Language.C, Ligue.BOIS1, 0, 4);
        // There is no ben-3.py upload, so the file, language, count and update flag all stay as
        // they were.
        new DBSubmit(3, other, Language.Python3).applySubmit();
        assertEquals(List.of("ann.py"), Files.list(PLAYERS_IA).map(file -> file.getFileName().toString()).toList());
        assertEquals(Language.C, other.getLanguage());
        assertEquals(4, other.getNbIterations());
        assertFalse(other.isUpdated());
    }

    @Test
    void aPlayerIsUpdatedAndItsSynthesisChangedOnlyByANewValue() {
        DBPlayer player = new DBPlayer(7, "ann", Language.C, Ligue.BOIS1, 2, 4);
        // Setting the same league and rank again does not mark the player as updated, nor do a
        // ranking score and a battle count, yet the synthesis still reports the delta of 300.
        player.setLigue(Ligue.BOIS1);
        player.setRank(2);
        player.setRankingScore(300);
        player.incrNbBattles();
        assertFalse(player.isUpdated());
        assertEquals(Ligue.BOIS1, player.getSynthesis().getNewLigue());
        assertEquals(300, player.getSynthesis().getDeltaRankingScore());

        // A new league marks the player as updated; the synthesis keeps the constructor's league
        // and rank as previous values and reports the latest ones as new.
        player.setLigue(Ligue.BRONZE);
        assertTrue(player.isUpdated());
        player.setRank(5);
        assertEquals(Ligue.BOIS1, player.getSynthesis().getPreviousLigue());
        assertEquals(Ligue.BRONZE, player.getSynthesis().getNewLigue());
        assertEquals(2, player.getSynthesis().getPreviousRank());
        assertEquals(5, player.getSynthesis().getNewRank());
    }
}
