/*
 * Command-line tool that collects PNG files under an input directory and compares each one, pixel
 * by pixel, with a reference image. It writes an ARGB PNG to the matching path under the output
 * directory. Pixels equal to the reference become fully transparent, pixels close to a fixed
 * shadow color become a partly transparent difference from the reference, and all other pixels are
 * copied unchanged. The reference file is skipped if it lies in the input tree, and the run aborts
 * rather than write over an input.
 */
package com.myapp.games.jagged.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Finds all PNG files in and beneath the input folder and delete their transparent background.
 * The transparent background of a new image is calculated by the color distance of two different
 * pixels. They should only differ at all pixels with the same values.
 */
public class DeleteBackgroundFromImages {

	/**
	 * @param args
	 * 		a) directory for input files
	 *  	b) directory for output files
	 *  	c) path to a file, having transparent background with size of any image we want to convert
	 */
	public static void main(String[] args) throws Exception {
		// The three arguments are read without a count check, so fewer than three throws
		// ArrayIndexOutOfBoundsException.
		final File inputFilesRoot = new File(args[0]);
		final File outputFilesRoot = new File(args[1]);
		final File blankFile = new File(args[2]);
		
		ArrayList<File> inputFiles = new ArrayList<File>();
		findFilesRecursively(inputFilesRoot, inputFiles, new FileFilter(){
			@Override
			public boolean accept(File f) {
				// The match is case-insensitive, and File.equals compares path names, so the
				// reference reached through a differently written path is not excluded.
				return 	f.getName().toLowerCase().endsWith(".png") && !f.equals(blankFile);
			}
		});
		
		for (File inputFile : inputFiles){
			System.out.println("file   = "+inputFile);
			// Maps the path by text replacement of the absolute root: with roots /in and /out,
			// /in/a/x.png becomes /out/a/x.png; String.replace changes every occurrence of the
			// root text.
			File outputFile = new File(inputFile.getAbsolutePath()
										.replace(inputFilesRoot.getAbsolutePath(), outputFilesRoot.getAbsolutePath()));
			// An unchanged path, for example when both roots are the same, stops the run before
			// anything is written.
			if (outputFile.getAbsolutePath().equals(inputFile.getAbsolutePath()))
				throw new RuntimeException(outputFile.getAbsolutePath());
			
			outputFile.getParentFile().mkdirs();
			getTransformedImage(blankFile, inputFile, outputFile);
			System.out.println("written: "+outputFile);
			System.out.println();
		}
	}
	
	private static BufferedImage getTransformedImage(File blank, File input, File output) throws IOException{
		// The reference image is read again for every input file.
		BufferedImage blankImage = ImageIO.read(blank);
		BufferedImage otherImage = ImageIO.read(input);

		// These checks run only when assertions are enabled; without them, an input smaller than
		// the reference may make getRGB throw ArrayIndexOutOfBoundsException.
		assert otherImage.getHeight() == blankImage.getHeight();
		assert otherImage.getWidth() == blankImage.getWidth();
		assert otherImage.getType() == blankImage.getType();

		ColorModel colorModel = blankImage.getColorModel();
		assert otherImage.getColorModel().equals(colorModel);

		// Always ARGB, so partial alpha can be stored whatever the source image type is.
		BufferedImage diffImage = new BufferedImage(blankImage.getWidth(), blankImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

		WritableRaster blankRaster = blankImage.getRaster();
		WritableRaster otherRaster = otherImage.getRaster();
		assert otherRaster.getWidth() == blankRaster.getWidth();
		assert otherRaster.getHeight() == blankRaster.getHeight();

		WritableRaster diffRaster = diffImage.getRaster();
		assert otherRaster.getWidth() == diffRaster.getWidth();
		assert otherRaster.getHeight() == diffRaster.getHeight();

		for (int x = otherRaster.getMinX(); x < otherRaster.getWidth(); ++x) {
			for (int y = otherRaster.getMinY(); y < otherRaster.getHeight(); ++y) {
				int blankPixel = blankImage.getRGB(x, y);
				int otherPixel = otherImage.getRGB(x, y);
				int diffPixel = calculateDiffPixel(blankPixel, otherPixel, colorModel);
				diffImage.setRGB(x, y, diffPixel);
			}
		}

		ImageIO.write(diffImage, "png", output);
		return diffImage;
	}

	private static int calculateDiffPixel(int blankPixel, int otherPixel, ColorModel cm) {
		if (blankPixel == otherPixel) {
			int red = 0xff;
			int green = 0xff;
			int blue = 0xff;
			int alpha = 0x00;

			// Gives 0x00FFFFFF, which is white with zero alpha.
			return (alpha << 24) | (red << 16) | (green << 8) | blue;
		}
		else {
			Color blankColor = new Color(blankPixel, true);
			Color otherColor = new Color(otherPixel, true);
			Color shadowColor = new Color(115, 113, 32);

			int distanceShadow = 0;

			int colorOtherRed = otherColor.getRed();
			int colorOtherGreen = otherColor.getGreen();
			int colorOtherBlue = otherColor.getBlue();


			int colorShadowRed = Math.max(colorOtherRed, shadowColor.getRed()) - Math.min(colorOtherRed, shadowColor.getRed());
			int colorShadowGreen = Math.max(colorOtherGreen, shadowColor.getGreen()) - Math.min(colorOtherGreen, shadowColor.getGreen());
			int colorShadowBlue = Math.max(colorOtherBlue, shadowColor.getBlue()) - Math.min(colorOtherBlue, shadowColor.getBlue());
			// The sum of absolute RGB differences, ignoring alpha: a pixel of (100,100,40) scores
			// 15 + 13 + 8 = 36 against the shadow color, below 70.
			distanceShadow = colorShadowRed + colorShadowGreen + colorShadowBlue;


			// pixels close to the shadow color become a partly transparent difference to the blank image
			if (distanceShadow < 70) {
				int colorRed = Math.max(colorOtherRed, blankColor.getRed()) - Math.min(colorOtherRed, blankColor.getRed());
				int colorGreen = Math.max(colorOtherGreen, blankColor.getGreen()) - Math.min(colorOtherGreen, blankColor.getGreen());
				int colorBlue = Math.max(colorOtherBlue, blankColor.getBlue()) - Math.min(colorOtherBlue, blankColor.getBlue());
				// Alpha drops as the difference from the reference grows: per-channel differences
				// of (30,30,30) give 255 - 30 = 225, and the largest total of 765 gives 0, so
				// alpha stays within 0 to 255.
				int alpha = 255 - (colorRed + colorGreen + colorBlue) / 3;

				return (new Color(colorRed, colorGreen, colorBlue, alpha).getRGB());
			}

			return otherPixel;
		}
	}

	/**
	 * Depth-first: a file is added if the filter accepts it, and a null filter adds nothing.
	 * Unreadable entries are skipped, and a null result from listFiles ends that branch.
	 */
	private static void findFilesRecursively(File root, List<File> result, FileFilter filter){
		if (root.isFile()){
			if (filter != null){
				if (filter.accept(root))
					result.add(root);
			}
		} else if (root.isDirectory()){
			File[] files = root.listFiles();
			if (files != null){
				for (File f : files){
					if (f.canRead()){
						if (f.canRead())
							findFilesRecursively(f, result, filter);
					}
				}
			}
		}
	}

}
