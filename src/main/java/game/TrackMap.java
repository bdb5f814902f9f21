/*
 * Loads a tiled race track and answers rendering, minimap, height, collision and path-following
 * queries against it. Each cell is one byte holding a quarter-turn rotation in its top two bits
 * and a tile type in its low six; tileTypes maps the type to one of nine shapes whose wall edges,
 * wall push vectors and drive paths are read from resource files at construction. World positions
 * put the centre of cell 0 at the origin with 24700 units per cell, so queries add 12350 before
 * dividing. The rotation helpers return through the shared static workX/workY, and callers copy
 * them before the next helper call overwrites them; collision results travel through
 * RaceGame.hitX/hitY.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class TrackMap{
	/**
	 * Per shape, flat x,y pairs of outline points scaled from bytes to 0..24700 tile units;
	 * edgeIndexes refers to them by point number.
	 */
	private int[][] curvePoints;
	/**
	 * Per shape, the drive paths: each segment is a flat x,y list that advancePath walks two ints
	 * at a time.
	 */
	private int[][][] shapeSegments;
	/**
	 * Per shape, pairs of point numbers into curvePoints, each pair one wall edge tested in
	 * collideCell.
	 */
	private byte[][] edgeIndexes;
	/**
	 * Per shape, one signed x,y push per edge, parallel to edgeIndexes, added to the hit point
	 * when a bounce is requested.
	 */
	private byte[][] edgeOffsets;
	public int columns, rows;
	/**
	 * Source rectangles as x, y, width, height in the GPS icon image, indexed by shape number
	 * rather than tile type.
	 */
	public static byte[][] tileRegions = new byte[][]{
		{0, 30, 10, 10}, {0, 20, 10, 10}, {0, 0, 10, 10}, {0, 10, 10, 10}, {0, 40, 10, 10}, 
		{0, 50, 10, 10}, {0, 60, 10, 10}, {0, 70, 10, 10}, {0, 80, 10, 10}};
	/**
	 * One byte per cell in row-major order: rotation in bits 6-7, tile type in bits 0-5, with type
	 * 0 drawn as empty.
	 */
	public byte[] cellData;
	public ModelInstance[] tileModels;
	/**
	 * Cell indices of the track in driving order; the first is the start cell, which also gets the
	 * meta model.
	 */
	public short[] nodeIndices;
	public byte[] tileTypes;
	/**
	 * Both arrays hold positions in nodeIndices, not cell indices.
	 */
	public byte[] checkpointNodes;
	public byte[] timingNodes;
	/**
	 * Seven rows, each timingNodes.length * 3 + 1 ints long, each row built from the one above in
	 * load.
	 */
	public int[] rivalTimes;
	/**
	 * 32x32 unsigned height samples per entry, read row-major by sampleHeightAt.
	 */
	public byte[][] heightMaps;
	/**
	 * Needs at least 21 tile models, since tileTypes is sized from tileModels and written up to
	 * index 20.
	 */
	public TrackMap(ModelInstance[] tileModels){
		this.tileModels = tileModels;
		this.tileTypes = new byte[tileModels.length];
		// Index 0 keeps shape 0, which collideCell and advancePath use for empty cells; the
		// drawing methods skip those cells.
		this.tileTypes[1] = 1;
		this.tileTypes[2] = 3;
		this.tileTypes[3] = 2;
		this.tileTypes[4] = 2;
		this.tileTypes[5] = 0;
		this.tileTypes[6] = 0;
		this.tileTypes[7] = 0;
		this.tileTypes[8] = 2;
		this.tileTypes[9] = 3;
		this.tileTypes[10] = 3;
		this.tileTypes[11] = 3;
		this.tileTypes[12] = 3;
		this.tileTypes[13] = 3;
		this.tileTypes[14] = 3;
		this.tileTypes[15] = 3;
		this.tileTypes[16] = 4;
		this.tileTypes[17] = 5;
		this.tileTypes[18] = 6;
		this.tileTypes[19] = 7;
		this.tileTypes[20] = 8;
		this.heightMaps = new byte[1][];
		this.heightMaps[0] = ResourceLoader.getInstance().loadBytes("descampao.raw");
		loadShapes();
	}
	
	/**
	 * Parses, in order: column and row bytes, the row-major cells, a two-byte node count and
	 * two-byte node cell indices, an unsigned byte count of checkpoint entries and the entries,
	 * the same for timing entries, then four-byte rival times for row 0. The offset advances by
	 * exactly what each part consumes, so the parts cannot be reordered.
	 */
	public final void load(byte[] rawData){
		int offset = 0;
		this.columns = rawData[offset++];
		this.rows = rawData[offset++];
		this.cellData = new byte[this.columns * this.rows];
		System.arraycopy(rawData, offset, this.cellData, 0, this.cellData.length);
		offset += this.cellData.length;
		
		int nodeCount = RaceGame.readShort(rawData, offset);
		this.nodeIndices = new short[nodeCount];
		offset += 2;
		for (int i = 0; i < this.nodeIndices.length; i++){
			this.nodeIndices[i] = RaceGame.readShort(rawData, offset);
			offset += 2;
		}
		
		this.checkpointNodes = new byte[rawData[offset++] & 0xFF];
		for (int i = 0; i < this.checkpointNodes.length; i++)
			this.checkpointNodes[i] = rawData[offset++];
		
		this.timingNodes = new byte[rawData[offset++] & 0xFF];
		for (int i = 0; i < this.timingNodes.length; i++) 
			this.timingNodes[i] = rawData[offset++];
		
		// Example: 2 timing nodes give a stride of 2 * 3 + 1 = 7 ints per row, 49 in all; only row
		// 0 comes from the data.
		this.rivalTimes = new int[(this.timingNodes.length * 3 + 1) * 7];
		for (int i = 0; i < this.rivalTimes.length / 7; i++){
			this.rivalTimes[i] = RaceGame.readInt(rawData, offset);
			offset += 4;
		}
		
		int total = 0;
		for (int i = 0; i < this.rivalTimes.length/7; i++){
			// A running random sum is added, so each entry's extra delay includes all earlier
			// ones; the bound depends on the championship setting, 700 when it is 1.
			total += RaceGame.randomUpTo((2 - GameMIDlet.championshipLength) * 700);
			this.rivalTimes[i] += total;
		}
		
		// Rows must be filled in order because each row is derived from the finished row above it.
		for (int i = 1; i < 7; i++)
			accumulateRow(i);
	}
	
	/**
	 * Sets each entry of a row to the entry above plus a running sum of random steps bounded by
	 * 300, so the gap to the previous row grows along the row.
	 */
	private void accumulateRow(int row){
		int total = 0;
		int stride = this.rivalTimes.length / 7;
		for (int i = 0; i < stride; i++){
			total += RaceGame.randomUpTo(300);
			this.rivalTimes[row*stride + i] = this.rivalTimes[(row-1)*stride + i] + total;
		}
	}
	
	/**
	 * Shape numbers 0-8 here are the values that tileTypes holds and that tileRegions is indexed
	 * by.
	 */
	private void loadShapes(){
		this.curvePoints = new int[9][];
		this.edgeIndexes = new byte[9][];
		this.edgeOffsets = new byte[9][];
		this.shapeSegments = new int[9][][];
		loadShape(0, ResourceLoader.getInstance().loadBytes("cclose.v"));
		loadShape(1, ResourceLoader.getInstance().loadBytes("cruce.v"));
		loadShape(2, ResourceLoader.getInstance().loadBytes("curva.v"));
		loadShape(3, ResourceLoader.getInstance().loadBytes("recta.v"));
		loadShape(4, ResourceLoader.getInstance().loadBytes("cA.v"));
		loadShape(5, ResourceLoader.getInstance().loadBytes("cB.v"));
		loadShape(6, ResourceLoader.getInstance().loadBytes("cL01.v"));
		loadShape(7, ResourceLoader.getInstance().loadBytes("cL02.v"));
		loadShape(8, ResourceLoader.getInstance().loadBytes("cL03.v"));
	}
	
	/**
	 * Reads, all as single bytes: point count and points, edge count and edge point pairs, one
	 * signed push per edge, then segment count and, per segment, its point count and points.
	 */
	private void loadShape(int shape, byte[] rawShape){
		int offset = 0;
		int count = rawShape[offset++];
		this.curvePoints[shape] = new int[count << 1];
		for (int i = 0; i < this.curvePoints[shape].length; i += 2){
			// Outline bytes scale by 24700/255, so 255 lands exactly on the far border at 24700.
			this.curvePoints[shape][i] = ((rawShape[offset++] & 0xFF) * 24700) / 255;
			this.curvePoints[shape][i + 1] = ((rawShape[offset++] & 0xFF) * 24700) / 255;
		}
		
		// The edge count is doubled because each edge stores two point numbers.
		this.edgeIndexes[shape] = new byte[rawShape[offset++] << 1];
		for (int i = 0; i < this.edgeIndexes[shape].length; i++)
			this.edgeIndexes[shape][i] = rawShape[offset++];
		
		this.edgeOffsets[shape] = new byte[this.edgeIndexes[shape].length];
		for (int i = 0; i < this.edgeOffsets[shape].length; i += 2){
			this.edgeOffsets[shape][i] = rawShape[offset++];
			this.edgeOffsets[shape][i + 1] = rawShape[offset++];
		}
		
		int seg = rawShape[offset++];
		this.shapeSegments[shape] = new int[seg][];
		for (int i = 0; i < seg; i++){
			int c = rawShape[offset++];
			this.shapeSegments[shape][i] = new int[c << 1];
			for (int j = 0; j < c * 2; j += 2){
				// Path bytes scale by 24700/256 instead, so 255 gives 6298500/256 = 24603, the
				// value tested below as the far border.
				this.shapeSegments[shape][i][j] = ((rawShape[offset++] & 0xFF) * 24700) / 256;
				this.shapeSegments[shape][i][j + 1] = ((rawShape[offset++] & 0xFF) * 24700) / 256;
				// Segment end points on a tile border are pushed slightly past it
				if (j == 0 || j == c * 2 - 2){
					if (this.shapeSegments[shape][i][j] == 0) 
						this.shapeSegments[shape][i][j] = -500;
					if (this.shapeSegments[shape][i][j + 1] == 0) 
						this.shapeSegments[shape][i][j + 1] = -500;
					if (this.shapeSegments[shape][i][j] == 24603) 
						this.shapeSegments[shape][i][j] = 24603 + 500;
					if (this.shapeSegments[shape][i][j + 1] == 24603) 
						this.shapeSegments[shape][i][j + 1] = 24603 + 500;
				}
			}
		}
	}
	
	private static byte getRotation(byte tile){
		// Masking after the shift drops sign extension: 0xC5 is -59, -59 >> 6 is -1, and -1 & 3
		// gives rotation 3.
		return (byte)(tile >> 6 & 3);
	}
	
	private static byte getTileType(byte tile){
		return (byte)(tile & 0x3F);
	}
	
	/**
	 * Pushes before testing the type so the pop always matches, even for empty cells. Translates
	 * by column and row times 24700, then turns by -1024 per rotation step about the axis (0,
	 * 4096, 0).
	 */
	private void renderCell(int index){
		Renderer3D.pushMatrix();
		byte rotationPacked = cellData[index];
		byte rotation = getRotation(rotationPacked);
		byte type;
		if ((type = getTileType(rotationPacked)) != 0){
			Renderer3D.camera.translate((index % this.columns) * 24700, 0, (index / this.columns) * 24700);
			Renderer3D.camera.rotate(0, 4096, 0, -1024 * rotation);
			this.tileModels[type].render();
			// The meta model is drawn only in the start cell and only when it is loaded.
			if (GameMIDlet.meta != null && this.nodeIndices[0] == index)
				GameMIDlet.meta.render();
		}
		Renderer3D.popMatrix();
	}
	
	/**
	 * Draws the cells of the nodes around the race's current node: radius 2 covers the node and
	 * one neighbour on each side, radius 3 (current tile type 18 or 20) two on each side. Node
	 * positions go through RaceGame.floorMod with the node count.
	 */
	public final void renderNearby(){
		byte type = getTileType(this.cellData[this.nodeIndices[RaceGame.race.trackNode]]);
		int radius = type == 18 || type == 20 ? 3 : 2;
		int current = RaceGame.race.trackNode;
		for (int i = -radius + 1; i <= radius - 1; i++){
			int idx = RaceGame.floorMod(current + i, this.nodeIndices.length);
			try{
				renderCell(this.nodeIndices[idx]);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public final void renderAll(){
		Renderer3D.pushMatrix();
		// Centres the grid on the origin; 5 columns shift by -(4 * 24700) >> 1 = -49400.
		Renderer3D.camera.translate(-((this.columns - 1) * 24700) >> 1, 0, -((this.rows - 1) * 24700) >> 1);
		for (int i = 0; i < this.rows; i++){
			for (int j = 0; j < this.columns; j++)
				renderCell(this.columns * i + j);
		}
		Renderer3D.popMatrix();
	}
	
	/**
	 * Draws the minimap: fills the clipped panel with a flat colour, then one 10x10 icon per
	 * non-empty cell at 10-pixel spacing, chosen through tileTypes and tileRegions and turned to
	 * match the cell's rotation.
	 */
	public final void paint(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY){
		g.setClip(x, y, width, height);
		g.setColor(0xADD47B);
		g.fillRect(x, y, width, height);
		
		for (int i = 0; i < this.rows; i++){
			for (int j = 0; j < this.columns; j++){
				byte rotationPacked = this.cellData[i * this.columns + j];
				byte rotation = getRotation(rotationPacked);
				byte type;
				if ((type = getTileType(rotationPacked)) != 0){
					int flip;
					switch (rotation){
						case 0: 
							flip = Sprite.TRANS_NONE;
							break;
						case 1:
							flip = Sprite.TRANS_ROT90;
							break;
						case 2:
							flip = Sprite.TRANS_ROT180;
							break;
						default:
							flip = Sprite.TRANS_ROT270;
					}
					byte[] region = tileRegions[this.tileTypes[type]];
					// -5 + 17 and -5 + 19 give fixed insets of 12 and 14 pixels from x and y,
					// before the per-cell step and the caller's offset.
					g.drawRegion(GameMIDlet.gpsIcon, region[0], region[1], region[2], region[3], flip, 
							j * 10 + offsetX + -5 + x + 17, i* 10 + offsetY + -5 + y + 19, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * cellIndex is a position in checkpointNodes; an entry of 0 draws nothing, so node 0 is never
	 * drawn as a checkpoint. Otherwise the model is placed at the referenced node's cell like
	 * renderCell, without rotation.
	 */
	public final void drawCheckpoint(int cellIndex){
		if (this.checkpointNodes[cellIndex] == 0) 
			return;
		short position = this.nodeIndices[this.checkpointNodes[cellIndex]];
		Renderer3D.pushMatrix();
		Renderer3D.camera.translate((position % this.columns) * 24700, 0, (position / this.columns) * 24700);
		GameMIDlet.checkpoint.render();
		Renderer3D.popMatrix();
	}
	
	/**
	 * Same placement as drawCheckpoint for an entry of timingNodes, but without the zero check.
	 */
	public final void drawTimingPoint(int offset){
		short position = this.nodeIndices[this.timingNodes[offset]];
		Renderer3D.pushMatrix();
		Renderer3D.camera.translate((position % this.columns) * 24700, 0, (position / this.columns) * 24700);
		GameMIDlet.checkpoint.render();
		Renderer3D.popMatrix();
	}
	
	/**
	 * Only cells of tile type 2 have height, from heightMaps[0]; cells off the grid, empty cells
	 * and every other type return 0. absX % 24700 and absY % 24700 give the position within the
	 * cell.
	 */
	public final int getHeightAt(int x, int y){
		int absX = x + 12350;
		int absY = y + 12350;
		int gridX = absX / 24700;
		int gridY = absY / 24700;
		if (gridX >= this.columns || gridX < 0 || gridY >= this.rows || gridY < 0) 
			return 0;
		int index = this.columns * gridY + gridX;
		byte rawTile = this.cellData[index];
		byte orientation = getRotation(rawTile);
		byte tileType;
		if ((tileType = getTileType(rawTile)) == 0) 
			return 0;
		switch(tileType){
			case 2:
				return sampleHeight(this.heightMaps[0], orientation, absX % 24700, absY % 24700);
		}
		return 0;
	}
	
	// Looks up the 32x32 height map of a tile and interpolates between the four surrounding samples
	private int sampleHeight(byte[] heightMap, int rotation, int localX, int localY){
		long originalX = localX;
		long originalY = localY;
		// This first pass picks the sample cell: the local coordinate is mapped from tile units to
		// 0..31 and turned on a 32-wide grid. gx and gy are copied before the second rotateLocal
		// overwrites workX/workY.
		rotateLocal(localX % 24700 * 32 / 24700, localY % 24700 * 32 / 24700, rotation, 32);
		int gx = workX;
		int gy = workY;
		rotateLocal((int)originalX, (int)originalY, rotation, 24700);
		long rotatedX = workX;
		long rotatedY = workY;
		
		// cellSpan is 790400, so (rotatedX << 10) / cellSpan equals rotatedX * 32 / 24700, the
		// sample column, and the fraction is its remainder in 1/1024ths. Example: rotatedX 400
		// gives column 0 and fraction 409600 * 1024 / 790400 = 530.
		int cellSpan = 24700 << 5;
		long baseX = (rotatedX << 10) / cellSpan * cellSpan;
		long baseY = (rotatedY << 10) / cellSpan * cellSpan;
		
		long fractionX = (((rotatedX << 10) - baseX) << 10) / cellSpan;
		long fractionY = (((rotatedY << 10) - baseY) << 10) / cellSpan;
		
		// gx + 1 and gy + 1 past the last column are clamped to 31 by sampleHeightAt.
		long height = RaceGame.interpolatePosition(
			sampleHeightAt(heightMap, gx, gy), sampleHeightAt(heightMap, gx + 1, gy), sampleHeightAt(heightMap, gx, gy + 1), sampleHeightAt(heightMap, gx + 1, gy + 1), 
			(int) fractionX, (int) fractionY);
		
		// Scales by 7638/256, so a value of 128 becomes 3819.
		return (int) (height * 7638L / 256L);
	}
	
	/**
	 * Clamps both coordinates to 0..31 and reads the sample row-major as unsigned; an array too
	 * short for the index prints the error and gives 0.
	 */
	private static int sampleHeightAt(byte[] heightMap, long x, long y){
		if (x >= 32) 
			x = 31;
		if (y >= 32) 
			y = 31;
		if (x < 0) 
			x = 0;
		if (y < 0) 
			y = 0;
		try{
			return heightMap[(int) (y * 32 + x)] & 0xFF;
		}catch (ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Shifts both points into cell-aligned coordinates, tests the end point's cell and, if the
	 * points lie in different cells, the start point's cell, returning on the first hit. After a
	 * hit the contact point, in world coordinates and possibly pushed off the wall, is in
	 * RaceGame.hitX/hitY.
	 */
	public final boolean collides(int startX, int startY, int endX, int endY, boolean shouldBounce){
		startX += 12350;
		startY += 12350;
		endX += 12350;
		endY += 12350;
		boolean collision = collideCell(startX, startY, endX, endY, shouldBounce);
		if (collision)
			return collision;
		// Both points lie in one cell, which the first call has already tested.
		if (this.columns * (endY / 24700) + endX / 24700 == this.columns * (startY / 24700) + startX / 24700)
			return false;
		// Swapping the pairs makes collideCell pick the start point's cell.
		collision = collideCell(endX, endY, startX, startY, shouldBounce);
		if (collision)
			return collision;
		return false;
	}
	
	/**
	 * Tests the segment against every wall edge of the cell containing (endX, endY), after
	 * expressing both points relative to that cell and turning them into the shape's unrotated
	 * frame. Off-grid cells never collide.
	 */
	private boolean collideCell(int startX, int startY, int endX, int endY, boolean shouldBounce){
		int gridX = endX / 24700;
		int gridY = endY / 24700;
		if (gridX >= this.columns || gridX < 0 || gridY >= this.rows || gridY < 0)
			return false;
		int deltaX = startX - endX;
		int deltaY = startY - endY;
		int localStartX = endX % 24700;
		int localStartY = endY % 24700;
		// The other point keeps its offset from the first, so it lies outside 0..24699 when it
		// sits in another cell.
		int localEndX = localStartX + deltaX;
		int localEndY = localStartY + deltaY;
		int index = this.columns * gridY + gridX;
		byte rawTile = this.cellData[index];
		byte orientation = getRotation(rawTile);
		byte tileType = getTileType(rawTile);
		rotateLocal(localEndX, localEndY, orientation, 24700);
		int rotatedEndX = workX;
		int rotatedEndY = workY;
		rotateLocal(localStartX, localStartY, orientation, 24700);
		int rotatedStartX = workX;
		int rotatedStartY = workY;
		byte shapeId = this.tileTypes[tileType];
		boolean collided = false;
		int segStartIdx = 0;
		// Each hit moves the far end to the intersection, shortening the segment, so after the
		// loop the recorded edge and hit are the ones nearest the point inside the cell.
		for (int i = 0; i < this.edgeIndexes[shapeId].length; i+= 2){
			if (RaceGame.segmentIntersect(
				rotatedEndX, rotatedEndY, rotatedStartX, rotatedStartY, 
				this.curvePoints[shapeId][this.edgeIndexes[shapeId][i] * 2], this.curvePoints[shapeId][this.edgeIndexes[shapeId][i] * 2 + 1], 
				this.curvePoints[shapeId][this.edgeIndexes[shapeId][i + 1] * 2], this.curvePoints[shapeId][this.edgeIndexes[shapeId][i + 1] * 2 + 1])){
					// Copies the intersection held in RaceGame.hitX/hitY after a hit.
					rotatedStartX = RaceGame.hitX;
					rotatedStartY = RaceGame.hitY;
					collided = true;
					segStartIdx = i;
			}
		}
		if (collided)
			applyBounce(orientation, gridX, gridY, shapeId, segStartIdx, shouldBounce);
		return collided;
	}
	
	/**
	 * Shared output of rotateLocal and unrotateLocal.
	 */
	public static int workX, workY;
	// Turns a tile-local point by the given number of quarter turns; the result is left in workX/workY
	private static void rotateLocal(int px, int py, int rotation, int scale){
		// Coordinates run 0..scale-1, so mirroring is scale - 1 - p. Example with scale 24700 and
		// rotation 1: (100, 200) becomes (200, 24599). Rotations outside 0..3 leave workX/workY
		// unchanged.
		switch (rotation){
			case 0:
				workX = px;
				workY = py;
				return;
			case 1:
				workX = py;
				workY = scale - 1 - px;
				return;
			case 2:
				workX = scale - 1 - px;
				workY = scale - 1 - py;
				return;
			case 3:
				workX = scale - 1 - py;
				workY = px;
				return;
		}
	}
	
	/**
	 * Last wall push applied by applyBounce, in world axes; left unchanged when no bounce is
	 * requested.
	 */
	public static int offsetX, offsetY;
	/**
	 * Turns RaceGame.hitX/hitY from the shape frame back to world coordinates: unrotate, add the
	 * cell origin, subtract half a tile. With bounce set, the edge's push vector is turned into
	 * world axes and added.
	 */
	private void applyBounce(int rotation, int gridX, int gridY, int tile, int edgeIdx, boolean bounce){
		unrotateLocal(RaceGame.hitX, RaceGame.hitY, rotation, 24700);
		RaceGame.hitX = workX;
		RaceGame.hitY = workY;
		RaceGame.hitX += gridX * 24700;
		RaceGame.hitY += gridY * 24700;
		RaceGame.hitX -= 12350;
		RaceGame.hitY -= 12350;
		if (bounce){
			byte vx = this.edgeOffsets[tile][edgeIdx];
			byte vy = this.edgeOffsets[tile][edgeIdx + 1];
			// A vector needs no scale - 1 term: rotation 1 maps (vx, vy) to (-vy, vx), the same
			// turn as unrotateLocal.
			switch (rotation){
				case 0:
					offsetX = vx;
					offsetY = vy;
					break;
				case 1:
					offsetX = -vy;
					offsetY = vx;
					break;
				case 2:
					offsetX = -vx;
					offsetY = -vy;
					break;
				case 3:
					offsetX = vy;
					offsetY = -vx;
					break;
			}
			RaceGame.hitX += offsetX;
			RaceGame.hitY += offsetY;
		}
	}
	
	// Reverses rotateLocal; the result is left in workX/workY
	private static void unrotateLocal(int px, int py, int rotation, int scale){
		// Example with scale 24700 and rotation 1: (200, 24599) gives workX 24699 - 24599 = 100
		// and workY 200, undoing rotateLocal.
		switch (rotation){
			case 0:
				workX = px;
				workY = py;
				return;
			case 1:
				workY = px;
				workX = scale - 1 - py;
				return;
			case 2:
				workX = scale - 1 - px;
				workY = scale - 1 - py;
				return;
			case 3:
				workY = scale - 1 - px;
				workX = py;
				return;
		}
	}
	
	/**
	 * pathNode holds cell index, direction (+1 or -1), segment index, offset into that segment's
	 * x,y list, and world x and y. Each call steps one point; stepping off either end switches to
	 * the cell under the last world position and picks there the segment end nearest that
	 * position. The new world position goes back into slots 4 and 5.
	 */
	public final void advancePath(int[] pathNode){
		byte orientation = this.cellData[pathNode[0]];
		byte typeIdx = getTileType(orientation);
		byte shapeId = this.tileTypes[typeIdx];
		int[][] shapeSegs = this.shapeSegments[shapeId];
		int[] activeSeg = shapeSegs[pathNode[2]];
		pathNode[3] += 2 * pathNode[1];
		// The segment is left by an offset past the last pair going forward, or below 0 going
		// back.
		if (pathNode[3] >= activeSeg.length && pathNode[1] == 1 || pathNode[3] < 0 && pathNode[1] == -1){
			// Uses the previous position, which lies 500 units inside the next cell when the
			// segment ended on a border.
			pathNode[0] = cellIndexAt(pathNode[4], pathNode[5]);
			byte cellRot = this.cellData[pathNode[0]];
			byte rotation = getRotation(cellRot);
			byte cellType = getTileType(cellRot);
			byte cellShape = this.tileTypes[cellType];
			int[][] cellSegments = this.shapeSegments[cellShape];
			int bestDistance = Integer.MAX_VALUE;
			int bestSeg = 0;
			int bestNode = 0;
			for (int k = 0; k < cellSegments.length; k++){
				int[] seg = cellSegments[k];
				unrotateLocal(seg[0], seg[1], rotation, 24700);
				workX += pathNode[0] % this.columns * 24700 - 12350;
				workY += pathNode[0] / this.columns * 24700 - 12350;
				int dist = (int) RaceGame.distanceSquared(workX, workY, pathNode[4], pathNode[5]);
				// min(best, dist) == dist also accepts ties, so a later end at equal distance
				// wins.
				if (RaceGame.min(bestDistance, dist) == dist){
					bestDistance = dist;
					bestSeg = k;
					bestNode = 0;
				}
				unrotateLocal(seg[seg.length - 2], seg[seg.length - 1], rotation, 24700);
				workX += pathNode[0] % this.columns * 24700 - 12350;
				workY += pathNode[0] / this.columns * 24700 - 12350;
				dist = (int) RaceGame.distanceSquared(workX, workY, pathNode[4], pathNode[5]);
				if (RaceGame.min(bestDistance, dist) == dist){
					bestDistance = dist;
					bestSeg = k;
					bestNode = seg.length - 2;
				}
			}
			// Entering at the first point drives forward; entering at the last drives backward.
			pathNode[1] = bestNode == 0 ? 1 : -1;
			pathNode[2] = bestSeg;
			pathNode[3] = bestNode;
		}
		moveAlongSegment(pathNode[0], pathNode[2], pathNode[3]);
		pathNode[4] = workX;
		pathNode[5] = workY;
	}
	
	/**
	 * Leaves in workX/workY the world position of one segment point: turn it back to world axes by
	 * the cell's rotation, then add column * 24700 - 12350 and row * 24700 - 12350.
	 */
	public final void moveAlongSegment(int cellIndex, int segmentIndex, int nodeOffset){
		byte rawTile = this.cellData[cellIndex];
		byte orientation = getRotation(rawTile);
		byte typeIndex = getTileType(rawTile);
		byte shapeIndex = this.tileTypes[typeIndex];
		int[] points = this.shapeSegments[shapeIndex][segmentIndex];
		unrotateLocal(points[nodeOffset], points[nodeOffset + 1], orientation, 24700);
		workX += cellIndex % this.columns * 24700 - 12350;
		workY += cellIndex / this.columns * 24700 - 12350;
	}
	
	/**
	 * Returns the first position in nodeIndices holding that cell index, or -1 when the cell is
	 * not on the track.
	 */
	public final int indexOfNode(int target){
		for (int i = 0; i < this.nodeIndices.length; i++){
			if (this.nodeIndices[i] == target)
				return i;
		}
		return -1;
	}
	
	public final int getNodeCount(){
		return this.nodeIndices.length;
	}
	
	/**
	 * Returns the length of the segment's x,y list, twice its point count, which is the bound
	 * advancePath compares offsets with.
	 */
	public final int getSegmentCount(int cellIndex, int segmentIndex){
		byte rawTile = this.cellData[cellIndex];
		byte typeIndex = getTileType(rawTile);
		byte shapeIndex = this.tileTypes[typeIndex];
		return this.shapeSegments[shapeIndex][segmentIndex].length;
	}
	
	/**
	 * Adds half a tile and divides, so x from -12350 to 12349 is column 0; no range check is made.
	 */
	public final int cellIndexAt(int x, int y){
		x += 12350;
		y += 12350;
		int cellX = x / 24700;
		int cellY = y / 24700;
		return this.columns * cellY + cellX;
	}
	
	/**
	 * Leaves the cell's lower corner in workX/workY; with 5 columns, cell 7 (column 2, row 1)
	 * gives (37050, 12350).
	 */
	public final void setPositionFromCell(int cellIndex){
		workX = (cellIndex % this.columns) * 24700 -12350;
		workY = (cellIndex / this.columns) * 24700 -12350;
	}
}
