// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** Reads the result part of a multiple-commands reply. */
class MultipleCommandsUnpacker {
    int unpack(String[] fields, MultipleCommandsResponse response, MultipleCommandsRequest request, String appDataFolder) {
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        return 0;
    }
}
