/*
 * Converts an SVG file into a PDF file during construction, using the Batik transcoder API with
 * FOP's PDF transcoder.
 */
package de.bratator.model;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;

public class svg2pdf {

	public svg2pdf(String svg, String pdf) {
		try {
			// If either path is empty, the constructor returns without creating any file.
			if (svg.isEmpty() || pdf.isEmpty())
				return;

			String svg_URI_input = Paths.get(svg).toUri().toURL().toString();
			TranscoderInput input_svg_image = new TranscoderInput(svg_URI_input);
			try (OutputStream pdf_ostream = new FileOutputStream(pdf)) {
				TranscoderOutput output_pdf_document = new TranscoderOutput(pdf_ostream);
				PDFTranscoder my_converter = new PDFTranscoder();
				my_converter.transcode(input_svg_image, output_pdf_document);
				pdf_ostream.flush();
				pdf_ostream.close();
			}
		} catch (IOException | TranscoderException ex) {
			// Read, write and transcoding failures are printed and swallowed, so the caller gets
			// no sign that the PDF is missing or partial.
			ex.printStackTrace();
		}
	}
}
