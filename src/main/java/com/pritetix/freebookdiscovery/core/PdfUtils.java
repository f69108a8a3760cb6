/*
 * Reads PDFs with iText: getPageCount counts pages, and extractImages saves the first image it can
 * convert on page one as a JPEG file. Each method opens its own PdfReader and closes it in a
 * finally block, so a parse failure still releases the file.
 */
package com.pritetix.freebookdiscovery.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfUtils {

    public static int getPageCount(String pdfPath) throws IOException {
        PdfReader reader = new PdfReader(pdfPath);
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the first image of the first page as the cover JPEG at jpgPath. A first page without
     * an image writes nothing.
     */
    public static void extractImages(String pdfPath, final String jpgPath) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(pdfPath);
        // A one-slot array lets the anonymous listener hand its result back. It stays null until
        // an image has been converted.
        final byte[][] cover = new byte[1][];
        try {
            // iText numbers pages from 1, so only the first page is parsed.
            new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
                @Override
                public void renderImage(ImageRenderInfo info) {
                    // Once an image is kept, later images on the page are ignored.
                    if (cover[0] != null) {
                        return;
                    }
                    try {
                        PdfImageObject image = info.getImage();
                        if (image != null) {
                            cover[0] = toJpeg(image);
                        }
                    } catch (IOException e) {
                        // A failing image is only logged. cover stays null, so the next image on
                        // the page still gets a chance.
                        e.printStackTrace();
                    }
                }

                @Override
                public void beginTextBlock() {
                }

                @Override
                public void renderText(TextRenderInfo info) {
                }

                @Override
                public void endTextBlock() {
                }
            });
        } finally {
            // The reader is closed before the file is written, so the PDF is released even if the
            // write fails.
            reader.close();
        }
        if (cover[0] == null) {
            // No image means no file is written, and any file already at jpgPath is left as it is.
            return;
        }
        FileOutputStream out = new FileOutputStream(jpgPath);
        try {
            out.write(cover[0]);
        } finally {
            out.close();
        }
    }

    // A JPEG stream is kept as it is; other images are decoded and compressed as JPEG.
    private static byte[] toJpeg(PdfImageObject image) throws IOException {
        byte[] bytes = image.getImageAsBytes();
        // The JPG type's extension is compared with the image's file type. A match keeps the
        // stream byte for byte, with no re-encoding.
        if (PdfImageObject.ImageBytesType.JPG.getFileExtension().equals(image.getFileType())) {
            return bytes;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            // decodeByteArray gives null for formats Android cannot decode. The caller then keeps
            // cover null, so the next image is tried.
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 on the 0 to 100 JPEG scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
