/*
 * Lays out text in fixed-width columns as plain character lines for printing. TableSpec supplies
 * the column count and widths. Row.addCell creates a Cell for the next column with that column's
 * width. During render, each Row splits its cells by their overflow mode and pads each piece to
 * the column width. It then joins the k-th piece of every column, separated by spaces, into output
 * line k.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import java.util.ArrayList;
import java.util.List;

public class TableLayout {

    public static class TableSpec {

        public final int lineLength;
        public final int columnCount;
        /**
         * Indexed by column position in addCell, so it needs at least columnCount entries.
         */
        public final int[] columnWidths;

        public TableSpec(int columnCount, int lineLength, int... columnWidths) {
            this.lineLength = lineLength;
            this.columnCount = columnCount;
            this.columnWidths = columnWidths;
        }

        public TableLayout build() {
            return new TableLayout(this);
        }
    }

    public enum Alignment {
        Center,
        Left,
        Right
    }

    public enum Overflow {
        Wrap,
        TrimEnd,
        Overlap
    }

    public static class Cell {

        public final int index;
        public final String text;
        public final int width;
        public final Alignment alignment;
        public final Overflow overflow;
        /**
         * Columns after the first lose this many characters of width to leave room for the
         * separator space that toLines inserts.
         */
        public int indent = 1;

        public Cell(int index,
                String text,
                Alignment alignment,
                Overflow overflow,
                int width) {
            this.index = index;
            this.text = (text == null ? "" : text);
            this.alignment = alignment;
            this.overflow = overflow;
            this.width = width;

            // A zero or negative width is rejected as soon as the cell is created, before any
            // layout.
            if (width <= 0)
                throw new PosFailThrowable(PosFail.fromType(PosFailType.SHORTAGE_OF_SPACE_FOR_PRINT));
        }

        /**
         * Example: for index 1, width 10 and a 15-character text with Wrap, the usable width is 9.
         * That gives chunks of 9 and 6 characters, each padded to 9, so two cells result.
         */
        public List<Cell> split() {
            int width = index == 0 ? this.width : this.width - indent;
            List<String> parts;
            switch (overflow) {
                case Wrap:
                    parts = TextWrapper.splitIntoChunks(text, width);
                    break;
                case TrimEnd:
                    // TrimEnd cuts at the full column width here; toLines trims again by the
                    // indent.
                    int len = text.length() < this.width ? text.length() : this.width;
                    parts = new ArrayList<>();
                    parts.add(text.substring(0, len));
                    break;
                case Overlap:
                    parts = new ArrayList<>();
                    // Overlap keeps the whole text, which can run past the column unless toLines
                    // trims it.
                    parts.add(text);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            List<Cell> cells = new ArrayList<>();
            for (String part : parts) {
                String text;
                if (alignment == Alignment.Left)
                    text = TextPadding.padRight(part, width);
                else
                    // center works like right
                    text = TextPadding.padLeft(part, width);

                // Each new cell keeps the full column width, which toLines relies on for
                // empty-cell padding and trimming.
                cells.add(new Cell(index, text, alignment, overflow, this.width));
            }
            return cells;
        }
    }

    public static class Row {

        private final TableLayout layout;
        private final List<Cell> cells;

        public Row(TableLayout layout) {
            this.layout = layout;
            this.cells = new ArrayList<>();
        }

        public Row addCell(final String text, Alignment alignment, Overflow overflow) {
            // Cells beyond the column count are dropped without any error.
            if (cells.size() < layout.getColumnCount())
                cells.add(new Cell(cells.size(), text, alignment, overflow, layout.getColumnWidths()[cells.size()]));
            return this;
        }


        /**
         * The row produces as many lines as its longest split column. On later lines, a shorter
         * column contributes only its separator and the padding.
         */
        public List<String> toLines() {

            List<List<Cell>> allCells = new ArrayList<>();
            int maxRows = 0;
            for (Cell src : cells) {
                List<Cell> dst = src.split();
                allCells.add(dst);
                if (dst.size() > maxRows)
                    maxRows = dst.size();
            }

            List<String> lines = new ArrayList<>();
            for (int ci = 0; ci < maxRows; ci++) {

                String text = "";

                for (int i = 0; i < allCells.size(); i++) {

                    int indent = (i != 0) ? 1 : 0;

                    List<Cell> column = allCells.get(i);
                    // Null once this column has run out of pieces for line ci.
                    Cell cell = ci < column.size() ? column.get(ci) : null;
                    if (indent != 0)
                        text += " ";

                    if (cell != null) {
                        String cellText;
                        if (!TextUtils.isEmpty(cell.text))
                            cellText = cell.text;
                        else
                            cellText = TextPadding.padLeft("", cell.width);

                        // Because && binds tighter than ||, TrimEnd always trims. Overlap trims
                        // only when this is not the last cell and the next original, unsplit cell
                        // has text.
                        boolean trim =
                                cell.overflow == Overflow.TrimEnd ||
                                        cell.overflow == Overflow.Overlap &&
                                                cell.index < cells.size() - 1 &&
                                                !TextUtils.isEmpty(cells.get(cell.index + 1).text);
                        if (trim) {
                            // With width 10 and indent 1, every alignment keeps the first 9
                            // characters.
                            cellText = cellText.substring(0, cell.width - indent);
                        }

                        text += cellText;
                    }

                    // always pad right to make sure last column is occupies remaining space
                    text = TextPadding.padRight(text, getTailWidth(i));
                }

                lines.add(text);
            }

            return lines;
        }

        /**
         * Sums the widths of columns 0 to i. With widths 10 and 8, a line is padded to 18 after
         * column 1, which is 10 characters, one space and 7. padRight never shortens a longer
         * line.
         */
        private int getTailWidth(int i) {
            int width = 0;
            for (int j = 0; j <= i; j++)
                width += cells.get(j).width;
            return width;
        }

        /**
         * alignments and overflows are read by position, so each needs at least as many entries as
         * texts.
         */
        public static Row create(
                TableLayout layout,
                String[] texts,
                Alignment[] alignments,
                Overflow[] overflows) {
            Row row = new Row(layout);

            int index = 0;
            for (String text : texts) {
                row.addCell(text, alignments[index], overflows[index++]);
            }
            return row;
        }
    }

    private final TableSpec spec;
    private final List<Row> rows;

    public TableLayout(TableSpec spec) {
        this.spec = spec;
        rows = new ArrayList<>();
    }

    public int getColumnCount() {
        return spec.columnCount;
    }

    public int[] getColumnWidths() {
        return spec.columnWidths;
    }

    public TableLayout addRow(Row row) {
        rows.add(row);
        return this;
    }

    public TableLayout addRows(List<Row> src) {
        rows.addAll(src);
        return this;
    }

    public List<String> render() {
        List<String> renderedLines = new ArrayList<>();
        for (Row row : rows) {
            // Rows are rendered in the order they were added, and their lines are concatenated.
            renderedLines.addAll(row.toLines());
        }
        return renderedLines;
    }

    /**
     * Only the rows are removed; the spec stays, so the layout can be filled again.
     */
    public void clear() {
        rows.clear();
    }
}
