/*
 * Converts an SVG file into a PNG image during construction, using Batik's PNG transcoder.
 */
package de.bratator.model;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class svg2png {

    public svg2png(String svg, String png) {
        try {
        	// If either path is empty, the constructor returns without touching the file system.
        	if (svg.isEmpty()||png.isEmpty())
        		return;
        	
            // The transcoder reads its input by URI, so the file path is turned into a file URL
            // first.
            String svg_URI_input = Paths.get(svg).toUri().toURL().toString();
            TranscoderInput input_svg_image = new TranscoderInput(svg_URI_input);
            // try-with-resources closes the stream even when transcoding throws.
            try (OutputStream png_ostream = new FileOutputStream(png)) {
                TranscoderOutput output_png_image = new TranscoderOutput(png_ostream);
                PNGTranscoder my_converter = new PNGTranscoder();
                my_converter.transcode(input_svg_image, output_png_image);    
                png_ostream.flush();
                png_ostream.close();
            }
        } catch (IOException | TranscoderException ex) {
            // Failures are printed and swallowed, so the caller cannot tell whether a PNG was
            // written.
            ex.printStackTrace();
        }
    }
}
