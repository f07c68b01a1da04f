/*
 * Persists one printer connection (MAC address, display name and paper width) as a single JSON
 * string under a fixed app setting, and reads it back. load returns a fresh empty instance when
 * nothing is stored, or else the parsed one. save writes the whole object back under the same key.
 * isIncomplete tells callers whether the connection still lacks the fields needed to print.
 */
package com.ixtavex.ypos.terminal.indiamtp;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

public class IndiaMateSettings {

     public boolean loaded;
     public String macAddress;
     public String name;

     public PaperWidth type;

     public static IndiaMateSettings load() {
          String json = AppSettings.getStringSetting("INDIA_MATE_SP_SAVED_SETTINGS", null);
          IndiaMateSettings out;
          if (Utilities.isEmptyText(json)) {
               out = new IndiaMateSettings();
          } else {
               out = JsonUtils.fromJson(json, IndiaMateSettings.class);
          }
          // Set after parsing, so both branches return an object marked loaded whatever the stored
          // JSON held.
          out.loaded = true;
          return out;
     }

     public boolean isIncomplete()
     {
          // The name is not checked, so an entry with a MAC address and a paper width counts as
          // complete even when it has no name.
          return Utilities.isEmptyText(macAddress) || type == null;
     }

     @Override
     public String toString() {
          return "IndiaMateSettings{" +
                  "macAddress='" + macAddress + '\'' +
                  ", name='" + name + '\'' +
                  ", type=" + type +
                  '}';
     }

     public void save() {
          AppSettings.setStringSetting("INDIA_MATE_SP_SAVED_SETTINGS", JsonUtils.toJson(this));
     }

     public enum PaperWidth
     {
          P_2INCH (48),

          P_3INCH (72);

         public final int effectiveWidth;
          public final int lineLengthInCharacters;
          PaperWidth(int effectiveWidth)
          {
               this.effectiveWidth = effectiveWidth;
               // Characters per line are two thirds of the effective width, truncated toward zero:
               // 48 gives 32.16, so 32, and 72 gives 48.24, so 48.
               this.lineLengthInCharacters = (int)(effectiveWidth * 0.67);
          }
     }



}
