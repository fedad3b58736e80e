/*
 * Parses an SVG colour string once, in the constructor, into red, green and blue fractions of
 * 0..1; an unknown, null or malformed colour gives black, getColorAsArray hands out a copy of the
 * fractions and toString returns the spec as given.
 */
package oracle.xdo.svg.obj;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An SVG colour: a name ("red"), "#rgb", "#rrggbb" or "rgb(r,g,b)" (numbers or percentages).
 */
public class Color
{
  private static final Map<String, Integer> sNames = new HashMap<String, Integer>();
  static
  {
    String[] n = {"black", "000000", "silver", "c0c0c0", "gray", "808080", "grey", "808080",
                  "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple", "800080",
                  "fuchsia", "ff00ff", "magenta", "ff00ff", "green", "008000", "lime", "00ff00",
                  "olive", "808000", "yellow", "ffff00", "navy", "000080", "blue", "0000ff",
                  "teal", "008080", "aqua", "00ffff", "cyan", "00ffff", "orange", "ffa500",
                  "brown", "a52a2a", "pink", "ffc0cb", "gold", "ffd700", "darkgray", "a9a9a9",
                  "lightgray", "d3d3d3", "darkblue", "00008b", "darkred", "8b0000",
                  "darkgreen", "006400", "lightblue", "add8e6", "violet", "ee82ee"};
    // The table alternates a name and its six hex digits, hence the step of two.
    for (int i = 0; i < n.length; i += 2)
      sNames.put(n[i], Integer.parseInt(n[i + 1], 16));
  }

  private final String mSpec;
  private final double[] mRGB = new double[3];

  /**
   * @param spec the colour as SVG writes it; an unknown colour is black
   */
  public Color(String spec)
  {
    mSpec = spec;
    int rgb = 0;
    // Trimming and lower-casing make names and hex digits match in any case; null becomes empty
    // and falls through to black.
    String s = (spec == null) ? "" : spec.trim().toLowerCase(Locale.ROOT);
    try
    {
      if (s.startsWith("#") && s.length() == 4)
      {
        int v = Integer.parseInt(s.substring(1), 16);
        // Each digit is repeated: "#f80" gives 0xff8800.
        rgb = ((v >> 8 & 0xf) * 0x110000) | ((v >> 4 & 0xf) * 0x1100) | ((v & 0xf) * 0x11);
      }
      else if (s.startsWith("#") && s.length() == 7)
      {
        rgb = Integer.parseInt(s.substring(1), 16);
      }
      else if (s.startsWith("rgb(") && s.endsWith(")"))
      {
        String[] p = s.substring(4, s.length() - 1).split(",");
        for (int i = 0; i < 3; i++)
        {
          String c = p[i].trim();
          // A percentage scales to 255: "50%" gives 127.5, rounded to 128.
          double v = c.endsWith("%") ? Double.parseDouble(c.substring(0, c.length() - 1)) * 2.55
                                     : Double.parseDouble(c);
          // Each clamped component is shifted into the next eight bits.
          rgb = (rgb << 8) | (int) Math.round(Math.max(0, Math.min(255, v)));
        }
      }
      else if (sNames.containsKey(s))
      {
        rgb = sNames.get(s);
      }
    }
    catch (RuntimeException e)
    {
      // A bad number or fewer than three rgb() parts gives black.
      rgb = 0;
    }
    mRGB[0] = ((rgb >> 16) & 0xff) / 255.0;
    mRGB[1] = ((rgb >> 8) & 0xff) / 255.0;
    mRGB[2] = (rgb & 0xff) / 255.0;
  }

  /**
   * @return {r, g, b}, each 0..1
   */
  public double[] getColorAsArray()
  {
    // A copy, so callers cannot change this colour.
    return mRGB.clone();
  }

  public String toString()
  {
    return mSpec;
  }
}
