// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import java.util.ArrayList;

/** The terminal stand-in serves payments and batches only, so this command is refused unpacked. */
class MultipleCommandsPacker {
    static int pack(MultipleCommandsRequest request, ArrayList<String> list) {
        return request == null ? -998 : -1004;
    }
}
