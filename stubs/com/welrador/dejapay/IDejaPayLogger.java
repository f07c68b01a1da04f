// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay;

public interface IDejaPayLogger {

    void v(String format, Object... args);

    void v(Throwable throwable, String format, Object... args);

    void d(String format, Object... args);

    void d(Throwable throwable, String format, Object... args);

    void w(String format, Object... args);

    void w(Throwable throwable, String format, Object... args);

    void e(String format, Object... args);

    void e(Throwable throwable, String format, Object... args);
}
