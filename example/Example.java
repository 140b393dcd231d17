/*
 * Referee for a race game, with a local or championship launcher in main. init draws a title, a
 * goal line, a star, and one pawn and label per player, then sends each player its id and the
 * player count. Each gameTurn sends every position, reads one step from each player still running,
 * and drops any player whose answer is not 1, 2 or 3. It then moves the pawns and, once a player
 * reaches GOAL or MAX_TURNS is reached, ends the game for the rest with their positions as scores.
 * Every shape's state is saved with time 1 after init and turn + 0.5 after each turn.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fights.LocalBattle;
import fights.championship.trueElo.Championship;
import graphics.shapes.Oval;
import graphics.shapes.PolyLine;
import graphics.shapes.RegularStar;
import graphics.shapes.Text;
import mainclasses.AbstractReferee;
import mainclasses.Player;

/**
 * Example game, a race: each turn every player reads the positions of all players and answers a
 * step of 1, 2 or 3. A wrong answer loses the game. The game ends when a player reaches the goal
 * or after MAX_TURNS turns, and each player still running scores its position.
 *
 * From this folder: java -cp "jars/*" Example.java -h
 * or, for the championship: java -cp "jars/*" Example.java championship
 */
public class Example extends AbstractReferee {
    static final int GOAL = 20;
    static final int MAX_TURNS = 10;
    /**
     * Pixels per unit of position: the goal line stands at x = 50 + 20 * 45 = 950, and a pawn
     * starting at x 50 reaches it with a translation of 900.
     */
    static final int STEP = 45;
    /**
     * Colours cycle by id % 4, so a fifth player, id 4, would get red again.
     */
    static final String[] COLORS = { "red", "blue", "green", "orange" };

    /**
     * These arrays are indexed by player id and sized by the player count, so ids must run from 0
     * to the count minus one.
     */
    private int[] positions;
    private Oval[] pawns;
    private Text[] labels;
    private RegularStar star;

    @Override
    protected void init() {
        positions = new int[players.size()];
        pawns = new Oval[players.size()];
        labels = new Text[players.size()];
        graphics.add(new Text("title", 500, 30, getName(), "sans-serif", 24));
        graphics.add(new PolyLine("goal", false, 50 + GOAL * STEP, 50, 50 + GOAL * STEP, 70 + 80 * players.size()));
        star = new RegularStar("star", 50 + GOAL * STEP, 30, 8, 20, 5);
        star.setFillColor("gold");
        graphics.add(star);
        for (Player player : players) {
            int id = player.getPlayerId();
            // Rows are 80 pixels apart: player 1's pawn is at y 180 and its label at y 150.
            pawns[id] = new Oval("pawn", 50, 100 + 80 * id, 15, 15);
            pawns[id].setFillColor(COLORS[id % COLORS.length]);
            labels[id] = new Text("label", 50, 70 + 80 * id, player.getName() + " : 0", "sans-serif", 16);
            graphics.add(pawns[id]);
            graphics.add(labels[id]);
            // The first input line is the player's own id followed by the number of players.
            player.setInputLineNl(id, players.size());
        }
        graphics.forEach(shape -> shape.saveState(1));
    }

    @Override
    protected void gameTurn(int turn) {
        // The line holds every position in id order, boxed so it can be passed as an object array,
        // and it goes to the whole player list.
        Player.setInputLineNlToAllPlayers(players, Arrays.stream(positions).boxed().toArray());
        // Only players not ended are asked for output, so a player dropped for a bad answer is
        // never read again.
        List<Player> running = players.stream().filter(Player::isNotEnded).collect(Collectors.toList());
        Map<Player, String> outputs = Player.getOutputLineFromAllPlayers(running);
        for (Player player : running) {
            int id = player.getPlayerId();
            int step;
            try {
                // A missing output is null, so trim throws NullPointerException; that case and a
                // non-number both become 0, which then fails the range test.
                step = Integer.parseInt(outputs.get(player).trim());
            } catch (NullPointerException | NumberFormatException e) {
                step = 0;
            }
            if (step < 1 || step > 3) {
                player.sendGameInfos("Réponse invalide : " + outputs.get(player));
                player.loose();
                pawns[id].setOpacity(0.3);
                continue;
            }
            // The position itself is not clamped, so it can pass GOAL, for example 19 + 3 = 22.
            positions[id] += step;
            player.sendGameInfos(player.getName() + " avance de " + step);
            // The drawing is clamped to GOAL, so position 22 is drawn at 20 * 45 = 900 pixels
            // right, on the goal line.
            pawns[id].setTranslateX(Math.min(positions[id], GOAL) * STEP);
            // The label copies the pawn's translation so it stays above its pawn.
            labels[id].setTranslateX(pawns[id].getTranslateX());
            labels[id].setText(player.getName() + " : " + positions[id]);
        }
        // Any position at or past GOAL ends the game, whichever player reached it.
        boolean finished = Arrays.stream(positions).anyMatch(position -> position >= GOAL);
        if (finished || turn == MAX_TURNS) {
            star.setFillColor("red");
            // Scores go only to players still running, each scoring its position, for example 20
            // for the one at the goal and 14 for one behind.
            for (Player player : running)
                if (player.isNotEnded())
                    player.win(positions[player.getPlayerId()]);
        }
        // The half-turn time keeps this turn's saved states after those of the previous turn.
        graphics.forEach(shape -> shape.saveState(turn + 0.5));
    }

    @Override
    protected int getxMin() { return 0; }
    @Override
    protected int getyMin() { return 0; }
    @Override
    protected int getxMax() { return 100 + GOAL * STEP; }
    @Override
    protected int getyMax() { return 80 + 80 * players.size(); }

    @Override
    public String getName() { return "Course"; }
    @Override
    public String getAuthor() { return "godincame"; }

    public static void main(String[] args) {
        List<String> iaB1 = List.of("bois1"), iaB2 = List.of("bois2"), iaB3 = List.of("bois3");
        // Exactly one argument, championship, starts the championship; any other arguments go to
        // the local battle, which reads them itself.
        if (args.length == 1 && args[0].equals("championship"))
            new Championship(2, new Example(), iaB1, iaB2, iaB3).start();
        else
            new LocalBattle(4, new Example(), iaB1, iaB2, iaB3).start(args);
    }
}
