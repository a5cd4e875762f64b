/*
 * The constructor wraps the text once to 103 px and derives a page layout from the font's baseline
 * position. step then drives the box through game.overlay and GameState.game.keys: while open, it
 * keeps itself as the overlay and clears keys after each press it handles, so one press moves one
 * page. draw paints the panel at fixed screen coordinates whenever the box is open.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box that opens once when the player touches it, or at once when autoShow is true. It
 * shows linesPerPage lines at a time inside a 113x66 panel. Each nonzero keys bitmask advances
 * one page. Paging past the end closes the box, and an autoShow box then removes itself.
 */
public class MessageBox extends GameObject {
    private String text;
    private String[] lines;
    /**
     * Index of the first line on the current page.
     */
    private short scrollIndex = 0;
    /**
     * Once true, touching the box never opens it again.
     */
    private boolean shown = false;
    private boolean open = false;
    /**
     * Set only for autoShow boxes; they draw no sprite of their own and remove themselves on
     * close.
     */
    private boolean autoClose = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int linesPerPage;
    public int lineGap = 3;
    public int topOffset;

    public MessageBox(byte typeId, int x, int y, int textId, boolean autoShow) {
        super(typeId, 0, 5, x, y);
        if (autoShow) {
            this.autoClose = autoShow;
            this.open = true;
            this.shown = true;
        } else {
            // Boxes opened by touch show sprite frame typeId - 20.
            this.setFrame(typeId - 20);
        }
        this.text = Strings.get(textId);
        this.active = false;
        this.ready = false;
        // 103 px leaves 5 px of margin on each side of the 113 px panel, with the text starting at
        // x 10.
        this.lines = ScrollTextScreen.wrapText(this.text, 103, this.font);
        // Layout example for a baseline position of 12: linesPerPage = 63 / 15 = 4, lineGap
        // becomes 18 / 5 = 3, and topOffset = (66 - 48 - 9) / 2 = 4, so lines start at y 9, 24, 39
        // and 54.
        this.linesPerPage = (66 - this.lineGap) / (this.font.getBaselinePosition() + this.lineGap);
        this.lineGap = (66 - this.linesPerPage * this.font.getBaselinePosition()) / (this.linesPerPage + 1);
        this.topOffset = (66 - this.linesPerPage * this.font.getBaselinePosition() - (this.linesPerPage - 1) * this.lineGap) / 2;
    }

    public void step(int delta) {
        if (this.open) {
            // Reclaims the overlay each tick in case another object took it.
            if (GameObject.game.overlay != this) {
                GameObject.game.overlay = this;
            }
            if (GameState.game.keys != 0) {
                short next = (short)(this.scrollIndex + this.linesPerPage);
                if (next >= this.lines.length) {
                    GameObject.game.overlay = null;
                    this.open = false;
                    if (this.autoClose) {
                        this.remove();
                    }
                } else {
                    this.scrollIndex = next;
                }
                GameState.game.keys = 0;
            }
        } else if (!this.shown) {
            // keys is cleared on opening, so a press made before the box opened does not skip the
            // first page.
            if (GameObject.game.player.state == 0 && this.overlaps(GameObject.game.player)) {
                GameObject.game.overlay = this;
                this.shown = true;
                this.open = true;
                GameState.game.keys = 0;
            }
        }
    }

    public void draw(Graphics graphics, int drawX, int drawY) {
        if (!this.autoClose) {
            super.draw(graphics, drawX, drawY);
        }
        if (this.open) {
            // setColor uses only the low 24 bits, so -1 gives white and 0xFF000000 gives black.
            graphics.setColor(-1);
            // The panel sits at a fixed screen position; drawX and drawY are not applied to it.
            graphics.fillRect(5, 5, 113, 66);
            graphics.setColor(0xFF000000);
            graphics.drawRect(5, 5, 113, 66);
            graphics.setFont(this.font);
            int endLine = this.scrollIndex + this.linesPerPage;
            // Clamps the last, partial page.
            if (endLine >= this.lines.length) {
                endLine = this.lines.length;
            }
            int currentY = 5 + this.topOffset;
            for (int line = this.scrollIndex; line < endLine; ++line) {
                graphics.drawString(this.lines[line], 10, currentY, Graphics.TOP | Graphics.LEFT);
                currentY += this.font.getBaselinePosition() + this.lineGap;
            }
        }
    }
}
