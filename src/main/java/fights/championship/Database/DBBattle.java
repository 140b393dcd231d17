/*
 * Read-only record of one stored battle: its id and, for each fighter position, the player id,
 * score, ranking score and rank, held in parallel lists. getNbFighters counts players, and each
 * indexed getter reads the same position from its own list, so every list needs an entry for each
 * player.
 */
package fights.championship.Database;

import java.util.List;

public class DBBattle
{
    private int id;
    private List<Integer> players;
    private List<Integer> scores;
    private List<Integer> rankingScores;
    private List<Integer> ranks;

    public DBBattle(int id, List<Integer> players, List<Integer> scores, List<Integer> rankingScores, List<Integer> ranks)
    {
        this.id = id;
        this.players = players;
        this.scores = scores;
        this.rankingScores = rankingScores;
        this.ranks = ranks;
    }

    public int getId()
    { return id; }

    public int getNbFighters()
    { return players.size(); }

    public Integer getPlayer(int index)
    { return players.get(index); }

    public Integer getScore(int index)
    { return scores.get(index); }

    public Integer getRankingScore(int index)
    { return rankingScores.get(index); }

    public Integer getRank(int index)
    { return ranks.get(index); }
}
