/*
 * In-memory copy of one player's stored row, with a dirty flag and a DBSynthesis that records how
 * ligue, rank and ranking score change. Setters for language, ligue, rank and iteration count set
 * the flag. The ligue and rank setters act only on a real change and also push the new value into
 * the synthesis. Ranking score and battle count change without setting the flag.
 */
package fights.championship.Database;

import mainclasses.Language;

public class DBPlayer
{
    /**
     * Starts false and is only ever set by this class, never cleared.
     */
    private boolean updated;
    private int id;
    private String name;
    private Language language;
    private Ligue ligue;
    private int rank;
    private int nbIterations; // reset on each new submission
    private int rankingScore;
    private int nbBattles;
    private DBSynthesis synthesis;

    public DBPlayer(int id, String name, Language language, Ligue ligue, int rank, int nbIterations)
    {
        this.id = id;
        this.name = name;
        this.language = language;
        this.ligue = ligue;
        this.rank = rank;
        this.nbIterations = nbIterations;
        this.rankingScore = 0;
        this.nbBattles = 0;
        // The synthesis starts with equal previous and new ligue, equal previous and new rank and
        // a zero delta, so it shows no change until a setter runs.
        synthesis = new DBSynthesis(this, getLigue(), getLigue(), getRank(), getRank(), 0);
    }

    public boolean isUpdated()
    { return updated; }

    public void setUpdated()
    { updated = true; }

    public int getId()
    { return id; }

    public String getName()
    { return name; }

    public Language getLanguage()
    { return language; }

    public void setLanguage(Language language)
    { this.language = language; setUpdated(); }

    public Ligue getLigue()
    { return ligue; }

    public void setLigue(Ligue ligue)
    {
        if (this.ligue != ligue)
        {
            this.ligue = ligue;
            setUpdated();
            synthesis.setNewLigue(ligue);
        }
    }

    public int getRankingScore()
    { return rankingScore; }

    public void setRankingScore(int rankingScore)
    {
        this.rankingScore = rankingScore;
        // The value given is stored as the synthesis delta unchanged, and the dirty flag is left
        // unset.
        synthesis.setDeltaRankingScore(rankingScore);
    }

    public int getRank()
    { return rank; }

    public void setRank(int rank)
    {
        if (this.rank != rank)
        {
            this.rank = rank;
            setUpdated();
            synthesis.setNewRank(rank);
        }
    }

    public int getNbIterations()
    { return nbIterations; }

    public void incrNbIterations()
    { ++this.nbIterations; setUpdated(); }

    public void resetNbIterations()
    { this.nbIterations = 0; setUpdated(); }

    public int getNbBattles()
    { return nbBattles; }

    public void incrNbBattles()
    { ++nbBattles; }

    public DBSynthesis getSynthesis()
    { return synthesis; }

}
