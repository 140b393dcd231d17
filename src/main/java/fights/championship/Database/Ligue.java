package fights.championship.Database;

/**
 * The leagues of the championship, in promotion order: a player leaves a wood league for the next
 * one, up to BRONZE.
 */
public enum Ligue
{
    /**
     * Declaration order is promotion order, and ordinal() and compareTo follow it.
     */
    BOIS3, BOIS2, BOIS1, BRONZE
}
