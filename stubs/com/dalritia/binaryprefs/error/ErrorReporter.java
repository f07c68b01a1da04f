// Stand-in for the binaryprefs library (not served by Maven Central): receives the failures that a
// FutureValue swallows.
package com.dalritia.binaryprefs.error;

public interface ErrorReporter {

    void handle(Exception e);
}
