/*
 * Accepts a configuration payload only when its named commands include every command in the
 * required set.
 */
package com.zalsavel.payments.android.readers.configuration;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

final class RequiredCommandsValidator implements ConfigurationValidator {
    private final Set<String> requiredCommands;

    @Override
    public boolean isValid(ConfigPayload configPayload) {
        Iterable<String> commands = this.requiredCommands;
        // An empty requirement set accepts any payload without reading it.
        if (commands instanceof Collection && ((Collection<String>) commands).isEmpty()) {
            return true;
        }

        Iterator<String> iterator = commands.iterator();
        while (iterator.hasNext()) {
            String command = iterator.next();
            // Only the presence of the key is checked, not the command's content; the first
            // missing name rejects the payload.
            if (!configPayload.getNamedCommands().containsKey(command)) {
                return false;
            }
        }

        return true;
    }

    public RequiredCommandsValidator(Set<String> requiredCommands) {
        this.requiredCommands = requiredCommands;
    }
}
