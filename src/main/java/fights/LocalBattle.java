/*
 * Runs one local game from command-line arguments. start first handles -h and an empty argument
 * list. It then checks that the html, ligueIA and jars folders, a few required files and every
 * built-in AI file exist, and stops with a message at the first one missing. Next it reads the
 * arguments in order, setting static Log flags and Player timeouts and building a list of Script
 * objects from the league flags and from language:path arguments. If one to nbPlayersPerGame
 * scripts were gathered, the referee plays them and writes the results to html/results.json.
 */
package fights;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;

import utils.Log;

public class LocalBattle extends Battle
{

    public LocalBattle(int nbPlayersPerGame, AbstractReferee referee, List<String> iaB1, List<String> iaB2, List<String> iaB3)
    {
        super(nbPlayersPerGame, referee, iaB1, iaB2, iaB3);
    }

    /**
     * Prints the French usage text; the league lists come from the Battle constructor, so on
     * Windows the printed names carry the .exe suffix.
     */
    private void help()
    {
        System.out.println(String.format("%s.jar, par %s", referee.getName(), referee.getAuthor()));
        System.out.println();
        System.out.println("Doit être lancé dans un dossier contenant:");
        System.out.println("- un dossier \"jars\", contenant les jars \"godincame.jar\", \"commons-collections4-4.4.jar\" et \"json.jar\"");
        System.out.println("- un dossier \"html\"");
        // The count is the sum of all three league lists, and the next lines print every name in
        // league order, joined by commas.
        System.out.print(String.format("- un dossier \"ligueIA\", contenant %d fichiers: ", iaB1.size()+iaB2.size()+iaB3.size()));
        List<List<String>> ligues = new LinkedList<>();
        Collections.addAll(ligues, iaB1, iaB2, iaB3);
        System.out.println(ligues.stream().map(ligue -> String.join(", ", ligue)).collect(Collectors.joining(", ")));
        System.out.println();

        System.out.println(String.format("Fonctionnement : java -jar %s.jar [-h] [-l] [-tm1 TM1] [-tm TM] [-b1] [-b2] [-b3] (C|Java|Python3):IA...", referee.getName()));
        System.out.println("-h : affiche ce message ; affiché également si une des dépendances est manquante (voir ci dessus), ou si plus de 4 options et IA sont parmis les arguments");
        System.out.println("-lo : mode log output. Tous les messages de sortie standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-li : mode log input. Tous les messages d'entrée standard reçus par les joueurs seront affichés en console.");
        System.out.println("-ld : mode log debug. Tous les messages d'erreur standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-lr : mode log results. Les scores sont affichés en console.");
        System.out.println("-lg : mode log game. Tous les messages relatifs au jeu (notamment les messages d'erreurs en cas de commande invalide) ou expliquant pourquoi un joueur a gagné ou perdu la partie seront affichés en console.");
        System.out.println("-la : mode log all. Equivalent de -lo -li -lr -ld -lg");
        System.out.println("-tm1 TM1 : définit TM1 (en millisecondes) comme le temps de TIMEOUT du premier tour.");
        System.out.println("-tm TM : définit TM (en millisecondes) comme le temps de TIMEOUT de tous les tours sauf le premier.");
        System.out.println(String.format("-b1 : ajoute les ias %s au jeu", String.join(", ", iaB1)));
        System.out.println(String.format("-b2 : ajoute les ias %s au jeu", String.join(", ", iaB2)));
        System.out.println(String.format("-b3 : ajoute les ias %s au jeu", String.join(", ", iaB3)));
        System.out.println("(C|Java|Python3):IA... : chemins vers un ou plusieurs fichiers d'IA, chacun précédé du langage dans lequel l'IA est codée. Si le langage est le langage C, vous devez indiquer un fichier déjà compilé avec \"C:chemin_vers_fichier\". Si le langage est le langage Java, vous devez indiquer un dossier contenant toutes les classes Java de votre IA déjà compilées avec \"Java:chemin_vers_dossier\". Si le langage est le langage Python3, vous devez indiquer un dossier contenant le fichier Python3 de votre IA avec \"Python3:chemin_vers_fichier\".");
        System.out.println("On ne peut préciser 0 IA ou plus de 4 IAs (ceci inclue les IAs précodées). ");
        System.out.println(String.format("On peut utiliser plusieurs fois les options -b1 -b2 et -b3 pour inclure plusieurs fois les IA correspondantes, tant que le nombre total d'IA ne dépasse pas %d. ", nbPlayersPerGame));
        System.out.println();
        System.out.println("EXEMPLE");
        System.out.println();
        System.out.println(String.format("java -jar %s.jar -b1 Python3:/home/.../monIA.py", referee.getName()));
        System.out.println();
        System.out.println("SORTIE");
        System.out.println("La commande produit un fichier html/results.json contenant le déroulement du jeu.");
        System.out.println("Ce fichier peut être lu à l'aide de la page html/index.php");
        System.out.println("par exemple, sous la plupart des distributions linux, à l'aide de php et firefox :");
        System.out.println("> cd html");
        System.out.println("> php -S localhost:8888");
        System.out.println("> firefox index.php");
    }

    public void start(String[] args)
    {
        // Arrays.asList gives a fixed-size view over args, used here only for lookup and
        // iteration.
        List<String> argsL = Arrays.asList(args);

        // -h wins wherever it appears, even among invalid arguments, because it is checked before
        // any validation or parsing.
        if (argsL.indexOf("-h") != -1)
        { help(); return; }

        if (argsL.size() == 0)
        {
            System.out.println("Aucun argument.");
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        // These paths are relative to the working directory, so the jar must be launched from the
        // folder that holds them.
        String[] foldersToCheck = {"html", "ligueIA", "jars"};
        for (String folder : foldersToCheck)
        {
            if (!new File(folder).exists())
            {
                System.out.println(String.format("Dossier %s manquant.", folder));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        String[] filesToCheck = {"html/index.php", "html/style.css", "jars/godincame.jar", "jars/json.jar"};
        for (String file : filesToCheck)
        {
            if (!new File(file).exists())
            {
                System.out.println(String.format("Fichier %s manquant.", file));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        // Every built-in AI is checked under ligueIA even when no -b flag asks for it, so one
        // missing file stops the run whatever options were given.
        List<List<String>> ligues = new LinkedList<>();
        Collections.addAll(ligues, iaB1, iaB2, iaB3);
        for (List<String> ligue : ligues)
        {
            for (String ia : ligue)
            {
                if (!new File("ligueIA/"+ia).exists())
                {
                    System.out.println(String.format("Fichier %s manquant.", "ligueIA/"+ia));
                    System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                    return;
                }
            }
        }

        // setTimeout1 and setTimeout mark that the previous argument was -tm1 or -tm, so the
        // current one is read as milliseconds; if such a flag is the last argument it has no
        // effect.
        List<Script> scripts = new LinkedList<>();
        boolean setTimeout1 = false;
        boolean setTimeout = false;
        for (String arg : argsL)
        {
            try
            {
                // Example: -tm1 2000 -tm 100 sets Player.FIRST_TIMEOUT to 2000, then
                // Player.TIMEOUT to 100; -tm abc stops with a message because parseLong throws.
                if (setTimeout1)
                { Player.FIRST_TIMEOUT = Long.parseLong(arg); setTimeout1 = false; continue; }
                if (setTimeout)
                { Player.TIMEOUT = Long.parseLong(arg); setTimeout = false; continue; }
            } catch (NumberFormatException e) {
                System.out.println(arg+" n'est pas un entier.");
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }

            // Flags can appear in any order and any number of times; log flags only switch static
            // Log fields on, never off.
            switch (arg)
            {
                case "-li":
                    Log.LOG_INPUT = true;
                    break;
                case "-lo":
                    Log.LOG_OUTPUT = true;
                    break;
                case "-ld":
                    Log.LOG_DEBUG = true;
                    break;
                case "-lr":
                    Log.LOG_RESULTS = true;
                    break;
                case "-lg":
                    Log.LOG_GAME = true;
                    break;
                case "-tm1":
                    setTimeout1 = true;
                    break;
                case "-tm":
                    setTimeout = true;
                    break;
                case "-la":
                    Log.LOG_OUTPUT = true;
                    Log.LOG_INPUT = true;
                    Log.LOG_DEBUG = true;
                    Log.LOG_RESULTS = true;
                    Log.LOG_GAME = true;
                    break;
                // Each occurrence adds every file of the league again, so -b1 -b1 with two files
                // yields four scripts; all built-in files are registered as Language.C.
                case "-b1":
                    for (String ia : iaB1)
                        scripts.add(new Script("ligueIA/" + ia, Language.C));
                    break;
                case "-b2":
                    for (String ia : iaB2)
                        scripts.add(new Script("ligueIA/" + ia, Language.C));
                    break;
                case "-b3":
                    for (String ia : iaB3)
                        scripts.add(new Script("ligueIA/" + ia, Language.C));
                    break;
                default:
                    // Splits at the first colon only: Python3:/home/u/monIA.py gives Python3 and
                    // /home/u/monIA.py, while C:C:\ia.exe keeps the second colon inside the path.
                    int separatorIndex = arg.indexOf(':');
                    if (separatorIndex == -1)
                    {
                        System.out.println("Mauvais argument : "+arg);
                        System.out.println("Tout nom de fichier ou dossier décrivant une IA doit être précédé du nom "
                                + "du langage dans lequel l'IA est écrite.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }
                    String languageDescription = arg.substring(0, separatorIndex);
                    Language language;
                    // Enum valueOf needs the exact constant name, so the text before the colon
                    // must match it in case too.
                    try
                    { language = Language.valueOf(languageDescription); }
                    catch (IllegalArgumentException e)
                    {
                        System.out.println("Mauvais argument : "+arg);
                        System.out.println("Seuls les langages C, Java et Python3 sont acceptés");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }

                    String filename = arg.substring(separatorIndex+1);
                    // Unlike built-in AIs, a user path is taken as given, relative to the working
                    // directory unless it is absolute.
                    if (!new File(filename).exists())
                    {
                        System.out.println("Fichier "+arg+" introuvable.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }
                    scripts.add(new Script(filename, language));
            }
        }

        // The number of AIs is checked only after parsing.
        if (scripts.isEmpty())
        {
            // Reached, for example, when the arguments hold only log or timeout flags.
            System.out.println("Aucune IA n'a été selectionnée.");
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }
        // Built-in and user AIs count together: with nbPlayersPerGame 4, -b1 adding three files
        // plus two user AIs gives five and stops.
        if (scripts.size() > nbPlayersPerGame)
        {
            System.out.println(String.format("Plus de %d IAs ont été selectionnées.", nbPlayersPerGame));
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        Player.DEBUG_LIMIT = -1;

        // Game settings live in static fields set above, so all of them are parsed before play;
        // the results path is relative to the working directory, whose html folder was checked at
        // the start.
        referee.play(scripts);
        referee.writeResultsTo("./html/results.json");
    }
}
