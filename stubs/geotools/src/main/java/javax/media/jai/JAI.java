/*
 * Stand-in for JAI's JAI operation factory, which is not available here: only the "filestore"
 * operation writing a PNG file, done with the JDK's javax.imageio.
 */
package javax.media.jai;

import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class JAI {

    private static final String PNG_METADATA = "javax_imageio_png_1.0";

    private JAI() {
    }

    /**
     * Runs the operation "filestore": writes the image to the file named by the first parameter
     * in the format named by the second (only "PNG"), with the PNGEncodeParam (or null) given
     * third. An existing file is replaced. Returns the image.
     *
     * @throws UnsupportedOperationException for another operation or format
     * @throws UncheckedIOException when the file cannot be written
     */
    public static RenderedImage create(String operation, RenderedImage image, Object file,
            Object format, Object param) {
        if (!"filestore".equalsIgnoreCase(operation)) {
            throw new UnsupportedOperationException("JAI operation " + operation);
        }
        if (!"PNG".equalsIgnoreCase(String.valueOf(format))) {
            throw new UnsupportedOperationException("Image format " + format);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) {
            throw new UnsupportedOperationException("No PNG writer");
        }
        ImageWriter writer = writers.next();
        try (OutputStream out = Files.newOutputStream(Paths.get(file.toString()));
                ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromRenderedImage(image), null);
            if (param instanceof PNGEncodeParam png && png.isPhysicalDimensionSet()) {
                addPhysicalDimension(metadata, png.getPhysicalDimension());
            }
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, metadata), null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            writer.dispose();
        }
        return image;
    }

    /** Adds the pHYs chunk: pixels per unit along x and y, unit 1 = metre. */
    private static void addPhysicalDimension(IIOMetadata metadata, int[] dimension)
            throws IIOInvalidTreeException {
        IIOMetadataNode phys = new IIOMetadataNode("pHYs");
        phys.setAttribute("pixelsPerUnitXAxis", Integer.toString(dimension[0]));
        phys.setAttribute("pixelsPerUnitYAxis", Integer.toString(dimension[1]));
        phys.setAttribute("unitSpecifier", dimension[2] == 1 ? "meter" : "unknown");
        IIOMetadataNode root = new IIOMetadataNode(PNG_METADATA);
        root.appendChild(phys);
        metadata.mergeTree(PNG_METADATA, root);
    }
}
