// Stand-in for iText's com.itextpdf.kernel.font.PdfFontFactory (iText can't be had): TrueType fonts from a file or a classpath resource.
package com.itextpdf.kernel.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.fontbox.ttf.TTFParser;

public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    /** Reads the font program from the file path, else from the classpath resource of that name. */
    public static PdfFont createFont(String fontProgram) throws IOException {
        byte[] program;
        Path path = Path.of(fontProgram);
        if (Files.isRegularFile(path)) {
            program = Files.readAllBytes(path);
        } else {
            try (InputStream in = PdfFontFactory.class.getResourceAsStream(fontProgram)) {
                if (in == null) {
                    throw new IOException("Font file " + fontProgram + " not found");
                }
                program = in.readAllBytes();
            }
        }
        new TTFParser().parse(new ByteArrayInputStream(program)).close(); // fails here for a broken font
        return new PdfFont(program);
    }
}
