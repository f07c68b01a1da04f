// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.miami.testapp.apiadapter;

public interface PrinterAdapter {
    void print(String text);
    void cutPaper();
}
