// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.util;

import co.belvino.os.model.BelvinoEnv;

public interface BelvinoEnvConfigurationProvider {

    BelvinoEnv getCurrent();
}
