package image.gif;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;

// Encodes an RGB image as a single GIF image with a palette of at most 256 colors.

public class GifEncoder
{
   /* Global variables. */

   private ByteArrayOutputStream output = new ByteArrayOutputStream();

   /* Constants. */
   private static final int[] interlaceStep = {1, 8, 8, 4, 2};
   private static final int[] interlaceStart = {1, 4, 2, 1, 1};
   private static final int maxBits = 12;
   private static final int hashSize = 9973;
   /**
    * A color or a key is never -1. Colors are masked to 24 bits, and keys here stay below 2^24. So
    * -1 can mark a free slot in every table.
    */
   private static final int emptySlot = -1;

   /**
    * A GIF data sub-block holds at most 255 bytes after its length byte.
    */
   private byte[] blockBuffer = new byte[255]; /* current data sub-block */
   private int bufferLength = 0;

   /* Number of bits/code. */
   private int codeSize;

   /* Number of bits/code right after a clear code. */
   private int initialCodeSize;

   /* First unused code. */
   private int nextCode;

   /* Highest code for current size. */
   private int maxCode;

   /* Number of codes the table can hold. */
   private int tableLimit;

   /* The current code buffer. */
   private int bitBuffer = 0;

   /* Number of valid bits in the code buffer. */
   private int bitCount = 0;

   private static int maskForBits(int bits) {
      return (1 << bits) - 1;
   }

   private static int[] clearTable(int[] table) {
      for (int i = 0; i < table.length; ++i)
         table[i] = emptySlot;
      return table;
   }

   private void flushByte() {
      blockBuffer[bufferLength++] = (byte) bitBuffer;
      bitBuffer >>= 8;
      bitCount -= 8;
      if (bufferLength >= 255)
         flushBlock();
   }

   /**
    * Codes are packed with the least significant bit first. At 12 bits, maxCode becomes tableLimit
    * (4096), so codeSize never goes above 12.
    */
   private void writeCode(int code) {
      bitBuffer |= code << bitCount;
      bitCount += codeSize;
      while (bitCount >= 8)
         flushByte();
      if (nextCode > maxCode) {
         ++codeSize;
         maxCode = (codeSize == maxBits) ? tableLimit : maskForBits(codeSize);
      }
   }

   /**
    * Each non-empty block is written as a length byte followed by that many bytes.
    */
   private void flushBlock() {
      if (bufferLength > 0) {
         writeByte(bufferLength);
         output.write(blockBuffer, 0, bufferLength);
         bufferLength = 0;
      }
   }

   private void writeByte(int byte_) {
      output.write(byte_);
   }

   /**
    * Writes little-endian: 300 becomes 0x2C, 0x01.
    */
   private void writeShort(int short_) {
      output.write((byte)((short_ & 0xff)));
      output.write((byte)((short_ / 256) & 0xff));
   }

   /* Return index of highest of first n elements of a. */
   private static int indexOfMax(int[] array, int limit) {
      int i, bestI = 0, best = Integer.MIN_VALUE;

      for (i = 0; i < limit; ++i) {
         if (array[i] > best) {
            best = array[i];
            bestI = i;
         }
      }
      return bestI;
   }

   // Map color image pixels (RGB values) to palette indexes.
   // Write quantized pixels to quantized and return the palette.
   private static int[] quantize(int[] pixels, short[] quantized) {
      // The probe is masked to 0..8191, which stays below hashSize (9973).
      final int maxTableIndex = 0x1FFF;

      final int maxColors = 1240;
      // This has room for 256 colors plus the 216-color cube with spare. The -1 entries mark free
      // slots.
      int[] palette = clearTable(new int[maxColors]);
      int[] frequency = new int[maxColors];

      // Build hash table of colors encountered.
      short index;
      int rgb;

      int[] table = clearTable(new int[hashSize]);
      short[] indexes = new short[hashSize];

      // Dropping alpha also keeps every color from being -1, the free-slot marker.
      int colorMask = 0x00FFFFFF; // drop the alpha channel
      int numColors = 0;
      // After this many new colors the hash table is cleared. From then on only the top 6 bits of
      // each channel are kept, which merges close colors.
      int tableMaxColors = 7479; // clear the hash table after this many new entries

      // Prime the palette with every 37th pixel so that commonly-occurring
      // colors get a palette entry early.
      for (int i = 0; i < pixels.length; i += 37) {
         findColor(palette, colorMask & pixels[i]);
      }

      pixel_loop:
      for (int i = 0; i < pixels.length; ++i) {
         rgb = colorMask & pixels[i];

         // Check the entry, then probe for it
         int probe = (rgb ^ (rgb >> 11)) & maxTableIndex;
         if (table[probe] == rgb) {
            index = indexes[probe];
            quantized[i] = index;
            ++frequency[index];
            continue pixel_loop;
         }

         // On a collision the probe steps back by hashSize - probe, wrapping below zero.
         int increment = (probe != 0) ? hashSize - probe : 1;
         while (true) {
            int value = table[probe];
            if (value == rgb) {
               index = indexes[probe];
               quantized[i] = index;
               ++frequency[index];
               break;
            } else {
               if (value == emptySlot) {
                  index = findColor(palette, rgb);
                  table[probe] = rgb;
                  indexes[probe] = index;
                  quantized[i] = index;
                  ++frequency[index];

                  if (++numColors > tableMaxColors) {
                     numColors = 0;
                     clearTable(table);

                     // reduced color space
                     colorMask = 0x00FCFCFC;
                  }
                  break;
               }
               probe -= increment;
               while (probe < 0) {
                  probe += hashSize;
               }
            }
         }
      }

      int numColorsInPalette = 0;
      // The palette fills from the front, so the first -1 marks its length.
      while ((numColorsInPalette < palette.length) && (palette[numColorsInPalette] != emptySlot)) {
         ++numColorsInPalette;
      }

      if (numColorsInPalette > 256) {
         // Reduce the colours to fit the palette: keep the most frequent ones

         int maxPaletteColors = 256;
         int[] reducedPalette = new int[maxPaletteColors];

         // Picks the 256 most frequent colors. Each winner's count is zeroed so the next pass
         // finds the runner-up.
         for (int i = 0; i < reducedPalette.length; ++i) {
            int maxIndex = indexOfMax(frequency, numColorsInPalette);
            frequency[maxIndex] = 0;
            reducedPalette[i] = palette[maxIndex];
         }

         // Each old index maps to its nearest color in the reduced palette, and frequent colors
         // map to themselves.
         short[] remap = new short[numColorsInPalette];
         for (int i = 0; i < remap.length; ++i) {
            rgb = palette[i];
            // closest color in the reduced palette
            remap[i] = findColor(reducedPalette, rgb);
         }
         for (int i = 0; i < quantized.length; ++i) {
            quantized[i] = remap[quantized[i]];
         }

         return reducedPalette;
      } else {
         int[] result = new int[numColorsInPalette];
         System.arraycopy(palette, 0, result, 0, result.length);
         return result;
      }
   }

   /**
    * Returns the exact or newly allocated index while a slot is free. Once the palette is full it
    * returns the nearest color by squared RGB distance.
    */
   private static short findColor(int[] palette, int rgb) {
      {
         // Look for an exact match in our table
         short index = 0;
         while (index < palette.length) {
            if (palette[index] == emptySlot) {
               // allocate a new entry
               palette[index] = rgb;
               // Filling slot 255 adds the 6x6x6 cube (steps of 51). Cube colors already present
               // are reused.
               if (index == 255) {
                  // once 256 colors are in use, add the 6x6x6 color cube
                  for (int r = 0; r <= 0xFF; r += 51) {
                     for (int g = 0; g <= 0xFF; g += 51) {
                        for (int b = 0; b <= 0xFF; b += 51) {
                           int allocedRgb = (r << 16) | (g << 8) | b;
                           findColor(palette, allocedRgb);
                        }
                     }
                  }
               }
               return index;
            } else if (palette[index] == rgb) {
               return index;
            }
            index++;
         }
      }

      {
         // Have run out of colors, find the best match to rgb.
         int min_dist2 = Integer.MAX_VALUE;
         int limit = palette.length;
         short match = 0;
         for (short i = 0; i < limit; ++i) {
            int dr = (rgb & 0xFF) - (palette[i] & 0xFF);
            int dg = ((rgb >> 8) & 0xFF) - ((palette[i] >> 8) & 0xFF);
            int db = ((rgb >> 16) & 0xFF) - ((palette[i] >> 16) & 0xFF);
            int dist2 = dr * dr + dg * dg + db * db;
            if (dist2 < min_dist2) {
               match = i;
               min_dist2 = dist2;
            }
         }
         return match;
      }
   }

   // Build image.
   private void writeImage(short[] indexedPixels, int width, int height, boolean interlaced, int[] palette, int transparentIndex) {
      // calc bit size for palette, pal size must be a power of two
      int bitsPerPixel = 8;
      // Picks the smallest 2^i, from 2 up to 7, that holds the palette, or 8 otherwise. For
      // example, 5 colors gives 3 bits and 8 table entries.
      for (int i = 2; i < 8; ++i) {
         if ((1 << i) >= palette.length) {
            bitsPerPixel = i;
            break;
         }
      }

      int numColors = (1 << bitsPerPixel);

      // Output GIF header.
      writeByte('G');
      writeByte('I');
      writeByte('F');
      writeByte('8');
      // A transparent index needs version 89a for its extension. Otherwise the header says 87a.
      writeByte((transparentIndex < 0) ? '7' : '9');
      writeByte('a');

      writeShort(width);
      writeShort(height);

      // Sets the global table flag plus color resolution and table size, each as bitsPerPixel-1.
      // This is followed by background index 0 and aspect 0.
      writeByte(0x80 /* GCTF */ | (bitsPerPixel - 1) << 4 /* CR */ | (bitsPerPixel - 1) /* Size */);
      writeByte(0);
      writeByte(0);

      for (int i = 0; i < numColors; ++i) {
         // Table entries past the palette are padded with black.
         int rgb = (i < palette.length) ? palette[i] : 0;
         
         writeByte((rgb >> 16)&0xFF);
         writeByte((rgb >> 8)&0xFF);
         writeByte(rgb&0xFF);
      }

      // The extension holds flags (1 = transparent), a zero delay, the index, and a terminator.
      if (transparentIndex >= 0) {
         writeByte('!'); // graphic control extension
         writeByte(0xF9);
         writeByte(4);
         writeByte(1); // transparency
         writeShort(0);
         writeByte(transparentIndex);
         writeByte(0);
      }

      // Image Descriptor
      writeByte(',');
      writeShort(0); // L
      writeShort(0); // T
      writeShort(width);
      writeShort(height);
      // Bit 64 is the interlace flag. There is no local table.
      writeByte(interlaced ? 64 : 0); // no local color table

      // LZW minimum code size
      writeByte(bitsPerPixel);

      // Compress and write the pixel data.
      bitBuffer = 0;
      bitCount = 0;  
      initialCodeSize = bitsPerPixel + 1;
      codeSize = initialCodeSize;
      maxCode = maskForBits(codeSize);
      tableLimit = (1 << maxBits);
      // The clear code is numColors, end-of-info is numColors+1, and free codes start after them.
      // With 16 colors: clear 16, end 17, first free 18, initial code size 5.
      nextCode = numColors + 2;
      bufferLength = 0;

      int passNumber = interlaced ? 1 : 0;
      int clearCode = numColors;

      // hash of (pixel, prefix code) keys and the codes assigned to them
      int[] hashTable = clearTable(new int[hashSize]);
      int[] codeTable = new int[hashSize];
      writeCode(clearCode);

      // The first pixel starts the current string
      int prefix = indexedPixels[0] & 0xFF;
      // Needs at least one pixel, since pixel 0 seeds the prefix and the scan resumes at x=1.
      int curX = 1;
      int curY = 0;

      for (int row = 0; row < height; ++row) {
         int pixelIndex = curY * width + curX;
         pixel_loop:
         for (; curX < width; ++curX) {
            int pixel = indexedPixels[pixelIndex++] & 0xFF;
            int key = (pixel << 16) | prefix;
            // A key is the pixel in the high bits with the prefix code in the low bits. The probe
            // is at most 255<<5 ^ 4095 = 8191, within hashSize.
            int probe = (pixel << 5) ^ prefix;
            if (key == hashTable[probe]) {
               prefix = codeTable[probe];
               continue pixel_loop;
            }

            int increment = (probe != 0) ? hashSize - probe : 1;
            do {
               if (hashTable[probe] == emptySlot) {
                  // String not known yet: emit the prefix and start over with this pixel
                  writeCode(prefix);
                  prefix = pixel;
                  // When the table is full, the string is still emitted, then a clear code resets
                  // both the table and the code size.
                  if (nextCode < tableLimit) {
                     hashTable[probe] = key;
                     codeTable[probe] = nextCode++;
                  } else {
                     // Code table is full: reset it
                     clearTable(hashTable);
                     nextCode = clearCode + 2;
                     writeCode(clearCode);
                     codeSize = initialCodeSize;
                     maxCode = maskForBits(codeSize);
                  }
                  continue pixel_loop;
               }
               probe -= increment;
               if (probe < 0) {
                  probe += hashSize;
               }
            } while (key != hashTable[probe]);
            prefix = codeTable[probe];
         }

         // Move to the next row, following the interlace passes
         curX = 0;
         // Without interlacing, passNumber stays 0 and rows advance by 1.
         curY += interlaceStep[passNumber];
         if (curY >= height) {
            curY = interlaceStart[passNumber++];
         }
      }

      writeCode(prefix);

      // Write the end-of-information code.
      writeCode(clearCode + 1);

      // Pads the last partial byte out with the upper buffer bits.
      while (bitCount > 0) {
         flushByte();
      }
      
      flushBlock();

      // block terminator
      writeByte(0);

      // GIF trailer
      writeByte(';');
   }

   // Constructor
   private GifEncoder() {
   }

   // Write out image to GIF stream.
   public static byte[] encodePixels(int[] pixels, int width, int height) {
      short[] quantizedPixels = new short[pixels.length];

      int[] finalPalette = quantize(pixels, quantizedPixels);

      GifEncoder g = new GifEncoder();
      g.writeImage(quantizedPixels, width, height, false, finalPalette, -1);

      return g.output.toByteArray();
   }

   public static Image toImage(byte[] img) {
      return Toolkit.getDefaultToolkit().createImage(img);
   }

   // Encode color image in GIF format (requires AWT support for image to get pixels)
   public static byte[] encode(Image image) {
      try {
         // Passing true asks for RGB ints, so the int[] check below sees converted pixels.
         PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
         pg.grabPixels();
      
         Object pixels = pg.getPixels();

         int width = pg.getWidth();
         int height = pg.getHeight();

         // Returns null for an empty image, non-int pixels, or any exception.
         if ((width > 0) && (height > 0) && (pixels instanceof int[])) {
            int[] ipixels = (int[]) pixels;
            return encodePixels(ipixels, width, height);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }
}
