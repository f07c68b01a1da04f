/*
 * Shows a promo's title and description, reading the same extra_promo JSON extra from the host
 * activity's intent and parsing it with the shared Gson instance. newInstance passes the layout id
 * as a fragment argument. onViewBind looks up the three views, and onViewCreated fills the title
 * and details ones after calling the base implementation.
 */
package com.ixtavex.ypos.terminal.promo.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.promo.models.PromoItem;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class PromoFragment extends BaseFragment
{
    TextView titleView;

    TextView detailsView;

    private ImageView flierView;

    public static PromoFragment newInstance()
    {
        final Bundle arguments = new Bundle();
        // The layout id travels as the layoutIdArg argument rather than through an override in
        // this class.
        arguments.putInt( "layoutIdArg", R.layout.promo_f );

        final PromoFragment promoFragment = new PromoFragment();
        promoFragment.setArguments( arguments );
        return promoFragment;
    }

    @Override
    protected void onViewBind( final View contentView )
    {
        this.flierView = (ImageView) this.findView( R.id.promo_flier );
        this.titleView = (TextView) this.findView( R.id.promo_title );
        this.detailsView = (TextView) this.findView( R.id.promo_details );
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        final String promoGson = this.getActivity().getIntent().getStringExtra( "extra_promo" );
        // Without the extra, the views keep whatever text the layout gives them.
        if ( TextUtils.isEmpty( promoGson ) )
        {
            return;
        }

        final PromoItem promoItem = GsonProvider.getGson().fromJson( promoGson, PromoItem.class );
        if ( promoItem.imageDto != null )
        {
            final String imageId = promoItem.imageDto.imageId;
        }
        // A key missing from the JSON leaves the field null, and TextView shows empty text for
        // null.
        this.titleView.setText( promoItem.name );
        this.detailsView.setText( promoItem.description );
    }

    @Override
    public String getLogTag()
    {
        return "PromoFragment";
    }
}
