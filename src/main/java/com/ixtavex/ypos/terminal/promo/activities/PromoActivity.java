/*
 * Hosts a PromoFragment inside the drawer layout and sets the screen title to the name of a promo
 * passed as a JSON string in the launching intent's extra_promo extra.
 */
package com.ixtavex.ypos.terminal.promo.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.promo.fragments.PromoFragment;
import com.ixtavex.ypos.terminal.promo.models.PromoItem;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class PromoActivity extends DrawerActivity
{
    @Override
    protected BaseFragment createContentFragment()
    {
        return PromoFragment.newInstance();
    }


    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // An absent or empty extra leaves the default title; the fragment reads the same extra
        // separately.
        final String promoGson = this.getIntent().getStringExtra( "extra_promo" );
        if ( TextUtils.isEmpty( promoGson ) )
        {
            return;
        }
        // Gson builds the PromoItem from the JSON text; malformed JSON makes fromJson throw here.
        final PromoItem promoItem = GsonProvider.getGson().fromJson( promoGson, PromoItem.class );
        this.setTitle( promoItem.name );
    }
}
