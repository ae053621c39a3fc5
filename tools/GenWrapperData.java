import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Writes the trial wrapper's data (read by SmsWrapperCanvas) into src/main/resources.
 * Run from the repository root: java tools/GenWrapperData.java
 */
public class GenWrapperData {
    static final File OUT = new File("src/main/resources");

    /** Text i of the wrapper in English, then in Italian; empty = not used by the code. */
    static final String[] TEXTS = {
        "OK", "NEXT", "OK", "BACK", "EXIT",                          // 0-4 softkey labels
        "MENU", "BUY FULL GAME", "BUY", "PLAY DEMO", "HELP",         // 5-18 menu items, key 0-13
        "ENTER CODE", "INFO", "TERMS", "EXIT", "PLAY",
        "SEND AGAIN", "TRY AGAIN", "CHECK CODE", "BUY AGAIN",
        "INTERNATIONAL", "OTHER",                                    // 19 country, 20 carrier
        "PRICE: $",                                                  // 21 price ($ = price)
        "TERMS: PRICE $1, $2, $3",                                   // 22 terms template
        "SENDING SMS...", "SMS SENT. YOUR CODE COMES BY SMS.",       // 23 sending, 24 sent
        "SMS FAILED.", "DEMO OVER.", "ENTER CODE",                   // 25 failed, 26 demo over, 27
        "ENTER THE UNLOCK CODE:", "CODE ACCEPTED.", "WRONG CODE.",   // 28 code, 29 ok, 30 wrong
        "INFO: ENTER THE CODE YOU GOT BY SMS.",                      // 31 info page
        "DEMO: $ SECONDS OF PLAY.",                                  // 32 demo ($ = seconds)
        "HELP: BUY THE FULL GAME BY SMS, THEN ENTER THE CODE. OR PLAY THE DEMO.", // 33 help page
        "", "", "",                                                  // 34-36
        "SELECT COUNTRY", "SELECT CARRIER", "SELECT LANGUAGE", "",   // 37-40
        "ENGLISH"                                                    // 41 language name
    }, TEXTS_IT = {
        "OK", "AVANTI", "OK", "INDIETRO", "ESCI",
        "MENU", "COMPRA IL GIOCO", "ACQUISTA", "GIOCA LA DEMO", "AIUTO",
        "INSERISCI CODICE", "INFO", "CONDIZIONI", "ESCI", "GIOCA",
        "INVIA DI NUOVO", "RIPROVA", "VERIFICA CODICE", "ACQUISTA ANCORA",
        "INTERNAZIONALE", "ALTRO",
        "PREZZO: $",
        "CONDIZIONI: PREZZO $1, $2, $3",
        "INVIO SMS...", "SMS INVIATO. IL CODICE ARRIVA PER SMS.",
        "INVIO SMS NON RIUSCITO.", "DEMO FINITA.", "INSERISCI CODICE",
        "INSERISCI IL CODICE DI SBLOCCO:", "CODICE ACCETTATO.", "CODICE ERRATO.",
        "INFO: INSERISCI IL CODICE RICEVUTO PER SMS.",
        "DEMO: $ SECONDI DI GIOCO.",
        "AIUTO: COMPRA IL GIOCO COMPLETO PER SMS, POI INSERISCI IL CODICE. OPPURE GIOCA LA DEMO.",
        "", "", "",
        "SCEGLI IL PAESE", "SCEGLI L'OPERATORE", "SCEGLI LA LINGUA", "",
        "ITALIANO"
    };

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        // 12 fields, each ending in ';': id, -, country, carrier, currency, SMS|WAP, $2, $3, price,
        // SMS keyword, SMS number, [LANG]terms; line i is the i-th id of the JAD's SMS-Profiles
        String terms = "[EN]TERMS OF SALE: PLACEHOLDER.[IT]CONDIZIONI DI VENDITA: SEGNAPOSTO.;\n";
        write("profiles", ("TST1;-;Testland;TestTel;EUR(R);SMS;1;1;1;;00001;" + terms
                + "TST2;-;Testland;TestCom;EUR(R);SMS;2;2;2;;00002;" + terms
                + "TST3;-;Sampleland;SampleTel;USD(L);SMS;3;3;3;;00003;" + terms
                + "TST4;-;International;-;EUR(R);WAP;4;4;4;;;" + terms).getBytes(StandardCharsets.UTF_8));
        write("smsWrapperLanguages", "EN;IT;".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writeTexts(file, TEXTS);
        writeTexts(file, TEXTS_IT);
        write("smsWrapperTexts", file.toByteArray());
        writeFont();
        png("smsWrapperLogo.png", 96, 24, 0xFF203060);
        png("smsArrow_up.png", 11, 6, 0xFFFFFFFF);
        png("smsArrow_down.png", 11, 6, 0xFFFFFFFF);
    }

    /** Per language: u16 block size, u16 data length, UTF-8 strings, u16 0, u16 count, (count-1) u16 end offsets. */
    static void writeTexts(ByteArrayOutputStream file, String[] texts) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] ends = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            data.write(texts[i].getBytes(StandardCharsets.UTF_8));
            ends[i] = data.size();
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        u16(block, data.size());
        data.writeTo(block);
        u16(block, 0);
        u16(block, texts.length);
        for (int i = 0; i < texts.length - 1; i++) u16(block, ends[i]);
        u16(file, block.size());
        block.writeTo(file);
    }

    /** Glyphs 32..126 from a JDK font, white on transparent; desc: u16 max char, then u16 char, u16 x, u16 y, u8 w, u8 h. */
    static void writeFont() throws Exception {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent(), cols = 16, cell = fm.charWidth('W') + 2;
        BufferedImage sheet = new BufferedImage(cols * cell, 6 * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream desc = new ByteArrayOutputStream();
        u16(desc, 126);
        for (int c = 32; c <= 126; c++) {
            int x = (c - 32) % cols * cell, y = (c - 32) / cols * h;
            g.drawString(String.valueOf((char) c), x, y + fm.getAscent());
            glyph(desc, c, x, y, fm.charWidth(c) + 1, h);
            if (c == '?') glyph(desc, 24, x, y, fm.charWidth(c) + 1, h); // used for characters past 126
        }
        write("smsWrapperDesc.bin", desc.toByteArray());
        ImageIO.write(sheet, "png", new File(OUT, "smsWrapperFonts.png"));
    }

    static void glyph(ByteArrayOutputStream out, int c, int x, int y, int w, int h) {
        u16(out, c);
        u16(out, x);
        u16(out, y);
        out.write(w);
        out.write(h);
    }

    static void png(String name, int w, int h, int argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    static void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(OUT, name).toPath(), bytes);
    }
}
