package mainclasses;

/**
 * The language enum is used to represent the language a given script is written in.
 */
public enum Language {
    /**
     * The enum order has no effect on the behaviour shown here.
     */
    C, Java, Python3;

    /**
     * @return the extension of files written in this language. (eg: turing.py -> ".py"). Return an empty String if there is none.
     */
    public String getExtension() {
        switch (this) {
        case C:
            return "";
        case Java:
            return "";
        case Python3:
            return ".py";
        default:
            return null;
        }
    }
}
