/*
 * A lazily created singleton that loads PDF bytes with PDFBox and runs them through a
 * VTPDFTextStripper built on the given Analyser. It turns a strip that ended interrupted into an
 * InterruptLongJobException.
 */
package com.calvitra.vtapi.formats.pdf;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;

@Slf4j
public class PDFUtils {
    private static PDFUtils instance = null;

    private PDFUtils() {
    }

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized PDFUtils getInstance() {
        if (instance == null) {
            instance = new PDFUtils();
        }

        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException, InterruptLongJobException {
        PDDocument pdfdoc = PDDocument.load(new ByteArrayInputStream(data));
        try {
            VTPDFTextStripper pdfParser = new VTPDFTextStripper(analyser);
            // The extracted text is written to a StringWriter that is then dropped; only the
            // stripper's interrupted flag is read afterwards.
            pdfParser.writeText(pdfdoc, new StringWriter());

            if (pdfParser.isInterrupted()) {
                throw new InterruptLongJobException();
            }
        } finally {
            // Runs in finally, so the document is closed even when stripping throws or the job is
            // interrupted.
            pdfdoc.close();
        }
    }
}
