// Stand-in for the Tyro iClient SDK, which no registry serves.
package com.tyro.iclient;

public enum Environment {
    PRODUCTION, TEST, SIMULATOR
}
