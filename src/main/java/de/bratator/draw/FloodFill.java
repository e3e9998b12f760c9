/*
 * Finds the border of a same-coloured pixel region in a JavaFX image and records it as a list of
 * points. startFlood walks outward from (x, y) in a growing square spiral until it lands on a
 * pixel that differs from the fill color. closeFlood then traces the border from there by calling
 * getNext repeatedly; getNext picks a neighbour with checkNext and moves to it with stepNext. All
 * methods share the cursor x, y, the heading k (0 right, 2 down, 4 left, 6 up, odd values
 * diagonal) and the fill color. setImage must be called before any pixel is read, since reader is
 * only assigned there.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class FloodFill {
	WritableImage image;
	PixelReader reader;
	int x, y;
	int k = 0;
	Color color = Color.WHITE;
	/**
	 * Border points found by closeFlood; getLine returns this same list, and each closeFlood call
	 * clears it.
	 */
	ArrayList<Point2D> line= new ArrayList<Point2D>();
	
	public void setImage(WritableImage image) {
		this.image=image;
		reader = image.getPixelReader();
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Takes the fill color from the image pixel at (px, py), so it needs setImage first.
	 */
	public void setColor(int px, int py) {
		color = reader.getColor(px, py);
	}
	
	public ArrayList<Point2D> getLine() {
		return line;
	}

	/**
	 * Returns true when the spiral reaches a pixel not of the fill color, leaving x, y on it.
	 * Returns false if no image is set, if the start pixel is not the fill color, or if the walk
	 * leaves the image first. From k=0 and steps=0 the moves are x+1, then y+1, x-1, x-1, y-1,
	 * y-1, x+1, x+1; the next ring uses 2, so each ring is larger.
	 */
	public boolean startFlood() {
		boolean done = false;
		int steps = 0; 
		if(image==null) return false;
		if(!reader.getColor(x, y).equals(color)) return false;
		// The last column and the last row are outside this range, matching checkNext.
		while (!done && x >= 0 && y >= 0 && !(x >= image.getWidth() - 1) && !(y >= image.getHeight() - 1)) {
			if(!reader.getColor(x, y).equals(color)) {
				done = true;
				break;
			}
            switch (k) {
            case 0:
            	y+=steps;
                x++;
                steps++;
                break;
            case 1:
            	y+=steps;
                break;
            case 2:
            	x-=steps;
                break;
            case 3:
            	x-=steps;
                break;
            case 4:
            	y-=steps;
                break;
            case 5:
            	y-=steps;
                break;
            case 6:
            	x+=steps;
                break;
            case 7:
            	x+=steps;
                break;
            default:
                break;
            }
            k= (k + 1) % 8;
		}
		// Advances the heading once more, and getNext starts its search relative to this heading.
		k = (k + 1) % 8; 
		return done;
	}

	// Follows the border until it returns to (or near) the start point
	public boolean closeFlood() {
		int i = 0;
		int x2 = x; 
		int y2 = y; 
		line.clear();
		line.add(new Point2D(x, y));
		// Stops after at most 10000 steps, so a border that never leads back still ends.
		while (i<10000) {
			getNext();
			i++;
			// Back on the start pixel: the last point repeats the first, so it is dropped.
			if(i>0 && x==x2 && y==y2) {
				line.remove(line.size()-1);
				break;
			}
			// After more than five steps, coming within distance 2 of the start (squared distance
			// under 4) also closes the border, and the last point is dropped.
			if(i>5 && Math.pow(x-x2,2)+Math.pow(y-y2,2)<4) {
				line.remove(line.size()-1);
				break;
			}
		}
		return true;
	}
	public boolean getNext() {
		// Tries seven headings in the order k+5, k+6, k+7, k, k+1, k+2, k+3 (mod 8), never the
		// reverse k+4. It moves to the first neighbour that lies outside the region while the
		// neighbour one heading further lies inside. With k=0 the first candidate is 5, up-left.
		// If no heading qualifies, nothing moves and no point is added.
		if(checkNext(x, y, (k + 5) % 8) && !checkNext(x, y, (k + 6) % 8)) {
            stepNext((k + 5) % 8);
        	line.add(new Point2D(x, y));
		} else 
		if(checkNext(x, y, (k + 6) % 8) && !checkNext(x, y, (k + 7) % 8)) {
			stepNext((k + 6) % 8);
        	line.add(new Point2D(x, y));
		} else
		if(checkNext(x, y, (k + 7) % 8) && !checkNext(x, y, (k + 0) % 8)) {
			stepNext((k + 7) % 8);
        	line.add(new Point2D(x, y));
		} else
		if(checkNext(x, y, (k + 0) % 8) && !checkNext(x, y, (k + 1) % 8)) {
			stepNext((k + 0) % 8);
        	line.add(new Point2D(x, y));
		} else
		if(checkNext(x, y, (k + 1) % 8) && !checkNext(x, y, (k + 2) % 8)) {
			stepNext((k + 1) % 8);
        	line.add(new Point2D(x, y));
		} else 
		if(checkNext(x, y, (k + 2) % 8) && !checkNext(x, y, (k + 3) % 8)) {
			stepNext((k + 2) % 8);
        	line.add(new Point2D(x, y));
		} else
		if(checkNext(x, y, (k + 3) % 8) && !checkNext(x, y, (k + 4) % 8)) {
			stepNext((k + 3) % 8);
        	line.add(new Point2D(x, y));
		} 
		return true;
	}

	/**
	 * The parameter shadows the field and is stored as the new heading before the one-pixel move;
	 * a value outside 0..7 changes k but not the position.
	 */
	public void stepNext(int k) {
		this.k=k;
        switch (k) {
        case 0:
            x++;
            break;
        case 1:
            x++;
            y++;
            break;
        case 2:
            y++;
            break;
        case 3:
            x--;
            y++;
            break;
        case 4:
            x--;
            break;
        case 5:
            x--;
            y--;
            break;
        case 6:
            y--;
            break;
        case 7:
            x++;
            y--;
            break;
        default:
            break;
        }
    }
	// true if the neighbour in direction dir is outside the image or not of the fill color
	public boolean checkNext(int px,int py,int dir) {
        switch (dir) {
        case 0:
            px++;
            break;
        case 1:
            px++;
            py++;
            break;
        case 2:
            py++;
            break;
        case 3:
            px--;
            py++;
            break;
        case 4:
            px--;
            break;
        case 5:
            px--;
            py--;
            break;
        case 6:
            py--;
            break;
        case 7:
            px++;
            py--;
            break;
        default:
            break;
        }
		// The last column and the last row count as outside, so reads never reach them.
		if(px < 0 || py < 0 ||px >= image.getWidth() - 1 || py >= image.getHeight() - 1) return true;
    	if(!reader.getColor(px, py).equals(color)) return true;
    	return false;
	}

}
