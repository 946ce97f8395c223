/*
 * Reports a generated image with its identifier and file. The constructor rejects any null
 * argument, and getRelativePath locates the file relative to the configured output directory.
 */
package de.melsalor.sidescan.imagegenerator.message;

import de.melsalor.sidescan.imagegenerator.GlobalConfig;
import de.melsalor.sidescan.imagegenerator.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;

public class ImageGeneratedEvent {
	private String imageId;
	private BufferedImage image;
	private File file;

	public ImageGeneratedEvent(String imageId, BufferedImage image, File file) {
		if (imageId == null || image == null || file == null)
			throw new NullPointerException();

		this.imageId = imageId;
		this.image = image;
		this.file = file;
	}

	public String getImageId() {
		return imageId;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Finds the file's directory from its name, relativizes it against the output directory as
	 * URIs, then appends the file name. For example, base /out, directory /out/a/b and file x.png
	 * give "a/b/x.png". A directory outside the base stays absolute.
	 */
	public String getRelativePath(){
		String base = GlobalConfig.getInstance().outputDirectory.toString();
		String path = Util.getDirectoryByImageId(file.getName()).getAbsolutePath();
		String relative = new File(base).toURI().relativize(new File(path).toURI()).getPath();

		return Paths.get(relative, file.getName()).toString();
	}

	public File getFile() {
		return file;
	}
}
