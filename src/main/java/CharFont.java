/*
 * Loads a multi-frame sprite from a chunked binary stream, rebuilding each frame's image from
 * stored PNG pieces, and then answers per-frame geometry, pixel and drawing requests. readSprite
 * reads sprite-wide chunks first (rects, pairs, tile size, a text name, a palette, an entry
 * table), then each frame's chunks and image data, filling per-frame arrays indexed by frame
 * number minus one. When a tile-size chunk is present, only frame 0 carries an image, and
 * splitAtlas cuts it into per-frame images and clears tileSize. Frame numbers are 1-based: 0 means
 * no frame and a negative number selects the same frame, drawn mirrored by paintFrame. A progress
 * budget passed in is shared among the frames and reported through GameScreen.addProgress.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CharFont {
   /**
    * Fixed bytes that decodePng writes at the start of every rebuilt image buffer, ahead of the
    * stored header.
    */
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Fixed bytes that decodePng appends after the stored image data to close the rebuilt buffer.
    */
   private static final byte[] pngEndChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private Image[] images = null;
   private Image[] overlayImages = null;
   /**
    * Sprite box as {x, y, width, height}. It comes from the header, or is GameScreen.hitBoxOffsets
    * when either dimension is zero, and it is the fallback rect for frames without bounds.
    */
   short[] size = null;
   /**
    * Per-frame {offsetX, offsetY, width, height}. A null entry falls back to size, and
    * GameScreen.hitBoxOffsets marks a frame that has no image.
    */
   private short[][] frameBounds = null;
   /**
    * Per-frame region from frame chunk 1 or 8, preferred by getFrameRegion. It is allocated only
    * when some frame has one.
    */
   private short[][] frameRects = null;
   /**
    * Sprite-wide region from chunk 1 or 8, used by getFrameRegion when a frame has no region of
    * its own.
    */
   private short[] defaultRect = null;
   /**
    * Parallel to entryIds, filled from chunk -1. An entry whose length is zero or less has null
    * data.
    */
   byte[][] entryData = null;
   byte[] entryIds = null;
   /**
    * Sprite-wide pairs from chunk 2 (byte values) or chunk -8 (unsigned shorts).
    */
   short[][] pairs = null;
   private short[][][] framePairs = null;
   int frameCount = 0;
   /**
    * Tile width and height when all frames are packed into one atlas in images[0]. splitAtlas sets
    * it back to null after cutting.
    */
   private short[] tileSize = null;
   /**
    * Static, so the text chunk of whichever sprite was read last overwrites it for every instance.
    */
   static String name = null;
   /**
    * One-element scratch array for getPixel, shared by all instances.
    */
   private static int[] pixelBuffer = new int[1];

   /**
    * Reads the header, the sprite chunks, then each frame's chunks and image, in that exact stream
    * order. Any throwable, including IOException, is rethrown unchanged through sneakyThrow.
    */
   private void readSprite(InputStream stream, byte[][] sharedData, int progress) {
      try {
         this.frameCount = ResourceLoader.readByte(stream);
         short width = (short)ResourceLoader.readUnsignedShort(stream);
         short height = (short)ResourceLoader.readUnsignedShort(stream);
         // Callers compare frame rects by identity with GameScreen.hitBoxOffsets to mean nothing
         // to draw, so a zero-sized header makes every frame without bounds count as empty.
         this.size = width != 0 && height != 0 ? new short[]{0, 0, width, height} : GameScreen.hitBoxOffsets;
         short chunkCount = ResourceLoader.readByte(stream);
         byte[] palette = null;

         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            // negative chunk ids are followed by an unsigned length
            byte chunkId = (byte)stream.read();
            int chunkLength = chunkId < 0 ? ResourceLoader.readUnsignedShort(stream) : ResourceLoader.readByte(stream);
            // chunkId is a sign-extended byte, so labels such as 0xFFFFFFF8 match the byte values
            // -8, -3, -2 and -1. Id 11 shares the default branch, so its payload is skipped.
            switch(chunkId) {
            case 1:
               this.defaultRect = new short[]{ResourceLoader.readByte(stream), ResourceLoader.readByte(stream), ResourceLoader.readByte(stream), ResourceLoader.readByte(stream)};
               break;
            case 2:
               // Two bytes per pair, so a length of 6 gives 3 pairs.
               this.pairs = new short[chunkLength / 2][2];

               for(int pair = 0; pair < this.pairs.length; ++pair) {
                  this.pairs[pair][0] = ResourceLoader.readByte(stream);
                  this.pairs[pair][1] = ResourceLoader.readByte(stream);
               }
               break;
            case 3:
            case 10:
               // Chunk 3 stores byte dimensions and chunk 10 stores unsigned shorts; either one
               // makes the sprite an atlas.
               this.tileSize = new short[2];
               if (chunkId == 3) {
                  this.tileSize[0] = ResourceLoader.readByte(stream);
                  this.tileSize[1] = ResourceLoader.readByte(stream);
               } else {
                  this.tileSize[0] = (short)ResourceLoader.readUnsignedShort(stream);
                  this.tileSize[1] = (short)ResourceLoader.readUnsignedShort(stream);
               }
               break;
            case 5:
               break;
            case 11:
            default:
               ResourceLoader.skipBytes(stream, chunkLength);
               break;
            case 6:
               // The palette chunk's two fields are consumed and loading then fails; the exception
               // reaches the catch below.
               ResourceLoader.readByte(stream);
               ResourceLoader.readUnsignedShort(stream);
               throw new IllegalArgumentException("Palette error");
            case 8:
               this.defaultRect = new short[]{(short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream)};
               break;
            case 0xFFFFFFF8:
               // Four bytes per pair here, so a length of 8 gives 2 pairs.
               this.pairs = new short[chunkLength / 4][2];

               for(int pair = 0; pair < this.pairs.length; ++pair) {
                  this.pairs[pair][0] = (short)ResourceLoader.readUnsignedShort(stream);
                  this.pairs[pair][1] = (short)ResourceLoader.readUnsignedShort(stream);
               }
               break;
            case 0xFFFFFFFD:
               // little-endian UTF-16 text
               StringBuffer buffer = new StringBuffer(chunkLength >> 1);

               for(int offset = 0; offset < chunkLength; offset += 2) {
                  // Low byte first: the bytes 0x41 then 0x00 give the char 'A'.
                  buffer.append((char)(stream.read() + (stream.read() << 8)));
               }

               name = buffer.toString();
               break;
            case 0xFFFFFFFE:
               // The raw palette bytes are kept for the rest of the read and spliced into every
               // decodePng call, for frame images and overlays alike.
               palette = new byte[chunkLength];
               ResourceLoader.readWithProgress(stream, palette, 0, palette.length, 0);
               break;
            case 0xFFFFFFFF:
               // Each entry is an id, then a length, then that many bytes.
               short entryCount = ResourceLoader.readByte(stream);
               this.entryIds = new byte[entryCount];
               this.entryData = new byte[entryCount][];

               for(int entry = 0; entry < entryCount; ++entry) {
                  this.entryIds[entry] = (byte)ResourceLoader.readByte(stream);
                  short dataLength;
                  if ((dataLength = ResourceLoader.readByte(stream)) > 0) {
                     this.entryData[entry] = new byte[dataLength];
                     ResourceLoader.readWithProgress(stream, this.entryData[entry], 0, this.entryData[entry].length, 0);
                  } else {
                     this.entryData[entry] = null;
                  }
               }
            }
         }

         this.images = new Image[this.frameCount];
         this.frameBounds = new short[this.frameCount][];

         // Entries start null so that frames without bounds chunks fall back to size in
         // getFrameRect.
         for(int frame = 0; frame < this.frameBounds.length; ++frame) {
            this.frameBounds[frame] = null;
         }

         for(int frame = 0; frame < this.frameCount; ++frame) {
            // share of the remaining progress budget spent on this frame
            int frameProgress;
            // Without an atlas the remaining budget is shared evenly over the remaining frames:
            // 100 units over 3 frames gives 33, then 67/2 = 33, then 34. With an atlas, frame 0
            // takes the whole budget.
            if (this.tileSize == null) {
               frameProgress = progress / (this.frameCount - frame);
            } else {
               frameProgress = progress;
            }

            progress -= frameProgress;
            short offsetX = ResourceLoader.readByte(stream);
            short offsetY = ResourceLoader.readByte(stream);
            short boundsWidth = 0;
            short boundsHeight = 0;
            short[] rect = null;
            // Frame chunks use the same id and length scheme as the sprite chunks.
            short frameChunkCount = ResourceLoader.readByte(stream);

            for(int chunk = 0; chunk < frameChunkCount; ++chunk) {
               byte chunkId = (byte)stream.read();
               int chunkLength = chunkId < 0 ? ResourceLoader.readUnsignedShort(stream) : ResourceLoader.readByte(stream);
               switch(chunkId) {
               case 1:
                  rect = new short[]{ResourceLoader.readByte(stream), ResourceLoader.readByte(stream), ResourceLoader.readByte(stream), ResourceLoader.readByte(stream)};
                  break;
               case 8:
                  rect = new short[]{(short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream), (short)ResourceLoader.readUnsignedShort(stream)};
                  break;
               case 2:
               case 0xFFFFFFF8:
                  short[][] anchors;
                  if (chunkId == 2) {
                     anchors = new short[chunkLength / 2][2];

                     for(int pair = 0; pair < anchors.length; ++pair) {
                        anchors[pair][0] = ResourceLoader.readByte(stream);
                        anchors[pair][1] = ResourceLoader.readByte(stream);
                     }
                  } else {
                     anchors = new short[chunkLength / 4][2];

                     for(int pair = 0; pair < anchors.length; ++pair) {
                        anchors[pair][0] = (short)ResourceLoader.readUnsignedShort(stream);
                        anchors[pair][1] = (short)ResourceLoader.readUnsignedShort(stream);
                     }
                  }

                  // framePairs is allocated on the first frame that has anchors.
                  if (this.framePairs == null) {
                     this.framePairs = new short[this.frameCount][][];

                     for(int index = 0; index < this.framePairs.length; ++index) {
                        this.framePairs[frame] = null;
                     }
                  }

                  this.framePairs[frame] = anchors;
                  break;
               case 4:
                  // Chunk 4 gives the bounds size in bytes and chunk 9 gives it in unsigned
                  // shorts.
                  boundsWidth = ResourceLoader.readByte(stream);
                  boundsHeight = ResourceLoader.readByte(stream);
                  break;
               case 9:
                  boundsWidth = (short)ResourceLoader.readUnsignedShort(stream);
                  boundsHeight = (short)ResourceLoader.readUnsignedShort(stream);
                  break;
               case 0xFFFFFFFC:
                  // The overlay array is created on the first overlay chunk and sized to the frame
                  // count.
                  if (this.overlayImages == null) {
                     this.overlayImages = new Image[this.images.length];
                  }

                  // Half the frame's budget goes to the overlay: 21 units gives 10 to the overlay
                  // and leaves 11 for the main image.
                  int overlayProgress = frameProgress / 2;
                  frameProgress -= overlayProgress;
                  this.overlayImages[frame] = decodePng(stream, chunkLength, palette, null, null, overlayProgress);
                  break;
               case 11:
                  // Chunk 11 replaces the header offsets with unsigned-short values.
                  offsetX = (short)ResourceLoader.readUnsignedShort(stream);
                  offsetY = (short)ResourceLoader.readUnsignedShort(stream);
                  break;
               // Unknown ids are skipped by their declared length, so later chunks stay aligned.
               default:
                  (new StringBuffer()).append("SpriteResource: Unknown chunk id:").append(chunkId).toString();
                  ResourceLoader.skipBytes(stream, chunkLength);
               }
            }

            // OR-ing the four values tests them all at once. If all are zero, the entry stays null
            // and size is used instead.
            if ((offsetX | offsetY | boundsWidth | boundsHeight) != 0) {
               this.frameBounds[frame] = new short[]{offsetX, offsetY, boundsWidth, boundsHeight};
            }

            if (rect != null) {
               if (this.frameRects == null) {
                  this.frameRects = new short[this.frameCount][];

                  for(int index = 0; index < this.frameCount; ++index) {
                     this.frameRects[index] = null;
                  }
               }

               this.frameRects[frame] = rect;
            }

            // with a tile atlas only the first frame carries image data
            if (this.tileSize == null || frame == 0) {
               int imageLength;
               // A length of zero or less marks an empty frame. Its image is null and its bounds
               // become GameScreen.hitBoxOffsets, so drawing and pixel reads skip it.
               if ((imageLength = ResourceLoader.readInt(stream)) > 0) {
                  this.images[frame] = decodePng(stream, imageLength, palette, null, null, frameProgress);
                  // Bounds width and height are taken from the decoded image when there is no
                  // atlas and the frame either has bounds or differs from the sprite size. The
                  // offsets are kept. For example, a 16x16 sprite with a 12x10 image and no bounds
                  // gets {0, 0, 12, 10}.
                  if (this.tileSize == null && (this.frameBounds[frame] != null || this.images[frame].getWidth() != this.size[2] || this.images[frame].getHeight() != this.size[3])) {
                     if (this.frameBounds[frame] == null) {
                        this.frameBounds[frame] = new short[]{0, 0, (short)this.images[frame].getWidth(), (short)this.images[frame].getHeight()};
                     } else {
                        this.frameBounds[frame][2] = (short)this.images[frame].getWidth();
                        this.frameBounds[frame][3] = (short)this.images[frame].getHeight();
                     }
                  }
               } else {
                  this.images[frame] = null;
                  this.frameBounds[frame] = GameScreen.hitBoxOffsets;
               }
            }
         }

         // The atlas is split only after every frame is read, because the tile sizes come from
         // frameBounds filled above.
         if (this.tileSize != null) {
            this.splitAtlas(this.allocPixelBuffer((int[])null));
         }

         // Reports whatever budget the frames did not take, which is zero once every frame has
         // taken its share.
         GameScreen.addProgress(progress);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads a sprite from the current position of an open stream and leaves the stream open for the
    * caller.
    */
   static CharFont fromStream(InputStream stream, byte[][] sharedData, int progress) {
      CharFont font = new CharFont();
      font.readSprite(stream, (byte[][])null, progress);
      return font;
   }

   /**
    * Looks the path up as a resource relative to this class. A missing resource raises
    * IOException, and the stream is closed after a successful read.
    */
   static CharFont loadResource(String path, byte[][] sharedData, int progress) throws IOException {
      CharFont font = new CharFont();
      InputStream stream;
      if ((stream = CharFont.class.getResourceAsStream(path)) == null) {
         throw new IOException((new StringBuffer()).append(path).append(" not found").toString());
      } else {
         font.readSprite(stream, (byte[][])null, progress);
         stream.close();
         return font;
      }
   }

   // Rebuilds a complete PNG from the stored header, optional palette and image data.
   private static Image decodePng(InputStream stream, int length, byte[] palette, byte[][] sharedData, Image[] frames, int progress) {
      // Buffer layout: the fixed prefix, 25 header bytes from the stream, the palette, the
      // remaining length - 25 bytes, then the fixed trailer. With length 1000 and no palette that
      // is 8 + 1000 + 12 = 1020 bytes.
      int paletteLength = palette != null ? palette.length : 0;
      int totalProgress = progress;
      // Half the budget is reported while the data is read and the rest after Image.createImage.
      // The 25 header bytes are read with no progress.
      int readProgress = progress / 2;
      byte[] data = new byte[length + pngSignature.length + pngEndChunk.length + paletteLength];
      System.arraycopy(pngSignature, 0, data, 0, pngSignature.length);
      int position = 0 + pngSignature.length;
      // The header is read before the palette is copied in, so the palette lands between the
      // header and the rest of the data. length must be at least 25.
      ResourceLoader.readWithProgress(stream, data, position, 25, 0);
      position += 25;
      if (palette != null) {
         System.arraycopy(palette, 0, data, position, palette.length);
      }

      int dataPosition = position + paletteLength;
      ResourceLoader.readWithProgress(stream, data, dataPosition, length - 25, readProgress);
      int endPosition = dataPosition + (length - 25);
      int remainingProgress = totalProgress - readProgress;
      System.arraycopy(pngEndChunk, 0, data, endPosition, pngEndChunk.length);
      Image image = Image.createImage(data, 0, data.length);
      GameScreen.addProgress(remainingProgress);
      return image;
   }

   /**
    * Sizes one scratch buffer to the largest frame area so that it can serve every getRGB call in
    * splitAtlas. Frames 10x8 and 16x4 give 80. Frames are queried 1-based through getFrameRect.
    */
   private int[] allocPixelBuffer(int[] buffer) {
      int largest = 0;

      for(int frame = 1; frame <= this.frameCount; ++frame) {
         short[] rect = this.getFrameRect(frame);
         int area;
         if ((area = rect[2] * rect[3]) > largest) {
            largest = area;
         }
      }

      return new int[largest];
   }

   // Cuts the tile atlas in images[0] into one image per frame.
   private void splitAtlas(int[] buffer) {
      if (this.tileSize != null) {
         Image atlas = this.images[0];

         for(int frame = 0; frame < this.frameCount; ++frame) {
            short[] rect;
            int sourceX;
            int sourceY;
            // A frame whose rect width is zero gets a null image. Otherwise its tile is found from
            // its index: a 64-wide atlas with 16-wide tiles has 4 per row, so frame 5 starts at x
            // 16 in row 1.
            if ((rect = this.getFrameRect(frame + 1))[2] != 0) {
               if (this.tileSize != null) {
                  int tilesPerRow = atlas.getWidth() / this.tileSize[0];
                  sourceX = frame % tilesPerRow * this.tileSize[0];
                  sourceY = frame / tilesPerRow * this.tileSize[1];
               } else {
                  atlas = this.images[frame];
                  sourceX = 0;
                  sourceY = 0;
               }

               // Copies rect width by rect height pixels from the tile's top-left corner, with
               // scan length equal to the width. createRGBImage is asked to process alpha so
               // transparency is kept.
               atlas.getRGB(buffer, 0, rect[2], sourceX, sourceY, rect[2], rect[3]);
               this.images[frame] = Image.createRGBImage(buffer, rect[2], rect[3], true);
            } else {
               this.images[frame] = null;
            }
         }

         // Clearing tileSize switches paintFrame, getPixel and getRgbData to the per-frame image
         // path and makes further calls here do nothing.
         this.tileSize = null;
      }
   }

   /**
    * Frame 3 and frame -3 both read frameBounds[2]. The stored array itself is returned, so
    * writing to it changes the sprite.
    */
   final short[] getFrameRect(int frame) {
      if (frame != 0) {
         if (frame < 0) {
            frame = -frame;
         }

         --frame;
         short[] bounds;
         if (this.frameBounds != null && (bounds = this.frameBounds[frame]) != null) {
            return bounds;
         } else {
            return this.size;
         }
      } else {
         return GameScreen.hitBoxOffsets;
      }
   }

   /**
    * Lookup order is the frame's own region, then defaultRect, then getFrameRect. Frame 0 gives
    * defaultRect or GameScreen.hitBoxOffsets.
    */
   final short[] getFrameRegion(int frame) {
      short[] region = GameScreen.hitBoxOffsets;
      if (frame != 0) {
         int index = frame;
         if (frame < 0) {
            index = -index;
         }

         --index;
         if (this.frameRects != null && this.frameRects[index] != null) {
            region = this.frameRects[index];
         } else {
            if (this.defaultRect != null) {
               return this.defaultRect;
            }

            region = this.getFrameRect(frame);
         }
      } else if (this.defaultRect != null) {
         return this.defaultRect;
      }

      return region;
   }

   /**
    * Returns null for frame 0 or when no frame had anchors. Otherwise it returns that frame's
    * entry, which may itself be null.
    */
   final short[][] getFrameAnchors(int frame) {
      if (frame != 0 && this.framePairs != null) {
         if (frame < 0) {
            frame = -frame;
         }

         --frame;
         return this.framePairs[frame];
      } else {
         return null;
      }
   }

   /**
    * Repeats the frame in sprite-width columns, limited to the cells that meet the GameScreen
    * clip. Positive columns allow cells 0 to columns - 1 right of x, negative columns allow cells
    * columns to -1 left of x, and zero leaves the columns unbounded. The row range is clamped so
    * that only row 0 can be drawn. Example: width 16, clip left -5 and right 40 give cells -1 to
    * 2, and columns = 2 narrows them to 0 and 1.
    */
   final void paintTiled(Graphics graphics, int x, int y, int frame, int unusedA, int columns, int unusedB) {
      int left = GameScreen.clipX - x;
      int right = left + GameScreen.clipWidth;
      int top = GameScreen.clipY - y;
      int bottom = top + GameScreen.clipHeight;
      int firstColumn = (left - (this.size[2] - 1)) / this.size[2];
      int lastColumn = (right - 1) / this.size[2];
      if (columns > 0) {
         if (firstColumn < 0) {
            firstColumn = 0;
         }

         if (lastColumn > columns - 1) {
            lastColumn = columns - 1;
         }
      } else if (columns < 0) {
         if (firstColumn < columns) {
            firstColumn = columns;
         }

         if (lastColumn > -1) {
            lastColumn = -1;
         }
      }

      int firstRow = (top - (this.size[3] - 1)) / this.size[3];
      int lastRow = (bottom - 1) / this.size[3];
      if (firstRow < 0) {
         firstRow = 0;
      }

      if (lastRow > 0) {
         lastRow = 0;
      }

      for(; firstRow <= lastRow; ++firstRow) {
         for(int column = firstColumn; column <= lastColumn; ++column) {
            this.paintFrame(graphics, x + column * this.size[2], y + firstRow * this.size[3], frame, 0);
         }
      }
   }

   /**
    * Nothing is drawn for frame 0 or for a frame whose rect is GameScreen.hitBoxOffsets.
    */
   final void paintFrame(Graphics graphics, int x, int y, int frame, int transform) {
      if (frame != 0) {
         short[] rect;
         if ((rect = this.getFrameRect(frame)) == GameScreen.hitBoxOffsets) {
            return;
         }

         // negative frame numbers draw the frame mirrored
         boolean mirrored = transform == 2;
         if (frame < 0) {
            mirrored = !mirrored;
            frame = -frame - 1;
         } else {
            --frame;
         }

         int drawY = y + rect[1];
         if (this.tileSize == null) {
            if (transform != 0 || mirrored) {
               // The mirrored offset reflects the rect across the sprite box: with a sprite 32
               // wide and a rect at x 4 and 20 wide, the image is drawn 8 from x. For example,
               // frame -3 with transform 0 draws images[2] through drawRegion with transform 2.
               int offsetX = this.size == GameScreen.hitBoxOffsets ? rect[0] : this.size[2] - (rect[0] + rect[2]);
               graphics.drawRegion(this.images[frame], 0, 0, rect[2], rect[3], transform == 0 ? 2 : transform, x + offsetX, drawY, 0);
               return;
            }

            int drawX = x + rect[0];
            graphics.drawImage(this.images[frame], drawX, drawY, 0);
            return;
         }

         int sourceX = ((int[])null)[frame] >>> 16;
         int sourceY = ((int[])null)[frame] & 65535;
         int drawTransform = 0;
         int drawX;
         if (mirrored) {
            drawX = x + (this.size == GameScreen.hitBoxOffsets ? rect[0] : this.size[2] - (rect[0] + rect[2]));
            drawTransform = 2;
         } else {
            drawX = x + rect[0];
         }

         graphics.drawRegion(this.images[0], sourceX, sourceY, rect[2], rect[3], drawTransform, drawX, drawY, 0);
      }
   }

   /**
    * Returns the pixel value at sprite-relative (x, y), or 0 for an empty frame or a point outside
    * its rect. The rect origin is subtracted first: rect {4, 2, 10, 10} and point (6, 3) read
    * pixel (2, 1) of the frame image.
    */
   final int getPixel(int frame, int x, int y) {
      short[] rect;
      if ((rect = this.getFrameRect(frame)) == GameScreen.hitBoxOffsets) {
         return 0;
      } else {
         int index = (frame < 0 ? -frame : frame) - 1;
         int localX = x - rect[0];
         int localY = y - rect[1];
         if (localX >= 0 && localY >= 0 && localX < rect[2] && localY < rect[3]) {
            if (this.tileSize == null) {
               this.images[index].getRGB(pixelBuffer, 0, 1, localX, localY, 1, 1);
            } else {
               // The atlas branch adds the tile's top-left corner, worked out as in splitAtlas.
               int tilesPerRow = this.images[0].getWidth() / this.tileSize[0];
               int atlasX = localX + index % tilesPerRow * this.tileSize[0];
               int atlasY = localY + index / tilesPerRow * this.tileSize[1];
               this.images[0].getRGB(pixelBuffer, 0, 1, atlasX, atlasY, 1, 1);
            }

            return pixelBuffer[0];
         } else {
            return 0;
         }
      }
   }

   /**
    * Places the frame's pixels in a new width by height array in sprite coordinates and zeroes
    * cells outside its rect. It throws IllegalArgumentException for negative sizes, sizes beyond
    * the sprite box or scanLength below width. If width or height is zero, the passed rgb is
    * returned as given.
    */
   final int[] getRgbData(int frame, int x, int y, int width, int height, int[] rgb, int offset, int scanLength) {
      short startX = 0;
      short startY = 0;
      int endX = width;
      int endY = height;
      if (width >= 0 && height >= 0 && endX <= this.size[2] && endY <= this.size[3] && scanLength >= width) {
         if (width > 0 && height > 0) {
            rgb = new int[width * height];
            int stride = width;
            short[] rect = frame != 0 ? this.getFrameRect(frame) : GameScreen.hitBoxOffsets;
            short left = rect[0];
            short top = rect[1];
            int right = rect[0] + rect[2];
            int bottom = rect[1] + rect[3];
            // Zeroing and clipping happen only when the rect does not cover the whole request. For
            // a 16x16 request and rect {4, 2, 8, 8}, the copy covers x 4 to 12 and y 2 to 10,
            // reads image pixels (0, 0) to (8, 8), and writes from index 2 * 16 + 4 = 36.
            if (0 < left || 0 < top || endX > right || endY > bottom) {
               int rowStart = 0;

               for(int row = 0; row < height; ++row) {
                  for(int column = 0; column < width; ++column) {
                     rgb[rowStart + column] = 0;
                  }

                  rowStart += stride;
               }

               if (0 < left) {
                  startX = left;
               }

               if (0 < top) {
                  startY = top;
               }

               if (endX > right) {
                  endX = right;
               }

               if (endY > bottom) {
                  endY = bottom;
               }
            }

            if (startX < endX && startY < endY) {
               int sourceX = startX - left;
               int sourceEndX = endX - left;
               int sourceY = startY - top;
               int sourceEndY = endY - top;
               int index = (frame < 0 ? -frame : frame) - 1;
               if (this.tileSize == null) {
                  this.images[index].getRGB(rgb, startY * stride + startX, stride, sourceX, sourceY, sourceEndX - sourceX, sourceEndY - sourceY);
               } else {
                  int tilesPerRow = this.images[0].getWidth() / this.tileSize[0];
                  int atlasX = sourceX + index % tilesPerRow * this.tileSize[0];
                  int atlasY = sourceY + index / tilesPerRow * this.tileSize[1];
                  this.images[0].getRGB(rgb, startY * stride + startX, stride, atlasX, atlasY, sourceEndX - atlasX, sourceEndY - atlasY);
               }
            }
         }

         return rgb;
      } else {
         throw new IllegalArgumentException();
      }
   }

   // Rethrows any throwable, checked or not, without declaring it.
   static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original throwable propagates as itself. The
      // RuntimeException return type only lets callers write throw sneakyThrow(t) to end a branch.
      throw (T) thrown;
   }
}
