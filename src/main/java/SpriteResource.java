/*
 * Loads a multi-frame sprite from a chunked binary stream, rebuilds each frame's PNG from stored
 * fragments, and then draws or samples those frames. load reads a header and global chunks, then
 * per-frame chunks and pixel data, and hands the image bytes to decodePng, which can yield one
 * Image per palette. Each extra palette becomes a sibling SpriteResource in paletteVariants that
 * shares every metadata array by reference. Frames are addressed by 1-based numbers whose sign
 * requests mirroring, and getRect, getTransform and getSubRects resolve them. A tiled sheet is
 * either split into separate RGB images by explodeTiles or kept whole and drawn through packed
 * tilePositions.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come from read or fromResource; load also creates bare instances to hold palette
 * variants.
 */
final class SpriteResource {

   private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static final byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   /**
    * Position in a rebuilt PNG where the palette slot begins: right after the signature and the 25
    * bytes copied first from the stream. decodePng writes each variant palette here.
    */
   private static final int PALETTE_OFFSET = PNG_SIGNATURE.length + 25;
   /**
    * One sibling per palette after the first; this instance keeps the images for palette 0.
    */
   SpriteResource[] paletteVariants;
   Image[] frames;
   private Image[] extraFrames;
   /**
    * Full frame box as {x, y, width, height}, or the shared GameScreen.collisionBox array when the
    * header gave a zero dimension.
    */
   short[] frameSize;
   /**
    * Per-frame {x, y, width, height} of the stored image inside the full frame; a null entry falls
    * back to frameSize in getRect.
    */
   private short[][] frameRects;
   private short[][] frameOrigins;
   private short[] globalRect;
   byte[][] palettes;
   byte[] paletteIndices;
   short[][] sequence;
   /**
    * Per-frame lists of {x, y} points, returned by getSubRects.
    */
   private short[][][] frameSlots;
   int frameCount;
   private short[] tileSize;
   /**
    * Tile origin in the sheet for each frame, packed as x in the high 16 bits and y in the low 16
    * bits.
    */
   private int[] tilePositions;
   static String pendingText;
   static boolean initialized;
   /**
    * One-element scratch array that getPixel reads a single ARGB value into.
    */
   private static int[] pixelBuffer;


   private void load(InputStream stream, byte[][] variantPalettes, int progress) {
      try {
         GameScreen.transitionTimer = 0L;
         int variantCount = variantPalettes == null?1:variantPalettes.length;
         // Header layout: frame count byte, width and height shorts, then a byte giving the number
         // of global chunks.
         this.frameCount = Storage.readByte(stream);
         short width = (short)Storage.readShort(stream);
         short height = (short)Storage.readShort(stream);
         // Comparisons against collisionBox elsewhere are by reference, so using that exact array
         // here marks "no fixed frame size" for paintFrame's mirroring offset.
         this.frameSize = width != 0 && height != 0?new short[]{(short)(0), (short)(0), width, height}:GameScreen.collisionBox;
         short chunkCount = Storage.readByte(stream);
         byte explode = 1;
         byte[] paletteChunk = null;

         int index;
         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            byte chunkId = (byte)stream.read();
            // A negative chunk id means a 16-bit length follows; a non-negative id uses an 8-bit
            // length. The frame chunk loop below follows the same rule.
            int chunkLength = chunkId < 0?Storage.readShort(stream):Storage.readByte(stream);
            if(chunkId != 3 && chunkId != 10) {
               int entry;
               if(chunkId == 2) {
                  // Ids 2 and -8 both hold {a, b} pairs, as bytes (2 bytes per pair) or shorts (4
                  // bytes per pair). A 12-byte -8 chunk therefore gives 3 pairs.
                  this.sequence = new short[chunkLength / 2][2];

                  for(entry = 0; entry < this.sequence.length; ++entry) {
                     this.sequence[entry][0] = Storage.readByte(stream);
                     this.sequence[entry][1] = Storage.readByte(stream);
                  }
               } else if(chunkId == -8) {
                  this.sequence = new short[chunkLength / 4][2];

                  for(entry = 0; entry < this.sequence.length; ++entry) {
                     this.sequence[entry][0] = (short)Storage.readShort(stream);
                     this.sequence[entry][1] = (short)Storage.readShort(stream);
                  }
               } else if(chunkId == 1) {
                  this.globalRect = new short[]{Storage.readByte(stream), Storage.readByte(stream), Storage.readByte(stream), Storage.readByte(stream)};
               } else if(chunkId == 8) {
                  this.globalRect = new short[]{(short)Storage.readShort(stream), (short)Storage.readShort(stream), (short)Storage.readShort(stream), (short)Storage.readShort(stream)};
               } else if(chunkId == -1) {
                  // Palette table: a count, then for each entry an index byte, a length byte and
                  // that many bytes. A zero length stores null in palettes while keeping the
                  // index.
                  short paletteCount = Storage.readByte(stream);
                  this.paletteIndices = new byte[paletteCount];
                  this.palettes = new byte[paletteCount][];

                  for(index = 0; index < paletteCount; ++index) {
                     this.paletteIndices[index] = (byte)Storage.readByte(stream);
                     short paletteLength = Storage.readByte(stream);
                     if(paletteLength > 0) {
                        this.palettes[index] = new byte[paletteLength];
                        Storage.readWithProgress(stream, this.palettes[index], 0, this.palettes[index].length, 0);
                     } else {
                        this.palettes[index] = null;
                     }
                  }
               } else if(chunkId == -2) {
                  // Raw palette bytes that decodePng splices into every frame's PNG when no
                  // variant palettes are given.
                  paletteChunk = new byte[chunkLength];
                  Storage.readWithProgress(stream, paletteChunk, 0, paletteChunk.length, 0);
               } else if(chunkId == 5) {
                  explode = 0;
               } else if(chunkId == 6) {
                  // Reads and discards one byte, then a palette size that every caller-supplied
                  // variant palette must match exactly. The exceptions propagate out of load
                  // unchanged through sneakyThrow.
                  Storage.readByte(stream);
                  entry = Storage.readShort(stream);
                  if(variantPalettes == null) {
                     throw new IllegalArgumentException("Palette error");
                  }

                  for(index = 0; index < variantPalettes.length; ++index) {
                     if(variantPalettes[index].length != entry) {
                        throw new IllegalArgumentException("Palette size error");
                     }
                  }
               } else if(chunkId == -3) {
                  StringBuffer text = new StringBuffer(chunkLength >> 1);

                  // UTF-16 little-endian characters
                  for(index = 0; index < chunkLength; index += 2) {
                     text.append((char)(stream.read() + (stream.read() << 8)));
                  }

                  // Static, so each load that carries this chunk replaces the text left by any
                  // earlier load.
                  pendingText = text.toString();
               } else {
                  // Unknown global chunks are skipped by their declared length, so the stream
                  // stays aligned for the next chunk id.
                  Storage.skipBytes(stream, chunkLength);
               }
            } else {
               // Ids 3 and 10 give the tile width and height as bytes or shorts; a non-null
               // tileSize switches the frame loop to reading only one sheet image.
               this.tileSize = new short[2];
               if(chunkId == 3) {
                  this.tileSize[0] = Storage.readByte(stream);
                  this.tileSize[1] = Storage.readByte(stream);
               } else {
                  this.tileSize[0] = (short)Storage.readShort(stream);
                  this.tileSize[1] = (short)Storage.readShort(stream);
               }
            }
         }

         // A tiled sheet that is not exploded keeps one Image; otherwise there is one slot per
         // frame, which explodeTiles later fills.
         this.frames = new Image[this.tileSize != null && explode == 0?1:this.frameCount];
         int variant;
         if(variantCount > 1) {
            // Each sibling gets its own frames array of the same length; the metadata arrays are
            // attached after the frame loop.
            this.paletteVariants = new SpriteResource[variantCount - 1];

            for(variant = 0; variant < this.paletteVariants.length; ++variant) {
               this.paletteVariants[variant] = new SpriteResource();
               this.paletteVariants[variant].frames = new Image[this.frames.length];
            }
         }

         Image[] variantImages = null;

         // Scratch array that decodePng fills with images for palettes 1 onward. It is reused for
         // every decode, so its contents are copied into the siblings right after each call.
         if(variantPalettes != null && variantPalettes.length > 1) {
            variantImages = new Image[variantPalettes.length - 1];
         }

         this.frameRects = new short[this.frameCount][];

         int frame;
         for(frame = 0; frame < this.frameRects.length; ++frame) {
            this.frameRects[frame] = null;
         }

         for(frame = 0; frame < this.frameCount; ++frame) {
            int frameBudget;
            if(this.tileSize == null) {
               // Splits the remaining progress evenly over the remaining frames, so rounding lands
               // on the last frame. With 100 and 3 frames: 33, then 67/2=33, then 34/1=34. A tiled
               // sheet gives the whole budget to frame 0, the only frame with image data.
               frameBudget = progress / (this.frameCount - frame);
            } else {
               frameBudget = progress;
            }

            progress -= frameBudget;
            // Per-frame header: x and y bytes (chunk 11 can replace them with shorts), then the
            // number of frame chunks.
            short rectX = Storage.readByte(stream);
            short rectY = Storage.readByte(stream);
            short rectWidth = 0;
            short rectHeight = 0;
            short[] origin = null;
            short frameChunkCount = Storage.readByte(stream);

            int counter;
            for(counter = 0; counter < frameChunkCount; ++counter) {
               byte frameChunkId = (byte)stream.read();
               int frameChunkLength = frameChunkId < 0?Storage.readShort(stream):Storage.readByte(stream);
               int slot;
               if(frameChunkId != 4 && frameChunkId != 9) {
                  if(frameChunkId != 2 && frameChunkId != -8) {
                     if(frameChunkId == 1) {
                        // Chunks 1 and 8 carry a per-frame {x, y, w, h} that getTransform returns
                        // in place of the global one.
                        origin = new short[]{Storage.readByte(stream), Storage.readByte(stream), Storage.readByte(stream), Storage.readByte(stream)};
                     } else if(frameChunkId == 8) {
                        origin = new short[]{(short)Storage.readShort(stream), (short)Storage.readShort(stream), (short)Storage.readShort(stream), (short)Storage.readShort(stream)};
                     } else if(frameChunkId == -4) {
                        if(this.extraFrames == null) {
                           this.extraFrames = new Image[this.frames.length];
                           if(this.paletteVariants != null) {
                              for(slot = 0; slot < this.paletteVariants.length; ++slot) {
                                 this.paletteVariants[slot].extraFrames = new Image[this.frames.length];
                              }
                           }
                        }

                        // A -4 image takes half of this frame's budget; the main image gets the
                        // rest.
                        int extraBudget = frameBudget / 2;
                        frameBudget -= extraBudget;
                        this.extraFrames[frame] = decodePng(stream, frameChunkLength, paletteChunk, variantPalettes, variantImages, extraBudget);
                        if(this.extraFrames[frame] != null && variantImages != null) {
                           for(int variantIndex = 0; variantIndex < variantImages.length; ++variantIndex) {
                              this.paletteVariants[variantIndex].extraFrames[frame] = variantImages[variantIndex];
                           }
                        }
                     } else if(frameChunkId == 11) {
                        rectX = (short)Storage.readShort(stream);
                        rectY = (short)Storage.readShort(stream);
                     } else {
                        Log.log("SpriteResource: Unknown chunk id:" + frameChunkId);
                        Storage.skipBytes(stream, frameChunkLength);
                     }
                  } else {
                     short[][] points;
                     if(frameChunkId == 2) {
                        points = new short[frameChunkLength / 2][2];

                        for(slot = 0; slot < points.length; ++slot) {
                           points[slot][0] = Storage.readByte(stream);
                           points[slot][1] = Storage.readByte(stream);
                        }
                     } else {
                        points = new short[frameChunkLength / 4][2];

                        for(slot = 0; slot < points.length; ++slot) {
                           points[slot][0] = (short)Storage.readShort(stream);
                           points[slot][1] = (short)Storage.readShort(stream);
                        }
                     }

                     if(this.frameSlots == null) {
                        this.frameSlots = new short[this.frameCount][][];

                        for(slot = 0; slot < this.frameSlots.length; ++slot) {
                           this.frameSlots[frame] = (short[][])null;
                        }
                     }

                     // A frame with several 2 or -8 chunks keeps only the last point list.
                     this.frameSlots[frame] = points;
                  }
               } else if(frameChunkId == 4) {
                  // Chunks 4 and 9 give the stored image's width and height as bytes or shorts.
                  rectWidth = (short)Storage.readByte(stream);
                  rectHeight = (short)Storage.readByte(stream);
               } else {
                  rectWidth = (short)Storage.readShort(stream);
                  rectHeight = (short)Storage.readShort(stream);
               }
            }

            // A rect is recorded only if any of x, y, width or height is non-zero. All zeros
            // leaves the entry null, so getRect falls back to frameSize.
            if((rectX | rectY | rectWidth | rectHeight) != 0) {
               this.frameRects[frame] = new short[]{rectX, rectY, rectWidth, rectHeight};
            }

            if(origin != null) {
               if(this.frameOrigins == null) {
                  this.frameOrigins = new short[this.frameCount][];

                  for(counter = 0; counter < this.frameCount; ++counter) {
                     this.frameOrigins[counter] = null;
                  }
               }

               this.frameOrigins[frame] = origin;
            }

            // A data length follows for every frame when untiled, but only for frame 0 when tiled.
            if(this.tileSize == null || frame == 0) {
               int dataLength = Storage.readInt(stream);
               if(dataLength > 0) {
                  this.frames[frame] = decodePng(stream, dataLength, paletteChunk, variantPalettes, variantImages, frameBudget);
                  if(variantImages != null) {
                     for(int variantIndex = 0; variantIndex < variantImages.length; ++variantIndex) {
                        this.paletteVariants[variantIndex].frames[frame] = variantImages[variantIndex];
                     }
                  }

                  // The decoded image's real size replaces the rect size whenever a rect exists or
                  // the image differs from frameSize. For a 32x32 frameSize and a 20x24 image with
                  // a rect at (6,4), the rect becomes {6, 4, 20, 24}.
                  if(this.tileSize == null && (this.frameRects[frame] != null || this.frames[frame].getWidth() != this.frameSize[2] || this.frames[frame].getHeight() != this.frameSize[3])) {
                     if(this.frameRects[frame] == null) {
                        this.frameRects[frame] = new short[]{(short)(0), (short)(0), (short)this.frames[frame].getWidth(), (short)this.frames[frame].getHeight()};
                     } else {
                        this.frameRects[frame][2] = (short)this.frames[frame].getWidth();
                        this.frameRects[frame][3] = (short)this.frames[frame].getHeight();
                     }
                  }
               } else {
                  if(this.paletteVariants != null) {
                     for(int variantIndex = 0; variantIndex < this.paletteVariants.length; ++variantIndex) {
                        this.paletteVariants[variantIndex].frames[frame] = null;
                     }
                  }

                  this.frames[frame] = null;
                  // An empty frame gets the collisionBox array as its rect; paintFrame and
                  // getPixel detect it by reference and skip the frame.
                  this.frameRects[frame] = GameScreen.collisionBox;
               }
            }
         }

         // Siblings share these arrays by reference, so changing one sprite's metadata changes it
         // for every palette variant. globalRect, extraFrames and tilePositions are not assigned
         // here.
         if(this.paletteVariants != null) {
            for(frame = 0; frame < this.paletteVariants.length; ++frame) {
               this.paletteVariants[frame].frameSize = this.frameSize;
               this.paletteVariants[frame].frameRects = this.frameRects;
               this.paletteVariants[frame].frameOrigins = this.frameOrigins;
               this.paletteVariants[frame].palettes = this.palettes;
               this.paletteVariants[frame].paletteIndices = this.paletteIndices;
               this.paletteVariants[frame].sequence = this.sequence;
               this.paletteVariants[frame].frameSlots = this.frameSlots;
               this.paletteVariants[frame].frameCount = this.frameCount;
               this.paletteVariants[frame].tileSize = this.tileSize;
            }
         }

         int[] pixels = null;
         if(this.tileSize != null) {
            if(explode != 0) {
               // The buffer must be created before explodeTiles, which copies each tile into it.
               // One buffer sized to the largest frame is shared by this sprite and all siblings.
               pixels = this.ensurePixelBuffer(pixels);
               this.explodeTiles(pixels);
               if(this.paletteVariants != null) {
                  for(index = 0; index < this.paletteVariants.length; ++index) {
                     this.paletteVariants[index].explodeTiles(pixels);
                  }
               }
            } else {
               this.tilePositions = new int[this.frameCount];
               int sheetWidth = this.frames[0].getWidth();
               int tileX = 0;
               int tileY = 0;

               // packed as x << 16 | y within the sheet
               for(int tile = 0; tile < this.tilePositions.length; ++tile) {
                  // Tiles run left to right and wrap at the sheet width. With 16x16 tiles on a
                  // 48-wide sheet, tile 3 is at (0,16) and packs to 16.
                  this.tilePositions[tile] = tileX << 16 | tileY;
                  tileX += this.tileSize[0];
                  if(tileX >= sheetWidth) {
                     tileX = 0;
                     tileY += this.tileSize[1];
                  }
               }
            }
         }

         // Reports whatever budget the frames did not use, so the caller's full progress amount is
         // always advanced.
         GameScreen.advanceProgress(progress);
      } catch (Throwable thrown) {
         // sneakyThrow never returns; the throw keyword only satisfies the compiler that this path
         // ends.
         throw sneakyThrow(thrown);
      }

   }

   static SpriteResource read(InputStream stream, byte[][] variantPalettes, int progress) {
      // The caller keeps ownership of the stream; read does not close it.
      SpriteResource resource = new SpriteResource();
      resource.load(stream, variantPalettes, progress);
      return resource;
   }

   static SpriteResource fromResource(String name, byte[][] variantPalettes, int progress) throws IOException {
      SpriteResource resource = new SpriteResource();
      // Resolves through String.class, so under the standard Class.getResourceAsStream rules a
      // name without a leading slash is looked up relative to String's package.
      InputStream stream = name.getClass().getResourceAsStream(name);
      if(stream == null) {
         throw new IOException(name + " not found");
      } else {
         resource.load(stream, variantPalettes, progress);
         stream.close();
         return resource;
      }
   }

   // Rebuilds a full PNG from the stored data by adding the signature, the palette and the IEND chunk.
   static Image decodePng(InputStream stream, int length, byte[] paletteChunk, byte[][] variantPalettes, Image[] variantImages, int progress) {
      Image image = null;
      byte start = 0;
      // The palette slot is sized from paletteChunk if present, else from the first variant
      // palette, else it is empty. Variant palettes are expected to share one length, which chunk
      // 6 checks in load.
      int paletteLength = paletteChunk != null?paletteChunk.length:(variantPalettes != null?variantPalettes[0].length:0);
      int half = progress / 2;
      // Buffer layout: signature, the first 25 stream bytes, the palette slot, the remaining
      // length-25 stream bytes, then IEND_CHUNK. length counts only the stream bytes.
      byte[] data = new byte[length + PNG_SIGNATURE.length + IEND_CHUNK.length + paletteLength];
      System.arraycopy(PNG_SIGNATURE, 0, data, start, PNG_SIGNATURE.length);
      int offset = start + PNG_SIGNATURE.length;
      // The first 25 bytes are read with no progress credit; half the budget is credited to the
      // bulk read below.
      Storage.readWithProgress(stream, data, offset, 25, 0);
      offset += 25;
      if(paletteChunk != null) {
         System.arraycopy(paletteChunk, 0, data, offset, paletteChunk.length);
      }

      offset += paletteLength;
      Storage.readWithProgress(stream, data, offset, length - 25, half);
      offset += length - 25;
      progress -= half;
      System.arraycopy(IEND_CHUNK, 0, data, offset, IEND_CHUNK.length);
      offset += IEND_CHUNK.length;
      if(variantPalettes != null) {
         // The other half of the budget is split across the palettes. advanceProgress's return
         // value is subtracted so that only the unreported part is flushed at the end.
         int perPalette = progress / variantPalettes.length;

         for(int index = 0; index < variantPalettes.length; ++index) {
            // Overwrites the palette slot in place and decodes again, so each palette yields its
            // own Image from the same buffer. Index 0 becomes the return value and the rest go to
            // variantImages[index - 1].
            System.arraycopy(variantPalettes[index], 0, data, PALETTE_OFFSET, variantPalettes[index].length);
            Image created = Image.createImage(data, 0, data.length);
            if(index == 0) {
               image = created;
            } else {
               variantImages[index - 1] = created;
            }

            progress -= GameScreen.advanceProgress(perPalette);
         }
      } else {
         image = Image.createImage(data, 0, data.length);
      }

      GameScreen.advanceProgress(progress);
      return image;
   }

   /**
    * A passed-in buffer is returned as is. For null, the new array is sized to the largest
    * width*height over frame numbers 1..frameCount, as resolved by getRect.
    */
   private int[] ensurePixelBuffer(int[] buffer) {
      if(buffer == null) {
         int largest = 0;

         // Starts at 1 because getRect takes 1-based frame numbers, and 0 would return
         // collisionBox.
         for(int frame = 1; frame <= this.frameCount; ++frame) {
            short[] rect = this.getRect(frame);
            int area = rect[2] * rect[3];
            if(area > largest) {
               largest = area;
            }
         }

         buffer = new int[largest];
      }

      return buffer;
   }

   /**
    * Each tile is copied out of frames[0] into an RGB image with alpha and stored per frame. Frame
    * 0 of the sheet is overwritten only after the loop has already read it through the local sheet
    * reference.
    */
   private void explodeTiles(int[] buffer) {
      if(this.tileSize != null) {
         Image sheet = this.frames[0];

         for(int frame = 0; frame < this.frameCount; ++frame) {
            short[] rect = this.getRect(frame + 1);
            // A zero-width rect gives no image for that frame.
            if(rect[2] != 0) {
               int sourceX = 0;
               int sourceY = 0;
               if(this.tileSize != null) {
                  int columns = sheet.getWidth() / this.tileSize[0];
                  // Tile grid position from the frame index. With a 64-wide sheet and 16-wide
                  // tiles there are 4 columns, so frame 5 reads from (16, tileY).
                  sourceX = frame % columns * this.tileSize[0];
                  sourceY = frame / columns * this.tileSize[1];
               } else {
                  sheet = this.frames[frame];
               }

               sheet.getRGB(buffer, 0, rect[2], sourceX, sourceY, rect[2], rect[3]);
               this.frames[frame] = Image.createRGBImage(buffer, rect[2], rect[3], true);
            } else {
               this.frames[frame] = null;
            }
         }

         // Clearing tileSize switches paintFrame and getPixel to the per-frame image path.
         this.tileSize = null;
      }

   }

   /**
    * Frame 0 gives collisionBox. Otherwise the sign is dropped and the number made 0-based, so -3
    * and 3 both read frameRects[2], falling back to frameSize when that entry is null or absent.
    */
   short[] getRect(int frame) {
      if(frame == 0) {
         return GameScreen.collisionBox;
      } else {
         if(frame < 0) {
            frame = -frame;
         }

         --frame;
         if(this.frameRects != null) {
            short[] rect = this.frameRects[frame];
            if(rect != null) {
               return rect;
            }
         }

         return this.frameSize;
      }
   }

   /**
    * Priority: the frame's own origin, then globalRect, then the frame's rect. Frame 0 gives
    * globalRect if set, else collisionBox.
    */
   short[] getTransform(int frame) {
      short[] result = GameScreen.collisionBox;
      int index;
      if(frame != 0) {
         index = frame;
         if(frame < 0) {
            index = -frame;
         }

         --index;
         if(this.frameOrigins != null && this.frameOrigins[index] != null) {
            result = this.frameOrigins[index];
         } else {
            if(this.globalRect != null) {
               return this.globalRect;
            }

            result = this.getRect(frame);
         }
      } else if(this.globalRect != null) {
         return this.globalRect;
      }

      return result;
   }

   /**
    * Returns null for frame 0 or when no frame carried a point list; otherwise it returns the
    * 0-based entry for the unsigned frame number, which may also be null.
    */
   short[][] getSubRects(int frame) {
      if(frame != 0 && this.frameSlots != null) {
         if(frame < 0) {
            frame = -frame;
         }

         --frame;
         return this.frameSlots[frame];
      } else {
         return (short[][])null;
      }
   }

   /**
    * columns and rows bound the grid: a positive count covers indices 0..count-1, a negative count
    * covers count..-1 (tiles to the left of or above x, y), and zero leaves that axis bounded only
    * by the clip.
    */
   void paintTiled(Graphics graphics, int x, int y, int frame, int transform, int columns, int rows) {
      int left = GameScreen.clipLeft - x;
      int right = left + GameScreen.clipWidth;
      int top = GameScreen.clipTop - y;
      int bottom = top + GameScreen.clipHeight;
      // Converts the clip edges, taken relative to x, into tile indices. With 16-wide frames and a
      // clip spanning -5..35, firstColumn is (-5-15)/16 = -1 and lastColumn is 34/16 = 2. The
      // subtraction keeps truncating division from dropping a partly visible tile on the negative
      // side.
      int firstColumn = (left - (this.frameSize[2] - 1)) / this.frameSize[2];
      int lastColumn = (right - 1) / this.frameSize[2];
      if(columns > 0) {
         if(firstColumn < 0) {
            firstColumn = 0;
         }

         if(lastColumn > columns - 1) {
            lastColumn = columns - 1;
         }
      } else if(columns < 0) {
         if(firstColumn < columns) {
            firstColumn = columns;
         }

         if(lastColumn > -1) {
            lastColumn = -1;
         }
      }

      // Rows use the same arithmetic with the frame height.
      int firstRow = (top - (this.frameSize[3] - 1)) / this.frameSize[3];
      int lastRow = (bottom - 1) / this.frameSize[3];
      if(rows > 0) {
         if(firstRow < 0) {
            firstRow = 0;
         }

         if(lastRow > rows - 1) {
            lastRow = rows - 1;
         }
      } else if(rows < 0) {
         if(firstRow < rows) {
            firstRow = rows;
         }

         if(lastRow > -1) {
            lastRow = -1;
         }
      }

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int column = firstColumn; column <= lastColumn; ++column) {
            // Tiles are spaced by the full frameSize, not by each frame's rect; paintFrame applies
            // the rect offset.
            this.paintFrame(graphics, x + column * this.frameSize[2], y + row * this.frameSize[3], frame, transform);
         }
      }

   }

   void paintFrame(Graphics graphics, int x, int y, int frame, int transform) {
      int drawX = x;
      int drawY = y;
      if(frame != 0) {
         short[] rect = this.getRect(frame);
         if(rect == GameScreen.collisionBox) {
            return;
         }

         // Transform value 2 is the mirror constant of MIDP's Sprite transforms.
         boolean mirrored = (transform == 2);
         // a negative frame number draws the frame mirrored
         if(frame < 0) {
            mirrored = !mirrored;
            frame = -frame;
         }

         --frame;
         drawY = drawY + rect[1];
         if(this.tileSize == null) {
            if(transform == 0 || transform == 2) {
               transform = mirrored?2:0;
            }

            if(transform != 0) {
               // For a mirrored draw, the rect's offset is reflected across the full frame width.
               // With width 32 and a rect at x=4 of width 20, the image starts at 32-(4+20) = 8.
               // Without a fixed frameSize, rect[0] is used as is.
               int offset = this.frameSize == GameScreen.collisionBox?rect[0]:this.frameSize[2] - (rect[0] + rect[2]);
               // Anchor 0 is treated as top-left by Graphics.
               graphics.drawRegion(this.frames[frame], 0, 0, rect[2], rect[3], transform, drawX + offset, drawY, 0);
            } else {
               drawX = drawX + rect[0];
               graphics.drawImage(this.frames[frame], drawX, drawY, 0);
            }
         } else {
            // Unpacks the tile origin stored by load: high 16 bits are x, low 16 bits are y.
            int sourceX = this.tilePositions[frame] >>> 16;
            int sourceY = this.tilePositions[frame] & '\uffff';
            // In the sheet path the caller's transform is replaced; only plain or mirrored drawing
            // is possible here.
            transform = 0;
            if(mirrored) {
               drawX = drawX + (this.frameSize == GameScreen.collisionBox?rect[0]:this.frameSize[2] - (rect[0] + rect[2]));
               transform = 2;
            } else {
               drawX = drawX + rect[0];
            }

            graphics.drawRegion(this.frames[0], sourceX, sourceY, rect[2], rect[3], transform, drawX, drawY, 0);
         }
      }

   }

   /**
    * Returns the ARGB value at (x, y) in full-frame coordinates, or 0 for frame 0, an empty frame,
    * or a point outside the frame's rect.
    */
   int getPixel(int frame, int x, int y) {
      if(frame == 0) {
         return 0;
      } else {
         short[] rect = this.getRect(frame);
         if(rect == GameScreen.collisionBox) {
            return 0;
         } else {
            // Shifts into the stored image's coordinates, because the image covers only the rect
            // inside the frame.
            x -= rect[0];
            y -= rect[1];
            if(x >= 0 && y >= 0 && x < rect[2] && y < rect[3]) {
               --frame;
               if(this.tileSize == null) {
                  this.frames[frame].getRGB(pixelBuffer, 0, 1, x, y, 1, 1);
               } else {
                  // In the sheet path, the tile's origin is added to reach the right pixel. With 4
                  // columns of 16x16 tiles, frame index 5 adds (16, 16).
                  int columns = this.frames[0].getWidth() / this.tileSize[0];
                  x += frame % columns * this.tileSize[0];
                  y += frame / columns * this.tileSize[1];
                  this.frames[0].getRGB(pixelBuffer, 0, 1, x, y, 1, 1);
               }

               // The value is read back at once from the shared one-element buffer, which the next
               // call overwrites.
               return pixelBuffer[0];
            } else {
               return 0;
            }
         }
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked, so at run time the original throwable propagates unchanged, with
      // its type and stack trace intact.
      throw (T) thrown;
   }

   static {
      pendingText = null;
      initialized = false;
      // One element is enough because getPixel reads a single pixel per call.
      pixelBuffer = new int[1];
   }
}
