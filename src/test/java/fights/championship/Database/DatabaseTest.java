/*
 * Tests Database against a real MariaDB database. Before each test the tables are emptied and two
 * players, ids 1 and 2, are inserted. Each test calls Database's methods and checks the stored
 * rows with the sql helper, which ChampionshipIT also uses.
 */
package fights.championship.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mainclasses.Language;

/**
 * Database against the MariaDB database named by godincame.db.url (godincame_test, made by .ci/run).
 */
public class DatabaseTest {

    static Connection connect() throws SQLException {
        // Only the url comes from the system property; the user and empty password are fixed here.
        return DriverManager.getConnection(System.getProperty("godincame.db.url"), "root", "");
    }

    /** Runs the statement with its values, and returns the first column of its rows, if it has any. */
    public static List<String> sql(String statement, Object... values) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(statement)) {
            // Values are bound in order to the ? placeholders, which JDBC numbers from 1.
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            // execute returns true only when a result set exists, so inserts and deletes return an
            // empty list.
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                while (rs.next())
                    rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    public static void emptyTables() throws SQLException {
        // synthesis, submit and fighter have columns naming a player or a battle, so they are
        // emptied before battle and player.
        for (String table : List.of("synthesis", "submit", "fighter", "battle", "player"))
            sql("DELETE FROM " + table);
    }

    /** Registers the players alice and bob, as the website does. */
    @BeforeEach
    void reset() throws SQLException {
        emptyTables();
        sql("INSERT INTO player (id, name, language, ligue, rank, nbIterations) VALUES "
                + "(1, 'alice', 'Python3', 'BOIS3', 0, 0), (2, 'bob', 'C', 'BRONZE', 4, 7)");
    }

    private static DBPlayer find(List<DBPlayer> players, String name) {
        // get throws NoSuchElementException when the name is absent, which fails the test.
        return players.stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test
    void playersAreWrittenAndReadBack() {
        List<DBPlayer> players = Database.getAllPlayers();
        assertEquals(2, players.size());
        DBPlayer bob = find(players, "bob");
        assertEquals(Language.C, bob.getLanguage());
        assertEquals(Ligue.BRONZE, bob.getLigue());
        assertEquals(4, bob.getRank());
        assertEquals(7, bob.getNbIterations());

        DBPlayer alice = find(players, "alice");
        alice.setLanguage(Language.Java);
        alice.setLigue(Ligue.BOIS2);
        alice.setRank(3);
        alice.incrNbIterations();
        // Only player 1 is written back; player 2 keeping rank 4 shows the WHERE id filter.
        Database.updatePlayers(List.of(alice));

        players = Database.getAllPlayers();
        alice = find(players, "alice");
        assertEquals(Language.Java, alice.getLanguage());
        assertEquals(Ligue.BOIS2, alice.getLigue());
        assertEquals(3, alice.getRank());
        // One incrNbIterations takes the count from 0 to 1.
        assertEquals(1, alice.getNbIterations());
        assertEquals(4, find(players, "bob").getRank());
    }

    @Test
    void submitsAreTiedToTheirPlayersAndClearedWithTheirSyntheses() throws SQLException {
        // The ids are inserted as 5 then 3, so the order 3, 5 asserted below comes from ORDER BY
        // id.
        sql("INSERT INTO submit (id, player, language) VALUES (5, 2, 'Python3'), (3, 1, 'C')");
        List<DBPlayer> players = Database.getAllPlayers();
        Database.addSyntheses(Arrays.asList(players.get(0).getSynthesis(), players.get(1).getSynthesis()));
        DBPlayer bob = find(players, "bob");
        bob.setRank(6);
        // Player 2's synthesis is written a second time with rank 6; a single row showing 6 proves
        // the first one was replaced.
        Database.addSyntheses(List.of(bob.getSynthesis()));
        assertEquals(List.of("6"), sql("SELECT newRank FROM synthesis WHERE player = 2"));

        List<DBSubmit> submits = Database.getAllSubmits(players);
        assertEquals(List.of(3, 5), submits.stream().map(DBSubmit::getId).toList());
        // assertSame checks that the submit holds the very object from the players list, not a
        // copy.
        assertSame(find(players, "alice"), submits.get(0).getPlayer());
        assertSame(bob, submits.get(1).getPlayer());

        // Clearing only submit 3, of player 1, leaves submit 5 and player 2's synthesis.
        Database.clearSubmitsAndSynthesis(submits.subList(0, 1));
        assertEquals(List.of("5"), sql("SELECT id FROM submit"));
        assertEquals(List.of("2"), sql("SELECT player FROM synthesis"));
    }

    @Test
    void aBattleIsStoredWithANullRankingScore() throws SQLException {
        // The lists give each fighter's player, score, ranking score and rank, in the order the
        // query below concatenates them. Arrays.asList is used because List.of rejects null.
        Database.addBattles(List.of(new DBBattle(7, List.of(-1, 2), List.of(10, 20), Arrays.asList(-1, null), List.of(-1, 4))));
        assertEquals(List.of("7"), sql("SELECT id FROM battle"));
        assertEquals(List.of("-1,10,-1,-1", "2,20,null,4"), sql(
                "SELECT CONCAT_WS(',', player, score, COALESCE(rankingScore, 'null'), rank) FROM fighter WHERE battle = 7 ORDER BY fighterIndex"));
    }

    @Test
    void cleanBattlesKeepsTheNewestAndCountBattlesTheLastId() throws SQLException {
        // On an empty battle table COALESCE gives 0.
        assertEquals(0, Database.countBattles());
        List<DBBattle> battles = new ArrayList<>();
        for (int id = 1; id <= 5; id++)
            battles.add(new DBBattle(id, List.of(1, 2), List.of(0, 1), List.of(0, 0), List.of(0, 0)));
        Database.addBattles(battles);

        Set<Integer> removed = Database.cleanBattles(2);
        assertEquals(Set.of(1, 2, 3), removed);
        assertEquals(List.of("4", "5"), sql("SELECT id FROM battle ORDER BY id"));
        assertEquals(List.of("4", "5"), sql("SELECT DISTINCT battle FROM fighter ORDER BY battle"));
        // countBattles gives the highest id, 5, not the two rows left.
        assertEquals(5, Database.countBattles());
        // With only two battles left, a second call removes nothing.
        assertEquals(Set.of(), Database.cleanBattles(2));
    }
}
