/*
 * Models one object placed on the map, whose numeric type picks its image and behaviour. Types 0
 * to 2 draw frames of the civilian strip, 3 to 5 frames of the powerup strip, and 7 to 10 whole
 * single images; type 6 has no image and is never drawn. loadImages must run before sprites are
 * built, because the constructor copies the shared static image reference. collect serves types
 * below 9 and activate serves 9 and 10; both start with isTouching.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public int xPos, yPos;
	private byte type;
	private Image image = null;
	private boolean collected = false;
	private boolean used = false;
	private boolean activated = false;
	public boolean changed;

	static Image powerupImage;
	static Image civilianImage;
	static Image pipeImage;
	static Image wheelImage;
	static Image valveImage;
	static Image sprinklerImage;

	public Sprite(final byte t, final int x, final int y) {
		type = t;
		xPos = x;
		yPos = y;
		collected = false;
		used = false;
		activated = false;
		switch (type) {
		case 7:
			image = pipeImage;
			break;
		case 8:
			image = wheelImage;
			break;
		case 9:
			image = sprinklerImage;
			break;
		case 10:
			image = valveImage;
			break;
		case 0:
		case 1:
		case 2:
			image = civilianImage;
			break;
		case 3:
		case 4:
		case 5:
			image = powerupImage;
			getSpriteWidth();
			break;
		default:
			break;
		}
		changed = false;
	}

	public static void loadImages() {
		powerupImage = Mid.loadImage("/Powerups.png");
		civilianImage = Mid.loadImage("/CivilianGoozers.png");
		pipeImage = Mid.loadImage("/Pipe.png");
		wheelImage = Mid.loadImage("/Wheel.png");
		valveImage = Mid.loadImage("/Valve.png");
		sprinklerImage = Mid.loadImage("/SprinklerControl.png");
	}

	public static void unloadImages() {
		powerupImage = null;
		civilianImage = null;
		pipeImage = null;
		wheelImage = null;
		valveImage = null;
		sprinklerImage = null;
	}

	public final void paint(final Graphics g, final int camX, final int camY) {
		if (used && collected) {
			return;
		}
		if (type == 6) {
			return;
		}
		// The sprite is anchored at its bottom centre. Take a 90-pixel civilian strip, so each
		// frame is 30 wide: xPos 100 and camX -20 give ix 65. Type 2 then draws the strip at 65 -
		// 60 = 5, so its third frame fills the clip from 65 to 94.
		int ix = xPos - (getSpriteWidth() >> 1) + camX;
		int iy = yPos + camY - getSpriteHeight();
		MapRenderer.setClipRect(g, ix, iy, getSpriteWidth(),
				getSpriteHeight());

		// The strip is shifted left under the frame-sized clip so only the chosen frame shows.
		g.drawImage(image, ix - getDrawOffset(), iy, Graphics.TOP | Graphics.LEFT);

		// The sprinkler shows the parts the avatar holds: the pipe 5 pixels down, and the wheel 52
		// down and 17 right. Each offset is undone so the next overlay starts from the sprite's
		// corner.
		if (type == 9) {
			if (Game.avatar.hasPipe) {
				iy += 5;
				MapRenderer.setClipRect(g, ix, iy,
						pipeImage
								.getWidth(), pipeImage
								.getHeight());
				g.drawImage(pipeImage, ix, iy, Graphics.TOP | Graphics.LEFT);
				iy -= 5;
			}
			if (Game.avatar.hasWheel) {
				iy += 52;
				ix += 17;
				MapRenderer.setClipRect(g, ix, iy,
						wheelImage.getWidth(),
						wheelImage.getHeight());
				g.drawImage(wheelImage, ix, iy, Graphics.TOP | Graphics.LEFT);
				iy -= 52;
				ix -= 17;
			}
			if (Game.avatar.hasBothParts() && !Game.avatar.sprinklersOn) {
				// frameCount mod 20 exceeds 10 only for 11 to 19, so the indicator is shown on 9
				// of every 20 frames.
				if (Game.frameCount % 20 > 10) {
					ix += 2;
					final int yOffset = image.getHeight() - 21;
					iy += yOffset;
					// show only the first half of the indicator strip
					g.setClip(ix, iy, Game.indicatorImage
							.getWidth() >> 1,
							Game.indicatorImage.getHeight());
					g.drawImage(Game.indicatorImage, ix, iy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Civilians use their type as the frame index and powerups use their type minus 3; single
	 * images need no shift.
	 */
	private int getDrawOffset() {
		switch (type) {
		case 0:
		case 1:
		case 2:
			return type * getSpriteWidth();
		case 3:
		case 4:
		case 5:
			return (type - 3) * getSpriteWidth();
		case 7:
		case 8:
		case 9:
		case 10:
			return 0;
		}
		return 0;
	}

	/**
	 * For types 7 and 8, collectPart runs on every touch the game allows, even after used is set,
	 * but only the first touch returns true. collected is set only for types 0 to 2, so effect 5
	 * is requested on each touch of types 3 to 8.
	 */
	public final boolean collect(final Avatar k) {
		if (type >= 9) {
			return false;
		}

		if (isTouching(k)) {
			if (type == 6) {
				GameMap.checkEnd();
			}
			if (type != 6) {
				if (!collected) {
					Mid.playEffect((byte) 5);
				}
			}
			switch (type) {
			default:
				return false;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				switch (type) {
				default:
					break;
				case 7:
				case 8:
					if (Mid.game.canCollectPart()) {
						Mid.game.collectPart();
					}
					break;
				}
				if (used) {
					return false;
				}
				used = true;
				changed = true;
				return true;
			case 0:
			case 1:
			case 2:
				if (collected) {
					return false;
				} else {
					collected = true;
					changed = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A valve activates on its first touch only. The sprinkler control activates once the avatar
	 * holds both parts; until then each touch shows the missing parts message and returns true.
	 */
	public final boolean activate(final Avatar k) {
		if (type < 9) {
			return false;
		}
		if (isTouching(k)) {
			if (type == 10) {
				if (activated) {
					return false;
				}
				activated = true;
				return true;
			} else if (type == 9) {
				if (k.hasBothParts()) {
					if (activated) {
						return false;
					}
					activated = true;
					return true;
				} else {
					Mid.game.showMessage(
							Mid.game.missingPartsMessage, Mid.game.messageDuration);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the avatar's x within a 40-pixel cell is tested, against a window centred on 20; xPos
	 * and yPos play no part. A 30-wide civilian frame gives spriteSpace 15, so offsets 5 to 35
	 * touch. With spriteSpace 20 the window covers every non-negative offset.
	 */
	private boolean isTouching(final Avatar k) {
		final int diff = Game.fromFixed(k.tempX) % 40;

		int spriteSpace = 0;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 9:
		case 10:
			spriteSpace = getSpriteWidth() >> 1;
			break;
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			spriteSpace = 20;
			break;
		case 6:
			break;
		}
		if (type == 6) {
			spriteSpace = 20;
		}
		if (diff >= (20 - spriteSpace) && diff <= (20 + spriteSpace)) {
			return true;
		}
		return false;
	}

	/**
	 * Types 0 to 5 use strips of three equal frames. Type 6 gets 0 without reading its null image.
	 */
	private int getSpriteWidth() {// Calculates the width of the selected
									// sprite.
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return image.getWidth() / 3;
		case 7:
		case 8:
		case 9:
		case 10:
			return image.getWidth();
		default:
			return 0;
		}
	}

	private int getSpriteHeight() {
		return image.getHeight();
	}

	public final byte getType() {
		return type;
	}
}
