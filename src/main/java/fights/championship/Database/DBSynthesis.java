/*
 * Before-and-after summary of one player's standing: previous and new ligue, previous and new
 * rank, and a ranking score delta. Only the new values and the delta have setters, so the previous
 * ones keep what the constructor got. DBPlayer creates it with equal previous and new values and
 * updates it from its ligue, rank and score setters.
 */
package fights.championship.Database;

public class DBSynthesis {
    private DBPlayer player;
    private Ligue previousLigue;
    private Ligue newLigue;
    private int previousRank;
    private int newRank;
    private int deltaRankingScore;

    public DBSynthesis (DBPlayer player, Ligue previousLigue, Ligue newLigue, int previousRank, int newRank, int deltaRankingScore) {
        this.player = player;
        this.previousLigue = previousLigue;
        this.newLigue = newLigue;
        this.previousRank = previousRank;
        this.newRank = newRank;
        this.deltaRankingScore = deltaRankingScore;
    }

    public DBPlayer getPlayer()
    { return player; }

    public int getPreviousRank()
    { return previousRank; }

    public Ligue getPreviousLigue()
    { return previousLigue; }

    public Ligue getNewLigue()
    { return newLigue; }

    public void setNewLigue(Ligue newLigue)
    { this.newLigue = newLigue; }

    public int getNewRank()
    { return newRank; }

    public void setNewRank(int newRank)
    { this.newRank = newRank; }

    public int getDeltaRankingScore()
    { return deltaRankingScore; }

    public void setDeltaRankingScore(int deltaRankingScore)
    { this.deltaRankingScore = deltaRankingScore; }
}
