/**
 * Mutable record of one sprite's kind, position, size and movement; copy links a sprite to the one
 * next behind it in a chain.
 */
public final class Sprite {

    public int kind;

    public int x;

    public int y;

    public int width;

    public int height;

    public int direction;

    public int moveState;

    public int speed;

    public int health;

    public int lastX;

    public int lastY;

    public int targetX;

    public int targetY;

    public int nextDir;

    public Sprite copy;

    public Sprite origin;
}
