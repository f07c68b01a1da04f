/*
 * Holds one ESC/POS printer's configuration as plain public fields, which are serialized to JSON
 * for storage and for the settings dialog. Named presets overwrite the connection and code-page
 * fields with values for known printer models. Fonts are stored per print mode in nullable fields,
 * and getFontType resolves null to a default.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import com.ixtavex.ypos.terminal.hardware.PrintMode;

import java.util.ArrayList;
import java.util.List;

public class EscPosSettings
{
   /**
    * Used for newly created printers and whenever selfFix finds the image width unset.
    */
   public static final int DEFAULT_IMAGE_WIDTH = 576;

   /**
    * Filled lazily by getPresets.
    */
   private static List<Preset> allPresets;

   /**
    * Each preset overwrites only the fields it assigns. Hostname, label, fonts and the other
    * fields keep their current values.
    */
   public static final Preset EPSON_TM82 = new Preset() {
      @Override public void apply(EscPosSettings escPosSettings) {
         escPosSettings.port              = 9100;
         escPosSettings.fixAclasCp866     = false;
         escPosSettings.printerCodePage   = (byte)0x00;
         escPosSettings.javaCodePage      = "CP866";
         escPosSettings.lineLength        = 64;
         escPosSettings.cutPaper          = true;
      }
      @Override public CharSequence getName() { return "Epson TM-T82"; }
   };

   public static final Preset ACLAS_PP7 = new Preset() {
      @Override public void apply(EscPosSettings escPosSettings) {
         escPosSettings.port              = 9100;
         escPosSettings.fixAclasCp866     = true;
         escPosSettings.printerCodePage   = (byte)0x3b;
         escPosSettings.javaCodePage      = "CP866";
         escPosSettings.lineLength        = 64;
         escPosSettings.cutPaper          = true;
      }
      @Override public CharSequence getName() { return "ACLAS_PP7/RightOne-TK"; }
   };

   /**
    * Also turns on image printing. No other preset sets printAsImage back to false, so it stays on
    * after switching to another preset.
    */
   public static final Preset ACLAS_PP7_IMAGE = new Preset() {
      @Override public void apply(EscPosSettings escPosSettings) {
         escPosSettings.port              = 9100;
         escPosSettings.fixAclasCp866     = true;
         escPosSettings.printerCodePage   = (byte)0x3b;
         escPosSettings.javaCodePage      = "CP866";
         escPosSettings.lineLength        = 50;
         escPosSettings.cutPaper          = true;
         escPosSettings.printAsImage      = true;
         escPosSettings.imageWidth        = 576;
      }
      @Override public CharSequence getName() { return "ACLAS_PP7/RightOne-TK IMAGE"; }
   };

   public static final Preset POSIFLEX_PP_6900 = new Preset() {
      @Override public void apply(EscPosSettings escPosSettings) {
         escPosSettings.port              = 9100;
         escPosSettings.fixAclasCp866     = false;
         escPosSettings.printerCodePage   = (byte)0x11;
         escPosSettings.javaCodePage      = "CP866";
         escPosSettings.lineLength        = 57;
         escPosSettings.cutPaper          = true;
      }
      @Override public CharSequence getName() { return "POSIFLEX PP-6900"; }
   };

   public static final Preset SAM4S = new Preset() {
      @Override public void apply(EscPosSettings escPosSettings) {
         // Unlike the other presets, this model uses port 6001 instead of 9100.
         escPosSettings.port              = 6001;
         escPosSettings.fixAclasCp866     = false;
         escPosSettings.printerCodePage   = (byte)17;
         escPosSettings.javaCodePage      = "CP866";
         escPosSettings.lineLength        = 56;
         escPosSettings.cutPaper          = true;
      }
      @Override public CharSequence getName() { return "SAM4S ELLIX50"; }
   };

   /** Connection settings */
   public String        hostname;
   public int           port;
   public boolean       sendPulse;
   public int           delayBeforeCut;

   /** Advanced modes */
   public EscPosFontTypeMode          fontTypeMode = EscPosFontTypeMode.NORMAL;
   public EscPosBitmapPrintMode       bitmapPrintMode = EscPosBitmapPrintMode.NORMAL;
   public EscPosCutPaperMode          cutPaperMode = EscPosCutPaperMode.NORMAL;
   public EscPosOpenCashDrawerMode    openCashDrawerMode = EscPosOpenCashDrawerMode.NORMAL;

   /** Receipt settings */
   public boolean       cutPaper;
   /**
    * Receipt defaults apply to newly constructed objects; stored JSON that contains these fields
    * overrides them.
    */
   public int           emptyLinesAtEnd = 6;
   public int           emptyLinesAtStart = 0;
   public int           lineLength;
   public byte          printerCodePage;
   /**
    * Null means the default font from getFontType: normal for receipts and double width for the
    * kitchen.
    */
   public FontType      normalFont;
   public FontType      kitchenFont;
   public boolean       fixAclasCp866;
   public String        javaCodePage;
   public boolean       printAsImage;
   public boolean       drawImageFrame;
   public int           imageWidth;
   /**
    * Base text size for image printing, which getTextPaint scales per font.
    */
   public int           imageFontSize = 19;
   /**
    * When set, the test print adds a page for every font type.
    */
   public boolean       verboseTestPrint;
   public String        label;
   /**
    * Forms the settings storage key, and must match for a dialog result to be applied.
    */
   public String        printerId;

   /** Kitchen settings */
   public String        kitchenLangCode;

   /**
    * The list is built once, on first call, in this order, and every caller gets the same list.
    */
   public static List<Preset>    getPresets() {
      if (allPresets == null) {
         allPresets = new ArrayList<>();
         allPresets.add(EPSON_TM82);
         allPresets.add(ACLAS_PP7);
         allPresets.add(ACLAS_PP7_IMAGE);
         allPresets.add(POSIFLEX_PP_6900);
         allPresets.add(SAM4S);
      }
      return allPresets;
   }

   public abstract static class Preset {
      public abstract void apply(EscPosSettings escPosSettings);
      public abstract CharSequence getName();
   }

   /**
    * With a null kitchen font and lineLength 64, kitchen output gets double width, which
    * EscPosPrinter shrinks to 24 characters. Modes other than NORMAL and KITCHEN always use the
    * normal font.
    */
   public FontType   getFontType(PrintMode printMode) {
      switch (printMode) {
         case NORMAL:         return normalFont == null ? FontType.FONT_NORMAL : normalFont;
         case KITCHEN:        return kitchenFont == null ? FontType.FONT_DOUBLE_WIDTH : kitchenFont;
         default:             return FontType.FONT_NORMAL;
      }
   }

   public byte[]     getEscPosCommand(PrintMode printMode) {
      return EscPosCommands.getFont(getFontType(printMode));
   }

   /**
    * Modes other than NORMAL and KITCHEN are ignored. Passing null restores the mode's default.
    */
   public void       setFontType(PrintMode printMode, FontType fontType) {
      switch (printMode) {
         case NORMAL:         normalFont = fontType;     break;
         case KITCHEN:        kitchenFont = fontType;    break;
      }
   }

   public void   selfFix() {
      // A zero width, as in settings saved without this field, becomes 576.
      if (imageWidth == 0)
         imageWidth = DEFAULT_IMAGE_WIDTH;
   }

}
