// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.entity;

public enum EAlign { LEFT, CENTER, RIGHT }
