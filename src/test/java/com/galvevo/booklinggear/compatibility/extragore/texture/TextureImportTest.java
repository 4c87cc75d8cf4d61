/*
 * Tests the three steps of TextureImport. read checks a chosen file and returns it as PNG bytes
 * with its size, and filename maps a group and variant to a texture file name. stage and commit
 * write the staged textures and the new config together, or restore everything when a move fails.
 * Test images are generated with ImageIO in a temporary folder.
 */
package com.galvevo.booklinggear.compatibility.extragore.texture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks on a chosen image and the all-or-nothing write of staged textures. */
class TextureImportTest {
    @TempDir
    Path dir;

    static Path image(Path file, String format, int width, int height, int argb) throws IOException {
        // Only PNG images get an alpha channel, since the JPEG writer is given an RGB image.
        BufferedImage image = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    private String refusal(Path file) {
        return assertThrows(IOException.class, () -> TextureImport.read(file)).getMessage();
    }

    @Test
    void aChosenFileMustBeAPngOrJpegByContentWithinTheLimits() throws IOException {
        // A mixed-case .PNG extension is accepted, and the pixel value, alpha included, survives
        // the round trip.
        TextureImport.Prepared png = TextureImport.read(image(dir.resolve("a.PNG"), "png", 4, 2, 0x80FF0000));
        assertEquals(List.of(4, 2), List.of(png.width(), png.height()));
        assertEquals(0x80FF0000, ImageIO.read(new ByteArrayInputStream(png.pngBytes())).getRGB(3, 1));
        TextureImport.Prepared jpeg = TextureImport.read(image(dir.resolve("b.jpeg"), "jpeg", 3, 3, 0xFF000000));
        // A JPEG comes back converted: its returned bytes read as PNG.
        assertEquals("png", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg.pngBytes())))
                .next().getFormatName().toLowerCase());

        // The extension is checked before the content, so a GIF renamed to .png fails on its
        // format and text fails as not an image.
        assertEquals("Only .png, .jpg and .jpeg files can be used.", refusal(image(dir.resolve("c.gif"), "gif", 2, 2, 0)));
        assertEquals("The image must be a PNG or a JPEG.", refusal(Files.move(image(dir.resolve("d.gif"), "gif", 2, 2, 0), dir.resolve("d.png"))));
        assertEquals("The file is not an image.", refusal(Files.writeString(dir.resolve("e.png"), "text")));
        try (RandomAccessFile large = new RandomAccessFile(dir.resolve("f.jpg").toFile(), "rw")) {
            // setLength makes a file of 8 MiB plus one byte without writing data, one byte over
            // the size limit.
            large.setLength(8 * 1024 * 1024 + 1);
        }
        assertEquals("f.jpg is larger than 8 MiB.", refusal(dir.resolve("f.jpg")));
        // 2049 is one past the 2048 limit; a single side over is enough.
        assertEquals("The image must be 1 to 2048 pixels wide and high.", refusal(image(dir.resolve("g.png"), "png", 2049, 1, 0)));
        // A directory with an image name cannot be read as a file.
        assertEquals("The file cannot be read.", refusal(Files.createDirectory(dir.resolve("h.png"))));
    }

    @Test
    void aSlotNamesItsFileAndUnsafeGroupNamesAreRefused() throws IOException {
        // Group names are trimmed, variant -1 gives the name with no number, and a null group uses
        // default.
        assertEquals(List.of("blood_2.png", "blood.png", "default_1.png"),
                List.of(TextureImport.filename(" blood ", 2), TextureImport.filename("blood", -1), TextureImport.filename(null, 1)));
        // Variants outside the range are refused, as are names with a slash, a trailing dot or a
        // Windows device name in any case, with or without an extension.
        for (Object[] refused : new Object[][] {{null, -1, "There is no such texture variant."}, {"blood", 4, "There is no such texture variant."},
                {"a/b", 0, "The group name cannot be used as a file name."}, {"blood.", 0, "The group name cannot be used as a file name."},
                {"Con", 0, "Con is a reserved file name."}, {"lpt1.x", 1, "lpt1.x is a reserved file name."}}) {
            assertEquals(refused[2], assertThrows(IOException.class, () -> TextureImport.filename((String) refused[0], (int) refused[1])).getMessage());
        }
    }

    @Test
    void aFailedCommitRestoresEveryFileItChangedAndASuccessfulOneRemovesEverySpellingOfAReset() throws IOException {
        Path config = Files.writeString(dir.resolve("blood_entity_config.json"), "{}");
        Path textures = Files.createDirectory(dir.resolve("textures"));
        byte[] old = Files.readAllBytes(image(textures.resolve("blood_0.png"), "png", 2, 2, 0xFF00FF00));
        // Both of these are other spellings of variant 2's file; the reset staged for variant 2
        // must remove each of them.
        image(textures.resolve("Blood_2.PNG"), "png", 2, 2, 0xFF0000FF);
        image(textures.resolve(" blood_2 .jpg"), "jpeg", 2, 2, 0xFF0000FF);
        TextureImport.Prepared red = TextureImport.read(image(dir.resolve("red.png"), "png", 2, 2, 0xFFFF0000));
        List<TextureImport.Staged> staged = List.of(
                TextureImport.stage(config, "blood", 0, red, null),
                TextureImport.stage(config, "blood", 1, red, null),
                TextureImport.stage(config, "blood", 2, TextureImport.Prepared.reset(), null));

        int[] moves = {0};
        IOException failure = assertThrows(IOException.class, () -> TextureImport.commit(staged, config, "{}".getBytes(), "{\"a\":1}".getBytes(),
                (from, to) -> {
                    // The injected move fails on its second call, partway through the commit.
                    if (++moves[0] == 2) throw new IOException("disk full");
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                }));
        assertEquals("disk full", failure.getMessage());
        // After the failure the old variant 0 bytes, the old config and both variant 2 files are
        // back, and no blood_1.png is left.
        assertArrayEquals(old, Files.readAllBytes(textures.resolve("blood_0.png")));
        assertEquals("{}", Files.readString(config));
        try (Stream<Path> files = Files.list(textures)) {
            assertEquals(List.of(" blood_2 .jpg", "Blood_2.PNG", "blood_0.png"), files.map(f -> f.getFileName().toString()).sorted().toList());
        }

        // Run again without the injected move, the commit succeeds.
        TextureImport.commit(staged, config, "{}".getBytes(), "{\"a\":1}".getBytes());
        assertArrayEquals(red.pngBytes(), Files.readAllBytes(textures.resolve("blood_1.png")));
        assertEquals("{\"a\":1}", Files.readString(config));
        try (Stream<Path> files = Files.list(textures)) {
            // blood_0.png now holds red, and every spelling of variant 2 is gone.
            assertEquals(List.of("blood_0.png", "blood_1.png"), files.map(f -> f.getFileName().toString()).sorted().toList());
        }
    }
}
