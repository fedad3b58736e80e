package oracle.xdo.pdf2x.pdf2image.colorspace;

import java.awt.color.ColorSpace;

/**
 * DeviceCMYK as a Java colour space, converted to RGB without a profile: r = (1-c)(1-k) and so
 * on. The CIEXYZ conversions go through sRGB.
 */
public class CMYKColorSpace extends ColorSpace
{
	private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

	public CMYKColorSpace()
	{
		super(TYPE_CMYK, 4);
	}

	public float[] toRGB(float[] cmyk)
	{
		float k = 1.0f - cmyk[3];
		return new float[] {(1.0f - cmyk[0]) * k, (1.0f - cmyk[1]) * k, (1.0f - cmyk[2]) * k};
	}

	public float[] fromRGB(float[] rgb)
	{
		float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
		float k = 1.0f - max;
		if (max <= 0.0f)
			return new float[] {0.0f, 0.0f, 0.0f, 1.0f};
		return new float[] {(max - rgb[0]) / max, (max - rgb[1]) / max, (max - rgb[2]) / max, k};
	}

	public float[] toCIEXYZ(float[] cmyk)
	{
		return SRGB.toCIEXYZ(toRGB(cmyk));
	}

	public float[] fromCIEXYZ(float[] xyz)
	{
		return fromRGB(SRGB.fromCIEXYZ(xyz));
	}
}
