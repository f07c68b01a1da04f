/*
 * Plain data holder that Gson fills from promo JSON, with each field mapped to the JSON key of the
 * same name.
 */
package com.ixtavex.ypos.terminal.promo.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.Image;

public class PromoItem
{
    @SerializedName( "imageDto" ) public Image imageDto;

    @SerializedName( "name" ) public String name;

    @SerializedName( "description" ) public String description;
}
