/*
 * Static JDBC helpers for the championship store. Each method opens its own connection, runs one
 * query or one prepared statement per list item, and closes everything by try-with-resources.
 * getAllPlayers reads the players, and getAllSubmits ties submits to those same player objects.
 * The write methods store battles with their fighters, update players, replace syntheses, and
 * remove submits and old battles. Their only shared state is the three connection settings read at
 * class load.
 */
package fights.championship.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import mainclasses.Language;

/**
 * The championship's store, over JDBC, with the tables of schema.sql. The connection settings are
 * the system properties godincame.db.url, godincame.db.user and godincame.db.password.
 *
 * On an SQL error, the stack trace is printed and the method does nothing or returns nothing.
 */
public class Database
{
    /**
     * The properties are read once, when the class is initialised, so setting them later has no
     * effect on this class.
     */
    private static final String URL = System.getProperty("godincame.db.url", "jdbc:mariadb://localhost:3306/godincame");
    private static final String USER = System.getProperty("godincame.db.user", "root");
    private static final String PASSWORD = System.getProperty("godincame.db.password", "");

    /**
     * No connection is reused: every call opens a new one, and try-with-resources closes it.
     */
    private static Connection connect() throws SQLException
    { return DriverManager.getConnection(URL, USER, PASSWORD); }

    /**
     * @return the last used battle id: the highest one stored, 0 when there is none.
     */
    public static int countBattles()
    {
        try (Connection c = connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) FROM battle"))
        {
            // MAX over an empty table is NULL and COALESCE turns it into 0, so there is always one
            // row to read. With ids 1 to 5 stored and 1 to 3 removed, the result is still 5.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static List<DBPlayer> getAllPlayers()
    {
        List<DBPlayer> players = new LinkedList<>();
        try (Connection c = connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT id, name, language, ligue, rank, nbIterations FROM player"))
        {
            // valueOf throws IllegalArgumentException for a stored name with no enum constant, and
            // the SQLException handler does not catch it.
            while (rs.next())
                players.add(new DBPlayer(rs.getInt(1), rs.getString(2), Language.valueOf(rs.getString(3)),
                        Ligue.valueOf(rs.getString(4)), rs.getInt(5), rs.getInt(6)));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // On an SQL error the players read so far are returned, which may be none.
        return players;
    }

    /**
     * @param players the players the submits are tied to
     * @return the pending submits, oldest first
     */
    public static List<DBSubmit> getAllSubmits(List<DBPlayer> players)
    {
        List<DBSubmit> submits = new LinkedList<>();
        try (Connection c = connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT id, player, language FROM submit ORDER BY id"))
        {
            while (rs.next())
            {
                // Each submit row is checked against every player. A submit whose player is not in
                // the list is dropped, and a player listed twice would add it twice.
                int playerId = rs.getInt(2);
                for (DBPlayer player : players)
                    if (player.getId() == playerId)
                        submits.add(new DBSubmit(rs.getInt(1), player, Language.valueOf(rs.getString(3))));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return submits;
    }

    /**
     * Removes the submits, and the synthesis of each of their players.
     */
    public static void clearSubmitsAndSynthesis(List<DBSubmit> submits)
    {
        try (Connection c = connect();
             PreparedStatement submit = c.prepareStatement("DELETE FROM submit WHERE id = ?");
             PreparedStatement synthesis = c.prepareStatement("DELETE FROM synthesis WHERE player = ?"))
        {
            // No transaction is opened, so on an error the deletes already run stay done. A second
            // submit of the same player finds no synthesis left to delete.
            for (DBSubmit s : submits)
            {
                submit.setInt(1, s.getId());
                submit.executeUpdate();
                synthesis.setInt(1, s.getPlayer().getId());
                synthesis.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each battle and one row per fighter; a null ranking score is stored as NULL.
     */
    public static void addBattles(List<DBBattle> battles)
    {
        try (Connection c = connect();
             PreparedStatement battle = c.prepareStatement("INSERT INTO battle (id) VALUES (?)");
             PreparedStatement fighter = c.prepareStatement(
                     "INSERT INTO fighter (battle, fighterIndex, player, score, rankingScore, rank) VALUES (?, ?, ?, ?, ?, ?)"))
        {
            for (DBBattle b : battles)
            {
                // The battle row is inserted before its fighter rows.
                battle.setInt(1, b.getId());
                battle.executeUpdate();
                for (int i = 0; i < b.getNbFighters(); i++)
                {
                    fighter.setInt(1, b.getId());
                    // fighterIndex is the fighter's position in the battle, from 0 to
                    // getNbFighters() - 1, so fighters can be read back in order.
                    fighter.setInt(2, i);
                    fighter.setInt(3, b.getPlayer(i));
                    fighter.setInt(4, b.getScore(i));
                    // The ranking score is boxed; passing a null to setInt would unbox it and
                    // throw NullPointerException, so null goes through setNull.
                    if (b.getRankingScore(i) == null)
                        fighter.setNull(5, Types.INTEGER);
                    else
                        fighter.setInt(5, b.getRankingScore(i));
                    fighter.setInt(6, b.getRank(i));
                    fighter.executeUpdate();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updatePlayers(List<DBPlayer> players)
    {
        try (Connection c = connect();
             PreparedStatement update = c.prepareStatement(
                     "UPDATE player SET language = ?, ligue = ?, rank = ?, nbIterations = ? WHERE id = ?"))
        {
            for (DBPlayer p : players)
            {
                // Enums are stored by name(), which is the form getAllPlayers reads back with
                // valueOf. The name column is never written here.
                update.setString(1, p.getLanguage().name());
                update.setString(2, p.getLigue().name());
                update.setInt(3, p.getRank());
                update.setInt(4, p.getNbIterations());
                update.setInt(5, p.getId());
                update.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each player's synthesis, in place of the one it had.
     */
    public static void addSyntheses(List<DBSynthesis> syntheses)
    {
        try (Connection c = connect();
             PreparedStatement replace = c.prepareStatement(
                     "REPLACE INTO synthesis (player, previousLigue, newLigue, previousRank, newRank, deltaRankingScore) VALUES (?, ?, ?, ?, ?, ?)"))
        {
            for (DBSynthesis s : syntheses)
            {
                replace.setInt(1, s.getPlayer().getId());
                replace.setString(2, s.getPreviousLigue().name());
                replace.setString(3, s.getNewLigue().name());
                replace.setInt(4, s.getPreviousRank());
                replace.setInt(5, s.getNewRank());
                replace.setInt(6, s.getDeltaRankingScore());
                replace.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the newest numberToKeep battles and removes the others, with their fighters.
     *
     * @return the ids of the removed battles
     */
    public static Set<Integer> cleanBattles(int numberToKeep)
    {
        Set<Integer> removed = new HashSet<>();
        try (Connection c = connect();
             PreparedStatement select = c.prepareStatement("SELECT id FROM battle ORDER BY id DESC");
             PreparedStatement delete = c.prepareStatement("DELETE FROM battle WHERE id = ?"))
        {
            // Ids come newest first, and the first numberToKeep rows are skipped. With ids 1 to 5
            // and numberToKeep 2, 5 and 4 stay and 3, 2 and 1 are collected. A value of 0 or less
            // collects every id.
            ResultSet rs = select.executeQuery();
            for (int kept = 0; rs.next(); kept++)
                if (kept >= numberToKeep)
                    removed.add(rs.getInt(1));
            // Deletion starts only after the whole result has been read. The returned set lets the
            // caller remove whatever else belongs to those battles.
            for (int id : removed)
            {
                delete.setInt(1, id);
                delete.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return removed;
    }
}
