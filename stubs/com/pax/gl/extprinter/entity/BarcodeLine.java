// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.entity;

/** One barcode to print: its data and type, alignment, and optional module width and height. */
public class BarcodeLine {

    public enum EBarcodeType { UPC_A, UPC_E, JAN13, JAN8, CODE39, ITF, CODABAR, CODE93, CODE128 }

    private String barcode = "";
    private EBarcodeType barCodeType = EBarcodeType.CODE128;
    private EAlign align = EAlign.CENTER;
    private Integer width;
    private Integer height;

    public String getBarcode() { return barcode; }
    public BarcodeLine setBarcode(String barcode) { this.barcode = barcode; return this; }
    public EBarcodeType getBarCodeType() { return barCodeType; }
    public BarcodeLine setBarCodeType(EBarcodeType type) { this.barCodeType = type; return this; }
    public EAlign getAlign() { return align; }
    public BarcodeLine setAlign(EAlign align) { this.align = align; return this; }
    public Integer getWidth() { return width; }
    public BarcodeLine setWidth(Integer width) { this.width = width; return this; }
    public Integer getHeight() { return height; }
    public BarcodeLine setHeight(Integer height) { this.height = height; return this; }
}
