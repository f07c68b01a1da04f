/*
 * Lists the ways a printer's cash drawer can be opened. Each mode carries the string resource used
 * as its display name, and the SerializedName values fix the JSON names that Gson reads and writes
 * for stored settings.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

public enum EscPosOpenCashDrawerMode
{
   @SerializedName("NORMAL")               NORMAL(R.string.cut_paper_mode_normal),
   @SerializedName("STAR_1")               STAR_1(R.string.star_cashdrawer_1),
   @SerializedName("STAR_2")               STAR_2(R.string.star_cashdrawer_2),
   @SerializedName("STAR_3")               STAR_3(R.string.star_cashdrawer_3),
   @SerializedName("STAR_4")               STAR_4(R.string.star_cashdrawer_4),
   /**
    * The JSON name here differs from the constant name, so stored settings must hold
    * "STAR_5_NO_COMPRESSION_GRAPHICS" to map to STAR_5.
    */
   @SerializedName("STAR_5_NO_COMPRESSION_GRAPHICS") STAR_5(R.string.star_cashdrawer_5),
   @SerializedName("STAR_6")               STAR_6(R.string.star_cashdrawer_6),
   @SerializedName("STAR_7")               STAR_7(R.string.star_cashdrawer_7),
   @SerializedName("STAR_8")               STAR_8(R.string.star_cashdrawer_8);

   /**
    * String resource id for showing this mode by name.
    */
   public final int nameResId;

   EscPosOpenCashDrawerMode(int nameResId)
   {
      this.nameResId = nameResId;
   }
}
