/*
 * Static UI and resource toolkit for a MIDP game: bitmap-font text drawing from glyph tables, a
 * word-wrapped scrolling text viewer, a nested vertical menu, a multi-tap text editor, resource
 * loading with byte decoding, and a byte stack saved as a single RecordStore record. initUniver
 * must run first; it keeps the Game object and the screen size and loads the fonts. Each widget
 * has a create method, a blocking run loop that reads the key state written by its key handlers
 * and calls game.screen on each pass, a paint method that draws from the same static fields, and a
 * dispose method. All widgets share the key handshake fields, fType and the spacings fsx and fsy.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Univer {
    /**
     * Anchor constants are sums of the MIDP Graphics anchor bits (HCENTER 1, VCENTER 2, LEFT 4,
     * RIGHT 8, TOP 16, BOTTOM 32). For example, 33 is HCENTER|BOTTOM and 20 is LEFT|TOP, so these
     * can be passed wherever Graphics anchors are expected.
     */
    static final int POS_HCENTER_BOTTOM = 33;
    static final int POS_HCENTER_TOP = 17;
    static final int POS_HCENTER_VCENTER = 3;
    static final int POS_LEFT_BOTTOM = 36;
    static final int POS_LEFT_TOP = 20;
    static final int POS_LEFT_VCENTER = 6;
    static final int POS_RIGHT_BOTTOM = 40;
    static final int POS_RIGHT_TOP = 24;
    static final int POS_RIGHT_VCENTER = 10;

    /**
     * Set by initUniver. Resource loading opens streams through its class, and every run loop
     * calls its screen method, so initUniver must run before anything else here.
     */
    static Game game = null;

    static int width;
    static int height;

    /**
     * Widest wrapped line width recorded by listSetLine; createList resets it to -1 before the
     * text is loaded.
     */
    static int maxW = -1;

    /**
     * Selects the font: 0 uses table fnt with image fntw, 1 uses fnt2 with image fntb. The
     * measuring and drawing methods switch it to whichever table is loaded, and the widgets set it
     * before they measure. Widths and heights therefore depend on its value at the moment of the
     * call.
     */
    public static int fType = 0;
    public static boolean font2 = false;
    /**
     * fsx is added to every glyph width as letter spacing. fsy is the vertical gap between list
     * lines; createList raises it to 7 for tall lists, and the dispose methods set it back to 3.
     */
    public static int fsx = 1;
    public static int fsy = 5;

    /**
     * Glyph tables of six rows by 101 entries, one column per glyph. createFont fills columns 0 to
     * 99, so column 100, the fallback returned by fntGetChar, stays all zero and draws nothing
     * while advancing by fsx.
     */
    private static byte[][] fnt;
    private static byte[][] fnt2;
    private static final int fntCharCount = 100;
    private static Image fntw;
    private static Image fntb;

    /**
     * Evaluated once at class load while fsx is 1, so it stays 3 even if fsx changes later. The
     * input editor uses it as padding to the left of the cursor cell.
     */
    static int io = 2 + fsx;

    /**
     * Key handshake shared by the run loops. A press stores key and clears keyP, and the loop sets
     * keyP once it has seen the key. A release then either clears key at once, if the loop already
     * saw it, or sets keyR so the loop clears it after its next pass. This way a short tap is
     * still handled exactly once.
     */
    static int key;
    static boolean keyP;
    static boolean keyR;

    /**
     * timer1 stamps the start of a frame and timer2 sleeps for whatever remains of the frame time;
     * listRun also reads timerT1 as the current time.
     */
    static long timerT1;
    static long timerT2;

    /**
     * Menu table. A menu row holds its title string index in [1] (negative for none), its item
     * count in [2], the remembered selection in [3], and the row indices of its items from [4] on.
     * Item rows are typed by [0]. Type 1 is an action with label [1], enabled when [2] is
     * non-zero. Type 2 is an option list with option count [1], current option [2], enabled flag
     * [3] and labels from [4]. Type 3 opens menu row [2], with label [1] and enabled flag [3].
     */
    static byte[][] vm;
    /**
     * Menu strings. Entries 0 and 1 are measured as soft-key labels; the rest are reached through
     * the index fields of vm.
     */
    static String[] vmStr;
    static Image vmSplash;
    static Image vmSplashStr;

    static byte vmTitleIdx;

    static int vmColBack;
    static int vmColPass;
    static int vmColAct;

    static Image vmButtonP, vmButtonA;
    static Image[] vmIm;
    /**
     * Frame counter for the two header images: values 0 to 4 show vmIm[0], 5 to 9 show vmIm[1],
     * and it then wraps to 0.
     */
    static byte vmImAn = 0;

    static int vmX;
    static int vmY;
    static int vmW;
    static int vmW2;
    /**
     * y of the active item as last painted, recorded by vmPaintItem.
     */
    static int vmYI;
    /**
     * vmYTop is the given top of the menu area; vmInitItems moves vmY down from it to centre the
     * visible items.
     */
    static int vmYTop;
    static int vmH;
    static int vmItemH;
    static int vmItemDY;
    static int vmTextX = 3;
    static int vmTextY = 4;
    static int vmTextW;
    static int vmTextH;
    /**
     * Soft-key label widths plus 6 px of padding.
     */
    static int vmWSoft1;
    static int vmWSoft2;

    /**
     * Slide animation state. vmDYI counts the frames left, vmDDY is the step per frame, vmDYC is
     * the number of frames per slide, and vmDY is the current offset, which reaches 0 together
     * with vmDYI.
     */
    static int vmActY;
    static int vmDY;
    static int vmDDY;
    static int vmDYC;
    static int vmDYI;

    /**
     * vmIndex is the current menu row of vm and vmItem the selected item in it. vmItemCount is how
     * many items fit on screen and vmFirstItem is the first one shown.
     */
    static byte vmIndex;
    static byte vmItem;
    static byte vmItemCount, vmItemCount1;
    static byte vmFirstItem;

    static boolean vmConsole;
    /**
     * Width reserved at the right edge for the button image and the coloured strip; it is 0 in
     * console mode.
     */
    static int vmOS = 0;

    /**
     * vmMoveAll makes the whole visible list slide instead of only the highlight. vmRepaintItem
     * asks for only the active item to be redrawn.
     */
    static boolean vmMoveAll, vmRepaintItem;
    static boolean vmRepaint;
    static boolean vmFirstPaint;

    /**
     * Blink counters: arrBlind runs 0 to 7 for the menu scroll arrows, and arAnim runs 0 to 12 for
     * the list's down arrow.
     */
    static int arrBlind = 0;
    static byte arAnim = 0;

    static long vmTime;

    /**
     * Save buffer used as a stack: writes append at rmsPos, and reads take bytes from the end back
     * toward 0.
     */
    static byte[] rms;
    static int rmsPos = 0;

    /**
     * List geometry: box position and size, half width, text area origin (listTX, listTY) and size
     * (listTW, listTH) with its half width, the number of body lines (listLC), and the index of
     * the last line in view (listLL).
     */
    static int listX;
    static int listY;
    static int listW;
    static int listW2;
    static int listH;
    static int listTX;
    static int listTY;
    static int listLC;
    static int listLL;
    static int listTW;
    static int listTW2;
    static int listTH;

    /**
     * Margins of the text area: left, right, top band and bottom band. lth is an extra top inset
     * that centres the lines vertically.
     */
    static int ltl;
    static int ltr;
    static int ltu;
    static int ltd;
    static int lth;

    /**
     * list holds the text characters. listP is the page (only page 0 is built), listPC the last
     * page index, listL0 the title line and listL the first body line in view.
     */
    static char list[];
    static int listP;
    static int listPC;
    static int listL;
    static int listL0;

    static int listColBack, listColFont, listColTitle;

    static Image listSplash;

    static boolean listLastLine;
    static boolean listNoTitle;
    static boolean listNoScroll;
    static boolean listAutoScroll;
    static boolean listSetDelay;
    /**
     * Four flags set by the key sequence handled in listKeyPressed.
     */
    static boolean listCheat[];

    /**
     * listTDY is the pixel offset still to animate and listDY the step added on each paint, with
     * the opposite sign. listDYC divides one line height to set how many paints a one-line scroll
     * takes.
     */
    static int listDY, listTDY, listDYC = 1;

    /**
     * listCh is the state of the key sequence; listLastPress is the time of its last accepted key.
     */
    static byte listCh;
    static long listLastPress;

    /**
     * listScrollH is the scroll thumb height; listSH is the height of the scroll track.
     */
    static int listScrollH, listSH;

    static boolean listRepaint = false;

    /**
     * cl has one row per wrapped line: [0] height, [1] first and [2] last character index in list,
     * [3] alignment, [4] pixel width, [5] image index, and [6] the line's y from the top of the
     * text. After loading, cl[0][0] is overwritten with the total text height. clp holds the first
     * and last line of each page.
     */
    static int[][] cl;
    static int[][] clp;
    static int listMaxLine = 100;
    static int listParamCount = 7;

    static int listMaxPage = 4;

    /**
     * Builds list and the cl line table, either from a resource (pack true, reading res bytes) or
     * from the string FileName itself, and wraps words at listTW. Markup: '[' left, '|' centre and
     * ']' right alignment for the lines that follow; '{' starts a new line; '}' ends the text; a
     * CR starts a new line and the character after it is skipped. It reads listNoTitle and
     * listNoScroll, so createList sets those first.
     */
    public static void loadList(String FileName, int res, boolean pack) {
        int a = 0;
        int t_a = 0;
        int otst = 0;
        int ind0 = -1;
        int ind1 = -1;

        int im = -1;

        int tw = 0;
        int th = 0;

        int line = 0;
        int pi0 = 0;
        int pi = 0;

        int lineH = 0;

        int li = -1;
        int sw = -1;

        // Wrapping measures with the fType 1 font, which is the one paintList uses for the body
        // text.
        fType = 1;

        if (pack) {
            // Only the bytes before the first '}' are kept; a resource without one is taken whole.
            byte[] lst = load_pack(FileName, 0, res);

            int t_c = 0;
            int t_d = 0;
            while (t_c < lst.length) {
                if (unsigned(lst[t_c]) == '}') {
                    break;
                }
                t_c++;
            }
            int len = t_c;

            list = new char[len + 2];

            if (listNoTitle) {
                list[0] = 13;
            }

            list[1] = 10;

            // single-byte Cyrillic codes are moved to their Unicode range
            for (t_c = 0; t_c < len; t_c++) {
                t_d = unsigned(lst[t_c]);
                // For example, byte 192 becomes char 1040.
                if (t_d >= 192 & t_d <= 255) {
                    t_d = t_d + 848;
                }

                list[t_c + 2] = (char) t_d;
            }
        } else {
            if (listNoTitle) {
                list = ("{" + FileName).toCharArray();
            } else {
                list = FileName.toCharArray();
            }
        }

        cl = new int[listMaxLine][];
        clp = new int[listMaxPage][];

        // Only page 0 is recorded; its entry is filled after the loop.
        clp[0] = new int[2];

        // Row 0 is created empty so it exists even when the text begins with a break.
        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);

        li = 0;

        // Loop state: line is the current line, tw its width so far, ind0 and ind1 its first and
        // last character, th the y where it starts, and li and sw the last break point and the
        // width before it. listSetLine runs again whenever these change, so the current row always
        // holds the latest state.
        for (a = 0; a < list.length; a++) {
            switch (list[a]) {
                case '[':
                    otst = 0;
                    break;
                case ']':
                    otst = 2;
                    break;
                case '|':
                    otst = 1;
                    break;
                case '}':
                    // '}' flushes the current line and stops the scan by moving a past the end.
                    if (tw > 0) {
                        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);
                    }

                    a = list.length;

                    break;
                case '{':
                    if (tw > 0) {
                        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);
                    }

                    // Unlike a CR, '{' always adds the finished line's height and gap to th.
                    th += lineH + fsy;

                    line++;
                    lineH = getHeight();

                    ind0 = -1;
                    ind1 = -1;

                    tw = 0;
                    im = -1;
                    li = -1;

                    listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);

                    break;
                case 13:

                    listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);
                    if (line != 0 || listNoTitle) {
                        th += lineH + fsy;
                    }

                    line++;
                    lineH = getHeight();

                    ind0 = -1;
                    ind1 = -1;

                    tw = 0;
                    im = -1;
                    li = -1;

                    listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);

                    // Skips the character after the CR, normally its LF.
                    a++;

                    break;
                case ',':
                case '.':
                case ' ':
                    // A comma, period or space marks a break point: li is that character and sw
                    // the line width before it. They then fall through and are measured like any
                    // other character.
                    li = a;
                    sw = tw;
                default:
                    t_a = charWidth(list[a]);
                    // Wrap when this character would pass listTW. For example, with listTW 50, 6
                    // px per character and "AAAA BBBBB": at the fourth B tw is 48 and 48 + 6 > 50.
                    // The space at index 4 lies after the line start, so the line ends at index 4
                    // with width 24, and scanning resumes at index 5, whose width starts the new
                    // line.
                    if (tw + t_a > listTW) {
                        // If there is no break point after the line start, the overflowing
                        // character itself begins the new line, so a long word is split.
                        if (li > ind0) {
                            a = li + 1;
                            tw = sw;
                            ind1 = a - 1;
                        }
                        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);

                        th += lineH + fsy;

                        line++;
                        lineH = getHeight();

                        ind0 = a;
                        ind1 = a;

                        tw = charWidth(list[a]);
                        im = -1;

                        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);
                    } else {
                        tw += t_a;

                        // The first character of a line becomes both its start and its first break
                        // point, with width 0, so li > ind0 only after a later break character.
                        if (ind0 < 0) {
                            ind0 = a;
                            ind1 = a;
                            li = a;
                            sw = 0;
                        } else {
                            ind1 += 1;
                        }
                    }
                    break;
            }
        }

        listSetLine(line, lineH, ind0, ind1, otst, tw, im, th);

        clp[pi][0] = pi0;
        clp[pi][1] = line;

        cl[pi0][0] = th;

        listPC = pi;
        listP = 0;
        listL0 = 0;
        listL = 1;

        // Body line count, which equals the index of the last line.
        listLC = clp[0][1] - clp[0][0];

        if (!listNoScroll) {
            // Thumb height is track squared over total height, clamped to 2..listSH. For example,
            // a track of 96 and a total of 384 give 24.
            listScrollH = listSH * listSH / cl[listL0][0];

            if (listScrollH < 2) {
                listScrollH = 2;
            } else if (listScrollH > listSH) {
                listScrollH = listSH;
            }
        }
    }

    /**
     * Stores one line's fields, creating its row on first use. Line numbers index cl, which has
     * listMaxLine rows.
     */
    private static void listSetLine(int li, int h, int i1, int i2, int a, int w, int img, int ah) {
        if (cl[li] == null) {
            cl[li] = new int[listParamCount];
        }

        cl[li][0] = h;
        cl[li][1] = i1;
        cl[li][2] = i2;
        cl[li][3] = a;
        cl[li][4] = w;
        cl[li][5] = img;
        cl[li][6] = ah;

        if (w > maxW) {
            maxW = w;
        }
    }

    /**
     * Sets up the text viewer: stores the box and colours, sizes the margins, computes the text
     * area with listRestore, and then wraps the text with loadList. That order matters, since
     * loadList wraps at listTW and reads listNoTitle and listNoScroll.
     */
    public static void createList(String FileName, int res, int x, int y, int width, int height, boolean pack, boolean noScroll, boolean noTitle, Image splash, int colFont, int colBack, int colTitle) {
        // The title band metrics below use the fType 0 font; loadList then switches to fType 1 for
        // the body.
        fType = 0;

        maxW = -1;

        listSplash = splash;

        listX = x;
        listY = y;
        listW = width;

        ltl = 10;
        ltr = 10;

        if (noTitle) {
            ltu = 0;
            ltd = 0;
        } else {
            // Boxes taller than 200 px with a font over 6 px high get a wider line gap and a top
            // inset. The new fsy stays in effect until a dispose method resets it.
            if (height > 200) {
                if (getHeight() > 6) {
                    fsy = 7;
                    lth = 4;
                }
            }

            ltu = getHeight() + 1 + fsy;
            ltd = getHeight() + 1 + fsy;
        }

        // Narrow boxes get smaller side margins.
        if (width < 127) {
            ltl = 5;
            ltr = 8;
        }

        listH = height;

        listRestore(width, height);

        listColBack = colBack;
        listColFont = colFont;
        listColTitle = colTitle;

        listRepaint = false;

        listLastLine = false;

        listNoScroll = noScroll;
        listNoTitle = noTitle;

        loadList(FileName, res, pack);

        listCheat = new boolean[]{false, false, false, false};

        int ll = listTH / (getHeight() + fsy);
        int dy = listTH - ll * getHeight() - (ll - 1) * fsy;

        if (dy > getHeight() + 1) {
            ll++;
        }

        listLL = clp[listP][1];


        if (listDY == 0) {
            listDY = 1;
        }

        // lth takes at least half the space left below the last full line. For example, listTH 100
        // with height 8 and fsy 5 gives 100 % 13 = 9, plus 5 = 14, so lth is at least 7.
        dy = listTH % (fsy + getHeight()) + fsy;
        if (lth < (dy >> 1)) {
            lth = (dy >> 1);
        }

        // Without a title, the box height shrinks to fit its lines exactly.
        if (listNoTitle) {
            listH = listLC * (fsy + getHeight()) + fsy + 2 * lth + 2;
        }
    }

    /**
     * Recomputes the text area from the box size and margins and cancels any scroll animation.
     * listDY stays 0 until a list has been loaded; after that it is set to 1, so the animation
     * step is never 0.
     */
    public static void listRestore(int width, int height) {
        listW = width;
        listH = height;

        listW2 = listW >> 1;

        listTX = listX + ltl;
        // The text starts fsy below the top band.
        listTY = listY + ltu + fsy;

        listTW = listW - ltl - ltr;
        listTH = listH - ltu - ltd;

        listTW2 = listTW >> 1;

        listDY = 0;
        listTDY = 0;

        // The scroll track is 4 px shorter than the text area.
        listSH = listTH - 4;

        if (clp != null) {
            listLL = clp[listP][1];

            listTDY = 0;

            if (listDY == 0) {
                listDY = 1;
            }
        }
    }

    /**
     * Drops the list data. listPC -1 marks that no list is loaded, and fsy returns to 3.
     */
    public static void disposeList() {
        list = null;

        cl = null;
        clp = null;

        listCheat = null;

        listSplash = null;

        listPC = -1;

        fsy = 3;
    }

    /**
     * Only strText, xl, yl and w are used, and w is passed to drawString as the anchor.
     */
    public static void paintString(String strText, int xl, int yl, int w, Graphics g, int co, int si, int zx, int zx1, int zy, int zy1) {
        drawString(g, strText, xl, yl, w);
    }

    /**
     * Stamped by paintList on every paint that is not in the middle of an animation; listRun
     * compares its frame start against it before accepting another scroll key.
     */
    static long listDelay;
    /**
     * Draws one frame of the viewer, first advancing the scroll animation by one step. Body lines
     * from listL to listLL are drawn downward from listTY + listTDY while they fit. The first line
     * that does not fit stops the loop and sets listLL and listLastLine.
     */
    public static void paintList(Graphics g) {
        fType = 0;

        // For example, listTDY 13 with listDY -4 goes 13, 9, 5, 1. Since 1 ≤ 4, the third paint
        // snaps it to 0 and clears listRepaint.
        if (listTDY == 0) {
            listRepaint = false;
        } else {
            listTDY += listDY;
            if (abs(listTDY) <= abs(listDY)) {
                listTDY = 0;
                listRepaint = false;
            }
        }

        g.setClip(listX - 1, listY - 1, listW + 2, listH + 2);

        g.setColor(listColBack);
        g.fillRect(listX, listY, listW, listH);

        int lxlw = listX + listW;
        int lylh = listY + listH;

        int lyltu = listY + ltu + 3;
        int lylhltd = lylh - ltd;
        
        if (listSplash != null) {
            g.drawImage(listSplash, listX + listW2, listY + (listH >> 1), POS_HCENTER_VCENTER);
        }

        if (!listNoTitle) {
            g.setColor(0xBC2C27);
            // Title band across the top, with the title line (listL0) drawn bottom-centred on it.
            g.fillRect(listX - 1, lyltu - getHeight() - 3,
                    listW + 2, getHeight() + 6);
            drawChars(g, list, cl[listL0][1], cl[listL0][2],
                    listX + listW2, lyltu, POS_HCENTER_BOTTOM);
        } else {
            g.setColor(listColTitle);
            g.fillRect(listX, listY + 5, listW, listH);
        }

        fType = 1;

        g.setClip(listTX, listTY, listTW, listTH);

        int a = 0;

        int anchor = 0;

        int siX = 0;
        int siY = 0;

        a = 0;

        // lth centres the lines; 4 px are added as a further top inset.
        int ly = listTY + listTDY + lth + 4;

        int i = listL;
        int i2 = listLL;
        int ly2 = listTY + listTH - lth;

        // While the content scrolls up it is shifted down by listTDY. So the line above listL is
        // also drawn, placed one line higher, one more line is allowed below, and the bottom limit
        // moves down by the same offset.
        if (listTDY > 0) {
            i--;

            if (listLL < clp[listP][1]) {
                i2++;
            }

            ly -= cl[i][0] + fsy;
            ly2 += listTDY;
        } else {
            // During auto-scroll, the line at listLL gets room to slide in from below.
            if (listTDY < 0 && listAutoScroll) {
                ly2 += cl[i2][0];
            }
        }

        for (; i <= i2; i++) {
            // Lines with no characters still take up their height.
            if (ly + cl[i][0] <= ly2) {
                if (cl[i][1] >= 0 & cl[i][2] >= 0) {
                    siX = listTX;
                    siY = ly;

                    anchor = Graphics.LEFT;

                    // 0 is left, 1 centred and 2 right, as set by the markup in loadList.
                    switch (cl[i][3]) {
                        case 1:
                            siX += listTW2;
                            anchor = Graphics.HCENTER;
                            break;
                        case 2:
                            siX += listTW - 1;
                            anchor = Graphics.RIGHT;
                            break;
                    }

                    drawChars(g, list, cl[i][1], cl[i][2], siX, siY,
                            Graphics.TOP | anchor);
                }

                ly += cl[i][0] + fsy;
            } else {
                break;
            }
        }

        // If i passed the last line, the whole remainder is shown; otherwise listLL points at the
        // first line that did not fit.
        if (i > clp[listP][1]) {
            listLastLine = true;
            listLL = i - 1;
        } else {
            listLastLine = false;
            listLL = i;
        }

        if (!listNoScroll) {


            int sx = lxlw - 8;
            int sy = lyltu - 11;

            int syth = sy + listTH;

            g.setClip(listX, listY, listW, listH);

            g.setColor(listColFont);

            int sli = listSH;

            g.setClip(sx, listTY + 2, 5, sli);
            // The thumb offset scales the y of the first line in view over the scrollable height:
            // (track − thumb) × cl[listL][6] / (total − listTH + line height). It is then clamped
            // so the thumb stays inside the track.
            a = (sli - listScrollH) * cl[listL][6] / (cl[listL0][0] - listTH + getHeight());

            if (a + listScrollH > sli) {
                a = (sli - listScrollH);
            }

            g.setColor(0);
            g.fillRect(sx + 1, listTY + 1, 3, listTH - 2);
            g.setColor(0xD64584);
            g.drawRect(sx + 1, listTY + 1, 2, listTH - 3);

            g.setColor(0);
            g.drawRect(sx, listTY + a + 2, 4, listScrollH - 1);
            g.setColor(0xD64584);
            g.fillRect(sx + 1, listTY + a + 3, 3, listScrollH - 2);


        }

        fType = 1;
        g.setClip(0, 0, width, height);

        g.setColor(0xFF0000);

        // String 13 of Game.sp, next to a blinking arrow, drawn at the lower left of the box.
        String cont = Game.sp[13];

        int ax = 6;
        int ay = listY + listH - 3;

        drawDownArrow(g, ax, ay - 3);

        drawString(g, cont, ax + 8, ay, Graphics.LEFT | Graphics.BOTTOM);

        if (!listRepaint) {
            listDelay = System.currentTimeMillis();
        }
    }

    /**
     * Blocking loop that shows the list until it is closed. With autoScroll, keys are ignored and
     * the text rolls up one line per animation until listL meets listLL as paintList updates it.
     * Otherwise key 2 or UP and key 8 or DOWN (codes 50, 56) scroll by one line, and FIRE, either
     * soft key or 5 (53) close the list.
     */
    public static void listRun(boolean autoScroll) {
        boolean listCycle = true;

        listAutoScroll = autoScroll;

        int ms = 10;

        long a = 0;

        listLL = clp[listP][1];

        key = 0;
        listTDY = 0;

        // One line height split into listDYC steps, at least 1. For example, height 8 plus fsy 5
        // with listDYC 1 gives 13 px per paint.
        listDY = (getHeight() + fsy) / listDYC;

        if (listDY == 0) {
            listDY = 1;
        }

        if (autoScroll) {
            listRepaint = true;
            listL = listL0 + 1;
            listLL = listL0 + 1;

            listDY = -listDY;
            // The text starts pushed down to the bottom of the area so that it scrolls in.
            listTDY = listTH - lth - listDY;

            // Frame time is 500 / listDYC ms in auto mode and 30 ms otherwise.
            a = 500 / listDYC;
        } else {
            a = 30;
        }

        game.screen(0);

        while (listCycle) {
            timer1();

            if (!autoScroll) {
                // Scroll keys are accepted only when no animation is running and more than ms (10)
                // ms have passed since paintList last stamped listDelay.
                boolean t = !listRepaint && timerT1 - listDelay > ms;
                
                switch (key) {
                    case Game.SOFT_KEY2:
                    case Game.SOFT_KEY1:
                    case Game.FIRE:
                    case 53:
                        key = 0;
                        listCycle = false;
                        break;
                    case Game.DOWN:
                    case 56:
                        if (!listLastLine && t) {
                            // listL may not go past listL0 + listLC, the last line.
                            if (listL - listL0 < listLC && t) {
                                listL++;
                                listRepaint = true;
                                // The new line slides up: the content starts one line lower and
                                // moves back.
                                listTDY = getHeight() + fsy;
                                listDY = -abs(listDY);
                            }
                        }
                        break;
                    case Game.UP:
                    case 50:
                        // Scrolling cannot go above the first body line.
                        if (listL > listL0 + 1 && t) {
                            listL--;
                            listRepaint = true;
                            listTDY = -(getHeight() + fsy);
                            listDY = abs(listDY);
                        }
                        break;
                }

                keyP = true;
                if (keyR) {
                    key = 0;
                    keyR = false;
                }
            }

            game.screen(0);

            if (autoScroll) {
                // When one line has finished sliding the next one starts; reaching listLL ends the
                // loop.
                if (!listRepaint) {
                    listL++;
                    listRepaint = true;
                    listTDY = getHeight() + fsy;

                    if (listL == listLL) {
                        listCycle = false;
                    }
                }
            }

            timer2(a);
        }
    }

    /**
     * Stores the key for listRun unless auto-scroll is on. Each key that advances the sequence is
     * removed from key so listRun ignores it, but the closing 5 is not removed, so it also closes
     * the list. A matching flag is set to true, never cleared. A wrong key after '#' restarts the
     * sequence, and a pause longer than 2 s also resets it.
     */
    public static void listKeyPressed(int keyCode) {
        if (listAutoScroll) {
            return;
        }

        key = keyCode;
        keyP = false;

        long t = System.currentTimeMillis();
        if (t - listLastPress > 2000) {
            listCh = 0;
        }

        // '#', then 2/7/8/1, then 5 switches one of the four cheat flags
        if (listCh == 0) {
            if (keyCode == 35) {
                listLastPress = t;
                listCh = 1;
                key = 0;
            }
        } else if (listCh == 1) {
            listLastPress = t;
            switch (keyCode) {
                case 50:
                    listCh = 10;
                    key = 0;
                    break;
                case 55:
                    listCh = 11;
                    key = 0;
                    break;
                case 56:
                    listCh = 12;
                    key = 0;
                    break;
                case 49:
                    listCh = 13;
                    key = 0;
                    break;
                default:
                    listCh = 0;
            }
        } else if (listCh >= 10) {
            if (keyCode == 53) {
                listCheat[listCh - 10] = true;
                listCh = 0;
            }
        }
    }

    /**
     * Applies the key handshake on release; nothing happens in auto-scroll mode.
     */
    public static void listKeyReleased(int keyCode) {
        if (!listAutoScroll) {
            if (keyP) {
                key = 0;
            } else {
                keyR = true;
            }
        }
    }

    /**
     * Sets up a menu from the table imenu and the strings ims, starting at row 0 with its
     * remembered item. Console mode uses a full-width highlight, no right strip, single-frame
     * moves and 2 px more item spacing. vmInitItems needs the size and selection fields that are
     * set above it.
     */
    public static void createVertMenu(byte[][] imenu, String[] ims, int x, int y, int w, int h, int itemH, int itemDY,
            int iColFont, int iColPass, int iColBack, Image splash, Image splashStr, Image btnP, Image btnA,
            boolean console) {
        fType = 0;

        // If loading the two header frames throws, vmIm becomes null; paintVertMenu draws them
        // whenever vmSplash is set.
        try {
            vmImAn = 0;
            vmIm = new Image[2];
            vmIm[0] = createImage("/m0.png");
            vmIm[1] = createImage("/m1.png");
        } catch (Exception e) {
            vmIm = null;
        }

        vm = imenu;
        vmStr = ims;

        vmSplash = splash;
        vmSplashStr = splashStr;

        vmButtonP = btnP;
        vmButtonA = btnA;

        vmX = x;
        vmY = y;
        vmYTop = y;
        vmW = w;
        vmW2 = w >> 1;
        vmH = h;

        vmItemH = itemH;
        vmItemDY = itemDY + (console ? 2 : 0);

        vmTextW = vmW - 2 * vmTextX;
        vmTextH = getHeight();
        // Centres the text vertically in an item; for example, item height 20 with font height 8
        // gives 6.
        vmTextY = (itemH - vmTextH) >> 1;

        vmIndex = 0;
        vmItem = vm[vmIndex][3];

        vmConsole = console;

        if (btnA != null) {
            // The right strip is as wide as the button image, or 30 px without one.
            vmOS = btnA.getWidth();
        } else {
            vmOS = 30;
        }

        if (console) {
            vmOS = 0;
        }

        vmInitItems();

        vmRepaint = true;
        vmFirstPaint = true;

        vmColPass = iColPass;
        vmColBack = iColBack;
        vmColAct = iColFont;

        vmWSoft1 = stringWidth(vmStr[0]) + 6;
        vmWSoft2 = stringWidth(vmStr[1]) + 6;

        int dh = itemH + itemDY;

        vmActY = 0;
        // A slide takes 3 frames, or 1 in console mode, and the step is the item pitch (itemDY as
        // given) divided by that. For example, pitch 20 / 3 = 6 per frame. A pitch smaller than
        // the frame count falls back to 1 px over pitch frames.
        vmDYC = console ? 1 : 3;
        vmDYI = 0;
        vmDY = 0;
        vmMoveAll = false;

        vmDDY = dh / vmDYC;
        if (vmDDY == 0) {
            vmDDY = 1;
            vmDYC = dh;
        }
    }

    /**
     * Drops the menu references; fsy returns to 3.
     */
    public static void disposeVertMenu() {
        fsy = 3;

        vmW = 0;
        vmH = 0;

        vm = null;
        vmStr = null;

        vmIm = null;

        vmSplash = null;
        vmSplashStr = null;

        vmButtonP = null;
        vmButtonA = null;
    }

    /**
     * Fits the items of row vmIndex into vmH, less a title band of font height + 6 when the row
     * has a title, centres them, and scrolls so vmItem is visible. For example, vmH 100, no title,
     * items 16 high with gap 4: hh grows 4, 24, 44, 64, 84, and the next value, 104, is over 100.
     * So 4 items show and vmY is vmYTop + 8.
     */
    public static void vmInitItems() {
        vmTitleIdx = vm[vmIndex][1];

        vmItemCount1 = 0;
        vmFirstItem = 0;
        int hh = vmItemDY;
        int dh = vmItemH + vmItemDY;

        int temp = vm[vmIndex][2];

        int vmHH = vmTitleIdx >= 0 ? vmH - getHeight() - 6 : vmH;
        int i = 0;

        while (hh + dh <= vmHH && i < temp) {
            i++;
            hh += dh;
            vmItemCount1++;
        }

        vmItemCount = vmItemCount1;
        vmY = vmYTop + ((vmHH - hh) >> 1);
        if (vmTitleIdx >= 0) {
            vmY += getHeight() + 6;
        }

        // A remembered item below the window becomes the last visible one.
        if (vmItem >= vmItemCount) {
            vmFirstItem = (byte) (vmItem - vmItemCount + 1);
        }
    }

    static final long vmSleepTime = 100;

    /**
     * Returns field [2] of row idx0, which for menu rows is the item count.
     */
    public static byte vmListIndex(byte idx0) {
        return vm[idx0][2];
    }

    /**
     * Background colour for an item, or vmColPass when the item is disabled: type 1 with [2] equal
     * to 0, or types 2 and 3 with [3] equal to 0.
     */
    public static int vmItemColor(byte i) {
        int col = vmColBack;
        byte si = vm[vmIndex][i + 4];

        switch (vm[si][0]) {
            case 1:
                if (vm[si][2] == 0) {
                    col = vmColPass;
                }
                break;
            case 2:
            case 3:
                if (vm[si][3] == 0) {
                    col = vmColPass;
                }
                break;
        }

        return col;
    }

    /**
     * Label index of an item: its own label, or for an option list the label of its current
     * option. Other types give -1.
     */
    public static byte vmStringIndex(byte item) {
        byte si = vm[vmIndex][item + 4];
        byte idx = -1;

        switch (vm[si][0]) {
            case 1:
                idx = vm[si][1];
                break;
            case 2:
                idx = vm[si][vm[si][2] + 4];
                break;
            case 3:
                idx = vm[si][1];
                break;
        }

        return idx;
    }

    /**
     * Only items that have a label ask for a single-item repaint.
     */
    public static void vmActiveItem() {
        if (vmStringIndex(vmItem) >= 0) {
            vmRepaintItem = true;
        }
    }

    /**
     * Keys are dropped while a slide is running.
     */
    public static void vmKeyPressed(int keyCode) {
        if (vmDYI != 0) {
            return;
        }

        key = keyCode;
        keyP = false;
    }

    public static void vmKeyReleased(int keyCode) {
        if (keyP) {
            key = 0;
        } else {
            keyR = true;
        }
    }

    /**
     * Blocking menu loop. It returns the row index of an enabled type-1 item when one is chosen,
     * or -1 when back is pressed at the top menu or in console mode. Option items cycle in place
     * and type-3 items switch menus, and both keep the loop running; disabled items do nothing.
     */
    public static byte vmRun() {
        byte idx = -1;

        vmYI = 0;
        vmDYI = 1;
        vmRepaint = true;

        vmActiveItem();

        while (true) {
            timer1();
            // Keys 0 and # (48, 35) and soft key 2 go back; 5 and * (53, 42), soft key 1 and FIRE
            // select; 4, LEFT, 2 and UP move up; 6, RIGHT, 8 and DOWN move down.
            switch (key) {
                case 48:
                case 35:
                case Game.SOFT_KEY2:
                    key = 0;

                    // Inside a submenu, back stores the selection and returns to row 0 on its
                    // remembered item, redrawn in a single frame.
                    if (vmIndex != 0 && !vmConsole) {
                        vm[vmIndex][3] = vmItem;
                        vmIndex = 0;
                        vmItem = vm[vmIndex][3];

                        vmInitItems();
                        vmActiveItem();

                        vmDYI = 1;
                        vmRepaint = true;
                    } else {
                        idx = -1;
                        return idx;
                    }

                    break;
                case 53:
                case 42:
                case Game.SOFT_KEY1:
                case Game.FIRE:
                    key = 0;

                    // The selection is remembered so the menu reopens on it.
                    vm[vmIndex][3] = vmItem;

                    int si = vm[vmIndex][vmItem + 4];

                    switch (vm[si][0]) {
                        case 1:
                            if (vm[si][2] != 0) {
                                return (byte) si;
                            }
                            break;
                        case 2:
                            if (vm[si][3] == 0) {
                                break;
                            }

                            // Moves to the next option with wrap-around; for example, with 3
                            // options, option 2 goes back to 0.
                            if (vm[si][2] < vm[si][1] - 1) {
                                vm[si][2]++;
                            } else {
                                vm[si][2] = 0;
                            }

                            // these items toggle the sound
                            if (si == 10 || (si == 4 && vmConsole)) {
                                // Option 0 turns sound on and, outside console mode, restarts
                                // Game.menuTune; any other option turns sound off.
                                if (vm[si][2] == 0) {
                                    Game.sound = true;

                                    if (!vmConsole) {
                                        Game.soundm(Game.menuTune, true);
                                    }
                                } else {
                                    Game.sound = false;
                                    game.soundStop();
                                }
                            }

                            break;
                        case 3:
                            if (vm[si][3] == 0) {
                                break;
                            }

                            // Leaving a submenu forgets its selection. The target opens on its
                            // remembered item only if it is row 0 or the stored value is above 0;
                            // otherwise it opens on item 0.
                            if (vmIndex > 0) {
                                vm[vmIndex][3] = 0;
                            }

                            vmIndex = vm[si][2];

                            if (vmIndex == 0 || vm[vmIndex][3] > 0) {
                                vmItem = vm[vmIndex][3];
                            } else {
                                vm[vmIndex][3] = 0;
                                vmItem = 0;
                            }

                            vmInitItems();
                            break;
                    }

                    vmActiveItem();
                    vmDYI = 1;
                    vmRepaint = true;

                    break;
                case 52:
                case Game.LEFT:
                case 50:
                case Game.UP:
                    // Moving above the first item wraps to the last one and scrolls so it sits at
                    // the bottom of the window, without a slide.
                    vmItem--;
                    if (vmItem < 0) {
                        vmItem = (byte) (vm[vmIndex][2] - 1);
                        vmFirstItem = (byte) (vmItem - vmItemCount + 1);
                        if (vmFirstItem < 0) {
                            vmFirstItem = 0;
                        }

                        vmDYI = 1;
                        
                    } else {
                        // Otherwise a slide starts: the offset begins at one item pitch and
                        // shrinks by the negative step. If the new item is above the window, the
                        // window moves up by one and the whole list slides.
                        vmDYI = vmDYC;

                        vmDDY = -abs(vmDDY);
                        vmDY = vmItemH + vmItemDY;

                        if (vmItem < vmFirstItem) {
                            vmMoveAll = true;
                            vmFirstItem--;
                        } else {
                            vmMoveAll = false;
                        }
                    }

                    vmActiveItem();
                    vmRepaint = true;

                    key = 0;

                    break;
                case 54:
                case Game.RIGHT:
                case 56:
                case Game.DOWN:
                    // Mirror of the up case. Wrapping to the first item resets the window;
                    // otherwise the offset starts at minus one pitch, and the list slides when the
                    // item leaves the bottom of the window.
                    vmItem++;
                    if (vmItem >= vm[vmIndex][2]) {
                        vmItem = 0;
                        vmFirstItem = 0;
                        vmDYI = 1;
                       
                    } else {
                        vmDYI = vmDYC;

                        vmDDY = Math.abs(vmDDY);
                        vmDY = -(vmItemH + vmItemDY);

                        if ((vmItem - vmFirstItem) >= vmItemCount) {
                            vmMoveAll = true;
                            vmFirstItem++;
                        } else {
                            vmMoveAll = false;
                        }
                    }

                    vmActiveItem();
                    vmRepaint = true;

                    key = 0;

                    break;
            }

            // Forces a full repaint on every pass. timer2(0) does not sleep and only refreshes
            // timerT1.
            vmRepaint = true;

            game.screen(50);

            timer2(0);

        }
    }

    public static void paintWindowNotActive(Graphics g, int x, int y, int w, int h) {
    }

    /**
     * In console mode the whole item bar is filled; otherwise a 3 px underline is drawn at its
     * bottom. The button image is centred in the right strip that paintVertMenu fills, with the
     * clip opened to the full screen so the image is not cut off.
     */
    public static void paintWindowActive(Graphics g, int x, int y, int w, int h) {
        if (vmConsole) {
            g.setColor(0xBC2C27);
            g.fillRect(x, y, w, h);
        } else {
            g.setColor(0xBC2C27);
            g.fillRect(x, y + h - 2, w, 3);
        }

        if (vmButtonA != null) {
            g.setClip(0, 0, width, height);

            g.drawImage(vmButtonA, vmX + vmW - vmOS + ((vmOS - 10) >> 1), y + (h >> 1), POS_HCENTER_VCENTER);
        }
    }

    /**
     * The first black rectangle sits one pixel down and to the right. The fill covers all of it
     * except its right and bottom edges, which remain as a shadow under the pink border.
     */
    public static void paintWindow1(Graphics g, int x, int y, int w, int h, int bgColor) {
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, w - 1, h - 1);

        g.setColor(0x000000);
        g.fillRect(x, y, w, h);

        g.setColor(0xD64584);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Bevelled frame: a black outline without its corner pixels and a black dot inside each
     * corner, a lighter top-left edge and a darker bottom-right edge (both white in console mode),
     * and then the interior filled with bgColor.
     */
    public static void paintWindow(Graphics g, int x, int y, int w, int h, int bgColor) {
        int x1 = x + 1;
        int x2 = x + w - 2;
        int y1 = y + 1;
        int y2 = y + h - 2;

        g.setColor(0x000000);
        g.drawLine(x1, y, x2, y);
        g.drawLine(x1, y2 + 1, x2, y2 + 1);

        g.drawLine(x, y1, x, y2);
        g.drawLine(x2 + 1, y1, x2 + 1, y2);

        g.drawLine(x1, y1, x1, y1);
        g.drawLine(x1, y2, x1, y2);

        g.drawLine(x2, y1, x2, y1);
        g.drawLine(x2, y2, x2, y2);

        if (vmConsole) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xD64584);
        }

        g.drawLine(x + 2, y1, x2 - 1, y1);
        g.drawLine(x1, y + 2, x1, y2 - 1);

        if (vmConsole) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xA61554);
        }

        g.drawLine(x + 2, y2, x2 - 1, y2);
        g.drawLine(x2, y + 2, x2, y2 - 1);

        g.setColor(bgColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Filled triangle with a black outline. Each row is 2 px narrower and 1 px further right,
     * stepping dy per row (1 down, -1 up). For width 9 the rows are 9, 7, 5, 3 and 1 px long, and
     * the tip lands at x + 4, 4 × dy from y. After the loop, width, x and y are stepped back to
     * that tip row for the outline.
     */
    public static void fillArrow(Graphics g, int x, int y,
            int width, int dy, int color) {
        int xx = x;
        int yy = y;
        int ww = width;

        g.setColor(color);

        for (; width >= 0; width -= 2) {
            g.drawLine(x, y, x + width - 1, y);
            y += dy;
            x++;
        }

        width += 2;
        x--;
        y -= dy;

        g.setColor(0);

        g.drawLine(xx, yy, xx + ww - 1, yy);
        g.drawLine(xx, yy, x + width - 1, y);
        g.drawLine(x + width - 1, y, xx + ww - 1, yy);
    }

    /**
     * Draws the menu. When a repaint is due it redraws the background, the header animation and
     * the right strip, blinks the scroll arrows, advances the slide one step, and draws the
     * visible items, plus one extra while the whole list slides. Without a pending repaint, only
     * the active item is redrawn, and only if that was asked for.
     */
    public static void paintVertMenu(Graphics g) {
        fType = 0;

        if (vm == null) {
            return;
        }

        int hh = vmItemH + vmItemDY + (vmConsole ? 3 : 0);
        int yy = height - hh;

        if (vmFirstPaint || vmRepaint) {
            g.setClip(0, 0, width, height);

            g.setColor(0);

            if (!vmConsole) {
                g.fillRect(0, 0, width, height);
            }


            if (vmSplash != null) {
                g.drawImage(vmSplash, width >> 1, height >> 1, POS_HCENTER_VCENTER);

                // The header frames are shown only together with a splash image.
                if (vmImAn < 5) {
                    g.drawImage(vmIm[0], width >> 1, 0, POS_HCENTER_TOP);
                } else
                {
                    if (vmImAn < 10) {
                        g.drawImage(vmIm[1], width >> 1, 0, POS_HCENTER_TOP);
                    }
                }

                vmImAn++;

                if (vmImAn == 10) {
                    vmImAn = 0;
                }
            }

            if (vmSplashStr != null) {
                g.drawImage(vmSplashStr, width >> 1, 2, POS_HCENTER_TOP);
            }

            if (!vmConsole) {
                g.setColor(0xBC2C27);
                g.fillRect(vmX + vmW - vmOS, 0, vmOS - 10, vmH);
            }

            vmFirstPaint = false;
        }

        if (!vmRepaint) {
            if (vmRepaintItem) {
                vmPaintItem(g, vmX, vmYI, vmW, vmItem, true);
            }

            return;
        }

        int i, w2 = vmX + vmW2;



        // The up and down arrows use opposite halves of the 0 to 7 cycle, so they blink
        // alternately.
        if (arrBlind < 7) {
            arrBlind++;
        } else {
            arrBlind = 0;
        }

        if (!vmConsole) {

            if (vmFirstItem > 0 && arrBlind > 3) {
                g.setColor(vmColAct);
                yy = vmY - 2;

                fillArrow(g, w2 - 2, yy, 9, -1, 0xDB4689);
            }

            if (vmFirstItem + vmItemCount < vm[vmIndex][2] && arrBlind < 4) {
                g.setColor(vmColAct);

                // Equals vmYTop + vmH + 1 minus the top margin vmY − vmYTop, which places the
                // arrow just below the centred block.
                yy = vmY + vmH + 1 - ((vmY - vmYTop) << 1);

                fillArrow(g, w2 - 2, yy + 1, 9, 1, 0xDB4689);
            }

        }

        // For example, moving down with pitch 20 and step 6: vmDY goes from -20 to -14, then to
        // -8, and the third paint ends the slide at 0 and clears vmRepaint.
        if (vmDYI > 0) {
            vmDYI--;
            vmDY += vmDDY;

            if (vmDYI == 0) {
                vmDY = 0;

                vmRepaint = false;
            }
        }

        if (vmConsole) {
            paintWindow(g, vmX, vmY, vmW, vmH, 0);
        }

        hh = vmItemH + vmItemDY;
        // The first item sits one gap below vmY, plus 3 px in console mode.
        yy = vmY + vmItemDY + (vmConsole ? 3 : 0);
        i = vmItemCount;
        int ii = vmFirstItem;

        if (vmTitleIdx >= 0) {
            // The title window encloses both the title and all visible items.
            paintWindow(g, vmX - 3, vmY - getHeight() - 5, vmW + 6, i * hh + getHeight() + 10, 0x61BE55);
            drawString(g, vmStr[vmTitleIdx], vmX + vmW2, vmY - getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        }

        // While the window itself slides, one more item is drawn and yy is shifted by -vmDY. When
        // moving down, drawing starts one item earlier and one pitch higher, so the item leaving
        // the top stays visible.
        if (vmDYI != 0 && vmMoveAll) {
            i++;
            yy -= vmDY;

            if (vmDDY > 0) {
                ii--;
                yy -= hh;
            }
        }

        // The clip height vmH + vmYTop − vmY keeps drawing inside the menu area that starts at
        // vmY.
        g.setClip(vmX, vmY, vmW + 1, vmH + (vmYTop - vmY));

        for (int it = 0; it < i; it++) {
            vmPaintItem(g, vmX, yy, vmW, (byte) ii, ii == vmItem);
            ii++;
            yy += hh;
        }
    }

    /**
     * Draws one item's highlight and label, and skips items without a label. The active item's y
     * is kept in vmYI for single-item repaints, and the caller's clip is restored after the label
     * has been clipped to the text box.
     */
    public static void vmPaintItem(Graphics g, int x, int y, int w,
            byte item, boolean actItem) {
        byte si = vmStringIndex(item);

        if (si < 0) {
            return;
        }

        if (actItem) {
            vmYI = y;
        }


        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int tx = x + vmTextX;
        int ty = y + vmTextY;

        if (actItem) {
            if (vmConsole) {
                paintWindowActive(g, vmX + 2, y, vmW - 4, vmItemH);
            } else {
                // The underline spans the label plus 2 px on each side. The label is
                // right-anchored at R = vmX + vmW − 15 − vmOS, and the box runs from R − width − 2
                // for width + 4 px.
                paintWindowActive(g, vmX + vmW - stringWidth(vmStr[si]) - 17 - vmOS, y, stringWidth(vmStr[si]) + 4, vmItemH);
            }
        } else if (!actItem) {
            if (!vmConsole) {
                paintWindowNotActive(g, vmX, y, vmW - 3, vmItemH);
            }
        } else if (!vmConsole) {
            paintWindow1(g, vmX, y, vmW, vmItemH,
                    actItem ? vmColAct : vmItemColor(item));
        }


        g.setClip(tx, ty, vmTextW, vmTextH);

        if (vmConsole) {
            drawString(g, vmStr[si], vmX + vmW2, ty, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawString(g, vmStr[si], vmX + vmW - 15 - vmOS, ty, Graphics.RIGHT | Graphics.TOP);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }


    /**
     * Multi-tap table indexed by digit: each row lists the characters its key cycles through and
     * ends with a space. Row 0's last entry is the blank used for empty positions.
     */
    static final char[][] inputMap = new char[][]{
        {'0', '_', ' '},
        {'.', '!', '?', '@', '1', '_', ' '},
        {'A', 'B', 'C', '2', ' '},
        {'D', 'E', 'F', '3', ' '},
        {'G', 'H', 'I', '4', ' '},
        {'J', 'K', 'L', '5', ' '},
        {'M', 'N', 'O', '6', ' '},
        {'P', 'Q', 'R', 'S', '7', ' '},
        {'T', 'U', 'V', '8', ' '},
        {'W', 'X', 'Y', 'Z', '9', ' '}
    };

    /**
     * ik holds each position's key row and ii its index into that row; inputIndex is the cursor
     * position and inputCount the field length.
     */
    static byte[] ik = null;
    static byte[] ii = null;
    static byte inputIndex = 0;
    static byte inputCount = 0;

    static int inputX = 0;
    static int inputY = 0;
    static int inputDX = 0;
    /**
     * Evaluated at class load while inputDX is still 0; createInput and disposeInput set both
     * values.
     */
    static int inputDX2 = inputDX >> 1;
    static int inputDY = 0;
    static int inputColFont = 0xFFFFFF;
    static int inputColBack = 0;

    static Image inputSplash = null;
    static String inputStrTitle = null;
    static String inputStr = null;

    static int ix;
    static int iy;
    static int iw;
    static int ih;

    /**
     * Clears the editor and recomputes the cell width as the width of 'w' plus io, rounded up to
     * an even number so inputDX2 is exactly half. For example, 6 + 3 = 9 becomes 10.
     */
    public static void disposeInput() {
        ik = null;
        ii = null;

        inputSplash = null;
        inputStr = null;
        inputStrTitle = null;

        inputIndex = 0;
        inputCount = 0;

        inputX = 0;
        inputY = 0;
        inputDX = charWidth('w') + io;
        if (inputDX % 2 == 1) {
            inputDX++;
        }

        inputDX2 = inputDX >> 1;
        inputDY = 0;
        inputColFont = 0xFFFFFF;
        inputColBack = 0;
    }

    /**
     * Stores the box, colours, splash and strings, and sets the cell width the same way
     * disposeInput does; inputRun places the characters.
     */
    public static void createInput(int x, int y, int w, int h, int colFont, int colBack, Image splash, String strTitle, String str) {
        fType = 0;

        inputColFont = colFont;
        inputColBack = colBack;

        inputSplash = splash;
        inputStrTitle = strTitle;
        inputStr = str;

        ix = x;
        iy = y;
        iw = w;
        ih = h;

        inputDX = charWidth('w') + io;
        if (inputDX % 2 == 1) {
            inputDX++;
        }

        inputDY = 0;

        inputDX2 = inputDX >> 1;

    }

    public static void inputKeyPressed(int keyCode) {
        key = keyCode;
        keyP = false;
    }

    public static void inputKeyReleased(int keyCode) {
        if (keyP) {
            key = 0;
        } else {
            keyR = true;
        }
    }

    /**
     * Scratch key row used by UP and DOWN.
     */
    static byte kt = 0;

    /**
     * inputT1 is the time of the last key press, or -1 when no automatic advance is pending.
     */
    static long inputT1 = 0;
    static long inputT2 = 0;

    /**
     * Blocking editor for a field of count characters centred on x. It starts from init,
     * upper-cased, with each character mapped to its first match in inputMap and unknown ones left
     * blank. It returns the count characters on * (42), soft key 1 or FIRE, or null on # (35) or
     * soft key 2; both exits call disposeInput.
     */
    public static String inputRun(String init, int x, int y, int count, boolean noClear) {
        fType = 0;

        char[] out = null;

        // Cells are inputDX wide. For example, count 6, inputDX 10 and x 88 give 88 − 30 + 5 = 63,
        // so the cells start at 63 to 113 and centre on 88.
        inputX = x - (count >> 1) * inputDX + (inputDX >> 1);
        inputY = y;

        inputT1 = -1;

        int i = 0;

        ik = new byte[count];
        ii = new byte[count];

        out = new char[count];

        inputCount = (byte) count;

        if (init == null) {
            for (i = 0; i < count; i++) {
                ik[i] = 0;
                ii[i] = (byte) (inputMap[0].length - 1);
            }
        } else {
            init = init.toUpperCase();

            for (i = 0; i < count; i++) {
                ik[i] = 0;
                ii[i] = (byte) (inputMap[0].length - 1);

                if (i < init.length()) {
                    char ch = init.charAt(i);
                    boolean ret = false;
                    for (byte j = 0; j <= 9; j++) {
                        for (byte a = 0; a < inputMap[j].length; a++) {
                            if (inputMap[j][a] == ch) {
                                ik[i] = j;
                                ii[i] = a;
                                ret = true;
                                break;
                            }
                        }

                        if (ret) {
                            break;
                        }
                    }
                }
            }
        }

        byte k = -1;

        while (true) {
            fType = 0;

            // Checked before the switch, so confirming keeps the character under the cursor as it
            // is.
            if (key == 42 || key == Game.SOFT_KEY1 || key == Game.FIRE) {
                key = 0;
                break;
            }

            k = -1;
            switch (key) {
                // LEFT and RIGHT wrap around the field and cancel any pending automatic advance.
                case Game.LEFT:
                    if (inputIndex > 0) {
                        inputIndex--;
                    } else {
                        inputIndex = (byte) (count - 1);
                    }

                    inputT1 = -1;

                    break;
                case Game.RIGHT:
                    if (inputIndex < inputCount - 1) {
                        inputIndex++;
                    } else {
                        inputIndex = 0;
                    }

                    inputT1 = -1;

                    break;
                case 48:
                    k = 0;
                    break;
                case 49:
                    k = 1;
                    break;
                case 50:
                    k = 2;
                    break;
                case 51:
                    k = 3;
                    break;
                case 52:
                    k = 4;
                    break;
                case 53:
                    k = 5;
                    break;
                case 54:
                    k = 6;
                    break;
                case 55:
                    k = 7;
                    break;
                case 56:
                    k = 8;
                    break;
                case 57:
                    k = 9;
                    break;
                // UP steps to the next character in the current row and then on to the first entry
                // of the next row, with 9 wrapping to 0. DOWN steps the other way, from a row's
                // first entry to the last entry of the previous row.
                case Game.UP:
                    kt = ik[inputIndex];
                    if (ii[inputIndex] < inputMap[kt].length - 1) {
                        ii[inputIndex]++;
                    } else {
                        if (kt < 9) {
                            kt++;
                        } else {
                            kt = 0;
                        }

                        ii[inputIndex] = 0;
                        ik[inputIndex] = kt;
                    }

                    break;
                case Game.DOWN:
                    kt = ik[inputIndex];
                    if (ii[inputIndex] > 0) {
                        ii[inputIndex]--;
                    } else {
                        if (kt > 0) {
                            kt--;
                        } else {
                            kt = 9;
                        }

                        ii[inputIndex] = (byte) (inputMap[kt].length - 1);
                        ik[inputIndex] = kt;
                    }

                    break;
                case 35:
                case Game.SOFT_KEY2:
                    key = 0;
                    disposeInput();
                    return null;
            }

            // Any positive key code restarts the 500 ms timer.
            if (key > 0) {
                inputT1 = System.currentTimeMillis();
            }

            // after a pause the cursor moves on to the next position
            if (inputT1 > 0) {
                // The cursor advances at most once per pause and never past the last cell.
                inputT2 = System.currentTimeMillis();
                if ((inputT2 - inputT1) >= 500) {
                    inputT1 = -1;
                    if (inputIndex < inputCount - 1) {
                        inputIndex++;
                    }
                }
            }

            key = 0;

            // A different digit moves the cell to that key's row, at its first entry, or with
            // noClear at its next-to-last entry (the digit itself for keys 2 to 9). The same key
            // pressed again within the pause cycles onward and wraps, so 2, 2, 2 gives A, B, C.
            // With noClear, repeats change nothing.
            if (k >= 0 && k <= 9) {
                if (ik[inputIndex] != k) {
                    ik[inputIndex] = k;

                    if (noClear) {
                        ii[inputIndex] = (byte) (inputMap[k].length - 2);
                    } else {
                        ii[inputIndex] = 0;
                    }
                } else {
                    if (!noClear) {
                        ii[inputIndex]++;
                        if (ii[inputIndex] >= inputMap[k].length) {
                            if (noClear) {
                                ii[inputIndex] = (byte) (inputMap[k].length - 2);
                            } else {
                                ii[inputIndex] = 0;
                            }
                        }
                    }
                }

                kt = k;
            }

            game.screen(0);
        }

        // Each cell becomes the character at its row and index, so blank cells give spaces.
        for (i = 0; i < count; i++) {
            out[i] = inputMap[ik[i]][ii[i]];
        }

        disposeInput();

        return new String(out);
    }

    /**
     * Draws the box, the optional splash, a title band near the top, a prompt band 20 px above the
     * field, and each character with a rectangle around the cursor cell. Nothing is drawn before
     * inputRun has allocated ik and ii.
     */
    public static void paintInput(Graphics g) {
        fType = 0;

        if (ik == null || ii == null) {
            return;
        }

        g.setColor(0);
        g.fillRect(ix, iy, iw, ih);

        if (inputSplash != null) {
            g.drawImage(inputSplash, ix + (iw >> 1), iy + (ih >> 1), Graphics.VCENTER |
                    Graphics.HCENTER);
        }

        if (inputStrTitle != null) {
            g.setColor(inputColBack);
            g.fillRect(ix, iy + 10, iw, getHeight() + 4);
            drawString(g, inputStrTitle, ix + (iw >> 1), iy + 12, Graphics.TOP | Graphics.HCENTER);
        }

        if (inputStr != null) {
            g.setColor(inputColBack);
            g.fillRect(ix, inputY - 20, iw, getHeight() + 4);
            drawString(g, inputStr, ix + (iw >> 1), inputY - 18, Graphics.TOP | Graphics.HCENTER);
        }

        int i = 0;

        int x = inputX;
        int y = inputY;

        g.setColor(inputColBack);
        g.fillRect(ix, y - 4, iw, getHeight() + 13);

        int pos = Graphics.TOP | Graphics.HCENTER;

        g.setColor(inputColFont);
        char ch = ' ';

        for (i = 0; i < inputCount; i++) {
            ch = inputMap[ik[i]][ii[i]];
            // drawChar takes y as the baseline, so getHeight() + 2 places the glyph inside the
            // band; the cursor frame starts io px left of the cell.
            drawChar(g, ch, x, y + getHeight() + 2);
            if (i == inputIndex) {
                g.drawRect(x - io, y - 3, inputDX, getHeight() + 10);
            }

            x += inputDX;
        }
    }

    /**
     * Tries the resource as an image and, if that throws, decodes it in place with dexor starting
     * at key 3 and tries again. getFileSize reads the whole stream to get the size before
     * load_pack reads it again.
     */
    public static final Image loadXORImage(String name) {
        int res = getFileSize(name);

        byte[] img_mas = load_pack(name, 0, res);

        try {
            return Image.createImage(img_mas, 0, res);
        } catch (Exception ex) {
            dexor(img_mas, (byte) 3);
            return Image.createImage(img_mas, 0, res);
        }
    }

    /**
     * XORs each byte with a key that starts at off and grows by 1 per byte, wrapping as a byte
     * (127 + 1 = -128). For example, with off 3 the first bytes are XORed with 3, 4 and 5. Running
     * it twice with the same off restores the data.
     */
    public static final void dexor(byte[] b, byte off) {
        int len = b.length;

        for (int i = 0; i < len; i++) {
            b[i] ^= off;
            off++;
        }
    }

    /**
     * Must be called first: it stores the game used for resources and repaints and the screen
     * size, then loads the fonts.
     */
    public static void initUniver(Game igame, int w, int h) {
        game = igame;

        width = w;
        height = h;

        createFont();
    }

    public static int abs(int a) {
        return a >= 0 ? a : -a;
    }

    /**
     * For example, -1 gives 255.
     */
    public static int unsigned(byte b) {
        return b & 0xFF;
    }

    public static void timer1() {
        timerT1 = System.currentTimeMillis();
    }

    /**
     * Sleeps so that at least dtime ms pass after timer1; for example, dtime 30 after 12 ms sleeps
     * 18. timerT1 then takes the time that was read before the sleep.
     */
    public static void timer2(long dtime) {
        timerT2 = System.currentTimeMillis();

        if (timerT2 - timerT1 < dtime) {
            try {
                Thread.sleep(dtime - timerT2 + timerT1);
            } catch (Exception e) {
            }
        }

        timerT1 = timerT2;
    }

    /**
     * Loads each glyph table and each font image once. A table is 600 bytes, 100 glyphs of 6 bytes
     * each, stored column-wise so that fnt[j][i] is field j of glyph i. A failure leaves that
     * table null, and a failed image also nulls its table, so a table is only kept together with
     * its image. The second block also leaves fType set to 1.
     */
    public static void createFont() {
        if (fnt == null) {
            try {
                int pos = 0;
                // If the resource is missing, load_pack returns null and the read below throws;
                // the catch handles it.
                byte[] data = load_pack("/cf.png", 0, 600);

                fnt = new byte[6][101];

                for (int i = 0; i < 100; i++) {
                    for (int j = 0; j < 6; j++) {
                        fnt[j][i] = data[pos];
                        pos++;
                    }
                }
            } catch (Exception e) {
                fnt = null;
            }
        }

        if (fnt2 == null) {
            try {
                fType = 1;

                int pos = 0;
                byte[] data = load_pack("/cf2.png", 0, 600);

                fnt2 = new byte[6][101];

                for (int i = 0; i < 100; i++) {
                    for (int j = 0; j < 6; j++) {
                        fnt2[j][i] = data[pos];
                        pos++;
                    }
                }
            } catch (Exception e) {
                fnt2 = null;
            }
        }

        if (fntw == null) {
            try {
                fntw = Image.createImage("/fw.png");
            } catch (Exception e) {
                fnt = null;
                fntw = null;
            }
        }

        if (fntb == null) {
            try {
                fntb = Image.createImage("/fw2.png");
            } catch (Exception e) {
                fnt2 = null;
                fntb = null;
            }
        }
    }

    public static void disposeFont() {
        fnt = null;
        fnt2 = null;

        fntw = null;
        fntb = null;
    }

    // maps a character to its glyph index; unknown characters give the last glyph
    private static int fntGetChar(int ch) {
        // Maps Unicode Cyrillic back to single-byte codes, folds lower case onto upper case (Latin
        // a to z, and both Cyrillic ranges onto 96 to 127), then subtracts 32. For example, 'a'
        // (97) becomes 65 and then 33, and 'я' (1103) becomes 255, then 127, then 95.
        if (ch > 848) {
            ch -= 848;
        }

        if (ch >= 97 & ch <= 122) {
            ch -= 32;
        } else if (ch >= 192 & ch <= 223) {
            ch -= 96;
        } else if (ch >= 224 & ch <= 255) {
            ch -= 128;
        }

        ch -= 32;

        return (ch >= 0 && ch <= 100) ? ch : 100;
    }

    /**
     * The line height is the height of the '?' glyph in the active table. If only one table is
     * loaded, fType is switched to it, and that change holds for later calls too.
     */
    public static int getHeight() {
        if (fnt == null) {
            fType = 1;
        }

        if (fnt2 == null) {
            fType = 0;
        }

        return fType == 0 ? fnt[3][fntGetChar('?')] : fnt2[3][fntGetChar('?')];
    }

    public static int charHeight(char ch) {
        if (fnt == null) {
            fType = 1;
        }

        if (fnt2 == null) {
            fType = 0;
        }

        return fType == 0 ? fnt[3][fntGetChar(ch)] : fnt2[3][fntGetChar(ch)];
    }

    public static int charWidth(char ch) {
        if (fnt == null) {
            fType = 1;
        }

        if (fnt2 == null) {
            fType = 0;
        }

        // The advance is the glyph width plus fsx.
        return fType == 0 ? fsx + fnt[2][fntGetChar(ch)] : fsx + fnt2[2][fntGetChar(ch)];
    }

    /**
     * Sum of the advances minus one fsx, since no gap follows the last character. null gives 0,
     * and "" gives -fsx.
     */
    public static int stringWidth(String str) {
        if (str == null) {
            return 0;
        }

        int w = 0;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            w += charWidth(str.charAt(i));
        }

        return w - fsx;
    }

    /**
     * Draws one glyph with y as its baseline. The clip is set to the glyph's cell (x shifted by
     * [4], height [3] ending [5] px above y), and the whole font image is drawn shifted so the
     * glyph's sheet position ([0], [1], read unsigned) falls into that cell. The caller's clip is
     * restored, and the return value is the advance.
     */
    public static int drawChar(Graphics g, char ch, int x, int y) {
        if (fnt == null) {
            fType = 1;
        }

        if (fnt2 == null) {
            fType = 0;
        }

        int nim = fntGetChar(ch);

        byte ht = fnt[3][nim];
        if (fType == 1) {
            ht = fnt2[3][nim];
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // rows: 0,1 - glyph position in the font image, 2,3 - size, 4,5 - offset
        if (fType == 0) {
            g.setClip(x + fnt[4][nim], y - fnt[5][nim] - ht, fnt[2][nim], fnt[3][nim]);
        } else {
            g.setClip(x + fnt2[4][nim], y - fnt2[5][nim] - ht, fnt2[2][nim], fnt2[3][nim]);
        }

        if (fType == 0) {
            g.drawImage(fntw, x - unsigned(fnt[0][nim]) + fnt[4][nim], y - unsigned(fnt[1][nim]) - fnt[5][nim] - ht, POS_LEFT_TOP);
        } else {
            g.drawImage(fntb, x - unsigned(fnt2[0][nim]) + fnt2[4][nim], y - unsigned(fnt2[1][nim]) - fnt2[5][nim] - ht, POS_LEFT_TOP);
        }

        g.setClip(clipX, clipY, clipW, clipH);

        return fType == 0 ? fsx + fnt[2][nim] : fsx + fnt2[2][nim];
    }

    /**
     * Draws b[first..last] with a Graphics anchor. TOP puts the baseline one font height below yy,
     * BOTTOM puts it at yy, and VCENTER half a height below yy. HCENTER centres the summed
     * advances on xx, and RIGHT draws backwards from last so that its advance ends at xx.
     */
    public static void drawChars(Graphics g, char[] b, int first, int last, int xx, int yy, int anc) {
        int y = yy + getHeight();
        int x = xx;

        if ((anc & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y = yy;
        } else if ((anc & Graphics.VCENTER) == Graphics.VCENTER) {
            y = yy + (getHeight() >> 1);
        }

        if ((anc & Graphics.HCENTER) == Graphics.HCENTER) {
            int w = 0;

            for (int i = first; i <= last; i++) {
                w += charWidth(b[i]);
            }

            x = xx - (w >> 1);
        }

        if ((anc & Graphics.RIGHT) == Graphics.RIGHT) {
            x = xx - charWidth(b[last]);

            for (int i = last; i > first; i--) {
                drawChar(g, b[i], x, y);
                x -= charWidth(b[i - 1]);
            }

            drawChar(g, b[first], x, y);
            return;
        }

        for (int i = first; i <= last; i++) {
            x += drawChar(g, b[i], x, y);
        }
    }

    /**
     * Uses the same anchors as drawChars for a whole string, which must not be null. With RIGHT,
     * the last glyph itself, without its trailing fsx, ends at xx.
     */
    public static void drawString(Graphics g, String txt, int xx, int yy, int anc) {
        int len = txt.length();
        int y = yy + getHeight();
        int x = xx;

        if ((anc & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y = yy;
        } else if ((anc & Graphics.VCENTER) == Graphics.VCENTER) {
            y = yy + (getHeight() >> 1);
        }

        if ((anc & Graphics.HCENTER) == Graphics.HCENTER) {
            x = xx - (stringWidth(txt) >> 1);
        }

        if ((anc & Graphics.RIGHT) == Graphics.RIGHT) {
            x = xx - charWidth(txt.charAt(len - 1)) + fsx;

            for (int i = len - 1; i > 0; i--) {
                drawChar(g, txt.charAt(i), x, y);
                x -= charWidth(txt.charAt(i - 1));
            }

            drawChar(g, txt.charAt(0), x, y);
            return;
        }

        for (int i = 0; i < len; i++) {
            x += drawChar(g, txt.charAt(i), x, y);
        }
    }

    /**
     * The counter cycles 0 to 12 and the arrow shows on counts 0 to 5. The arrow is 9 px wide with
     * its tip at ay + 2.
     */
    public static void drawDownArrow(Graphics g, int ax, int ay) {
        arAnim++;
        if (arAnim > 12) {
            arAnim = 0;
        }

        // blinking: the arrow is shown for half of the cycle
        if (arAnim >= 6) {
            return;
        }

        g.drawLine(ax - 4, ay - 2, ax + 4, ay - 2);
        g.drawLine(ax - 3, ay - 1, ax + 3, ay - 1);
        g.drawLine(ax - 2, ay, ax + 2, ay);
        g.drawLine(ax - 1, ay + 1, ax + 1, ay + 1);
        g.drawLine(ax, ay + 2, ax, ay + 2);
    }

    /**
     * Linear blend of the RGB arrays s to e at step pos of count. Positions above count mirror
     * back (count 10, pos 13 gives 7), so pos 0 to twice count goes there and back. Each channel
     * is clamped to 0–255, and count must not be 0.
     */
    public static int[] getColor(int[] s, int[] e, int count, int pos) {
        if (pos > count) {
            pos = 2 * count - pos;
        }

        int[] res = new int[3];

        for (int i = 0; i < 3; i++) {
            res[i] = s[i] + (e[i] - s[i]) * pos / count;

            if (res[i] < 0) {
                res[i] = 0;
            }

            if (res[i] > 255) {
                res[i] = 255;
            }
        }

        return res;
    }

    /**
     * Loads an image whose first 16 bytes may be encoded. If the stream ends within 16 bytes,
     * already starts with the PNG signature, or bytes 12 to 15 are not the IHDR chunk type, the
     * image is loaded again plainly by name. Otherwise bytes 8 to 11 hold the total file length,
     * the rest of the stream is read into a buffer of that length, and the header is rebuilt. A
     * missing resource gives null.
     */
    static final Image createImage(String name) throws Exception {
        InputStream is = game.getClass().getResourceAsStream(name);
        InputStream stream = is;

        if (is == null) {
            return null;
        }

        // When a particular vendor UI class can be loaded, the stream is read through a
        // DataInputStream.
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            stream = new DataInputStream(is);
        } catch (Exception e) {
        }

        byte[] head = new byte[16];
        int data;

        for (int i = 0; i < 16; i++) {
            data = stream.read();
            if (data == -1) {
                stream.close();
                return Image.createImage(name);
            }

            head[i] = (byte) data;
        }

        if (head[0] == -119 && head[1] == 80 && head[2] == 78 && head[3] == 71 && head[4] == 13
                && head[5] == 10 && head[6] == 26 && head[7] == 10 || head[12] != 73 || head[13] != 72
                || head[14] != 68 || head[15] != 82) {
            stream.close();
            return Image.createImage(name);
        }

        // Read big-endian; for example, bytes 0, 0, 4, 0 give 1024. A stream longer than this
        // length throws an exception out of the method.
        int length = (unsigned(head[8]) << 24) + (unsigned(head[9]) << 16) + (unsigned(head[10]) << 8) + unsigned(head[11]);

        byte[] res = new byte[length];
        System.arraycopy(head, 0, res, 0, 16);

        int i = 16;
        while (true) {
            data = stream.read();

            if (data < 0) {
                // the signature bytes hold the encoded IHDR size fields; restore both
                byte xorByte = res[0];
                byte xorType = res[1];

                res[18] = (byte) (res[2] ^ xorByte);
                // The key starts at res[0] and grows by res[1] for each byte. For example, 5 and 3
                // give keys 5, 8, 11, 14, 17 and 20 for bytes 18, 19, 22, 23, 24 and 25.
                xorByte += xorType;
                res[19] = (byte) (res[3] ^ xorByte);
                xorByte += xorType;
                res[22] = (byte) (res[4] ^ xorByte);
                xorByte += xorType;
                res[23] = (byte) (res[5] ^ xorByte);
                xorByte += xorType;
                res[24] = (byte) (res[6] ^ xorByte);
                xorByte += xorType;
                res[25] = (byte) (res[7] ^ xorByte);

                // The signature and the IHDR length 13 in bytes 8 to 11 are then written back.
                res[0] = -119;
                res[1] = 80;
                res[2] = 78;
                res[3] = 71;
                res[4] = 13;
                res[5] = 10;
                res[6] = 26;
                res[7] = 10;
                res[8] = 0;
                res[9] = 0;
                res[10] = 0;
                res[11] = 13;

                try {
                    is.close();
                } catch (Exception e) {
                }

                try {
                    stream.close();
                } catch (Exception e) {
                }

                return Image.createImage(res, 0, length);
            }

            res[i] = (byte) data;
            i++;
        }
    }

    /**
     * Counts the bytes by reading the whole stream. size starts at -1 so the final -1 read is not
     * counted; for example, 3 bytes take 4 reads and give 3. A missing resource or an error gives
     * -1.
     */
    static final int getFileSize(String name) {
        int symbol = 0;
        int size = -1;

        try {
            InputStream in = game.getClass().getResourceAsStream(name);

            if (in == null) {
                return -1;
            }

            while (symbol != -1) {
                symbol = in.read();
                size++;
            }

            in.close();

            return size;
        } catch (Exception e) {
            size = -1;
        }

        return size;
    }

    /**
     * Reads length bytes after skipping offset bytes; length ≤ 0 means the whole resource. A
     * resource shorter than length returns the full-size array with the rest left as 0. A missing
     * or empty resource gives null.
     */
    public static final byte[] load_pack(String fileName, int offset, int length) {
        byte[] res = null;

        try {
            InputStream is = game.getClass().getResourceAsStream(fileName);
            InputStream stream = is;

            if (is == null) {
                return null;
            }

            // When a particular vendor UI class can be loaded, the stream is read through a
            // DataInputStream.
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                stream = new DataInputStream(is);
            } catch (Exception e) {
            }

            if (length <= 0) {
                length = getFileSize(fileName);
            }

            if (length > 0) {
                res = new byte[length];

                for (int i = 0; i < offset; i++) {
                    stream.read();
                }

                for (int i = 0; i < length; i++) {
                    int data = stream.read();

                    if (data < 0) {
                        stream.close();
                        return res;
                    }

                    res[i] = (byte) data;
                }

                stream.close();
                return res;
            }

            stream.close();
            return null;
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Loads a text resource as chars. Size 0 gives "", and a missing resource gives null. The text
     * ends at the first 0 byte, bytes 1 to 9 become spaces, and bytes 192 to 255 are shifted into
     * the Unicode Cyrillic range, as in loadList.
     */
    public static final String load_string(String name_file) {
        int size = getFileSize(name_file);

        if (size < 0) {
            return null;
        }

        if (size == 0) {
            return "";
        }

        String result = null;

        byte[] data = load_pack(name_file, 0, size);

        // files starting with '_' carry a two-byte prefix
        int skip = 0;
        if (data[0] == 95) {
            skip = 2;
        }

        int t_c = skip;
        int t_d = 0;

        int len = data.length - skip;
        int len2 = len + skip;

        // For example, the data "_xAB" followed by a 0 byte skips 2 bytes, finds the zero at index
        // 4, and gives len 2 and the text "AB".
        for (int i = skip; i < len2; i++) {
            if (data[i] == 0) {
                len = i - skip;
                size = i;
                break;
            }
        }

        char[] ch = new char[len];

        for (int i = 0; i < len; i++) {
            // Copies the raw bytes first; the loop below patches the ones that need it.
            ch[i] = (char) data[i + skip];
        }

        for (; t_c < size; t_c++) {
            t_d = data[t_c];

            if (t_d < 0) {
                t_d = 256 + t_d;
            }

            if (t_d == 0) {
                break;
            }

            if (t_d < 10) {
                ch[t_c - skip] = ' ';
            }

            // single-byte Cyrillic codes are moved to their Unicode range
            if (t_d >= 192 & t_d <= 255) {
                t_d += 848;
                ch[t_c - skip] = (char) t_d;
            }
        }

        try {
            result = new String(ch);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Splits the text at each CR and drops the character after it, so "AB\r\nCD" gives "AB" and
     * "CD". At most 130 lines are kept: further lines throw inside the try, and the array ends
     * with the first 130.
     */
    static final String[] loadStringArr(String fileName) {
        String str = load_string(fileName);

        if (str == null) {
            return null;
        }

        int len = str.length();
        int strCount = 0;

        String[] tmp = new String[130];

        int posPrev = 0;

        // lines are separated by CR LF
        try {
            for (int i = 0; i < len; i++) {
                int posCur = str.indexOf(13, posPrev + 1);
                i = posCur;

                if (i < 0) {
                    i = len;
                    posCur = len;
                }

                tmp[strCount] = new String(str.substring(posPrev, posCur));
                strCount++;

                posPrev = posCur + 2;
            }
        } catch (Exception e) {
        }

        String[] res = new String[strCount];

        for (int i = 0; i < strCount; i++) {
            res[i] = tmp[i];
            tmp[i] = null;
        }

        return res;
    }

    protected static byte[] xor_pack(byte[] m0) {
        if (m0 == null) {
            return null;
        }

        // two bytes of length (big-endian), one byte of start key, then the data
        int len = unsigned(m0[1]) + 256 * unsigned(m0[0]);

        // For example, a header of 0, 2, 7 means two data bytes, XORed with 7 and 8.
        byte[] m = new byte[len];
        byte xor = m0[2];

        for (int i = 0; i < len; i++) {
            m[i] = (byte) (m0[i + 3] ^ xor);
            xor++;
        }

        return m;
    }

    /**
     * Fresh empty buffer of size bytes, with writes starting at 0; returns false if the allocation
     * throws.
     */
    public static boolean createRms(int size) {
        try {
            rms = null;
            rms = new byte[size];
            rmsPos = 0;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void disposeRms() {
        rms = null;
        rmsPos = 0;
    }

    /**
     * Pushes one byte; when the buffer is full it returns false and writes nothing.
     */
    public static boolean addToRms(byte var) {
        if (rms.length - rmsPos < 1) {
            return false;
        }

        rms[rmsPos] = var;
        rmsPos++;

        return true;
    }

    /**
     * Pushes all of var, or nothing when it does not fit.
     */
    public static boolean addToRms(byte[] var) {
        if (rms.length - rmsPos < var.length) {
            return false;
        }

        int newPos = rmsPos + var.length;

        for (int i = rmsPos, j = 0; i < newPos; i++, j++) {
            rms[i] = var[j];
        }

        rmsPos = newPos;

        return true;
    }

    /**
     * Each int becomes two bytes as getByteArr(int) gives them, in array order.
     */
    public static byte[] getByteArr(int[] var) {
        byte[] res = new byte[var.length * 2];

        for (int i = 0, pos = 0; i < var.length; i++, pos += 2) {
            byte[] b = getByteArr(var[i]);
            res[pos] = b[0];
            res[pos + 1] = b[1];
        }

        return res;
    }

    // 16-bit value, low byte first
    public static byte[] getByteArr(int var) {
        // For example, -1 becomes 65535 and then bytes 255, 255, while 300 becomes 44, 1. Values
        // must lie in -32768..65535; outside that range the high byte is cut to 8 bits.
        long usi = var >= 0 ? var : 65536 + var;

        int b1 = (int) (usi / 256L);
        int b0 = (int) (usi - b1 * 256);

        return new byte[]{(byte) b0, (byte) b1};
    }

    public static byte[] getByteArr(boolean var) {
        return new byte[]{var ? (byte) 1 : (byte) 0};
    }

    public static byte[] getByteArr(byte var) {
        return new byte[]{var};
    }

    // values are read back from the end of the buffer, in reverse order of adding
    public static int[] getFromRms(int flag, int size) {
        // Needs twice size bytes. The ints are popped last-first into the array from its end, so
        // it comes back in the order it was written.
        if (size * 2 > rmsPos) {
            return null;
        }

        int[] res = new int[size];

        for (int i = size - 1; i >= 0; i--) {
            res[i] = getFromRms(0);
        }

        return res;
    }

    /**
     * Pops a block of size bytes, returned in their original order.
     */
    public static byte[] getFromRms(byte flag, int size) {
        if (size > rmsPos) {
            return null;
        }

        byte[] res = new byte[size];

        rmsPos -= size;

        for (int i = 0, pos = rmsPos; i < size; i++, pos++) {
            res[i] = rms[pos];
        }

        return res;
    }

    /**
     * Pops two bytes, low byte first, as a signed 16-bit value: 44, 1 gives 300, and 255, 255
     * gives 65535 and then -1. With fewer than 2 bytes left it returns flag as the default.
     */
    public static int getFromRms(int flag) {
        if (rmsPos < 2) {
            return flag;
        }

        rmsPos -= 2;

        int res = unsigned(rms[rmsPos]) + 256 * unsigned(rms[rmsPos + 1]);
        if (res > 32767) {
            res -= 65536;
        }

        return res;
    }

    /**
     * Pops one byte, or returns flag when the buffer is empty.
     */
    public static byte getFromRms(byte flag) {
        if (rmsPos == 0) {
            return flag;
        }

        rmsPos--;

        return rms[rmsPos];
    }

    /**
     * An empty buffer reads as false.
     */
    public static boolean getFromRms(boolean flag) {
        return getFromRms((byte) 0) != 0;
    }

    /**
     * Reads the single record of an existing store into a new buffer of size bytes and puts rmsPos
     * at its end, so getFromRms returns values in reverse order of writing. A missing store or a
     * record count other than one returns false and leaves rms null; exceptions also dispose the
     * buffer.
     */
    public static boolean loadRms(String rmsName, int size) {
        boolean res = false;

        rms = null;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(rmsName, false);

            if (rs.getNumRecords() == 1) {
                createRms(size);
                // A record longer than size throws and the buffer is dropped. saveRms writes the
                // whole buffer, so loading with the same size puts rmsPos right at the end of the
                // saved data.
                rs.getRecord(1, rms, 0);
                rmsPos = rms == null ? 0 : rms.length;
                res = true;
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }

            disposeRms();
        }

        return res;
    }

    /**
     * Writes the whole buffer, not only up to rmsPos, as the store's only record. Returns false
     * when there is no buffer or when anything fails.
     */
    public static boolean saveRms(String rmsName) {
        if (rms == null) {
            return false;
        }

        boolean res = false;

        try {
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);

            // the store keeps a single record, so an old one is replaced
            if (rs.getNumRecords() == 1) {
                rs.closeRecordStore();

                // The store is deleted and opened again, so the new record is its only one.
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(rmsName);
                }

                rs = RecordStore.openRecordStore(rmsName, true);
            }

            rs.addRecord(rms, 0, rms.length);
            rs.closeRecordStore();

            res = true;
        } catch (Exception ex) {
            System.out.println(ex);
        }

        return res;
    }

}
