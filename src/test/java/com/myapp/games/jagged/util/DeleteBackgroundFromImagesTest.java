/*
 * Checks that DeleteBackgroundFromImages.main copies each image under an input folder into the
 * same relative path under an output folder, with background pixels made transparent. The third
 * argument names an image that holds only the background colour, and no copy of that image appears
 * in the output. Each input is a 4x4 opaque image written by the helper below.
 */
package com.myapp.games.jagged.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteBackgroundFromImagesTest {
	private static final int BACKGROUND = 0xff10c010;
	private static final int RED = 0xffff0000;

	@TempDir
	Path dir;

	@Test
	void backgroundPixelsBecomeTransparentInTheSameRelativePlace() throws Exception {
		File in = dir.resolve("in").toFile();
		File out = dir.resolve("out").toFile();
		File blank = new File(in, "blank.png");
		// Passing -1, -1 matches no pixel, so this image is all background colour.
		write(blank, -1, -1);
		write(new File(in, "a.png"), 1, 1);
		write(new File(in, "sub/b.png"), 2, 3);

		DeleteBackgroundFromImages.main(new String[] {in.getPath(), out.getPath(), blank.getPath()});

		BufferedImage a = ImageIO.read(new File(out, "a.png"));
		// The unsigned shift keeps only the alpha byte: an opaque pixel gives 255, and a signed
		// shift would give -1.
		assertEquals(0, a.getRGB(0, 0) >>> 24, "background pixel is transparent");
		assertEquals(RED, a.getRGB(1, 1), "other pixel keeps its colour");
		// The sub folder must be kept in the output path, so nested inputs are found too.
		BufferedImage b = ImageIO.read(new File(out, "sub/b.png"));
		assertEquals(0, b.getRGB(1, 1) >>> 24);
		assertEquals(RED, b.getRGB(2, 3));
		assertFalse(new File(out, "blank.png").exists());
	}

	/** writes a 4x4 RGB image of background colour, with one red pixel at x, y */
	private static void write(File file, int x, int y) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so every input pixel is opaque and any transparency
		// must come from the program.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				image.setRGB(i, j, i == x && j == y ? RED : BACKGROUND);
			}
		}
		// This creates both the input folder and its sub folder before the first write into them.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}
}
