// Stand-in for iText's PdfReader (com.itextpdf.text.pdf; iText is AGPL and not used): parses the file with Apache PDFBox.
package com.itextpdf.text.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PdfReader {

    /**
     * Throws IOException when the file is not a readable PDF.
     */
    public PdfReader(String filename) throws IOException {
        PDDocument.load(new File(filename)).close();
    }
}
