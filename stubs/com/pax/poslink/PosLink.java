// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import android.content.Context;

/** The link to one terminal: set CommSetting and a request, then ProcessTrans. */
public class PosLink extends AbstractPosLink {

    public PosLink() {
        super(new ProcessFactoryDefault(), new com.pax.poslink.proxy.ProxyFactory());
    }

    public PosLink(Context context) {
        this();
    }

    @Override
    protected void beforeProcessTrans() {
    }

    @Override
    protected void afterProcessTrans() {
    }
}
