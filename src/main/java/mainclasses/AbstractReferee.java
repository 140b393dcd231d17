package mainclasses;

import graphics.shapes.Shape;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Log;

/**
 * The AbstractReferee is the class that manage the different players of one game.
 * 
 * It provides several utils that can be used when implementing a referee.
 * 
 * To ease referee developmement, it also manage codingame's interfaces: svg, animation output, added in the JSON when using the function getJSON.
 */
public abstract class AbstractReferee {
    // The list of players.
    protected List<Player> players = new LinkedList<Player>();
    // The list of graphics elements. Should be used by the referee to draw the game.
    protected List<Shape> graphics = new LinkedList<Shape>();
    // The list of turn's stdout of all players. Index 0 is the first turn.
    private List<List<String>> stdouts = new ArrayList<List<String>>();
    // The list of turn's stderr of all players. Index 0 is the first turn.
    private List<List<String>> stderrs = new ArrayList<List<String>>();
    // The list of turn's gameInfos of all players. Index 0 is the first turn.
    private List<List<String>> gameInfos = new ArrayList<List<String>>();
    // The list of player's last turn.
    private Map<Player, Integer> lastTurns = new HashMap<Player, Integer>();

    /**
     * Play a new game where the player using the given scripts as input.
     * 
     * @param playersScript the scripts used by the players.
     */
    public void play(final List<Script> playersScript) {
        // Every per-game collection is emptied first so the same referee can run several games in
        // a row without mixing turns, players or shapes from an earlier run.
        players.clear();
        graphics.clear();

        stdouts.clear();
        stderrs.clear();
        gameInfos.clear();
        lastTurns.clear();

        // Shape ids restart so the animation keys (shape name plus id) of a new game begin from
        // the same numbering as the first game.
        Shape.resetIds();

        // The id is the list size before insertion, so ids run 0, 1, 2... in script order and
        // match indexes in players, getScores and getPlayerById.
        playersScript.stream().map(player -> addPlayer(player)).forEach(player -> {
            player.setPlayerId(players.size());
            players.add(player);
        });

        // init runs only after every player exists and has its id.
        init();

        // The loop stops once every player has ended, so gameTurn must end each player through win
        // or loose at some point or the game never stops.
        for (int turn = 1; players.stream().anyMatch(Player::isNotEnded); ++turn) {
            Log.logGeneralMsg("Start turn " + turn);

            // The set is taken before gameTurn so a player that ends during this turn still has
            // its output of this turn recorded.
            final Set<Player> notEndedPlayers = players.stream().filter(Player::isNotEnded).collect(Collectors.toSet());
            gameTurn(turn);
            final LinkedList<String> stdoutOfTurn = new LinkedList<String>();
            final LinkedList<String> stderrOfTurn = new LinkedList<String>();
            final LinkedList<String> gameInfosOfTurn = new LinkedList<String>();

            // Each turn list always has one entry per player in id order; players that were
            // already ended get empty strings to keep that alignment.
            players.forEach(player -> {
                if (notEndedPlayers.contains(player)) {
                    stdoutOfTurn.add(player.getStdOutOfLastTurn());
                    stderrOfTurn.add(player.getStdErrOfLastTurn());
                    gameInfosOfTurn.add(player.getGameInfosOfLastTurn());
                } else {
                    stdoutOfTurn.add("");
                    stderrOfTurn.add("");
                    gameInfosOfTurn.add("");
                }
            });
            final int finalTurn = turn;
            // putIfAbsent keeps the first turn at which a player was seen ended; later turns never
            // overwrite it.
            players.stream().filter(player -> !player.isNotEnded()).forEach(player -> lastTurns.putIfAbsent(player, finalTurn));
            stdouts.add(stdoutOfTurn);
            stderrs.add(stderrOfTurn);
            gameInfos.add(gameInfosOfTurn);

        }
        for (Player player : players) {
            Log.logResultsMsg(player, player.getScore());
        }

    }

    // Needed for SVG meta info.
    protected abstract int getxMin();
    protected abstract int getyMin();
    protected abstract int getxMax();
    protected abstract int getyMax();

    private List<String> getSVG() {
        return graphics.stream().map(Shape::toSVG).collect(Collectors.toList());
    }

    /**
     * The result is indexed by animation step: entry i maps each shape's key to that shape's i-th
     * animation. An entry stays null when no shape has a non-empty animation at that step.
     */
    private List<Map<String, Map<Double, Map<String, Object>>>> getAnimation() {
        final List<Map<String, Map<Double, Map<String, Object>>>> animations = new ArrayList<>();
        graphics.forEach(shape -> {
            final List<Map<Double, Map<String, Object>>> animationsOfShape = shape.toAnimation();
            if (animationsOfShape == null)
                return;
            // The list is grown with nulls so any shape with more steps than seen before can be
            // placed at its own index.
            while (animations.size() < animationsOfShape.size())
                animations.add(null);
            int i = 0;
            for (Map<Double, Map<String, Object>> animationOfShape : animationsOfShape) {
                // Null or empty steps are skipped, but the index still moves on so later steps
                // keep their position.
                if (animationOfShape == null || animationOfShape.size() == 0) {
                    ++i;
                    continue;
                }
                Map<String, Map<Double, Map<String, Object>>> animation = animations.get(i);
                if (animation == null) {
                    animation = new HashMap<String, Map<Double, Map<String, Object>>>();
                    animations.set(i, animation);
                }
                animation.put(shape.getName() + shape.getId(), animationOfShape);
                ++i;
            }
        });
        return animations;
    }

    public abstract String getName();
    public abstract String getAuthor();

    /**
     * 
     * @return the JSON representing the result of the game used by CG to see animation and output info.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public JSONObject getJSON() {
        final JSONObject jsonObject = new JSONObject();

        final JSONObject infos = new JSONObject();
        jsonObject.put("infos", infos);
        infos.put("nbPlayers", players.size());
        infos.put("playersNames", new JSONArray(players.stream().map(Player::getName).collect(Collectors.toList())));
        // Players never seen ended during play get -1.
        infos.put("playersLastTurns",new JSONArray(players.stream().map(player -> lastTurns.getOrDefault(player, -1)).collect(Collectors.toList())));
        infos.put("name", getName());

        jsonObject.put("scores", new JSONArray(getScores()));

        final JSONObject svgInfos = new JSONObject();
        jsonObject.put("svgInfos", svgInfos);
        svgInfos.put("xMin", getxMin());
        svgInfos.put("xMax", getxMax());
        svgInfos.put("yMin", getyMin());
        svgInfos.put("yMax", getyMax());

        jsonObject.put("stdout", new JSONArray(stdouts));
        jsonObject.put("stderr", new JSONArray(stderrs));
        jsonObject.put("gameInfos", new JSONArray(gameInfos));

        // The SVG of all shapes is joined into one string in drawing order.
        jsonObject.put("svg", String.join("", getSVG()));
        jsonObject.put("animations", new JSONArray(getAnimation()));

        return jsonObject;
    }

    /**
     * Write the result of th game in fileName file.
     * 
     * @param filename the path to the file to write in.
     */
    public void writeResultsTo(final String filename) {
        try {
            // If write throws, the writer is not closed.
            FileWriter fw = new FileWriter(filename);
            getJSON().write(fw);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write a compress version of the result of th game in fileName file.
     * 
     * @param filename the path to the file to write in.
     */
    public void compressResultsTo(final String filename) {
        try {
            final JSONObject json = getJSON();

            // The whole JSON is compressed into memory first and written to the file only after
            // the gzip stream is closed and its trailer written.
            final ByteArrayOutputStream bytesCompressedJSON = new ByteArrayOutputStream();

            // Compress json output with gzip
            final GZIPOutputStream gzip = new GZIPOutputStream(bytesCompressedJSON);
            // getBytes uses the platform default charset.
            gzip.write(json.toString().getBytes());
            gzip.close();

            final FileOutputStream outputStream = new FileOutputStream(filename);
            bytesCompressedJSON.writeTo(outputStream);
            bytesCompressedJSON.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Referees can override this to return a Player subclass for each script.
     */
    protected Player addPlayer(final Script script) {
        return new Player(script);
    }

    /**
     * Method to be overwritten by each referee.
     * 
     * It is called first when launching the game.
     * 
     * Should be used to create players's graphics representation with initial parameters.
     */
    protected abstract void init();

    /**
     * Method to implement the logic of the game. It is called each turn of the game.
     */
    protected abstract void gameTurn(final int turn);

    /**
     * @return the list of scores of players. The player with index of 0 in this list is the one with 0 as player id.
     */
    public List<Integer> getScores() {
        return players.stream().map(Player::getScore).collect(Collectors.toList());
    }

    /**
     * Return the player with the player-id playerId.
     * 
     * @param playerId the player-id of the player.
     * @return the player with the player-id playerId.
     */
    public Player getPlayerById(final int playerId) {
        return players.get(playerId);
    }
}
