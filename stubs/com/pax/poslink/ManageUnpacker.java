// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** Reads the result part of a manage reply. */
class ManageUnpacker {
    int unpack(int typeId, String[] fields, ManageResponse response, String appDataFolder, String sigSavePath) {
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        return 0;
    }
}
