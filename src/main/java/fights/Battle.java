/*
 * Holds the settings every kind of battle shares: how many players a game takes, the referee that
 * runs it, and three lists of built-in AI file names, one per league. On Windows the constructor
 * rebuilds each list so that file lookups find executables.
 */
package fights;

import java.util.List;
import java.util.stream.Collectors;

import mainclasses.AbstractReferee;

public abstract class Battle
{
    protected int nbPlayersPerGame;
    protected AbstractReferee referee;
    protected List<String> iaB1;
    protected List<String> iaB2;
    protected List<String> iaB3;

    public Battle(int nbPlayersPerGame, AbstractReferee referee, List<String> iaB1, List<String> iaB2, List<String> iaB3)
    {
        this.nbPlayersPerGame = nbPlayersPerGame;
        this.referee = referee;
        this.iaB1 = iaB1;
        this.iaB2 = iaB2;
        this.iaB3 = iaB3;
        // Only applies when the os.name property contains Windows; a name ending in .py or .class
        // is kept, any other gets .exe added, so monIA becomes monIA.exe.
        if (System.getProperty("os.name").contains("Windows"))
        {
            this.iaB1 = iaB1.stream()
                .map(s -> s.endsWith(".py") || s.endsWith(".class") ? s : s+".exe")
                .collect(Collectors.toList());
            this.iaB2 = iaB2.stream()
                .map(s -> s.endsWith(".py") || s.endsWith(".class") ? s : s+".exe")
                .collect(Collectors.toList());
            this.iaB3 = iaB3.stream()
                .map(s -> s.endsWith(".py") || s.endsWith(".class") ? s : s+".exe")
                .collect(Collectors.toList());
        }
    }

}
