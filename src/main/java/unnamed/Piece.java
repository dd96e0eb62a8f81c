package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Une pièce qui tombe sur le plateau, ou la pièce suivante (preview) dans son cadre
public final class Piece {

	public static int tileSize = 8;

	private static Random random = new Random();

	//Les sept couleurs des pièces (voir GameCanvas.drawColorTile)
	private static int[] colors = { 65535, 16765440, 8530090, 65280, 16711680, 255, 15532161 };

	//Cases (x, y) des sept pièces de quatre cases, puis des petites pièces du mode altMode
	private static int[][] shapes = {
		{ 0, 0, 1, 0, 2, 0, 3, 0 },
		{ 0, 0, 1, 0, 0, 1, 1, 1 },
		{ 0, 0, 1, 0, 2, 0, 1, 1 },
		{ 1, 0, 2, 0, 0, 1, 1, 1 },
		{ 0, 0, 1, 0, 1, 1, 2, 1 },
		{ 0, 0, 1, 0, 2, 0, 2, 1 },
		{ 0, 0, 1, 0, 2, 0, 0, 1 },
		{ 0, 0 },
		{ 0, 0, 1, 0 },
		{ 0, 0, 1, 0, 2, 0 }
	};

	//En cases sur le plateau, ou en pixels pour la preview
	public int x, y;
	public int color;
	public boolean special = false;//La case 0 devient une case spéciale
	public boolean preview = false;

	private GameCanvas canvas;
	private Point[] cells;

	private Piece(GameCanvas canvas, int shape) {
		this.canvas = canvas;
		this.color = colors[shape % colors.length];
		this.cells = new Point[shapes[shape].length / 2];
		for (int i = 0; i < cells.length; i++)
			cells[i] = new Point(shapes[shape][2 * i], shapes[shape][2 * i + 1]);
	}

	//Nouvelle pièce, placée en haut du plateau
	public static Piece create(GameCanvas canvas, boolean alt) {
		Piece piece = new Piece(canvas, alt ? colors.length + randomInt(shapes.length - colors.length) : randomInt(colors.length));
		piece.special = randomInt(8) == 0;
		piece.spawn();
		return piece;
	}

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	public static int randomColor() {
		return colors[randomInt(colors.length)];
	}

	public Point[] getCells() {
		return cells;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	//Taille en pixels
	public int width() {
		return span(true) * tileSize;
	}

	public int height() {
		return span(false) * tileSize;
	}

	private int span(boolean horizontal) {
		int n = 0;
		for (int i = 0; i < cells.length; i++)
			n = Math.max(n, (horizontal ? cells[i].x : cells[i].y) + 1);
		return n;
	}

	//La pièce suivante devient celle qui tombe, centrée en haut du plateau
	public void spawn() {
		preview = false;
		setPosition((canvas.boardWidth - span(true)) / 2, 0);
	}

	public void moveLeft() {
		move(-1, 0);
	}

	public void moveRight() {
		move(1, 0);
	}

	//False quand la pièce ne peut plus descendre
	public boolean stepDown() {
		return move(0, 1);
	}

	public void hardDrop() {
		while (stepDown());
	}

	//La pièce a pu glisser au-dessus d'un trou : elle descend d'abord jusqu'au bout
	public void lock() {
		hardDrop();
	}

	//Déplacement si chaque case reste sur le plateau et sur une case vide
	private synchronized boolean move(int dx, int dy) {
		x += dx;
		y += dy;
		boolean fits = true;
		for (int i = 0; fits && i < cells.length; i++) {
			int cx = x + cells[i].x;
			int cy = y + cells[i].y;
			fits = cx >= 0 && cx < canvas.boardWidth && cy >= 0 && cy < canvas.boardHeight;
		}
		if (!fits || canvas.collides(this)) {
			x -= dx;
			y -= dy;
			return false;
		}
		return true;
	}

	public void draw(Graphics g) {
		for (int i = 0; i < cells.length; i++) {
			int px = preview ? x + cells[i].x * tileSize : canvas.boardX + 1 + (x + cells[i].x) * tileSize;
			int py = preview ? y + cells[i].y * tileSize : canvas.boardY + 1 + (y + cells[i].y) * tileSize;
			canvas.drawColorTile(g, px, py, special && i == 0 ? 16756874 : color);
		}
	}
}
