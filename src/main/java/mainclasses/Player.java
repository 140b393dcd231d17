/*
 * Runs one script as a game player: the constructor starts its process and connects a reader, a
 * writer and a stderr reader, and a daemon thread copies stderr lines into a buffer guarded by a
 * semaphore. The referee writes input lines and reads output lines within a time limit per read.
 * Lines read and game infos collect in per-turn buffers that the package-private getters return
 * and clear after each turn. win or loose closes the process and marks the player ended, which
 * stops the stderr loop and makes group input skip this player.
 */
package mainclasses;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import utils.Log;

public class Player {
    /**
     * Timeout in milliseconds used for the first turn of each player
     */
    public static long FIRST_TIMEOUT = 1000;
    /**
     * Timeout in milliseconds used for each turn of the game but the first one.
     */
    public static long TIMEOUT = 50;
    /**
     * Number of characters from error stream to send to the referee. Use -1 for unlimited chars.
     */
    public static int DEBUG_LIMIT = 600;

    private int playerId;
    private boolean scriptOk;
    private Script script;

    private Process pc;
    private BufferedReader reader;
    private BufferedReader errorsReader;
    private Thread errorsReaderThread;
    private BufferedWriter writer;
    private StringBuilder lastStdOut;
    private StringBuilder lastStdErr;
    private StringBuilder lastGameInfos;
    private Semaphore errorSemaphore;

    private boolean ended;
    private boolean loose;
    private int score;

    private boolean firstTimeOut;
    /** A read that was still waiting when its turn timed out; the next read takes its line. */
    private CompletableFuture<String> pendingOutput;

    public Player(final Script script) {
        this.script = script;
        ended = false;
        scriptOk = false;

        // If the script cannot start, the constructor returns here with scriptOk false and the
        // readers, writer, buffers and semaphore left null.
        pc = script.start();
        if (pc == null) {
            return;
        }

        reader = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        errorsReader = new BufferedReader(new InputStreamReader(pc.getErrorStream()));
        lastStdOut = new StringBuilder();
        lastStdErr = new StringBuilder();

        lastGameInfos = new StringBuilder();

        // With one permit the semaphore works as a mutex between the stderr thread appending to
        // lastStdErr and getStdErrOfLastTurn reading and clearing it.
        errorSemaphore = new Semaphore(1);

        errorsReaderThread = new Thread() {
            @Override
            public void run() {
                super.run();

                // The value starts empty, so the first pass appends "" and "<br/>". Each later
                // pass appends the line read on the pass before it. For stderr lines "a" and "b"
                // the buffer becomes "<br/>a<br/>b<br/>". The loop ends on end of stream (null),
                // when the player has ended, or on a read or interrupt failure.
                String error = "";
                while (error != null && isNotEnded()) {
                    try {
                        errorSemaphore.acquire();
                        lastStdErr.append(error);
                        lastStdErr.append("<br/>");
                        errorSemaphore.release();
                        error = errorsReader.readLine();
                    } catch (IOException | InterruptedException e) {
                        break;
                    }
                }

            };
        };
        // As a daemon, a thread blocked on stderr does not keep the JVM running.
        errorsReaderThread.setDaemon(true);
        errorsReaderThread.start();

        writer = new BufferedWriter(new OutputStreamWriter(pc.getOutputStream()));

        firstTimeOut = true;

        scriptOk = true;
    }

    void setPlayerId(final int playerId) {
        this.playerId = playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getName() {
        // Keeps only the file name and cuts at its last dot: "bots/turing.py" gives "turing", and
        // a name with no dot is returned whole.
        Path p = Paths.get(script.getFilename());
        final String filename = p.getFileName().toString();
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex != -1) {
            return filename.substring(0, dotIndex);
        }
        return filename;
    }

    /**
     * Reads one line from this player's output, waiting at most the player's current timeout.
     */
    public String getOutputLine() {
        // Uses the batch reader with a one-element list, so the same timeout, buffering and
        // pending-read handling apply.
        return getOutputLineFromAllPlayers(Collections.singletonList(this)).get(this);
    }

    public long getTimeout() {
        // A player stays on FIRST_TIMEOUT until updateTimeout runs, which happens after every
        // batch read, so only the first read gets the longer limit.
        if (firstTimeOut) {
            return FIRST_TIMEOUT;
        } else {
            return TIMEOUT;
        }
    }

    public void updateTimeout() {
        firstTimeOut = false;
    }

    /**
     * Starts or reuses one read per player and waits once for all of them, bounded by the largest
     * timeout among them. For example, one player on its first read and one not gives 1000 ms for
     * both. Players whose read is unfinished, or whose stream ended or failed, map to null.
     */
    public static Map<Player, String> getOutputLineFromAllPlayers(final List<Player> players) {

        final HashMap<Player, String> outputs = new HashMap<>();

        ScheduledExecutorService[] executors = new ScheduledExecutorService[players.size()];
        CompletableFuture<String>[] futurOutputsArray = new CompletableFuture[players.size()];

        Iterator<Player> it = players.iterator();

        long timeOut = -1;
        for (int i = 0; i < players.size(); ++i) {
            Player player = it.next();

            timeOut = Math.max(timeOut, player.getTimeout());

            Supplier<String> supplier = new Supplier<String>() {
                @Override
                public String get() {
                    try {
                        return player.reader.readLine();
                    } catch (IOException e1) {
                        return null;
                    }
                }
            };

            // Each read has its own thread so a player that blocks cannot delay the others; a read
            // still pending at the timeout goes on, and the player's next read waits for it.
            if (player.pendingOutput == null) {
                // A fresh executor and read are created only when no earlier read is pending;
                // otherwise executors[i] stays null and the earlier future is waited on again.
                executors[i] = Executors.newSingleThreadScheduledExecutor();
                player.pendingOutput = CompletableFuture.supplyAsync(supplier, executors[i]);
            }
            futurOutputsArray[i] = player.pendingOutput;
        }

        final CompletableFuture<Void> futurOutputs = CompletableFuture.allOf(futurOutputsArray);

        try {
            // The exceptions are ignored because a timeout only means some reads are unfinished;
            // each future is checked one by one below.
            futurOutputs.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e1) {
        }

        it = players.iterator();
        for (int i = 0; i < players.size(); ++i) {
            Player player = it.next();
            player.updateTimeout();

            String output = null;
            // Only a finished read clears pendingOutput. An unfinished one is kept, so the next
            // call waits on the same read instead of starting a second reader on the stream.
            if (futurOutputsArray[i].isDone()) {
                output = futurOutputsArray[i].getNow(null);
                player.pendingOutput = null;
            }

            if (output != null) {
                player.lastStdOut.append(output);
                player.lastStdOut.append("<br/>");
            }

            // Only executors created in this call are in the array; a reused pending read has no
            // entry here.
            if (executors[i] != null) {
                executors[i].shutdownNow();
            }

            outputs.put(player, output);
        }

        return outputs;
    }

    public void sendGameInfos(String gameInfos) {
        lastGameInfos.append(gameInfos);
        lastGameInfos.append("<br/>");
    }

    public void setInputLineNl(Object... inputs) {
        // Arguments are joined with single spaces, so setInputLineNl(3, "ab", 4.5) sends "3 ab
        // 4.5\n" and logs it as this player's input.
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));
        setInputLineNlWithLog(true, input);
    }

    private void setInputLineNlWithLog(boolean log, String input) {
        try {
            if (log) {
                Log.logInputMsg(this, input);
            }
            writer.write(input + "\n");
            // Flushing sends the line to the process now instead of leaving it in the buffer while
            // its answer is awaited.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setInputLineNlToAllPlayers(List<Player> players, Object... inputs) {
        // The line is logged once with no player, then written to each player that has not ended
        // without logging it per player.
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));
        Log.logInputMsg(null, input);
        players.stream().filter(Player::isNotEnded).forEach(player -> player.setInputLineNlWithLog(false, input));
    }

    /**
     * An ended player is closing his game. It won't be called again by the controller.
     */
    public void win(final int score) {
        end(score, false);
    }

    public void loose() {
        // A loss always records a score of 0.
        end(0, true);
    }

    private void end(final int score, final boolean loose) {
        // The process is closed before the player is marked ended; after this, group input skips
        // the player and the stderr loop stops.
        close();
        ended = true;
        this.score = score;
        this.loose = loose;
    }

    /**
     * An ended player is closing his game. It won't be called again by the controller.
     */
    public boolean isNotEnded() {
        return !ended;
    }

    public boolean hasLost() {
        return loose;
    }

    int getScore() {
        return score;
    }

    String getStdOutOfLastTurn() {
        String stdout = lastStdOut.toString();
        Log.logOutputMsg(this, stdout);
        // Clearing after the read means each call returns only what was collected since the
        // previous call, which is one turn.
        lastStdOut.setLength(0);
        return stdout;
    }

    String getStdErrOfLastTurn() {
        String stderr;
        try {
            errorSemaphore.acquire();
            stderr = lastStdErr.toString();
            if (DEBUG_LIMIT != -1) {
                // The limit counts the "<br/>" separators too; with -1 the whole text is kept.
                stderr = stderr.substring(0, Math.min(DEBUG_LIMIT, stderr.length()));
            }
            Log.logDebugMsg(this, stderr);
            lastStdErr.setLength(0);
            errorSemaphore.release();
            return stderr;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // If interrupted while waiting for the semaphore, null is returned and the buffer is
            // not cleared.
            return null;
        }
    }

    String getGameInfosOfLastTurn() {
        String gameInfos = lastGameInfos.toString();
        Log.logGameMsg(this, gameInfos);
        lastGameInfos.setLength(0);
        return gameInfos;
    }

    private void close() {
        try {
            pc.getInputStream().close();
            pc.getOutputStream().close();
            pc.getErrorStream().close();

            // destroy asks the process to stop, it gets 100 ms to exit, and then it is killed by
            // force; an I/O or interrupt failure during closing also forces the kill.
            pc.destroy();
            // The process gets 100 ms to exit after destroy, then it is killed.
            if (!pc.waitFor(100, TimeUnit.MILLISECONDS)) {
                pc.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            pc.destroyForcibly();
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return script.getFilename();
    }

}
