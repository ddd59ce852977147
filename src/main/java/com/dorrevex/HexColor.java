/*
 * Color built from a six-digit hex string such as ff8000, read as red, green and blue pairs; a
 * leading # is not accepted.
 */
package com.dorrevex;

import java.awt.Color;

final class HexColor extends Color
{

  HexColor(String color) {
    super(
      parseHex(color, 0),
      parseHex(color, 2),
      parseHex(color, 4)
    );
  }

  private static int parseHex(String color, int i) {
    return Integer.parseInt( 
      color.substring(i, i + 2), 16
    );
  }

}
