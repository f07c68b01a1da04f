// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

/** The Belvino environment a device is set to. */
public enum BelvinoEnv {
    LIVE, CI;

    /** The environment of that name, ignoring case; null when none matches. */
    public static BelvinoEnv findByEnv(String env) {
        for (BelvinoEnv value : values()) {
            if (value.name().equalsIgnoreCase(env.trim())) {
                return value;
            }
        }
        return null;
    }
}
