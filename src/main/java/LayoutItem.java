/*
 * A menu layout node whose kind is chosen by the type code: option cycler, key-binding widget,
 * glyph, text, list, embedded element, sprite frame, group, spacer or animated triangle. The
 * static factories decode an int program, the option tables or an index list into an array, and
 * each slot is configured through exactly one setter. layout(maxWidth) must run before painting,
 * because it fills width and height and sets flag 0x80, which paintAt and callers rely on. update
 * handles per-frame easing, child updates and key input, sending it to Menu.openItem or Options.
 * Groups keep a child array in payload and recurse through layout, update, paint and handleEvent,
 * while handleEvent clears 0x80 when a relayout is needed.
 */
import javax.microedition.lcdui.Graphics;

class LayoutItem extends UiElement
{
	// item type
	private int type = -1;
	
	// item values
	private int index;
	/**
	 * Typed by kind: int[] option range for 0x13/0x83, TextBox for 0x22, UiElement for 0x62,
	 * Sprite for 0xB3, LayoutItem[] for 0x72, and null for the rest.
	 */
	private Object payload;
	/**
	 * Meaning depends on type: the current option value, a sprite frame, the selected child index
	 * of a group (-1 when none), or the packed animation word of a triangle.
	 */
	int value;
	/**
	 * Index passed to the setter; for option widgets it is the option id used with
	 * Options.setOption and Options.optionRanges, and handleEvent compares it with the event code.
	 */
	int slot;
	
	// key codes
	private int fireKey = -1;
	/**
	 * altKey is sent to menu.openItem on the 0x400 key; keyMask opens the item with -2 when any
	 * tapped key matches it, focused or not.
	 */
	private int altKey = -1;
	private int keyMask = 0;
	
	// metrics
	byte padLeft = 0;
	/**
	 * Padding is added to the measured content size in layout and subtracted again in paintAt to
	 * find the content box.
	 */
	byte padTop = 0;
	byte padRight = 0;
	byte padBottom = 0;
	
	/**
	 * The maxWidth of the last layout, or the full unclipped content width when the content
	 * overflowed; selectChild uses it as the scroll viewport.
	 */
	private int available = 0;
	private int width;
	private int height;
	
	// scrolling
	private int[] scrollState = null;
	
	int flags3 = Menu.getTopOffset();
	
	
	LayoutItem()
	{
	}
	
	LayoutItem(int padTop, int padBottom, int padLeft, int padRight)
	{
		setPadding(padTop, padBottom, padLeft, padRight);
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Decodes records: the header's low byte is the type, bits 8-15 the repeat count minus one,
	 * bits 16-31 a signed index, and the low nibble gives how many argument words follow. A zero
	 * header leaves one null slot. For example, header 0x00050193 makes two label items with index
	 * 5, then skips three words. Repeated items reuse the same argument words but take successive
	 * payloads.
	 */
	static LayoutItem[] parseItems(int[] prog, Object[] payloads, int payloadIndex, int bitOffset, LayoutItem[] out, int offset)
	{
		if (out == null)
		{
			int total = offset;
			
			// The sizing pass counts a zero word as one slot ((0>>>8)&0xFF)+1, which matches the
			// offset++ skip in the filling pass.
			for (int i = 0; i < prog.length; i += prog[i] & 0xF, i++)
				total += ((prog[i] >>> 8) & 0xFF) + 1;
			
			out = new LayoutItem[total];
		}
		
		for (int i = 0; i < prog.length; i++)
		{
			if (prog[i] == 0)
			{
				offset++;
				continue;
			}
			
			int type = prog[i] & 0xFF;
			int count = ((prog[i] >>> 8) & 0xFF) + 1;
			
			for (int k = 0; k < count; k++)
			{
				if (type == 0xC1)
					out[offset] = (new LayoutItem()).setSpacer(prog[i + 1]);
				else
				{
					short index = (short) (prog[i] >>> 16);
					// bitOffset is ORed into every item's flag bits, so a caller can add shared
					// flags to a whole program.
					int bits = (prog[i + 1] | bitOffset);
					
					int arg = prog[i + 2];
					
					// padding packed as four bytes: top, bottom, left, right
					out[offset] = new LayoutItem
						(
								(byte) ((arg >>> 24) & 0xFF),
								(byte) ((arg >>> 16) & 0xFF),
								(byte) ((arg >>> 8) & 0xFF),
								(byte) (arg & 0xFF)
						);
					
					if (type == 0x13)
						out[offset].bindWidget(prog[i + 3], bits);
					else if (type == 0x93)
						out[offset].setLabel(index, prog[i + 3], bits);
					else if (type == 0x33)
						out[offset].setImage(index, prog[i + 3], bits);
					else if (type == 0x22)
						out[offset].setList(index, (TextBox) payloads[payloadIndex++], bits);
					else if (type == 0x62)
						out[offset].setText(index, (UiElement) payloads[payloadIndex++], bits);
					else if (type == 0xB3)
						out[offset].setIcon(index, (Sprite) payloads[payloadIndex++], prog[i + 3], bits);
					else if (type == 0x72)
						out[offset].setGroup(index, (LayoutItem[]) payloads[payloadIndex++], bits);
					else if (type == 0xA3)
					{
						int io = prog[i + 3];
						out[offset].setIndicator(index, (io >>> 8) & 0xFF, io & 0xFF, (io >>> 16) & 0xFF, bits);
					}
				}
				
				offset++;
			}
			
			i += prog[i] & 0xF;
		}
		
		return out;
	}
	
	/**
	 * Makes one item per option whose type matches filter. Options with no range, or with a range
	 * starting at -101, become plain text items with fire key -24. All others become cycling
	 * widgets.
	 */
	static LayoutItem[] fromWidgets(int filter, int bits, LayoutItem[] out, int offset)
	{
		if (out == null)
		{
			int total = offset;
			
			for (int i = 0; i < Options.optionTypes.length; i++)
			{
				if ((Options.optionTypes[i] & filter) != 0)
					total++;
			}
			
			out = new LayoutItem[total];
		}
		
		for (int i = 0; i < Options.optionRanges.length; i++)
		{
			if ((Options.optionTypes[i] & filter) == 0)
				continue;
			
			out[offset] = new LayoutItem();
			if (Options.optionRanges[i] == null || Options.optionRanges[i][0] == -101)
			{
				out[offset].setImage(i, Options.optionIds[i], bits);
				out[offset].setKeyCodes(-24, -1);
			}
			else
				out[offset].bindWidget(i, bits);
			offset++;
		}
		
		return out;
	}
	
	/**
	 * Each non-negative entry becomes a text item that uses the same number as both slot and text
	 * index; negative entries leave null gaps, which the group code skips.
	 */
	static LayoutItem[] fromIndices(int[] indices, int bits, LayoutItem[] out, int offset)
	{
		if (out == null)
			out = new LayoutItem[indices.length + offset];
		
		for (int i = 0; i < indices.length; i++)
		{
			int pos = i + offset;
			
			if (indices[i] >= 0)
			{
				out[pos] = new LayoutItem();
				out[pos].setImage(indices[i], indices[i], bits);
			}
			else
				out[pos] = null;
		}
		
		return out;
	}
	
	/**
	 * Flag 0x4000 is always added, so option widgets are painted centered on x. A range whose
	 * first word is -102 marks a key-binding widget (0x83) with fire key -24; any other range
	 * cycles values (0x13).
	 */
	private void setup(int slot, int idx, int[] payload, int value, int bits)
	{
		clearFlags();
		setFlag(bits | 0x4000, true);
		this.payload = payload;
		this.index = idx;
		this.value = value;
		this.slot = slot;
		
		if (payload[0] == -102)
		{
			type = 0x83;
			setKeyCodes(-24, -1);
		}
		else
			type = 0x13;
	}

	LayoutItem bindWidget(int id, int bits)
	{
		// Flag 0x1000000 is added to the caller's bits for every option widget.
		setup(id, Options.optionIds[id], Options.optionRanges[id], Options.optionValues[id], bits | 0x1000000);
		return this;
	}
	
	/**
	 * charIndex names a single glyph, measured by getCharWidth and drawn by TextBox.drawIcon.
	 */
	LayoutItem setLabel(int index, int charIndex, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0x93;
		this.index = charIndex;
		this.payload = null;
		this.value = 0;
		this.slot = index;
		return this;
	}
	
	LayoutItem setImage(int index, int imgIndex, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0x33;
		this.index = imgIndex;
		this.payload = null;
		this.value = 0;
		this.slot = index;
		return this;
	}
	
	LayoutItem setList(int index, TextBox object, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0x22;
		this.index = 0;
		this.payload = object;
		this.value = 0;
		this.slot = index;
		return this;
	}
	
	LayoutItem setText(int index, UiElement object, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0x62;
		this.index = 0;
		this.payload = object;
		this.value = 0;
		this.slot = index;
		return this;
	}
	
	LayoutItem setIcon(int index, Sprite object, int value, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0xB3;
		this.index = 0;
		this.payload = object;
		this.value = value;
		this.slot = index;
		return this;
	}
	
	/**
	 * value becomes the first child with flag 0x20000, and the group then carries 0x20000 itself;
	 * it stays -1 if no child has it. With flag 0x800000 the group scrolls, and scrollState holds
	 * {current, target, start, timer}.
	 */
	LayoutItem setGroup(int index, LayoutItem[] items, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0x72;
		this.index = -1;
		this.payload = items;
		this.value = -1;
		this.slot = index;
		
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null && items[i].hasFlag(0x20000))
			{
				setFlag(0x20000, true);
				this.value = i;
				break;
			}
		}
		
		if (hasFlag(0x800000))
			scrollState = new int[] {0, 0, 0, 0};
		
		return this;
	}
	
	/**
	 * Spacing is split so that any odd pixel goes to bottom/right: spacing 5 gives top/left 2 and
	 * bottom/right 3. The caller's bits are not applied to spacers.
	 */
	LayoutItem setSpacer(int spacing)
	{
		clearFlags();
		type = 0xC1;
		this.index = 0;
		this.payload = null;
		this.value = 0;
		this.slot = 0;
		
		padTop = padLeft = (byte) (spacing >> 1);
		padBottom = padRight = (byte) (spacing - padLeft);
		
		return this;
	}
	
	/**
	 * arg2 is the triangle kind stored in index, val the frame count and arg1 the size. Kinds
	 * other than 0, 1, 6 and 7 start at frame val and run backward; the rest start at frame 0 and
	 * run forward. For example, arg1 4, arg2 4, val 5 packs to 1<<31 | 5<<24 | 5<<16 | 4.
	 */
	LayoutItem setIndicator(int index, int arg1, int arg2, int val, int bits)
	{
		clearFlags();
		setFlag(bits, true);
		type = 0xA3;
		this.index = arg2;
		this.payload = null;
		
		int offset;
		int animating;
		
		if (arg2 != 0 && arg2 != 1 && arg2 != 6 && arg2 != 7)
		{
			offset = val;
			animating = 1;
		}
		else
		{
			offset = 0;
			animating = 0;
		}
		
		// bit 31: bounce direction
		// bits 24-30: frame offset
		// bits 16-23: number of frames
		// bits 0-15: size
		value = animating << 31 | offset << 24
				| ((val & 0xFF) << 16) | (arg1 & 0xFFFF);
		
		this.slot = index;
		
		return this;
	}

	void setPadding(int t, int b, int l, int r)
	{
		padLeft = (byte) l;
		padTop = (byte) t;
		padRight = (byte) r;
		padBottom = (byte) b;
	}
	
	void setKeyCodes(int fire, int alt)
	{
		this.fireKey = fire;
		this.altKey = alt;
	}
	
	void setKeyMask(int val)
	{
		this.keyMask = val;
	}
	
	/**
	 * A group reports its selected child's key. A key-binding widget waiting for input (0x10000)
	 * reports -1, so firing does nothing while it waits.
	 */
	int getPrimaryKey()
	{
		if (type == 0x72 && value >= 0)
			return ((LayoutItem[]) payload)[value].getPrimaryKey();
		
		if (type == 0x83 && hasFlag(0x10000))
			return -1;
		
		return fireKey;
	}
	
	int getSecondaryKey()
	{
		if (type == 0x72 && value >= 0)
			return ((LayoutItem[]) payload)[value].getSecondaryKey();
		
		// While waiting for a key, the secondary key becomes -22 instead of altKey.
		if (type == 0x83 && hasFlag(0x10000))
			return -22;
		
		return altKey;
	}
	
	/**
	 * Computes width and height, padding included, for this item and recursively for group
	 * children. The result is clamped to maxWidth, and flag 0x80 is set to mark the layout as
	 * current.
	 */
	void layout(int maxWidth)
	{
		int sysFont = getFlagBit();
		available = maxWidth;
		// Leaves room for one arrow on each side when either flag in 0x60000 is set; paintAt draws
		// the arrows in that space.
		int margin = hasAnyFlag(0x60000) ? GameCanvas.arrowSprite.bounds[2] << 1 : 0;
		int flank = hasFlag(0x2000000) ? TextBox.getCharWidth(TextBox.indexOfChar('"', sysFont), sysFont) << 1 : 0;
		int pad = padLeft + padRight;
		int mw = maxWidth - (margin + flank + pad);
		
		if (type == 0xC1) // spacers
		{
			width = 0;
			height = 0;
		}
		else if (type == 0xA3) // bouncing triangle
		{
			int anim = index;
			int frames = ((value >>> 16) & 0xFF);
			int thickness = (value & 0xFFFF);
			
			// Kinds 0-3 animate horizontally and the rest vertically. Size 4 with 5 frames gives
			// 9x7 for a horizontal triangle and 7x9 for a vertical one.
			if (anim == 0
					|| anim == 1 || anim == 3 || anim == 2)
			{
				width = thickness + frames;
				height = (thickness << 1) - 1;
			}
			else
			{
				width = (thickness << 1) - 1;
				height = thickness + frames;
			}
		}
		else if (type == 0x13 || type == 0x83)
		{
			TextBox.layoutText(index, sysFont, 0);
			width = TextBox.getWidth(index);
			int[] options = (int[])payload;
			
			if (type == 0x13)
			{
				TextBox view = null;
				
				for (int i = 0; i < options.length; i++)
				{
					view = Options.createView(options, i, view);
					
					int cw = view.getWidth() + margin;
					// The margin is included per option view here and then zeroed below, so the
					// arrows are not counted twice.
					if (cw > width)
						width = cw;
				}
			}
			else if (type == 0x83)
			{
				int cw = Options.getOptionView(slot).getWidth() + margin;
				if (cw > width)
					width = cw;
			}
			
			// header text height plus one line of font 0
			height = TextBox.getHeight(index) + TextBox.charWidths[0];
			margin = 0;
		}
		else if (type == 0x33)
		{
			TextBox.layoutText(index, sysFont, mw);
			
			width = TextBox.getWidth(index);
			height = TextBox.getHeight(index);
		}
		else if (type == 0x22)
		{
			TextBox list = (TextBox) payload;
			
			int flags = 0;
			
			if (hasFlag(0x10000000))
				flags |= 2;
			
			if (hasFlag(0x8000000))
				flags |= 1;
			
			list.layout(sysFont, mw, flags);
			
			width = list.getWidth();
			height = list.getHeight();
		}
		else if (type == 0x93)
		{
			width = TextBox.getCharWidth(index, sysFont);
			height = TextBox.charWidths[sysFont];
		}
		else if (type == 0x62)
		{
			UiElement e = (UiElement) payload;
			width = e.getWidth2();
			height = e.getHeight();
		}
		else if (type == 0xB3)
		{
			Sprite sprite = (Sprite) payload;
			width = sprite.bounds[2];
			height = sprite.bounds[3];
		}
		else if (type == 0x72)
		{
			LayoutItem[] children = (LayoutItem[]) payload;
			boolean stacking = hasFlag(0x100000);
			// Non-scrolling rows give each child only the width left after its earlier siblings.
			// With maxWidth 100, padLeft 4 and a first child of width 30, the second child is laid
			// out with 66. Scrolling rows give every child the full width.
			boolean reverse = (!hasFlag(0x800000));
			
			height = 0;
			width = 0;
			
			int current = maxWidth - padLeft;
			
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					children[i].layout(current);
					
					int ch = children[i].getHeight();
					int cw = children[i].getWidth2();
					
					if (stacking)
					{
						if (ch > height)
							height = ch;
						
						width += cw;
						
						if (reverse)
							current -= cw;
					}
					else
					{
						if (cw > width)
							width = cw;
						height += ch;
					}
				}
			}
			
			margin = 0;
		}
		
		width += margin + flank + pad;
		height += padTop + padBottom;
		
		// Flag 0x200000 stretches the item to fill the slot.
		if (hasFlag(0x200000) && maxWidth > width)
			width = maxWidth;
		
		boolean overflow = (width > maxWidth);
		// The full width is kept in available and width is cut to maxWidth; flag 0x80000 records
		// that content is clipped.
		if (overflow) // content is wider than the slot: keep the full width and clip
		{
			available = width;
			width = maxWidth;
			GameCanvas.shakeOffset = 0;
		}
		
		setFlag(0x80000, overflow);
		
		setFlag(0x80, true);
		
		// Re-selects the current child without animation, so the scroll target is recomputed from
		// the new child widths.
		if (type == 0x72 && hasFlag(0x900000) && value >= 0)
			selectChild(value, false);
	}
	
	int getWidth2()
	{
		return width;
	}
	
	int getHeight()
	{
		return height;
	}
	
	int getFlagBit()
	{
		return hasFlag(0x4000000) ? 1 : 0;
	}
	
	int getIndex()
	{
		return index;
	}
	
	/**
	 * Sums the widths of the non-null children before position value; this is the row offset of
	 * that child.
	 */
	private int sumWidths(int value)
	{
		int sum = 0;
		LayoutItem[] children = (LayoutItem[]) payload;
		
		for (int i = 0; i < value; i++)
		{
			if (children[i] != null)
				sum += children[i].getWidth2();
		}
		
		return sum;
	}
	
	/**
	 * Moves focus from the old child to the new one. A scrolling group sets its target to minus
	 * the preceding widths; with 0x100 it adds half the spare viewport. Widths 20, 30, 40
	 * selecting index 2 give -50; a 60 viewport adds (60-40)/2 for -40. With scroll set, easing
	 * starts from the current position; otherwise the position jumps.
	 */
	private void selectChild(int newIndex, boolean scroll)
	{
		// loops through Layout Items payload, i.e. sub-items
		LayoutItem[] children = (LayoutItem[]) payload;
		
		if (value >= 0)
			children[value].setFocused(false);
		
		children[newIndex].setFocused(true);
		value = newIndex;
		
		if (hasFlag(0x800000) == true)
		{
			scrollState[1] = -sumWidths(value);
			
			if (hasFlag(0x100))
			{
				int width = (hasFlag(0x80000) ? this.width : available);
				scrollState[1] += (width - children[value].getWidth2()) >> 1;
			}
			
			if (scroll)
			{
				scrollState[2] = scrollState[0];
				scrollState[3] = 0x100;
			}
			else
			{
				scrollState[0] = scrollState[1];
				scrollState[3] = 0;
			}
		}
	}
	
	/**
	 * Focus travels down through the selected children of nested groups, so only one leaf at each
	 * level is marked with 0x40000.
	 */
	void setFocused(boolean focus)
	{
		// also focuses the selected child of a group
		setFlag(0x40000, focus);
		
		if (type == 0x72 && value >= 0)
			((LayoutItem[]) payload)[value].setFocused(focus);
	}
	
	static void paintArrows(Graphics g, int x, int y, int w, int h, boolean paintRight, boolean center)
	{
		if (center)
			x -= w >> 1;
		
		y += (h - GameCanvas.arrowSprite.bounds[3]) >> 1;
		
		GameCanvas.arrowSprite.paintFrame(g, x - GameCanvas.arrowGap - GameCanvas.arrowSprite.bounds[2], y, 1, paintRight ? 0 : 2);
		GameCanvas.arrowSprite.paintFrame(g, x + GameCanvas.arrowGap + w, y, 1, paintRight ? 2 : 0);
	}
	
	void update(Menu menu)
	{
		// ease the scroll position
		if (scrollState != null && scrollState[3] > 0)
		{
			// The timer drops by 0x20 each call, so an animated scroll lasts eight updates.
			scrollState[3] -= 0x20;
			
			if (scrollState[3] < 0)
				scrollState[3] = 0;
			
			int easeValue = (scrollState[3] == 0x100 ? scrollState[3] : UiElement.cubicEase(scrollState[3]));

			if (easeValue == 0)
				scrollState[3] = 0;

			if (scrollState[0] != scrollState[1]) // scroll units eased
				scrollState[0] = ((scrollState[2] * easeValue + scrollState[1] * (0x100 - easeValue)) >> 8);
		}
		
		if (type == 0x72) // group
		{
			LayoutItem[] children = (LayoutItem[]) payload;
			
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
					children[i].update(menu);
			}
		}
		else if (type == 0x62)
		{
			((UiElement) payload).update();
		}
		else if (type == 34) // list
		{
			TextBox list = (TextBox) payload;
			list.updateEmbeds();
		}
		else if (type == 0x33 && TextBox.isReference(index))
		{
			TextBox.getTextObject(index).updateEmbeds();
		}
		
		// get key
		if (!menu.hasFlag(64))
		{
			int key = GameCanvas.getTappedKeys();
			
			if (keyMask != 0 && (key & keyMask) != 0)
				menu.openItem(this, -2);
			
			
			if (hasFlag(0x40000))
			{
				if (key != 0)
				{
					if ((key & 0x2000300) != 0)
					{
						// A key-binding widget enters the waiting state, and the next key press is
						// captured by the pendingKey branch below.
						if (type == 0x83)
						{
							setFlag(0x10000, true);
							GameCanvas.beginKeyWait();
						}
						else if (fireKey != -1 && menu != null)
							menu.openItem(this, fireKey);
					}
					else if ((key & 0x400) != 0)
					{
						if (altKey != -1 && menu != null)
							menu.openItem(this, altKey);
					}
					
					// Navigation Clicks
					else if ((key & 0x5000024) != 0)
					{
						// Keys in 0x1000004 step backward and the other navigation keys step
						// forward.
						boolean up = ((key & 0x1000004) != 0);
						
						if (type == 0x13) // 19
						{
							// Option widgets store the new value at once through
							// Options.setOption.
							value = Options.nextOption((int[]) payload, value, up);
							Options.setOption(slot, value,
									0, false, true);
						}
						else if (type == 0x72 && hasFlag(0x100000))
						{
							LayoutItem[] children = (LayoutItem[]) payload;
							
							int cur = value;
							// Walks around the children, wrapping, until it finds one with
							// 0x20000. It stops after a full circle, so a group with no other
							// selectable child keeps its selection. For example, 4 children with
							// value 0 going up try 3, then 2, then 1.
							do
							{
								if (up)
								{
									if (--cur < 0)
										cur = children.length - 1;
								}
								else
								{
									if (++cur >= children.length)
										cur = 0;
								}
							} while (cur != value
									&& (children[cur] == null || !children[cur].hasFlag(0x20000)));
							
							if (cur != value)
								selectChild(cur, true);
							return;
						}
					}
				}
				else if (hasFlag(0x10000)) // waiting for a new key
				{
					if (GameCanvas.pendingKey != 0)
					{
						// An accepted key is stored and ends the wait. A rejected key restarts the
						// wait unless it maps to the 0x400 key, which cancels.
						if (Options.isValidOption(Options.optionRanges[slot], GameCanvas.pendingKey) == true)
						{
							value = GameCanvas.pendingKey;
							Options.setOption(slot, GameCanvas.pendingKey, 0, false, true);
							setFlag(0x10000, false);
						}
						else if ((GameCanvas.mapKeyToMask(GameCanvas.pendingKey) & 0x400) == 0)
							GameCanvas.beginKeyWait();
						else
							setFlag(0x10000, false);
					}
				}
			}
		}
	}
	
	void paint(Graphics g, int x, int y)
	{
		paintAt(g, x, y, null);
	}
	
	/**
	 * With flag 0x4000, x is the item's centre rather than its left edge. Everything is drawn
	 * inside the padding box, and the width sw shrinks as flanks and arrows are placed.
	 */
	void paintAt(Graphics g, int x, int y, Menu menu)
	{
		int left = x;
		int top = y;
		boolean centering = hasFlag(0x4000);
		
		if (centering)
			x -= (width >> 1);

		int sy = y + padTop;
		int sx = x + padLeft;
		int sh = height - padTop - padBottom;
		int sw = width - padLeft - padRight;

		int sysFont = getFlagBit();
		
		// Quote glyphs are drawn at both ends, and the content box is narrowed by their widths as
		// reserved in layout.
		if (hasFlag(0x2000000))
		{
			int ch = TextBox.indexOfChar('"', sysFont);
			int cw = TextBox.getCharWidth(ch, sysFont);
			
			TextBox.drawIcon(g, ch, sysFont, sx, sy);
			TextBox.drawIcon(g, ch, sysFont, (sx + sw) - cw, sy);
			
			sw -= (cw << 1);
			sx += cw;
		}
		
		boolean focused = hasFlag(0x40000);
		
		if ((focused) && (menu != null) && menu.hasFlag(64))
			focused = false;
		
		if (type == 0x72) // group
		{
			LayoutItem[] children = (LayoutItem[]) payload;
			
			int itemw, itemh;
			boolean stacking = hasFlag(0x100000);
			int rightx;
			int someOffs;
			
			
			// Scrolling rows shift all children by the eased scroll position, which is zero or
			// negative.
			if (stacking && hasFlag(0x800000))
				sx += scrollState[0];
			
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					itemw = children[i].getWidth2();
					itemh = children[i].getHeight();
					
					if (stacking)
					{
						// Within a row, a child with 0x800 is centred vertically, and the group's
						// 0x1000 aligns the rest to the bottom.
						if (children[i].hasFlag(0x800))
							someOffs = (sh - itemh) >> 1;
						else if (hasFlag(0x1000))
							someOffs = sh - itemh;
						else
							someOffs = 0;
						
						children[i].paintAt(g, sx, sy + someOffs, menu);
						sx += itemw;
					}
					else
					{
						// In a column, a centering child is given the middle of the box, since its
						// own paintAt treats x as its centre; the group's 0x2000 right-aligns the
						// other children.
						if (children[i].hasFlag(0x4000))
							rightx = (sw) >> 1;
						else if (hasFlag(0x2000))
							rightx = sw - itemw;
						else
							rightx = 0;
							
						children[i].paintAt(g, sx + rightx, sy, menu);
						sy += itemh;
					}
				}
			}
		}
		else if (type == 19 || type == 0x83)
		{
			int cx = sx + (sw >> 1);
			TextBox.draw(g, index, cx, sy, true, sw);
			
			int lh = TextBox.getHeight(index);
			int vy = sy + lh;

			// In this state only zero-width arrows are drawn under the header, and the value view
			// is hidden.
			if (type == 0x83 && hasFlag(0x50000))
				paintArrows(g, cx, vy, 0, lh, true, true);
			else // default options
			{
				TextBox it = Options.getOptionView(slot);
				
				if (focused)
				{
					sw -= GameCanvas.arrowSprite.bounds[2] << 1;
					
					int ww = it.getWidth();
					int hh = it.getHeight();
					
					// Focus arrows hug the value view when it is narrower than the space left
					// after reserving both arrows.
					if (ww < sw)
						sw = ww;	
					
					paintArrows(g, cx, vy, sw, hh, type == 0x83, true);
				}

				it.draw(g, cx, vy, true, sw);
			}
		}
		else 
		{
			boolean margins = hasAnyFlag(0x60000);
			
			// The content start moves to the box centre, or past the left arrow space reserved in
			// layout.
			if (centering)
				sx += (sw >> 1);
			else if (margins)
				sx += GameCanvas.arrowSprite.bounds[2];
			
			if (focused)
				sw -= GameCanvas.arrowSprite.bounds[2] << 1;
			
			if (type == 0x93)
			{
				int ww = TextBox.getCharWidth(index, sysFont);
				
				if (focused && ww < sw)
					sw = ww;
				TextBox.drawIcon(g, index, sysFont, centering ? sx - (ww >> 1) : sx, sy);
			}
			else if (type == 0x33)
			{
				if (focused)
				{
					int ww = TextBox.getWidth(index);
					if (ww < sw)
						sw = ww;
				}
				else
					sw += padRight;
				
				TextBox.draw(g, index, sx, sy, centering, sw);
			}
			else if (type == 0x22) // custom text
			{
				TextBox li = (TextBox) payload;
				
				if (focused)
				{
					int ww = li.getWidth();
					if (ww < sw)
						sw = ww;
				}
				else
					sw += padRight;
				
				li.draw(g, sx, sy, centering, sw);
			}
			else if (type == 0x62)
			{
				UiElement e = (UiElement) payload;
				e.paint(g, centering ? sx - (e.getWidth2() >> 1) : sx, sy);
			}
			else if (type == 0xB3)
			{
				Sprite sprite = (Sprite) payload;
				sprite.paintFrame(g, centering ? sx - (sprite.bounds[2] >> 1) : sx, sy, value, 0);
			}
			else if (type == 0xA3) // animating triangles
			{
				int val = index;
				int pxSteps = (value >>> 16) & 0xFF; // number of frames
				int frame = (value >>> 24) & 0x7F; // current frame
				int bDown = (value >>> 31) & 1; // direction (1 = down)
				int dim1 = (value & 0xFFFF); // image base dim
				int px = sx;
				int py = sy;
				
				// animation
				if (bDown == 0) // if forward direction
				{
					if (++frame >= pxSteps) // frames forward
						bDown = 1;
				}
				else if (--frame <= 0) // frames backward
					bDown = 0;
				
				// Clears the frame and direction bits before writing the new ones; the size and
				// frame count are kept.
				value &= 0xFFFFFF;
				value |= (frame << 24) | (bDown << 31);

				int tw;
				if (val != 0 && val != 1 && val != 3 && val != 2)
				{
					tw = (dim1 << 1) - 1;
					py += frame;
				}
				else // horizontal animation
				{
					tw = dim1 + pxSteps;
					px += frame;
				}
				
				g.setColor(getColor());
				UiElement.fillTriangle(g, val, centering ? px - (tw >> 1) : px, py, dim1);
			}
			if (focused)
				paintArrows(g, sx, sy, sw, sh, !hasFlag(0x400000), centering);
		}
	}

	/**
	 * Reports through flag 0x80 whether a relayout is needed. Dirty starts as true if this item or
	 * any child is not laid out. Event 3 invalidates option and text items, and an event equal to
	 * slot carries a new option value. Children are passed flags 0, so GameCanvas.advanceProgress
	 * receives the caller's flags only once per call at the top level.
	 */
	void handleEvent(int what, int param, int flags)
	{
		boolean dirty = !hasFlag(0x80);
		
		if (type == 0x72) // group
		{
			LayoutItem[] children = (LayoutItem[]) payload;
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					children[i].handleEvent(what, param, 0);
					dirty |= !children[i].hasFlag(0x80);
				}
			}
		}
		
		if (what == 3 && (type == 19 || type == 0x83 || type == 0x33))
			dirty = true;
		else if (what == slot && (type == 19 || type == 0x83))
		{
			// Only the key-binding widget needs a relayout, since its displayed key view may
			// change width.
			value = param;
			if (type == 0x83)
				dirty = true;
		}
		
		setFlag(0x80, !dirty);
		
		GameCanvas.advanceProgress(flags);
	}
}
