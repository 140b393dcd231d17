/*
 * Runs a repeating championship in which a timer calls iterate every five minutes. Each pass loads
 * the players, applies pending submits, then plays ten rounds: non-bronze players face their
 * league's fixed C bots, and bronze players are grouped by matchMake into games scored pairwise
 * through reward. Afterwards wood players move up a league once their ranking score reaches 1000,
 * and bronze ranks shift by ranking score divided by 1000. Changed players are saved, syntheses
 * queued and old battle archives deleted, and passes repeat while any player was updated.
 */
package fights.championship.trueElo;

import fights.Battle;
import fights.championship.Database.DBBattle;
import fights.championship.Database.DBPlayer;
import fights.championship.Database.DBSubmit;
import fights.championship.Database.Database;
import fights.championship.Database.Ligue;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Script;

/**
 * Championship where following iterations depend on previous results
 */
public class Championship extends Battle {
	/** Home directory */
	private static final String DIRECTORY = System.getProperty("user.dir") + "/";
	/** Parent of the home directory */
	private static final String PARENT = new File(DIRECTORY).getParent() + "/";
	/** Battles directory */
	private static final String BATTLES_DIR = PARENT + "html/battle/battles/";
	/** Player IA directory */
	private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
	/** Leagues IA directory */
	private static final String LIGUE_IA_DIR = DIRECTORY + "ligueIA/";

	/** Number of battles to keep */
	private static final int NUMBER_OF_BATTLES_TO_KEEP = 100;

	/** Score max that can be obtained in a battle */
	private static final int SCORE_MULTIPLIER = 100;

	/**Increment of score for a wood player which won its battle*/
	private static final int BOIS_SCORE_INCR = 1;
	
	/** Number of battles to play */
	private static final int MAX_NB_BATTLES = 10;
	/** Maximum number of iterations for wood players */
	private static final int MAX_NB_WOOD_ITERATIONS = 1;
	/** Maximum number of iterations for bronze players */
	private static final int MAX_NB_BRONZE_ITERATIONS = 10;
	/** Maximum memory for each AI */
	private static final int MAX_MEMORY = 512 * 1024 * 1024;

	/** Must not kick off several iterations at the same time */ 
	private boolean iterating = false;
	/** Map of adversaries of each player */
	private HashMap<DBPlayer, List<DBPlayer>> adversaries = new HashMap<>();
	
	/** Constructor */
	public Championship(int nbPlayersPerGame, AbstractReferee referee, List<String> iaB1, List<String> iaB2, List<String> iaB3) {
		super(nbPlayersPerGame, referee, iaB1, iaB2, iaB3);
	}

	/**
	 * Plays rounds of battles until no player needs to be updated
	 */
	private void iterate() {
		// Returns at once while a pass is running, so a second call cannot start overlapping
		// battles or reuse the same battle ids.
		if (iterating)
			return;
		iterating = true;
		System.out.println("Start iteration");
		boolean updated = true;
		while (updated) {
			// Gets last used battle id
			int lastBattleId = Database.countBattles();
			List<DBBattle> newBattles = new LinkedList<>();
			List<DBPlayer> players = Database.getAllPlayers();
			List<DBPlayer> toUpdate;
			// Rebuilt each pass: every player maps to all other players, compared by identity, so
			// each sandbox can blacklist the other players' source files.
			adversaries.clear();
			for (DBPlayer player: players) {
				List<DBPlayer> adv = new LinkedList<>();
				adversaries.put(player, adv);
				for (DBPlayer player2: players) {
					if (player == player2)
						continue;
					adv.add(player2);
				}
			}

			// Processes submits
			List<DBSubmit> submits = Database.getAllSubmits(players);
			// Submits are applied before any battle is played, and then cleared so they are not
			// applied again on the next pass.
			submits.forEach(DBSubmit::applySubmit);
			Database.clearSubmitsAndSynthesis(submits);

			ArrayList<DBPlayer> woodPlayers = players.stream()
					.filter(dbPlayer -> dbPlayer.getLigue() != Ligue.BRONZE)
					.collect(Collectors.toCollection(ArrayList::new));
			ArrayList<DBPlayer> bronzePlayers = players.stream()
					.filter(dbPlayer -> dbPlayer.getLigue() == Ligue.BRONZE)
					.collect(Collectors.toCollection(ArrayList::new));
			// Iteration counts change only after these rounds, so a player eligible at the start
			// plays in all ten rounds. Example: with a count of 40 and three wood battles, those
			// get ids 41 to 43, lastBattleId becomes 43, and bronze battles start at 44.
			for (int i = 0; i < MAX_NB_BATTLES; i++) {
				newBattles.clear();
				
				newBattles.addAll(iterateWoodPlayers(woodPlayers, lastBattleId));
				lastBattleId += newBattles.size();									
				
				List<DBBattle> battles = iterateBronzePlayers(bronzePlayers, lastBattleId);
				newBattles.addAll(battles);
				lastBattleId += battles.size();
				
				Database.addBattles(newBattles);
			}
			updateWoodPlayers(woodPlayers);
			updateBronzePlayers(bronzePlayers);

			// Only players reporting isUpdated are saved, and an empty list here ends the while
			// loop.
			toUpdate = players.stream().filter(DBPlayer::isUpdated).collect(Collectors.toList());
			Database.updatePlayers(toUpdate);

			// Starts generation of syntheses
			Database.addSyntheses(players.stream()
					.filter(dbPlayer -> dbPlayer.getNbBattles() > 0)
					.map(DBPlayer::getSynthesis)
					.collect(Collectors.toList()));

			// Starts cleaning of old games
			Set<Integer> removedBattlesIds = Database.cleanBattles(NUMBER_OF_BATTLES_TO_KEEP);
			// cleanBattles may return null; otherwise each removed id's archive is deleted, using
			// the zero-padded name the battle was written under, such as battle-00000042.json.gz.
			if (removedBattlesIds != null) {
				for (int id : removedBattlesIds)
					new File(BATTLES_DIR + String.format("battle-%08d.json.gz", id)).delete();
			}

			updated = toUpdate.size() > 0;
		}
		System.out.println("Stop iteration");
		iterating = false;
	}

	/**
	 * Iterates over wood players Each wood player has a series of wood leagues
	 * used to calculate score depend on his own league
	 *
	 * @param woodPlayers wood players
	 * @param lastBattleId last battle Id
	 */
	private List<DBBattle> iterateWoodPlayers(List<DBPlayer> woodPlayers, int lastBattleId) {
		List<DBBattle> newBattles = new LinkedList<>();
		for (DBPlayer fighter : woodPlayers) {
			// With MAX_NB_WOOD_ITERATIONS at 1, a player plays only while it has zero iterations,
			// which updateWoodPlayers raises after the pass.
			if (fighter.getNbIterations() >= MAX_NB_WOOD_ITERATIONS)
				continue;
			List<Script> scripts = new LinkedList<>();
			List<Integer> fightersId = new LinkedList<>();
			int index;
			// League bots get negative ids in one sequence, BOIS3 first, then BOIS2, then BOIS1.
			// Example: with two BOIS3 and three BOIS2 bots, BOIS3 uses -1 and -2, BOIS2 uses -3 to
			// -5, and BOIS1 starts at -6.
			switch (fighter.getLigue()) {
				case BOIS3:
					index = -1;
					for (String ia : iaB3) {
						scripts.add(new Script(LIGUE_IA_DIR + ia, Language.C));
						fightersId.add(index--);
					}
					break;
				case BOIS2:
					index = -iaB3.size() - 1;
					for (String ia : iaB2) {
						scripts.add(new Script(LIGUE_IA_DIR + ia, Language.C));
						fightersId.add(index--);
					}
					break;
				case BOIS1:
					index = -iaB3.size() - iaB2.size() - 1;
					for (String ia : iaB1) {
						scripts.add(new Script(LIGUE_IA_DIR + ia, Language.C));
						fightersId.add(index--);
					}
					break;

				case BRONZE: continue;
				default: break;
			}
			Script script = new Script(PLAYERS_IA_DIR + fighter.getName() + fighter.getLanguage().getExtension(), fighter.getLanguage());
			// The player runs under firejail with no network, an address-space limit of MAX_MEMORY
			// (512 MiB) and a read-only filesystem, with the html, jar and home directories
			// hidden.
			script.setPrecommand("firejail", "--quiet", "--net=none", "--rlimit-as=" + MAX_MEMORY,
					"--read-only=/", "--read-only=~", "--read-only=/tmp",
					"--blacklist=" + PARENT + "html", "--blacklist=" + PARENT + "jar", "--blacklist=" + DIRECTORY);
			for (DBPlayer adv: adversaries.get(fighter)) {
				script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getName() + adv.getLanguage().getExtension());
			}
			// The player's script is added after the bots, so its score is the last entry of the
			// referee's scores and its id is the last fighter id.
			scripts.add(script);
			fightersId.add(fighter.getId());
			lastBattleId++;
			referee.play(scripts);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));
			fighter.incrNbBattles();

			int playerScore = scores.get(scores.size() - 1);
			int rankingScore;
			// The player wins when no score is higher than its own, so ties count as wins. Each
			// win adds 100, so ten wins in one pass reach the 1000 needed for promotion.
			if (scores.stream().allMatch(score -> score <= playerScore)) {
				fighter.setRankingScore(fighter.getRankingScore() + SCORE_MULTIPLIER * BOIS_SCORE_INCR);
				rankingScore = SCORE_MULTIPLIER * BOIS_SCORE_INCR;
			} else {
				rankingScore = 0;
			}

			// Bots get -1 as both ranking score and rank, and the player gets rank 0.
			LinkedList<Integer> rankingScores = new LinkedList<>();
			LinkedList<Integer> ranks = new LinkedList<>();
			for (int i = 0; i < scripts.size() - 1; i++) {
				rankingScores.add(-1);
				ranks.add(-1);
			}
			rankingScores.add(rankingScore);
			ranks.add(0);

			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks));
		}
		return newBattles;
	}

	/**
	 * Increases iterations and checks league change
	 * @param woodPlayers wood players
	 */
	private void updateWoodPlayers(List<DBPlayer> woodPlayers) {
		for (DBPlayer player : woodPlayers) {
			// The score is read and reset before the check, so promotion depends only on wins in
			// the pass just played.
			int score = player.getRankingScore();
			player.setRankingScore(0);
			if (player.getNbIterations() < MAX_NB_WOOD_ITERATIONS)
				player.incrNbIterations();
			if (score >= 1000) {
				// Promotion moves to the next constant in Ligue declaration order and resets
				// iterations, so the player plays again next pass.
				player.setLigue(Ligue.values()[player.getLigue().ordinal() + 1]);
				player.resetNbIterations();
			}
		}
	}

	/**
	 * Plays one round of bronze games and returns their battles. Each player's ranking score
	 * change comes from pairwise reward calls, and ranks stay unchanged until updateBronzePlayers.
	 */
	private List<DBBattle> iterateBronzePlayers(List<DBPlayer> bronzePlayers, int lastBattleId) {
		List<DBBattle> newBattles = new LinkedList<>();
		// Nothing is played once every bronze player has reached ten iterations, or when there are
		// too few players to fill one game.
		if (bronzePlayers.stream().allMatch(dbPlayer -> dbPlayer.getNbIterations() >= MAX_NB_BRONZE_ITERATIONS))
			return newBattles;
		SecureRandom random = new SecureRandom();

		if (bronzePlayers.size() < nbPlayersPerGame)
			return newBattles;

		// Round on battles
		List<List<DBPlayer>> fights = matchMake(bronzePlayers, random);

		for (List<DBPlayer> fighters : fights) {

			List<Script> scripts = fighters.stream().map((DBPlayer player) -> {
				Script script = new Script(PLAYERS_IA_DIR + player.getName() + player.getLanguage().getExtension(), player.getLanguage());
				script.setPrecommand("firejail", "--quiet", "--net=none", "--rlimit-as=" + MAX_MEMORY,
						"--read-only=/", "--read-only=~", "--read-only=/tmp",
						"--blacklist=" + PARENT + "html", "--blacklist=" + PARENT + "jar", "--blacklist=" + DIRECTORY);
				for (DBPlayer adv: adversaries.get(player)) {
					script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getName() + adv.getLanguage().getExtension());
				}
				return script;
			}).collect(Collectors.toList());
			List<Integer> fightersId = fighters.stream().map(DBPlayer::getId).collect(Collectors.toList());

			lastBattleId++;
			referee.play(scripts);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));

			LinkedList<Integer> rankingScores = new LinkedList<>();
			HashMap<DBPlayer, Integer> deltaScores = new HashMap<>();
			// Scores before the game are kept, so the later subtraction gives only this game's
			// gain or loss.
			for (DBPlayer fighter: fighters)
				deltaScores.put(fighter, fighter.getRankingScore());
			// Every pair in the game is compared once; the higher score wins, and equal scores
			// change nothing. Example with scores 5, 3, 3: fighter 0 beats both others, and
			// fighters 1 and 2 tie.
			for (int i = 0; i < fighters.size(); i++) {
				DBPlayer fi = fighters.get(i);
				int si = scores.get(i);
				for (int j = i + 1; j < fighters.size(); j++) {
					DBPlayer fj = fighters.get(j);
					int sj = scores.get(j);
					if (si > sj)
						reward(fi, fj);
					else if (si < sj)
						reward(fj, fi);
				}
			}
			
			for (DBPlayer fighter: fighters) {
				// Battle counts rise after reward has run, so reward's MAX_NB_BATTLES check uses
				// the count from before this game; a player exactly at that count records null.
				if (fighter.getNbBattles() != MAX_NB_BATTLES) {
					rankingScores.add(fighter.getRankingScore() - deltaScores.get(fighter));
					fighter.incrNbBattles();
				}
				else
					rankingScores.add(null); /* Not to be updated */
			}
			List<Integer> ranks = fighters.stream()
					.map(DBPlayer::getRank)
					.collect(Collectors.toList());

			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks));
		}
		return newBattles;
	}

	/**
	 * Increases iterations and updates rank based on ranking score
	 * @param bronzePlayers bronze players
	 */
	private void updateBronzePlayers(List<DBPlayer> bronzePlayers) {
		for (DBPlayer player : bronzePlayers) {
			// Integer division truncates toward zero: 2350 adds 2 and -999 adds nothing. The
			// result is floored at 0, and the ranking score is left as it is.
			int newRank = player.getRank() + player.getRankingScore()/1000;
			if (player.getNbIterations() < MAX_NB_BRONZE_ITERATIONS)
				player.incrNbIterations();
			player.setRank(Math.max(0, newRank));
		}
	}

	/**
	 * Starts playing continuously
	 */
	public void start() {
		// The task runs immediately, then every 300000 ms (five minutes), on the Timer's single
		// background thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Championship.this.iterate();
			}
		}, 0, 5 * 60 * 1000);
	}

	/**
	 * @param players is the list of players
	 * @return the list of the list of players matched to play against each others
	 */
	private List<List<DBPlayer>> matchMake(List<DBPlayer> players, Random random) {
		// Only players with the fewest battles are picked, shuffled and cut into groups of
		// nbPlayersPerGame. Example with two per game and five such players: (5+2-1)/2 gives three
		// groups, and the last one holds a single player.
		List<DBPlayer> minBattles = new ArrayList<>();
		int minNbBattles = Integer.MAX_VALUE;

		for (DBPlayer player : players) {
			int nbBattles = player.getNbBattles();
			if (nbBattles < minNbBattles) {
				minNbBattles = nbBattles;
				minBattles.clear();
				minBattles.add(player);
			} else if (nbBattles == minNbBattles) {
				minBattles.add(player);
			}
		}
		Collections.shuffle(minBattles, random);
		int numberOfMatchs = (minBattles.size() + nbPlayersPerGame - 1) / nbPlayersPerGame;

		List<List<DBPlayer>> fights = IntStream.range(0, numberOfMatchs)
			.mapToObj(i -> new LinkedList<>(
			        minBattles.subList(
							nbPlayersPerGame * i,
									Math.min(nbPlayersPerGame * i + nbPlayersPerGame,
											minBattles.size()))))
			.collect(Collectors.toList());

		if (minBattles.size() % nbPlayersPerGame != 0) { // Matchs needs to be completed
			List<DBPlayer> last = fights.get(fights.size() - 1);
			// The short last group is filled with random players not already in it, who may also
			// sit in another group. The shuffle reorders the caller's list in place.
			Collections.shuffle(players, random);
			for (int index = 0; last.size() < nbPlayersPerGame && index <= players.size(); index++) {
				DBPlayer player = players.get(index);
				if (!last.contains(player)) {
					last.add(player);
				}
			}
		}
		return fights;
	}
	
	/** Adds points to player which won a game */
	private void reward(DBPlayer winner, DBPlayer looser) {
		int rankW = winner.getRank();
		int rankL = looser.getRank();
		final int privilege = 3;
		// The base is 300 divided by one less than the game size. In a two-player game, a winner
		// ranked 5 over a loser ranked 3 gains 300/3 = 100, and a winner ranked 3 over a loser
		// ranked 5 gains 300*3 = 900. Equal ranks give 300.
		int multiplier = privilege * SCORE_MULTIPLIER / (nbPlayersPerGame - 1);
		int delta = (rankW > rankL) ? multiplier / (rankW - rankL + 1): multiplier * (rankL - rankW + 1);
		
		// The loser loses the same delta the winner gains, but a player exactly at MAX_NB_BATTLES
		// keeps its score.
		if (winner.getNbBattles() != MAX_NB_BATTLES)
			winner.setRankingScore(winner.getRankingScore() + delta);
		if (looser.getNbBattles() != MAX_NB_BATTLES)
			looser.setRankingScore(looser.getRankingScore() - delta);
	}
}
