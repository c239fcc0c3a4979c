/*
 * Renders text into a new image by copying glyphs out of one font sheet loaded from /a.png.
 * loadFont must run first: it loads the sheet, enables 26 lowercase glyphs when the sheet is wider
 * than 105 pixels, records the extra characters and sets every glyph advance to 15. The
 * two-argument form then overwrites those advances from a byte array. drawChars measures the text,
 * fills an image of that width with the color, and copies each glyph from right to left, clipped
 * to its advance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static Image fontImage;
    private static char[] charset;
    private static byte[] advances;
    private static int lowercaseGlyphs;

    public static void loadFont(String s) {
        try {
            fontImage = Image.createImage("/a.png");
            if (fontImage.getWidth() > 105) {
                lowercaseGlyphs = 26;
            }

            charset = s.toCharArray();
            // Glyph indexes are 0–9 for digits and 10–35 for uppercase, then 26 lowercase if
            // present, then one per extra character.
            advances = new byte[36 + lowercaseGlyphs + charset.length];
            for (int i = 0; i < advances.length; i++) {
                advances[i] = 15;
            }
        }
        catch (Exception exc) {
            System.out.println("Problem loading font image: a.png");
            System.out.println(exc.toString());
        }
    }

    public static void loadFont(String s,byte[] data) {
        loadFont(s);
        // Overrides advances from index 0, so data must not be longer than advances.
        System.arraycopy(data,0,advances,0,data.length);
    }

    public static Image drawString(String s,int color) {
        return drawChars(s.toCharArray(),color);
    }

    public static Image drawChar(char c,int color) {
        return drawChars(new char[]{c},color);
    }

    public static Image drawChars(char[] data,int color) {
        int imageWidth = 0;
        int i = data.length;
        // glyph order: digits, uppercase, lowercase (only in the wide font), then the extra charset
        while (--i >= 0) {
            // 62+charset.length marks an unknown character; real indexes reach at most
            // 61+charset.length, so it never collides.
            int offset = 62+charset.length;
            char c = data[i];
            if (c > 47 && c < 58) {
                offset = c-48;
            } else if (c > 64 && c < 91) {
                offset = c-55;
            } else if (c > 96 && c < 123) {
                // Without lowercase glyphs this equals 10+(c-97), so lowercase letters reuse the
                // uppercase widths and glyphs.
                offset = c-87+lowercaseGlyphs;
            } else {
                int j = charset.length;
                // Scanning downward and overwriting means the lowest matching charset index wins.
                while (--j >= 0) {
                    if (c == charset[j]) {
                        offset = 36+lowercaseGlyphs+j;
                    }
                }
            }
            // unknown characters use the width of glyph 0
            if (offset == 62+charset.length) {
                offset = 0;
            }
            imageWidth += advances[offset];
        }
        // Adds one pixel between characters, so two glyphs of width 15 give 15+15+1 = 31.
        imageWidth = imageWidth+(data.length-1);
        Image image = Image.createImage(imageWidth,14);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0,0,imageWidth,14);
        int posX = imageWidth;
        int j = data.length;
        while (--j >= 0) {
            int offset2 = 62+charset.length;
            char c=data[j];
            if (c > 47 && c < 58) {
                offset2 = 0+(c-48);
            } else if (c > 64 && c < 91) {
                offset2 = 10+(c-65);
            } else if (c > 96 && c < 123) {
                offset2 = 10+(c-97)+lowercaseGlyphs;
            } else {
                for (int k = charset.length; --k >= 0;) {
                    if (c == charset[k]) {
                        offset2 = 10+26+lowercaseGlyphs+k;
                    }
                }
            }
            if (offset2 == 62+charset.length) {
                // An unknown character leaves a blank gap the width of glyph 0, in the fill color.
                posX -= advances[0];
                posX--;
            } else { 
                int advance = advances[offset2];
                posX -= advance;
                g.setClip(posX,0,advance,14);
                // glyphs are laid out in columns of 8, each 15 wide and 14 high
                int drawX = posX-(offset2>>3)*15;
                int drawY = -(offset2%8)*14;
                g.drawImage(fontImage,drawX,drawY,20);
                posX--;
            }
        }
        return image;
    }
}
