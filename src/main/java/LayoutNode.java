import javax.microedition.lcdui.Graphics;

/**
 * Node of a menu layout tree. A node shows one element (a text entry, a
 * label, a single glyph, a drawable, a sprite frame or an item picker) or
 * arranges child nodes in a row or a column.
 */
final class LayoutNode extends Drawable {

	/** Node kind, set by the factory methods and used by layout, paint and input. */
	private int type = -1;
	/** Text entry or glyph index used by the text-based kinds. */
	private int index;
	/** Payload: RichText, Drawable, CharFont, LayoutNode[], or int[] of list items. */
	private Object target;
	/** Kind-specific value: selected item, sprite frame, or active child of a group. */
	int param;
	/** ResourceLoader list index of an item picker. */
	int row;
	/** Action opened by the select keys. {@code -1} means none. */
	private int primaryAction = -1;
	/** Action opened by the secondary key. {@code -1} means none. */
	private int secondaryAction = -1;
	/** Keys that open action {@code -2}; 0 for none. */
	private int filterMask = 0;

	// ---- Padding (all four sides in pixels) -------------------------------

	/** Left padding in pixels. */
	byte padLeft = 0;
	/** Top padding in pixels. */
	byte padTop = 0;
	/** Right padding in pixels. */
	private byte padRight = 0;
	/** Bottom padding in pixels. */
	byte padBottom = 0;

	/** Width offered to the last {@link #layout(int)} call, or the natural width when the content was wider. */
	private int maxHeight = 0;

	// ---- Measured output (filled in by layout(), read back by getters) ----
	/**
	 * Measured width, read by the container.
	 */
	private int width;
	/**
	 * Measured height, read by the container.
	 */
	private int height;
	/** Scroll animation of a scrolling group: current offset, target offset, start offset, progress (0..256). */
	private int[] offsets = null;

	LayoutNode() {
	}

	/**
	 * Creates a node with the given padding.
	 */
	LayoutNode(final int top, final int bottom, final int left, final int right) {
		padLeft = (byte) left;
		padTop = (byte) top;
		padRight = (byte) right;
		padBottom = (byte) bottom;
	}

	@Override
	public final String toString() {
		return super.toString();
	}

	/**
	 * Turns this node into an item picker over one of the {@link ResourceLoader} lists.
	 *
	 * @param arrayIndex the ResourceLoader list index.
	 * @param slot       flags to set on the node.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode useTile(final int arrayIndex, final int slot) {
		final int nestIdx = ResourceLoader.optionIds[arrayIndex];
		final int[] items = ResourceLoader.ranges[arrayIndex];
		final int iconSets = ResourceLoader.options[arrayIndex];

		clearFlags();
		setFlag(0x1004000 | slot, true);
		target = items;
		index = nestIdx;
		param = iconSets;
		row = arrayIndex;

		if (items[0] == -102) {
			// Picker that waits for a pressed key.
			type = 0x83;
			initActions();
		} else {
			type = 0x13;
		}
		return this;
	}

	/**
	 * Turns this node into a single glyph.
	 *
	 * @param charListIndex the glyph index.
	 * @param slot      flags to set on the node.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setText(final int charListIndex, final int slot) {
		clearFlags();
		setFlag(slot, true);
		type = 0x93;
		index = charListIndex;
		target = null;
		param = 0;
		row = 0;
		return this;
	}

	/**
	 * Turns this node into a text entry.
	 *
	 * @param arrayIndex the ResourceLoader list index stored in {@code row}.
	 * @param entryIndex the text entry index.
	 * @param slot       flags to set on the node.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setInput(final int arrayIndex, final int entryIndex, final int slot) {
		clearFlags();
		setFlag(slot, true);
		type = 51;
		index = entryIndex;
		target = null;
		param = 0;
		row = arrayIndex;
		return this;
	}

	/**
	 * Turns this node into a label showing a {@link RichText}.
	 *
	 * @param richText the text to render.
	 * @param slot     flags to set on the node.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setLabel(final RichText richText, final int slot) {
		clearFlags();
		setFlag(slot, true);
		type = 34;
		index = 0;
		target = richText;
		param = 0;
		row = 0;
		return this;
	}

	/**
	 * Wraps an existing {@link Drawable} as a layout node.
	 *
	 * @param drawable the drawable to embed.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setWidget(final Drawable drawable) {
		clearFlags();
		setFlag(0x800, true);
		type = 0x62;
		index = 0;
		target = drawable;
		param = 0;
		row = 0;
		return this;
	}

	/**
	 * Turns this node into one frame of a {@link CharFont}.
	 *
	 * @param tileset the tile atlas to draw.
	 * @param frame  the frame index within the atlas.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setTileset(final CharFont tileset, final int frame) {
		clearFlags();
		setFlag(0x800, true);
		type = 0xB3;
		index = 0;
		target = tileset;
		param = frame;
		row = 0;
		return this;
	}

	/**
	 * Turns this node into a group of child nodes. The first child flagged as
	 * selectable becomes the active one.
	 *
	 * @param entries the children; {@code null} entries are skipped.
	 * @param slot    flags to set on the node.
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setGroup(final int selIdx, final LayoutNode[] entries, final int slot) {
		clearFlags();
		setFlag(slot, true);
		type = 0x72;
		index = -1;
		target = entries;
		// -1 means no child is active.
		param = -1;
		row = 0;

		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].hasAll(0x20000)) {
				setFlag(0x20000, true);
				param = i;
				break;
			}
		}
		if (hasAll(0x800000)) {
			offsets = new int[]{0, 0, 0, 0};
		}
		return this;
	}

	/**
	 * Turns this node into an empty node without padding.
	 *
	 * @return {@code this} for chaining.
	 */
	final LayoutNode setSpacer() {
		clearFlags();
		type = 0xC1;
		index = 0;
		target = null;
		param = 0;
		row = 0;
		padLeft = 0;
		padTop = 0;
		padBottom = (byte) (padRight = (byte) (0 - padLeft));
		return this;
	}

	// ---- Attached actions (used by MenuScreen command dispatch) -------------

	/**
	 * Sets the primary action to {@code -24} and clears the secondary action.
	 */
	final void initActions() {
		primaryAction = -24;
		secondaryAction = -1;
	}

	/**
	 * Sets the keys that open action {@code -2}.
	 */
	final void setFilterMask(final int filterMask) {
		this.filterMask = filterMask;
	}

	/**
	 * Reads the primary action code. A group forwards to its active child.
	 *
	 * @return the primary action code, or {@code -1} if there is none.
	 */
	final int getPrimaryAction() {
		if (type == 0x72 && param >= 0) {
			return ((LayoutNode[]) target)[param].getPrimaryAction();
		}
		if (type == 0x83 && hasAll(0x10000)) {
			// The picker is waiting for a key.
			return -1;
		}
		return primaryAction;
	}

	/**
	 * Reads the secondary action code. Same delegation rules as {@link #getPrimaryAction()}.
	 */
	final int getSecondaryAction() {
		if (type == 0x72 && param >= 0) {
			return ((LayoutNode[]) target)[param].getSecondaryAction();
		}
		if (type == 0x83 && hasAll(0x10000)) {
			return -22;
		}
		return secondaryAction;
	}

	// ---- Measurement --------------------------------------------------------

	/**
	 * Computes {@link #width} and {@link #height}.
	 *
	 * @param maxNodeWidth available width in pixels; wider content is clamped to it.
	 */
	final void layout(final int maxNodeWidth) {
		// The offered width is kept so selectChild can center a scrolling group's active child
		// even when the row did not overflow.
		maxHeight = maxNodeWidth;

		// Room for the selection arrows on both sides.
		int symbolRight = hasAny(0x60000)
				? (GameScreen.foregroundLayer.size[2] << 1)
				: 0;
		// Room for the quote glyphs on both sides.
		final int quoteWidth = hasAll(0x2000000)
				? (RichText.charWidth(RichText.indexOfQuote()) << 1)
				: 0;
		final int horizontalPadding = padLeft + padRight;

		// Width left for the content itself.
		final int budget = maxNodeWidth - (symbolRight + quoteWidth + horizontalPadding);

		if (type == 0xC1) {
			width = 0;
			height = 0;

		// Bouncing arrow shape.
		} else if (type == 0xA3) {
			final int direction = index;
			// Packed param: bits 0..15 size, 16..23 travel, 24..30 current step, bit 31 direction
			// of travel. For example size 5 and travel 4 give a 9 x 9 box for directions 0 to 3.
			final int travel = (param >>> 16) & 0xFF;
			final int size = param & 0xFFFF;
			if (direction == 0 || direction == 1
					|| direction == 3 || direction == 2) {
				width = size + travel;
				height = (size << 1) - 1;
			} else {
				width = (size << 1) - 1;
				height = size + travel;
			}

		// Item picker: header entry above the selected item.
		} else if (type == 0x13 || type == 0x83) {
			RichText.setEntryAttrs(index, 0, 0);
			width = RichText.widthOf(index);

			final int[] items = (int[]) target;
			if (type == 0x13) {
				RichText cur = null;
				for (int i = 0; i < items.length; i++) {
					cur = ResourceLoader.createView(items, i, cur);
					final int measured = cur.getMeasuredWidth() + symbolRight;
					if (measured > width) {
						width = measured;
					}
				}
			} else {
				final int measured = ResourceLoader.getOptionView(row).getMeasuredWidth()
						+ symbolRight;
				if (measured > width) {
					width = measured;
				}
			}

			// Header rows plus one font row for the item, so only single-row items fit below the
			// header.
			height = RichText.heightOf(index) + RichText.fontHeights[0];
			// The arrows are already part of the item width.
			symbolRight = 0;

		} else if (type == 0x33) {
			RichText.setEntryAttrs(index, 0, budget);
			width = RichText.widthOf(index);
			height = RichText.heightOf(index);

		// Label: wrap to the budget.
		} else if (type == 0x22) {
			final RichText label = (RichText) target;
			int labelFlags = 0;
			if (hasAll(0x10000000)) {
				labelFlags |= 0x2;
			}
			if (hasAll(0x8000000)) {
				labelFlags |= 0x1;
			}
			label.wrapLines(0, budget, labelFlags);
			width = label.getMeasuredWidth();
			height = label.getTotalHeight();

		// Single glyph, one row tall.
		} else if (type == 0x93) {
			width = RichText.charWidth(index);
			height = RichText.fontHeights[0];

		} else if (type == 0x62) {
			final Drawable child = (Drawable) target;
			width = child.getWidth();
			height = child.getHeight();

		} else if (type == 0xB3) {
			final CharFont tile = (CharFont) target;
			width = tile.size[2];
			height = tile.size[3];

		// Group: lay out the children in a row or a column.
		} else if (type == 0x72) {
			width = 0;
			height = 0;

			final LayoutNode[] children = (LayoutNode[]) target;
			final boolean byX = hasAll(0x100000);
			// A row that does not scroll gives each child only the width still left.
			final boolean shrink = !hasAll(0x800000);

			// Only the left padding is taken off the first child's offer; the right padding and
			// the arrow room are not.
			int avail = maxNodeWidth - padLeft;
			for (int i = 0; i < children.length; i++) {
				if (children[i] == null) {
					continue;
				}
				// Children are laid out before the group adds its own padding, so their sizes are
				// final before the group sums them.
				children[i].layout(avail);
				final int childW = children[i].width;
				final int childH = children[i].height;
				if (byX) {
					if (childH > height) {
						height = childH;
					}
					width += childW;
					if (shrink) {
						avail -= childW;
					}
				} else {
					if (childW > width) {
						width = childW;
					}
					height += childH;
				}
			}
			// Arrow room is drawn by the children, so the group does not add it again.
			symbolRight = 0;
		}

		// Example: a 40 px label with 6 px arrows each side and 2 px padding each side measures 40
		// + 12 + 4 = 56.
		width += symbolRight + quoteWidth + horizontalPadding;
		height += padTop + padBottom;

		// Stretch to the full available width.
		if (hasAll(0x200000)) {
			if (maxNodeWidth > width) {
				width = maxNodeWidth;
			}
		}

		// Overflow: remember the natural width and clamp to the available width.
		if (width > maxNodeWidth) {
			// maxHeight now holds the natural width, which selectChild uses for centering when the
			// row did not overflow.
			maxHeight = width;
			width = maxNodeWidth;
			// Overflowing content resets the idle timer.
			GameScreen.idleTime = 0;
			setFlag(0x80000, true);
			// Flag 0x80 is set on every layout; propagateSelection clears it to ask for a new
			// layout.
			setFlag(0x80, true);
		} else {
			setFlag(0x80000, false);
			setFlag(0x80, true);
		}

		// Reapplies the active child after the children's widths change so the scroll target
		// matches the new widths; false places it at once without animation.
		if (type == 0x72 && hasAll(0x900000) && param >= 0) {
			selectChild(param, false);
		}
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	final int getIndex() {
		return index;
	}

	/**
	 * Makes the given child the active one. A scrolling group then moves its
	 * scroll target so the child is shown, either at once or animated.
	 */
	private void selectChild(final int candidateIdx, final boolean resetAnim) {
		final LayoutNode[] items = (LayoutNode[]) target;
		// Deactivates the old child first so at most one child carries the active flag.
		if (param >= 0) {
			items[param].setActive(false);
		}
		items[candidateIdx].setActive(true);
		param = candidateIdx;

		if (hasAll(0x800000)) {
			// Scroll so that the active child starts at the left edge.
			int sum = 0;
			// Null children take no room here, as in layout.
			for (int i = 0; i < param; i++) {
				if (items[i] == null) {
					continue;
				}
				sum += items[i].width;
			}
			offsets[1] = -sum;

			// Center the active child in the visible width.
			if (hasAll(0x100)) {
				// When the row overflowed width is the visible width; otherwise maxHeight still
				// holds the offered width.
				final int contentWidth = hasAll(0x80000) ? width : maxHeight;
				offsets[1] += (contentWidth - items[param].width) >> 1;
			}

			if (resetAnim) {
				// Starts the animation from the offset shown now; handleInput counts offsets[3]
				// down from 256 to 0.
				offsets[2] = offsets[0];
				offsets[3] = 256;
			} else {
				offsets[0] = offsets[1];
				offsets[3] = 0;
			}
		}
	}

	/**
	 * Activates or deactivates this node and the active child of a group.
	 */
	final void setActive(final boolean active) {
		setFlag(0x40000, active);
		if (type == 0x72 && param >= 0) {
			((LayoutNode[]) target)[param].setActive(active);
		}
	}

	// ---- Input / paint dispatch --------------------------------------------

	/**
	 * Draws the selection arrows left and right of a box, vertically centered.
	 *
	 * @param contentW width of the box between the arrows.
	 * @param centered {@code px} is the horizontal center of the box rather than its left edge.
	 */
	private static void drawArrows(final Graphics g, int px, final int py,
	                               final int contentW, final int boxH, final boolean active, final boolean centered) {
		if (centered) {
			px -= contentW >> 1;
		}
		// Centers the arrow glyphs vertically in the box height.
		final int py2 = py + ((boxH - GameScreen.foregroundLayer.size[3]) >> 1);

		GameScreen.foregroundLayer.paintFrame(g, px - GameScreen.GAP - GameScreen.foregroundLayer.size[2], py2, 1, active ? 0 : 2);
		GameScreen.foregroundLayer.paintFrame(g, px + GameScreen.GAP + contentW, py2, 1, active ? 2 : 0);
	}

	/**
	 * Advances animations and handles the keys for the active node.
	 *
	 * @param listener screen that opens the node's actions.
	 */
	final void handleInput(final MenuScreen listener) {
		if (offsets != null && offsets[3] > 0) {
			// Eight frames of 32 take the progress from 256 to 0.
			offsets[3] -= 32;
			if (offsets[3] < 0) {
				offsets[3] = 0;
			}
			int eased = (offsets[3] == 256) ? 256
					: Drawable.computeScale(offsets[3]);
			if (eased == 0) {
				offsets[3] = 0;
			}
			if (offsets[0] != offsets[1]) {
				// Blend of start and target weighted by the eased progress: eased 256 gives the
				// start, 0 the target, 128 their midpoint.
				offsets[0] = ((offsets[2] * eased) + (offsets[1] * (256 - eased))) >> 8;
			}
		}

		// Children are always ticked, so animations run in inactive children too.
		if (type == 0x72) {
			final LayoutNode[] children = (LayoutNode[]) target;
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					children[i].handleInput(listener);
				}
			}

		} else if (type == 0x62) {
			((AnimatedSprite) target).animate();

		} else if (type == 0x22) {
			((RichText) target).releaseImages();

		} else if (type == 0x33 && RichText.isCached(index)) {
			RichText.getById(index).releaseImages();
		}

		// While the screen has flag 0x40 set, animations still run but no keys are handled.
		if (listener.hasAll(0x40)) {
			return;
		}

		final int tap = GameScreen.getTappedKeys();

		// The filter keys work whether or not this node is active.
		if (filterMask != 0 && (tap & filterMask) != 0) {
			listener.openItem(this, -2);
		}

		// Only the active node handles keys.
		if (hasAll(0x40000)) {
			if (tap != 0) {
				// Select keys.
				if ((tap & 0x2000300) != 0) {
					if (type == 0x83) {
						// Wait for the next key press.
						setFlag(0x10000, true);
						GameScreen.requestKey();
					} else if (primaryAction != -1
							&& listener != null) {
						listener.openItem(this, primaryAction);
					}
					return;
				}

				// Secondary key.
				if ((tap & 0x400) != 0) {
					if (secondaryAction != -1
							&& listener != null) {
						listener.openItem(this,
								secondaryAction);
					}
					return;
				}

				// Previous / next keys.
				if ((tap & 0x5000024) != 0) {
					final boolean back =
							(tap & 0x1000004) != 0;
					if (type == 0x13) {
						param = ResourceLoader.nextOption((int[]) target, param, back);
						ResourceLoader.setOption(row, param, 0, false, true);
					} else if (type == 0x72 && hasAll(0x100000)) {
						// Move to the next selectable child, wrapping around.
						final LayoutNode[] arr = (LayoutNode[]) target;
						int p = param;
						// Stops on the first selectable non-null child or after a full circle back
						// to the current one, so a group with no other selectable child stays put.
						do {
							if (back) {
								p--;
								if (p < 0) {
									p = arr.length - 1;
								}
							} else {
								p++;
								if (p >= arr.length) {
									p = 0;
								}
							}
						} while (p != param && (arr[p] == null
								|| !arr[p].hasAll(0x20000)));
						if (p != param) {
							selectChild(p, true);
						}
					}
				}
				return;
			}

			// A picker waiting for a key takes the pressed key code as its item.
			if (hasAll(0x10000) && GameScreen.pendingKeyCode != 0) {
				final int[] tab = ResourceLoader.ranges[row];
				// A key that is in the list becomes the selection; a key without flag 0x400 waits
				// again; a 0x400 key ends waiting with the selection unchanged.
				if (ResourceLoader.isValidOption(tab, GameScreen.pendingKeyCode)) {
					param = GameScreen.pendingKeyCode;
					ResourceLoader.setOption(row, param, 0, false, true);
				} else if ((GameScreen.keyToFlag(GameScreen.pendingKeyCode) & 0x400)
						== 0) {
					GameScreen.requestKey();
					return;
				}
				setFlag(0x10000, false);
			}
		}
	}

	/**
	 * Draws this node and its subtree.
	 *
	 * @param offsetX left edge of the node, or its center when the node is centered.
	 * @param offsetY top edge of the node.
	 */
	final void paint(final Graphics g, final int offsetX, final int offsetY) {
		paintWithListener(g, offsetX, offsetY, null);
	}

	/**
	 * Draws this node and its subtree. While the listener has flag 0x40 set no
	 * selection arrows are drawn.
	 */
	final void paintWithListener(final Graphics g, int px, final int py, final MenuScreen listener) {
		final boolean centered = hasAll(0x4000);
		if (centered) {
			// A centered node's px is its center, so it is turned into the left edge first.
			px -= width >> 1;
		}

		// Content rectangle inside the padding.
		int insetPx  = px + padLeft;
		int insetPy  = py + padTop;
		final int insetH   = height - padTop  - padBottom;
		int insetW   = width  - padLeft - padRight;

		// Quote glyphs at both ends of the content.
		if (hasAll(0x2000000)) {
			final int q = RichText.indexOfQuote();
			final int qW = RichText.charWidth(q);
			RichText.drawSymbol(g, q, insetPx, insetPy);
			RichText.drawSymbol(g, q, insetPx + insetW - qW, insetPy);
			insetW -= qW << 1;
			insetPx += qW;
		}

		boolean peekArrows = hasAll(0x40000);
		if (listener != null && listener.hasAll(0x40)) {
			peekArrows = false;
		}

		if (type == 0x72) {
			final LayoutNode[] children = (LayoutNode[]) target;
			int xOffset = 0;
			final boolean horiz = hasAll(0x100000);
			final boolean scroll = hasAll(0x800000);
			if (horiz && scroll) {
				// The scroll offset moves every child of the row; children are placed at their
				// running x plus this offset.
				xOffset = offsets[0];
			}

			for (int i = 0; i < children.length; i++) {
				if (children[i] == null) {
					continue;
				}
				final LayoutNode child = children[i];
				final int cw = child.width;
				final int ch = children[i].height;

				// Align each child across the stacking direction.
				if (horiz) {
					int offY = 0;
					final int perpAvail = insetH + 0;
					if (children[i].hasAll(0x800)) {
						offY = (perpAvail - ch) >> 1;
					} else if (hasAll(0x1000)) {
						offY = perpAvail - ch;
					}
					children[i].paintWithListener(g, insetPx + xOffset,
							insetPy + offY, listener);
					insetPx += cw;
				} else {
					int offX = 0;
					final int perpAvail = insetW + 0;
					if (children[i].hasAll(0x4000)) {
						// The child is centered, so it receives the midpoint of the free width as
						// its x.
						offX = perpAvail >> 1;
					} else if (hasAll(0x2000)) {
						offX = perpAvail - cw;
					}
					children[i].paintWithListener(g, insetPx + offX,
							insetPy, listener);
					insetPy += ch;
				}
			}
			return;
		}

		if (type != 0x13 && type != 0x83) {
			final boolean borderDraw = hasAny(0x60000);
			if (centered) {
				insetPx += insetW >> 1;
			} else if (borderDraw) {
				insetPx += GameScreen.foregroundLayer.size[2];
			}
			if (peekArrows) {
				insetW -= GameScreen.foregroundLayer.size[2] << 1;
			}

			if (type == 0x93) {
				final int charW = RichText.charWidth(index);
				if (peekArrows && charW < insetW) {
					insetW = charW;
				}
				RichText.drawSymbol(g, index, centered ? insetPx - (charW >> 1) : insetPx, insetPy);
			} else if (type == 0x33) {
				if (peekArrows) {
					final int entryW = RichText.widthOf(index);
					if (entryW < insetW) {
						insetW = entryW;
					}
				} else {
					// Without arrows the text may use the right padding as well.
					insetW += padRight;
				}
				RichText.drawEntry(g, index, insetPx, insetPy, centered, insetW);
			} else if (type == 0x22) {
				final RichText label = (RichText) target;
				if (peekArrows) {
					final int labelW = label.getMeasuredWidth();
					if (labelW < insetW) {
						insetW = labelW;
					}
				} else {
					insetW += padRight;
				}
				label.draw(g, insetPx, insetPy, centered, insetW);
			} else if (type == 0x62) {
				final Drawable child = (Drawable) target;
				child.paint(g, centered ? insetPx - (child.getWidth() >> 1) : insetPx, insetPy);
			} else if (type == 0xB3) {
				final CharFont tile = (CharFont) target;
				tile.paintFrame(g, centered ? insetPx - (tile.size[2] >> 1) : insetPx, insetPy, param, 0);
			} else if (type == 0xA3) {
				// Arrow shape moving back and forth; the step and its direction are kept in param.
				final int direction = index;
				final int travel = (param >>> 16) & 0xFF;
				int step = (param >>> 24) & 0x7F;
				int returning = (param >>> 31) & 1;
				final int size = param & 0xFFFF;
				int drawX = insetPx;
				int drawY = insetPy;
				if (returning == 0) {
					// The step runs from 0 up to travel and back, turning at each end; the new
					// step and direction are written back into param on every paint.
					if (++step >= travel) {
						returning = 1;
					}
				} else if (--step <= 0) {
					returning = 0;
				}
				// Keeps size and travel in the low 24 bits and replaces the step and direction
				// bits.
				param &= 0xFFFFFF;
				param |= step << 24 | returning << 31;
				int shapeW;
				if (direction != 0 && direction != 1 && direction != 3 && direction != 2) {
					shapeW = (size << 1) - 1;
					drawY += step;
				} else {
					shapeW = size + travel;
					drawX += step;
				}
				g.setColor(Drawable.getColor());
				Drawable.fillArrow(g, direction, centered ? drawX - (shapeW >> 1) : drawX, drawY, size);
			}
			if (peekArrows) {
				drawArrows(g, insetPx, insetPy, insetW, insetH, !hasAll(0x400000), centered);
			}
			return;
		}

		// Item picker: header entry, then the selected item below it.
		final int childCenterX = insetPx + (insetW >> 1);
		RichText.drawEntry(g, index, childCenterX, insetPy, true, insetW);

		final int headerH = RichText.heightOf(index);
		final int childPaintTop = insetPy + headerH;

		// Any of flags 0x10000 or 0x40000 shows only the arrows in place of the item for a
		// key-waiting picker.
		if (type == 0x83 && hasAll(0x50000)) {
			drawArrows(g, childCenterX, childPaintTop, 0,
					headerH, true, true);
			return;
		}

		final RichText child = ResourceLoader.getOptionView(this.row);
		if (peekArrows) {
			insetW -= GameScreen.foregroundLayer.size[2] << 1;
			final int natW    = child.getMeasuredWidth();
			final int natH    = child.getTotalHeight();
			if (natW < insetW) {
				insetW = natW;
			}
			drawArrows(g, childCenterX, childPaintTop, insetW, natH,
					type == 0x83, true);
		}
		child.draw(g, childCenterX, childPaintTop, true, insetW);
	}

	/**
	 * Updates the selected item of the pickers bound to list {@code listindex}
	 * and marks changed nodes for a new layout.
	 */
	final void propagateSelection(final int listindex, final int listquadIndex,
	                              final int progress) {
		// Starts as true when this node is not marked laid out; any child that is not marked laid
		// out also makes it true.
		boolean ready = !hasAll(0x80);

		if (type == 0x72) {
			final LayoutNode[] children = (LayoutNode[]) target;
			for (int i = 0; i < children.length; i++) {
				if (children[i] == null) {
					continue;
				}
				children[i].propagateSelection(listindex, listquadIndex, 0);
				ready |= !children[i].hasAll(0x80);
			}
		}

		// List 3 marks every picker and text entry for a new layout.
		if (listindex == 3 && (type == 0x13 || type == 0x83
				|| type == 0x33)) {
			ready = true;
		} else if (listindex == row && (type == 0x13 || type == 0x83)) {
			// Only pickers bound to the changed list take the new selection; only a key-waiting
			// picker is also marked for layout.
			param = listquadIndex;
			if (type == 0x83) {
				ready = true;
			}
		}

		setFlag(0x80, !ready);
		// Only the outer call adds progress; children are called with 0.
		GameScreen.addProgress(progress);
	}
}
